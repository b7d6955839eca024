/*
 * Shows map filter options in a dialog pinned to the top-right corner. Each option is a checkable
 * row with text and an icon, built from the filters of the parent fragment's MapViewModelNew.
 * onCreateDialog inflates the layout, sets up the RecyclerView and adapter, and calls loadData,
 * which fills the adapter through showData. Checking or unchecking a row writes the choice to
 * NewFilterPrefs for the current section. A gesture detector watches touches on the list, and a
 * rightward fling closes the dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.viewModel.MapViewModelNew
import cz.jalmevel.cityguide.viewModel.NewFilterPrefs
import cz.jalmevel.cityguide.widget.SectionMapFilterWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

class SectionMapFilterDialogFragment: MyBaseDynamicWidgetDialogFragment() {

    /**
     * Receives every touch the list sees through the item touch listener added in onCreateDialog.
     * Only a rightward fling makes it act.
     */
    val detector = GestureDetectorCompat(this@SectionMapFilterDialogFragment.activity, RecyclerViewOnGestureListener())

    override fun initAdditional() {

    }

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())
    }

    override fun loadData() {
        super.loadData()
        showData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initAdditional()

        if(recyclerView?.parent == null) {
            recyclerView = RecyclerView(requireContext())
        } else {
            recyclerView = null
            recyclerView = RecyclerView(requireContext())
        }

        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_filter, null)

        // The RecyclerView from the inflated dialog_filter layout replaces whatever recyclerView
        // held before, so the list shown is the one inside this view.
        recyclerView = view.findViewById(R.id.recyclerView)
        layoutManager = LinearLayoutManager(activity)
        // If layoutParams is still null, the safe call skips this and the width from getDp(320) is
        // never applied.
        recyclerView?.layoutParams?.width = getDp(320)
        // The layout manager and adapter are set only when missing, so an existing adapter is
        // reused when the dialog is rebuilt.
        if(recyclerView?.layoutManager == null) recyclerView?.layoutManager = layoutManager

        if(adapter == null) adapter = createAdapter()

        // Runs before the adapter is attached below. That order is fine because showData updates
        // the same adapter object.
        loadData()

        if(recyclerView?.adapter == null) recyclerView?.adapter = adapter

        val dialog = AlertDialog.Builder(requireActivity(), R.style.FilterDialogTheme).setView(view).create()

        recyclerView?.addOnItemTouchListener(object: RecyclerView.OnItemTouchListener{
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

            // Returns false so rows still get their taps and the list can still scroll. The
            // detector only watches the events.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                this@SectionMapFilterDialogFragment.detector.onTouchEvent(e)
                return false
            }

        })

        // Places the window at the top-right edge with no margin and applies the custom enter and
        // exit animation.
        dialog.window?.attributes?.apply {
            gravity = Gravity.TOP or Gravity.RIGHT
            horizontalMargin = 0f
            verticalMargin = 0f
            windowAnimations = R.style.FilterDialogAnimation
        }

        return dialog
    }

    private fun showData() {
        // The view model belongs to the parent fragment, so with no parent nothing loads and the
        // list stays empty.
        parentFragment ?: return

        val mapViewModel = ViewModelProviders.of(requireParentFragment()).get(MapViewModelNew::class.java)

        mapViewModel?.filters?.let {
            it.observeOnce(Observer { items ->
                val filter = MyDynamicWidgetListModel()

                filter.addAll(items.map {
                    SectionMapFilterWidget().apply {
                        setText(it.key.name ?: "")
                        setChecked(it.value)
                        setIcon(Icon(it.key.iconUrl))

                        // Only options with a non-null value are saved. A missing section guid
                        // falls back to -1.
                        setOnCheckedChanges { _, isChecked -> it.key.value?.let { optionValue ->
                            NewFilterPrefs(mapViewModel?.sectionGuid?.value ?: -1).setFilter(optionValue, isChecked) }
                        }
                    }
                })

                adapter?.updateData(filter)
            })
        }
    }

    inner class RecyclerViewOnGestureListener: GestureDetector.SimpleOnGestureListener(){

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // With no start or end event there is no distance to measure, so all direction checks
            // are skipped.
            if(e1 == null || e2 == null) return super.onFling(e1, e2, velocityX, velocityY)

            // The first branch that matches wins, and the horizontal checks come first. Example: x
            // goes from 100 to 300 at velocityX 900. That is 200 > 120 and 900 > 200, so the
            // dialog is dismissed. A fling to the left, or a diagonal one that also passes a
            // vertical test, does nothing.
            when {
                e1.x - e2.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY -> {
                    // Nothing
                }
                e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY -> {
                    this@SectionMapFilterDialogFragment.dialog?.dismiss()
                }

                e1.y - e2.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY -> {
                    // Nothing
                }
                e2.y - e1.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY -> {
                    // Nothing
                }
            }

            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    companion object {
        /**
         * Compared directly with MotionEvent coordinate differences in pixels and with
         * GestureDetector velocities in pixels per second.
         */
        private const val SWIPE_MIN_DISTANCE = 120
        private const val SWIPE_THRESHOLD_VELOCITY = 200
    }

}
