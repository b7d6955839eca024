/*
 * Builds and wires the view of a widget-list screen. onCreateView inflates the layout once and
 * caches the coordinator, recycler, loading frame and swipe-refresh views in fields. It also
 * creates the adapter through the abstract createAdapter and installs a layout manager, optional
 * swipe/drag handling and an alphabet scroller. Subclasses hook in through initAdditional,
 * setValueForObservers, setObservers and loadData, and onActivityCreated calls the last three in
 * that order. initWeightSystem stretches weighted widgets to fill leftover recycler height.
 * Pull-to-refresh is enabled only while a reload function is set.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.view.IndexFastScrollRecyclerView
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityLinearLayoutManager

import kotlin.math.roundToInt

/**
 * Fields persist across onCreateView calls, so a repeated call reuses the already inflated
 * rootView and found views instead of creating new ones.
 */
abstract class BaseWidgetProvider2 : IBaseWidgetFragment {
    override var rootView: View? = null
    override var adapter: MyDynamicWidgetRecyclerAdapter? = null
    override var swipeLayout: SwipeRefreshLayout? = null
    override var layoutManager: RecyclerView.LayoutManager? = null
    override var progressBarFrameLayout: FrameLayout? = null
    override var containerCoordinatorLayout: CoordinatorLayout? = null
    override var swipeAndDragHelperType: SwipeAndDragHelper.Type? = null
    override var showAlphabetScroller: Boolean = false
    override var swipeAndDragHelperDelegate: SwipeAndDragHelper.SwipeAndDragHelperDelegate? = null
    override var recyclerView: IndexFastScrollRecyclerView? = null
    override var isObserverSet: Boolean = false
    override var reloadFunc: (() -> Unit)? = null
    override var dataLoaded: Boolean = false
    var scrollable: Boolean = true
    // Java-style accessors, for the callers that write setX(..)/getX() on these properties.
    @JvmName("swipeAndDragHelperType") fun setSwipeAndDragHelperType(value: SwipeAndDragHelper.Type?) { swipeAndDragHelperType = value }
    @JvmName("swipeAndDragHelperDelegate") fun setSwipeAndDragHelperDelegate(value: SwipeAndDragHelper.SwipeAndDragHelperDelegate?) { swipeAndDragHelperDelegate = value }
    @JvmName("adapter") fun getAdapter(): MyDynamicWidgetRecyclerAdapter? = adapter
    @JvmName("recyclerView") fun getRecyclerView(): IndexFastScrollRecyclerView? = recyclerView
    /**
     * The part of scrollBarHeight that exceeds the action bar height, recomputed on each layout
     * pass and subtracted from the usable recycler height.
     */
    private var scrollBarHeightOverToolbar: Int = 0
    /**
     * Remembered so a repeated onCreateView can detach the previous ItemTouchHelper before
     * attaching a new one.
     */
    private var attachedTouchHelper: ItemTouchHelper? = null
    var scrollBarHeight: Int = 0

    override fun initAdditional() {
    }

    override fun initWeightSystem() {
        // The listener fires on every global layout pass, so weighted heights are recomputed after
        // each layout.
        recyclerView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val widgets = ((recyclerView?.adapter as? MyDynamicWidgetRecyclerAdapter)?.model)
                // Reads the theme's action bar size; getDimension falls back to 0 when the
                // attribute is missing.
                val styledAttributes = appContext.theme.obtainStyledAttributes(
                    intArrayOf(
                        android.R.attr.actionBarSize
                    )
                )
                val actionBarSize = styledAttributes.getDimension(0, 0f)
                // Example: scrollBarHeight 200 with a 56 px action bar gives 144; scrollBarHeight
                // 40 gives 0.
                scrollBarHeightOverToolbar = if (scrollBarHeight > actionBarSize.roundToInt()) {
                    scrollBarHeight - actionBarSize.roundToInt()
                } else {
                    0
                }
                val recyclerViewHeight  = (recyclerView?.height ?: 0) - scrollBarHeightOverToolbar
                var totalHeights = 0
                for (i in 0..recyclerView?.childCount!!) {
                    totalHeights += recyclerView?.getChildAt(i)?.height ?: 0
                }
                // Children that already fill or overflow the visible height are left untouched.
                if (totalHeights >= recyclerViewHeight) {
                    return
                }
                var totalWeight = 0
                var totalHeightWithExistingWidgets = 0
                // Model position is used as the child index, so this assumes child i shows model
                // item i.
                widgets?.forEachIndexed { position, widget ->
                    if (widget.weight != null){
                        totalWeight += widget.weight!!
                        totalHeightWithExistingWidgets += recyclerView?.getChildAt(position)?.height ?: 0
                    }
                }
                // Leftover space joins the current heights of the weighted children to form the
                // pool they share.
                totalHeightWithExistingWidgets += recyclerViewHeight - totalHeights
                widgets?.forEachIndexed { position, widget ->
                    if (widget.weight != null){
                        // Example: weights 1 and 3, weighted children of 100 px each, and 200 px
                        // of leftover space give a pool of 400, so the children get 100 and 300
                        // px; toInt truncates fractions.
                        val percent = widget.weight!!.toFloat() / totalWeight
                        recyclerView?.getChildAt(position)?.apply {
                            layoutParams.height = (totalHeightWithExistingWidgets * percent).toInt()
                            minimumHeight = (totalHeightWithExistingWidgets * percent).toInt()
                        }
                    }
                }
            }
        })
    }
    override fun getFragmentMainListId(): Int = R.id.fragmentDynamicBaseRecyclerView
    override val accessibilityIsList: Boolean
        get() = true

    override fun getFragmentLayoutId(): Int =
        R.layout.refresh_dynamic_base_fragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
// Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(getFragmentLayoutId(), container, false)
        }

        if (containerCoordinatorLayout == null) {
            containerCoordinatorLayout = rootView?.findViewById(R.id.containerCoordinatorLayout)
        }

        if (recyclerView == null) {
            recyclerView = rootView?.findViewById(getFragmentMainListId())
        }

        if (progressBarFrameLayout == null) {
            progressBarFrameLayout = rootView?.findViewById(R.id.fl_loading)
        }

        if (adapter == null) {
            adapter = createAdapter()
            recyclerView?.adapter = adapter
        }

        // initAdditional runs before the default manager is created, so a subclass can assign its
        // own layoutManager there; the weight listener is registered only on this first pass.
        if (layoutManager == null) {
            initAdditional()
            initWeightSystem()
            if (layoutManager == null) {
                layoutManager = EtAccessibilityLinearLayoutManager(
                    rootView?.context,
                    recyclerView!!,
                    accessibilityIsList
                )
            }
            recyclerView?.layoutManager = layoutManager
        }

        // Runs on every onCreateView, building a fresh helper bound to the current adapter and
        // delegate.
        if (swipeAndDragHelperType != null) {

                var swipeAndDragHelper = SwipeAndDragHelper(adapter!!, swipeAndDragHelperType!!)
                adapter!!.swipeAndDragHelperDelegate = swipeAndDragHelperDelegate
                val touchHelper = ItemTouchHelper(swipeAndDragHelper)
                adapter?.setTouchHelper(touchHelper)
                // Detaching the old helper keeps a single ItemTouchHelper on the RecyclerView.
                attachedTouchHelper?.attachToRecyclerView(null)
                touchHelper.attachToRecyclerView(recyclerView)
                attachedTouchHelper = touchHelper
        }

        if (showAlphabetScroller){
            recyclerView?.setAplphabetScroller()
        }
        // Looked up on each call, then enabled only when a reload function exists.
        swipeLayout = rootView?.findViewById(R.id.swipeRefreshLayout)
        swipeLayout?.setOnRefreshListener{reloadFunc?.invoke()}
        swipeLayout?.isEnabled = reloadFunc != null
        swipeLayout?.isNestedScrollingEnabled = reloadFunc != null
        return rootView
    }

    /**
     * When called before onCreateView, swipeLayout is still null, and onCreateView applies the
     * stored reloadFunc later.
     */
    override fun swipeToRefresh(func: (() -> Unit)?) {
        reloadFunc = func
        swipeLayout?.isEnabled = reloadFunc != null
        swipeLayout?.isNestedScrollingEnabled = reloadFunc != null
    }

    /**
     * isObserverSet keeps setObservers to one call per instance, while values and data are
     * refreshed every time.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        setValueForObservers()
        if (!isObserverSet) {
            isObserverSet = true
            setObservers()
        }
        loadData()
    }

    override fun loadData() {

    }

    override fun setValueForObservers(){
    }

    override fun setObservers(){
    }

    override fun onDestroyView() {

    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {

    }
    override fun showLoading() {
        // Finds the loading view through the coordinator rather than the progressBarFrameLayout
        // field.
        containerCoordinatorLayout?.findViewById<View>(R.id.fl_loading)?.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        containerCoordinatorLayout?.findViewById<View>(R.id.fl_loading)?.visibility = View.GONE
    }

    abstract override fun createAdapter(): MyDynamicWidgetRecyclerAdapter

}
