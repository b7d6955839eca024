/*
 * Turns the dashboard into an edit screen where sections are reordered by dragging. The first
 * section order seen is kept as a guid-to-position snapshot. After every drag move, checkChanges
 * compares the adapter's current order with that snapshot and posts the result to a single-event
 * LiveData. A save button is added once over the activity's coordinator layout, and its enabled
 * state follows that LiveData. Clicking it stores the current order through CityguidePrefs and
 * then goes back.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.livedata.SingleLiveEvent
import cz.jalmevel.et_kutils.widgetBase.SwipeAndDragHelper
import cz.jalmevel.et_kutils.view.IndexFastScrollRecyclerView
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getDpToPx
import cz.jalmevel.et_kutils.showOkDialog

class DashboardEditFragment : DashboardFragment() {

    companion object {
        fun newInstance() = DashboardEditFragment()
    }

    override var sectionTitle = "Úprava hlavní obrazovky"
    private lateinit var recView: IndexFastScrollRecyclerView
    /**
     * Holds whether the current order differs from oldSections. The save button's enabled state
     * follows it.
     */
    private val dashboardItemIsMovedLiveData = SingleLiveEvent<Boolean>()
    private var savingButtonLayout: CoordinatorLayout? = null
    /**
     * Snapshot of the starting order, as guid to index. It stays null until the first data arrives
     * and is only set while null, so later refreshes keep the original baseline.
     */
    private var oldSections: Map<Long, Int>? = null;

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the view exists, which the button setup needs for viewLifecycleOwner and
        // requireActivity.
        addSavingButton(requireContext())
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.let {
            it.showToolbar(title = sectionTitle, showBack = true)
            it.handleBottomNavigation(false)
        }
    }

    override fun addToInitAdditional(w: BaseWidgetProvider2) {
        super.addToInitAdditional(w)
        // Every move re-runs checkChanges, so the button state updates while the user drags.
        w.setSwipeAndDragHelperDelegate(SwipeAndDragHelper.MoveSwipeAndDragHelperDelegate { checkChanges() })
        // Only dragging is enabled here, not swiping.
        w.setSwipeAndDragHelperType(SwipeAndDragHelper.Type.DRAG)
        w.getRecyclerView()?.let { recView = it }
    }

    override fun additionalFunToShowData(sections: List<SectionBrief>) {
        // For sections A (guid 7) then B (guid 3), this gives {7→0, 3→1}. If a guid appears twice,
        // the later index wins.
        if (oldSections == null) oldSections = sections.mapIndexed { index, sectionBrief -> sectionBrief.guid to index }.associateBy({it.first}, {it.second})
    }

    override fun showData() {
        super.showData()
        // The dialog appears on every showData call and explains reordering by long-press and
        // drag.
        context?.let { it.showOkDialog("Informace",
                "Pokud si přejete změnit pořadí položek nacházejících se na hlavní obrazovce, vyberte položku, kterou chcete přesunout, dlouze ji podržte a následně přesuňte na požadovanou pozici.") }
    }

    private fun createMap(): Map<Long, Int> {
        val mapOfItems = LinkedHashMap<Long, Int>()
        // Items that are not a BasicDashboardWidget, or that have no section, are skipped but
        // still advance i. The LinkedHashMap keeps adapter order.
        w.getAdapter()?.getModel()?.forEachIndexed { i, b ->
            (b as? BasicDashboardWidget)?.section?.let { mapOfItems[it.guid] = i }
        }
        return mapOfItems
    }

    private fun checkChanges() {
        val newSections = createMap()
        var changed = false
        // Starting from {7→0, 3→1}, dragging B above A gives {3→0, 7→1}. Guid 3 now maps to 0
        // instead of 1, so changed becomes true. Dragging it back makes changed false, which
        // disables the button again.
        newSections.forEach {
            if (oldSections?.get(it.key) != it.value) changed = true
        }
        dashboardItemIsMovedLiveData.value = changed
    }

    private fun save() {
        CityguidePrefs.saveDashboardMap(createMap())
    }

    private fun addSavingButton(context: Context) {
        val heightOfSavingBar = getDp(50)
        // This guard keeps a repeated call from adding a second bar.
        if (savingButtonLayout == null) {
            val inflater = LayoutInflater.from(context)

            val layout1 = requireActivity().findViewById<CoordinatorLayout>(cz.jalmevel.et_kutils.R.id.containerCoordinatorLayout)

            // The layout is inflated without attaching and then added by hand. If layout1 is null,
            // the bar is built but never shown.
            savingButtonLayout = inflater.inflate(R.layout.layout_saving_button, layout1, false) as CoordinatorLayout
            val button = savingButtonLayout!!.findViewById<MaterialButton>(R.id.savingButton)
            val layout2 = savingButtonLayout!!.findViewById<CoordinatorLayout>(R.id.coordinatorButton)
            layout1?.addView(savingButtonLayout)

            // Pins the inner layout to the bottom, at full width.
            layout2.layoutParams = (layout2.layoutParams as? CoordinatorLayout.LayoutParams)?.also {
                it.gravity = Gravity.BOTTOM
                it.width = CoordinatorLayout.LayoutParams.MATCH_PARENT
                it.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT
            }
            button.layoutParams = (button.layoutParams as? CoordinatorLayout.LayoutParams)?.also {
                it.gravity = Gravity.CENTER
                it.bottomMargin = getDpToPx(8)
                it.topMargin = getDpToPx(8)
                it.rightMargin = getDpToPx(16)
                it.leftMargin = getDpToPx(16)
                it.width = CoordinatorLayout.LayoutParams.MATCH_PARENT
                // The same height value is reused as the list's bottom padding.
                it.height = heightOfSavingBar
            }
            button.text = getString(R.string.save)
            button.setOnClickListener {
                save()
                // Saving happens before the back press, so the new order is stored before the
                // screen closes.
                requireActivity().onBackPressed()
            }
            button.background = GradientDrawable().also { it.cornerRadius = getDpToPx(25.toFloat()) }
            layout2.setBackgroundColor(etColor(cz.jalmevel.et_kutils.R.color.white))

            // The bottom padding equals the bar height, so the last items can scroll clear of the
            // button.
            recView?.setPadding(recView!!.paddingLeft, recView!!.paddingTop, recView!!.paddingRight, heightOfSavingBar)

            // The observer is tied to the view lifecycle. Until the first drag, isEnabled keeps
            // whatever value the inflated layout gives it.
            dashboardItemIsMovedLiveData.observe(viewLifecycleOwner, Observer { button.isEnabled = it })
        }
    }
}
