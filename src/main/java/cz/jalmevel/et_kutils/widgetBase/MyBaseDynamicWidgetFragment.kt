/*
 * Base for a list fragment. onCreateView inflates the layout, finds the fast-scroll list and runs
 * the subclass hook initAdditional, then attaches a layout manager and, if requested, the alphabet
 * scroller. Once the activity is created, reloadData builds a fresh adapter, lets loadData fill it
 * and attaches it to the list. When the view is destroyed, the adapter's model is replaced by an
 * empty one.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.view.IndexFastScrollRecyclerView

@Deprecated("Pouzij IBaseWidgetFragment")
abstract class MyBaseDynamicWidgetFragment : Fragment(), AdapterView.OnItemClickListener {

    lateinit var rootView: View
    protected lateinit var recyclerView: IndexFastScrollRecyclerView
    private var dataLoaded: Boolean = false
    /**
     * Read only once, in onCreateView, so it must be set before that call or inside
     * initAdditional.
     */
    var showAlphabetScroller = false
    protected lateinit var adapter: MyDynamicWidgetRecyclerAdapter

    protected lateinit var layoutManager: RecyclerView.LayoutManager

    open fun getFragmentMainListId(): Int {
        return R.id.fragmentDynamicBaseRecyclerView
    }

    open fun getFragmentLayoutId(): Int {
        return R.layout.my_dynamic_base_fragment
    }

    protected abstract fun createAdapter(): MyDynamicWidgetRecyclerAdapter

    fun reloadData() {
        // Each call makes a new adapter, and loadData runs before the adapter is attached, so
        // loadData works on it before the list sees it.
        adapter = createAdapter()
        loadData()
        recyclerView.adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(getFragmentLayoutId(), container, false)
        recyclerView = rootView.findViewById(getFragmentMainListId())

        initAdditional()

        // a subclass may set its own layout manager in initAdditional()
        if (!::layoutManager.isInitialized)
            layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager

        if (showAlphabetScroller)
            recyclerView.setAplphabetScroller()

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        reloadData()
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
    }

    abstract fun initAdditional()

    open fun loadData() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Relies on reloadData having set adapter; the empty model drops the loaded items while
        // the fragment outlives its view.
        adapter.model = MyDynamicWidgetListModel()
        dataLoaded = false
    }

}
