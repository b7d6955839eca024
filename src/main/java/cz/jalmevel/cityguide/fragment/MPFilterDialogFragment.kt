/*
 * Shows a filter dialog pinned to the top-right of the window, listing each category as a header
 * widget followed by one row widget per sub-category. Filter data is read once from the parent
 * fragment's view model, turned into widgets by showData and diffed into the adapter. Toggling a
 * header or a row edits the same FilterConf object in place, keeps the other widgets in step, and
 * posts that object back to the parent's view model. A left-to-right fling over the list closes
 * the dialog.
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
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.widget.MPFilterRowWidget
import cz.jalmevel.cityguide.widget.MpFilterHeaderWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

class MPFilterDialogFragment : MyBaseDynamicWidgetDialogFragment() {

    companion object {
        /**
         * Flings must travel more than this many pixels along an axis and exceed the velocity
         * threshold, in pixels per second, on that axis to count as a swipe.
         */
        private const val SWIPE_MIN_DISTANCE = 120
        private const val SWIPE_THRESHOLD_VELOCITY = 200

        fun newInstance(): MPFilterDialogFragment {
            return MPFilterDialogFragment().apply {
                val args = Bundle()
                arguments = args
            }
        }
    }

    /**
     * Receives every touch event the list intercepts and passes flings to
     * RecyclerViewOnGestureListener.
     */
    val detector = GestureDetectorCompat(activity, RecyclerViewOnGestureListener())

    var sectionGuid: Long? = null

    /**
     * Used as the background colour of every header widget.
     */
    var sectionColor = getETColor(appContext, R.color.primaryEtColor)

    override fun initAdditional() {
    }

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())
    }

    /**
     * Nothing is shown unless the parent fragment implements MpItemsViewModelInterface, and
     * observeOnce means only one value of filterConf reaches showData, so later posts do not
     * rebuild the list.
     */
    override fun loadData() {
        super.loadData()

        (parentFragment as? MpItemsViewModelInterface)?.mpItemsViewModel?.filterConf?.observeOnce(object : Observer<FilterConf?> {
            override fun onChanged(it: FilterConf?) {
                showData(it)
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initAdditional()

        if (recyclerView?.parent == null) {
            recyclerView = RecyclerView(requireContext())
        } else {
            recyclerView = null
            recyclerView = RecyclerView(requireContext())
        }

        val inflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams") val v = inflater.inflate(R.layout.dialog_filter, null)

        recyclerView = v.findViewById(R.id.recyclerView)
        layoutManager = LinearLayoutManager(activity)
        if (recyclerView?.layoutManager == null) {
            recyclerView?.layoutManager = layoutManager
        }

        // An adapter that already exists is kept, so its current model survives the dialog being
        // rebuilt.
        if (adapter == null) {
            adapter = createAdapter()
        }

        // Runs after the adapter exists, because showData pushes its list into that adapter.
        loadData()

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
        }

        val dlg = AlertDialog.Builder(requireActivity(), R.style.FilterDialogTheme)
                .setView(v)
                .create()

        recyclerView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Returning false lets the list keep scrolling and the rows keep their taps; the
            // detector only watches the events.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                detector.onTouchEvent(e)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }
        })

        // Places the dialog in the top-right corner with no margins and applies the filter
        // animation style.
        dlg.window?.attributes?.apply {
            gravity = Gravity.TOP or Gravity.RIGHT
            horizontalMargin = 0f
            verticalMargin = 0f
            windowAnimations = R.style.FilterDialogAnimation
        }

        return dlg
    }

    /**
     * The widget list follows the order of the categories: a header, when main is set, then that
     * category's rows. A null id becomes "-1", and the adapter diffs by these ids.
     */
    fun showData(filterConf: FilterConf?) {
        val list = MyDynamicWidgetListModel()
        filterConf?.categories?.forEach { category ->
            category.main?.let { cat ->
                list.add(MpFilterHeaderWidget(cat.id ?: "-1").apply {
                    headerText = cat.name ?: ""
                    backgroundColor = sectionColor
                    checked = cat.checked

                    // Checking or unchecking a header sets the header and all its sub-categories
                    // in FilterConf. Each matching row already in the adapter is switched to the
                    // same state, then the whole config is posted.
                    setOnCheckedChanges {_, isChecked ->
                        filterConf.categories?.find { it.main?.id == cat.id }?.main?.checked = isChecked
                        filterConf.categories?.find { it.main?.id == cat.id }?.subCategories?.forEach { subCat ->
                            subCat.checked = isChecked

                            // Finds the row by matching its idString to the sub-category id; the
                            // cast yields null if that id belongs to another widget type.
                            val item: MPFilterRowWidget? = this@MPFilterDialogFragment.adapter?.let {
                                val item = it.model?.find { dw ->
                                    dw.idString == subCat.id
                                }
                                item as? MPFilterRowWidget
                            }

                            item?.switchFromParent(isChecked)
                        }

                        (parentFragment as? MpItemsViewModelInterface)?.mpItemsViewModel?.filterConf?.postValue(filterConf)
                    }
                })
            }

            category.subCategories?.forEach { cat ->
                val item = MPFilterRowWidget(cat.id ?: "-1").apply {
                    text = cat.name ?: ""
                    checked = cat.checked
                    tintColor = getETColor(appContext, R.color.primaryEtColor)

                    // Stores the row's new state on the matching sub-category, then updates the
                    // header to match.
                    setOnCheckedChanges { _, isChecked ->
                        filterConf.categories?.find { it.main?.id == category.main?.id }
                                ?.subCategories
                                ?.find { it.id == cat.id }
                                ?.let { subCat ->
                                    subCat.checked = isChecked
                                }

                        // Example: a category has three rows and two are checked. Checking the
                        // third leaves no unchecked row, so the header becomes checked. Checking a
                        // row while another stays unchecked leaves the header unchanged.
                        if (isChecked) {
                            val nonChecked = filterConf.categories?.find { it.main?.id == category.main?.id }
                                    ?.subCategories
                                    ?.find { !it.checked }

                            if (nonChecked == null) {
                                filterConf.categories?.find { it.main?.id == category.main?.id }?.main?.checked = true

                                val item: MpFilterHeaderWidget? = this@MPFilterDialogFragment.adapter?.let {
                                    val item = it.model?.find { dw ->
                                        dw.idString == category.main?.id
                                    }
                                    item as? MpFilterHeaderWidget
                                }
                                item?.chengeCheckWithoutChange(true)
                            }
                        } else {
                            // Unchecking any single row always clears the header, both in
                            // FilterConf and on the header widget.
                            filterConf.categories?.find { it.main?.id == category.main?.id }?.main?.checked = false

                            val header: MpFilterHeaderWidget? = this@MPFilterDialogFragment.adapter?.let {
                                val item = it.model?.find { dw ->
                                    dw.idString == category.main?.id
                                }
                                item as? MpFilterHeaderWidget
                            }
                            header?.chengeCheckWithoutChange(false)
                        }

                        (parentFragment as? MpItemsViewModelInterface)?.mpItemsViewModel?.filterConf?.postValue(filterConf)
                    }
                }

                list.add(item)
            }
        }

        // Widgets are matched by idString, so existing rows are updated rather than recreated when
        // their ids stay the same.
        adapter?.updateDataUsingDiffByIdStr(list)
    }

    inner class RecyclerViewOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float)
                : Boolean {

            // Without both events no distance can be measured, so the default handling is used.
            if (e1 == null || e2 == null) {
                return super.onFling(e1, e2, velocityX, velocityY)
            }

            // Example: a fling from x=100 to x=300 covers 200 px, which is over 120, so with
            // |velocityX| above 200 it dismisses. From x=300 to x=100 it matches the first branch,
            // which does nothing. Horizontal tests come first, so a fling that qualifies on both
            // axes is treated as horizontal.
            if (e1.x - e2.x > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Right to left
            } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Left to right

                dialog?.dismiss()
            } else if (e1.y - e2.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // Bottom to top
            } else if (e2.y - e1.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // Top to bottom
            }
            // Always returns the base listener's result, whether or not the dialog was dismissed.
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

}
