/*
 * Shows a section's filter tree as a list dialog anchored to the top right, rebuilt each time the
 * tree LiveData emits. newInstance stores colour, guid, usage and an optional width in arguments.
 * onCreateDialog inflates the layout, sizes the list, creates the adapter, starts loadData and
 * attaches a swipe detector. The tree is taken from a view model scoped to the parent fragment, so
 * dialog and parent share the same instance.
 */
package cz.jalmevel.cityguide.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.filters.FilterUsage
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

/**
 * Side panel with the filter tree of a section, opened by FilterHelper.showFilterDialog from the
 * fragment that owns the tree. Map usages read the parent's CityguideViewModel (style or layer
 * tree), the others its SectionViewModel. Each change is saved by the tree itself and the rows are
 * redrawn from the tree.
 */
class FilterDialogFragmentFinal : MyBaseDynamicWidgetDialogFragment() {

    companion object {
        /**
         * Argument keys, read back by filterUsage, loadData and onCreateDialog.
         */
        private const val SECTION_COLOR = "SECTION_COLOR"
        private const val SECTION_GUID = "SECTION_GUID"
        private const val FILTER_USAGE = "FILTER_USAGE"
        private const val WIDTH_DP = "WIDTH_DP"

        /**
         * Fling limits in raw pixels and pixels per second, as MotionEvent and GestureDetector
         * report them.
         */
        private const val SWIPE_MIN_DISTANCE = 120
        private const val SWIPE_THRESHOLD_VELOCITY = 200

        /**
         * widthDp is stored only when given; without it the list keeps its layout width.
         */
        fun newInstance(sectionColor: Int, sectionGuid: Long, filterUsage: FilterUsage, widthDp: Int?): FilterDialogFragmentFinal {
            return FilterDialogFragmentFinal().apply {
                arguments = Bundle().apply {
                    putInt(SECTION_COLOR, sectionColor)
                    putLong(SECTION_GUID, sectionGuid)
                    putSerializable(FILTER_USAGE, filterUsage)
                    widthDp?.let { putInt(WIDTH_DP, it) }
                }
            }
        }
    }

    /**
     * Fed every touch of the list by the item-touch listener added in onCreateDialog.
     */
    val detector = GestureDetectorCompat(activity, RecyclerViewOnGestureListener())

    /**
     * Falls back to REGULAR when the arguments or the usage are missing.
     */
    private val filterUsage: FilterUsage
        get() = arguments?.getSerializable(FILTER_USAGE) as? FilterUsage ?: FilterUsage.REGULAR

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        // The adapter uses a default mapper context and requires the activity when it is created.
        return MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())
    }

    /**
     * The tree the parent fragment shows; null without a parent.
     */
    private fun filterTree(): LiveData<FilterTree>? {
        // Without a parent fragment there is no tree, and loadData observes nothing.
        val parent = parentFragment ?: return null
        return when (filterUsage) {
            // Both map usages share the parent's CityguideViewModel and differ only in which tree
            // they pick.
            FilterUsage.MAPBOX_STYLE -> ViewModelProviders.of(parent).get(CityguideViewModel::class.java).styleFilterTree
            FilterUsage.MAPBOX_LAYER -> ViewModelProviders.of(parent).get(CityguideViewModel::class.java).layerFilterTree
            else -> ViewModelProviders.of(parent).get(SectionViewModel::class.java).filterTree
        }
    }

    override fun loadData() {
        super.loadData()

        // Observed while the dialog lives, so every check redraws the rows from the updated tree.
        filterTree()?.observe(this, Observer { tree ->
            tree ?: return@Observer
            // On every emission, a passed section colour overrides the tree's primary colour
            // before rendering.
            arguments?.takeIf { it.containsKey(SECTION_COLOR) }?.let {
                tree.settings.primaryColor = it.getInt(SECTION_COLOR)
            }
            val widgets = MyDynamicWidgetListModel()
            widgets.addAll(tree.renderToWidgets(filterUsage))
            // The diff-based update redraws only the rows that changed after a check.
            adapter?.updateDataUsingDiff(widgets)
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initAdditional()

        val inflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams") val v = inflater.inflate(R.layout.dialog_filter, null)

        recyclerView = v.findViewById(R.id.recyclerView)
        // The stored dp width is converted to pixels before being set on the list.
        arguments?.takeIf { it.containsKey(WIDTH_DP) }?.let {
            recyclerView?.layoutParams?.width = getDp(it.getInt(WIDTH_DP))
        }
        layoutManager = LinearLayoutManager(activity)
        // The layout manager and adapter are set only when missing, so existing ones are kept.
        if (recyclerView?.layoutManager == null) {
            recyclerView?.layoutManager = layoutManager
        }

        if (adapter == null) {
            adapter = createAdapter()
        }

        // Runs before the adapter is attached to the list; the observer updates the adapter
        // object, which is attached just below.
        loadData()

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
        }

        val dlg = AlertDialog.Builder(requireActivity(), R.style.FilterDialogTheme)
                .setView(v)
                .create()

        recyclerView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Only watches the touches, the rows still get them.
                detector.onTouchEvent(e)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        // Anchored to the top-right corner, like the other filter panels.
        dlg.window?.attributes?.apply {
            gravity = Gravity.TOP or Gravity.RIGHT
            horizontalMargin = 0f
            verticalMargin = 0f
            windowAnimations = R.style.FilterDialogAnimation
        }

        return dlg
    }

    inner class RecyclerViewOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            // When either event is null, no swipe is judged and the base listener decides.
            if (e1 == null || e2 == null) {
                return super.onFling(e1, e2, velocityX, velocityY)
            }
            // A left-to-right fling closes the panel.
            if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Example: e1.x 100, e2.x 250 and velocityX 300 give 150 > 120 and 300 > 200, so
                // the dialog closes. A right-to-left fling has a negative distance and never
                // closes it.
                dialog?.dismiss()
            }
            // The fling is not consumed here; the base listener's result is returned in every
            // case.
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }
}
