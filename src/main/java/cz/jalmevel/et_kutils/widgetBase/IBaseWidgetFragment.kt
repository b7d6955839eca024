/*
 * Supplies default behaviour for fragments that show dynamic widgets in a RecyclerView. The
 * implementing class holds every view and state reference in the declared properties. onCreateView
 * inflates the layout once and looks up the coordinator, list and loading views. It creates the
 * adapter and layout manager only when they are absent, and can wire swipe-and-drag handling, an
 * alphabet scroller and pull-to-refresh. onActivityCreated then sets observer values, registers
 * observers once and loads data. Pull-to-refresh stays off until the implementer calls
 * swipeToRefresh with a reload function, and the weight system stretches weighted rows after
 * layout so a short list fills its height.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.view.IndexFastScrollRecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

interface IBaseWidgetFragment {

    var adapter: MyDynamicWidgetRecyclerAdapter?
    var layoutManager: RecyclerView.LayoutManager?
    fun createAdapter(): MyDynamicWidgetRecyclerAdapter

    var rootView: View?
    var recyclerView: IndexFastScrollRecyclerView?
    var progressBarFrameLayout: FrameLayout?
    var containerCoordinatorLayout: CoordinatorLayout?

    var dataLoaded: Boolean
    /**
     * Guards onActivityCreated so setObservers runs only on the first call, while
     * setValueForObservers runs on every call.
     */
    var isObserverSet: Boolean

    var swipeLayout: SwipeRefreshLayout?
    var reloadFunc: (() -> Unit)?

    var swipeAndDragHelperType: SwipeAndDragHelper.Type?
    var swipeAndDragHelperDelegate: SwipeAndDragHelper.SwipeAndDragHelperDelegate?

    var showAlphabetScroller: Boolean

    val accessibilityIsList: Boolean

    fun initAdditional() {}
    fun hideLoading() {
        // Looks for the loading overlay inside the coordinator layout, so it does nothing until
        // onCreateView has found that layout.
        containerCoordinatorLayout?.findViewById<View?>(R.id.fl_loading)?.visibility = View.GONE
    }
    fun loadData() {}
    fun setValueForObservers() {}
    fun setObservers() {}

    @LayoutRes
    fun getFragmentLayoutId(): Int {
        return R.layout.refresh_dynamic_base_fragment
    }

    @IdRes
    fun getFragmentMainListId(): Int {
        return R.id.fragmentDynamicBaseRecyclerView
    }

    // Stretches items that have a weight so that the list fills the whole height of the view
    fun initWeightSystem() {
        // The global layout listener is never removed, so it reruns on every layout pass, and it
        // acts only when the visible rows are shorter than the list.
        recyclerView?.also { recyclerView ->
            recyclerView.viewTreeObserver?.also { vto ->
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val recyclerModel = (recyclerView.adapter as? MyDynamicWidgetRecyclerAdapter)?.model
                        val size = recyclerView.height

                        var itemSizeOfAllVisibleViews = 0
                        for (i in 0..recyclerView.childCount) {
                            val itemView = recyclerView.getChildAt(i)
                            itemSizeOfAllVisibleViews += itemView?.height ?: 0
                        }

                        // A list that is already full or overflowing is left unchanged.
                        if (itemSizeOfAllVisibleViews >= size) {
                            return
                        }

                        var itemsToFillSizeOfAllVisibleViews = 0
                        var weightSum = 0
                        recyclerModel?.forEachIndexed { index, recyclerModelItem ->
                            val weight = recyclerModelItem.weight
                            if (weight != null) {
                                weightSum += weight
                                val itemView = recyclerView.getChildAt(index)
                                itemsToFillSizeOfAllVisibleViews += itemView?.height ?: 0
                            }
                        }

                        // The free space plus the current height of the weighted rows is shared
                        // among those rows by weight. For example, a list height of 1000 with
                        // visible rows of 600, including weighted rows of 200 with weights 1 and
                        // 2, gives 600, so the rows become 200 and 400.
                        val availableWeightSize =
                            size - itemSizeOfAllVisibleViews + itemsToFillSizeOfAllVisibleViews

                        recyclerModel?.forEachIndexed { index, recyclerModelItem ->
                            val weight = recyclerModelItem.weight
                            if (weight != null) {
                                val factor = weight.toFloat() / weightSum.toFloat()
                                recyclerView.getChildAt(index)?.also { itemView ->
                                    itemView.layoutParams.height = (availableWeightSize * factor).toInt()
                                    itemView.minimumHeight = (availableWeightSize * factor).toInt()
                                }
                            }
                        }
                    }

                })
            }
        }
    }

    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            // Inflating only when rootView is null reuses the same view tree when the fragment's
            // view is recreated, and the later lookups are skipped for the same reason.
            rootView = inflater.inflate(getFragmentLayoutId(), container, false)!!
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

        // The weight system and initAdditional run only when the adapter is first created, so a
        // reused adapter does not get a second layout listener.
        if (adapter == null) {
            adapter = createAdapter()
            recyclerView?.adapter = adapter
            initWeightSystem()
            initAdditional()
        }
        if (layoutManager == null) {
            layoutManager = LinearLayoutManager(rootView?.context)
        }
        // Attached on every call, including when both the layout manager and the list were kept
        // from an earlier call.
        recyclerView?.layoutManager = layoutManager

        swipeAndDragHelperType?.also { swipeAndDragHelperType ->
            val swipeAndDragHelper = SwipeAndDragHelper(adapter as SwipeAndDragHelper.SwipeAndDragHelperDelegate, swipeAndDragHelperType)
            adapter!!.swipeAndDragHelperDelegate = swipeAndDragHelperDelegate
            val touchHelper = ItemTouchHelper(swipeAndDragHelper)
            adapter?.setTouchHelper(touchHelper)
            touchHelper.attachToRecyclerView(recyclerView)
        }

        if (showAlphabetScroller) {
            recyclerView?.setAplphabetScroller()
        }

        swipeLayout = rootView?.findViewById(R.id.swipeRefreshLayout)
        swipeLayout?.setOnRefreshListener { reloadFunc?.invoke() }
        // Called without a function, this disables refresh and clears reloadFunc, so implementers
        // must call swipeToRefresh(func) after onCreateView to enable pull-to-refresh.
        swipeToRefresh()

        return rootView
    }

    /**
     * Observer values are set before observers are registered, and data loading comes last.
     */
    fun onActivityCreated(savedInstanceState: Bundle?) {
        setValueForObservers()
        if (!isObserverSet) {
            isObserverSet = true
            setObservers()
        }
        loadData()
    }

    fun onDestroyView() {

    }

    fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {

    }


    fun showLoading() {
        containerCoordinatorLayout?.findViewById<View?>(R.id.fl_loading)?.visibility = View.VISIBLE
    }

    /**
     * Enables swipe refresh and its nested scrolling only when a function is given; passing null
     * turns both off and makes the refresh listener do nothing.
     */
    fun swipeToRefresh(func: (() -> Unit)? = null) {
        swipeLayout?.isEnabled = func != null
        swipeLayout?.isNestedScrollingEnabled = !(func == null)
        reloadFunc = func
    }
}
