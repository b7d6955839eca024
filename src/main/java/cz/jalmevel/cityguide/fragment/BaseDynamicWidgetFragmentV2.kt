/*
 * Base fragment that hands its view lifecycle to an embedded widget provider, which builds a
 * recycler adapter of dynamic widgets and calls showData after each load so subclasses can fill in
 * content. It can run showData again once the network reports connected, through an observer that
 * removes itself after the first success. It can also add swipe-to-hide on ListItemWidgetV2 rows:
 * the row is flagged hidden in the database and removed from the adapter along with any
 * SpaceWidget right after it. An undo snackbar then restores both the flag and the rows.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper

import com.google.android.material.snackbar.Snackbar

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.LiveDataRepository
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.livedata.ConnectionInfo
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.IBaseWidgetFragment2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class BaseDynamicWidgetFragmentV2(accessibilityIsList: Boolean = true) : BaseFragment(), IBaseWidgetFragment2 {

    /**
     * createAdapter dereferences activity with !!, so the provider must only build its adapter
     * while the fragment is attached.
     */
    private val widgetProvider : BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override val accessibilityIsList: Boolean = accessibilityIsList
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter =
                MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())

        override fun initAdditional() {
            super.initAdditional()
            // Any toolbarType on c other than 1 reserves 100 dp for scrollBarHeight.
            if(c.toolbarType != 1) {
                scrollBarHeight = 100.dp;
            }
        }

        // The base load runs first, so showData always sees the provider's freshly loaded state.
        override fun loadData() {
            super.loadData()
            showData()
        }
    }
    override val w: BaseWidgetProvider2
        get() = widgetProvider

    /** Java-style read of [w] for the callers written that way. */
    @JvmName("w")
    fun getW(): BaseWidgetProvider2 = w

    open fun showData(){
    }

    /**
     * Both supertypes declare hideLoading, so Kotlin requires the explicit qualifier; here only
     * the interface version runs.
     */
    override fun hideLoading() {
        super<IBaseWidgetFragment2>.hideLoading()
    }

    /**
     * The interface cleanup runs before the fragment's own teardown.
     */
    override fun onDestroyView() {
        super<IBaseWidgetFragment2>.onDestroyView()
        super<BaseFragment>.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return w.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The provider is set up before BaseFragment's handling of the same callback.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        w.onActivityCreated(savedInstanceState)
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * A report without a connection is ignored and observation continues. On the first connected
     * value, it refreshes and then removes every observer this fragment holds on networkLiveData,
     * itself included.
     */
    private val observerOnlineRefresh = object : Observer<ConnectionInfo> {
        override fun onChanged(it: ConnectionInfo) {
            if (it.isConnected) {
                showData()
                LiveDataRepository.networkLiveData.removeObservers(this@BaseDynamicWidgetFragmentV2)
            }
        }
    }

    /**
     * Removing first keeps repeated calls from stacking duplicate observers.
     */
    fun registerRefreshObserver(){
        LiveDataRepository.networkLiveData.removeObservers(this@BaseDynamicWidgetFragmentV2)
        LiveDataRepository.networkLiveData.observe(this@BaseDynamicWidgetFragmentV2, observerOnlineRefresh)
    }



    /**
     * Does nothing when the adapter doesn't exist yet, so call it only after the view is created.
     */
    fun setupSwipeToHide() {
        val adapter = this@BaseDynamicWidgetFragmentV2.w.adapter ?: return

        val swipeCallback = SwipeToDeleteCallback { position, _ ->
            val widget = adapter.model[position]

            // Swipes on any other widget type change neither the database nor the model.
            if (widget is ListItemWidgetV2) {
                val itemId = widget.id
                val removedPosition = position

                // Hide in database using the DAO's default flag
                GlobalScope.launch {
                    App.database.itemDao().setHidden(itemId)
                }

                // Remove the following separator if present
                var headerWidget: SpaceWidget? = null
                // The separator is removed before the item so the item's index stays valid. For
                // example, with the item at 3 and a SpaceWidget at 4, index 4 goes first, then 3.
                // The separator has then moved up to 3, which is why notifyItemRemoved(3) is sent
                // twice.
                if (adapter.model.size > removedPosition + 1) {
                    val nextItem = adapter.model[removedPosition + 1]
                    if (nextItem is SpaceWidget) {
                        headerWidget = nextItem
                        adapter.model.removeAt(removedPosition + 1)
                    }
                }

                // Remove the widget from the adapter immediately
                adapter.model.removeAt(removedPosition)
                adapter.notifyItemRemoved(removedPosition)
                if (headerWidget != null) {
                    adapter.notifyItemRemoved(removedPosition)
                }

                // Show undo snackbar
                showUndoSnackbar(adapter, widget, removedPosition, headerWidget)
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(this@BaseDynamicWidgetFragmentV2.w.recyclerView)
    }

    /**
     * The item is reinserted at its old index, then the separator one slot below it, mirroring the
     * removal. If the activity has no coordinator view, no snackbar appears and the item stays
     * hidden.
     */
    private fun showUndoSnackbar(adapter: MyDynamicWidgetRecyclerAdapter, widget: ListItemWidgetV2, removedPosition: Int, headerWidget: SpaceWidget?) {
        val c = this@BaseDynamicWidgetFragmentV2.activity?.findViewById<CoordinatorLayout>(R.id.coordinator)
        c?.let {
            Snackbar.make(it, R.string.snack_bar_text, Snackbar.LENGTH_LONG).apply {
                setActionTextColor(Color.parseColor("#D0A93A"))
                setAction(R.string.snack_bar_undo) {
                    // Unhide in database
                    GlobalScope.launch {
                        App.database.itemDao().setHidden(widget.id, false)
                    }
                    // Put the widget and its separator back
                    adapter.model.add(removedPosition, widget)
                    adapter.notifyItemInserted(removedPosition)
                    if (headerWidget != null) {
                        adapter.model.add(removedPosition + 1, headerWidget)
                        adapter.notifyItemInserted(removedPosition + 1)
                    }
                }
                show()
            }
        }
    }

    /**
     * Public variant taking custom text, where the caller's onUndo replaces the built-in restore
     * logic.
     */
    fun showUndoSnackbar(text :String, onUndo :() -> (Unit)){
        val c = this@BaseDynamicWidgetFragmentV2.activity?.findViewById<CoordinatorLayout>(R.id.coordinator)
        c?.let {
            Snackbar.make(it, text, Snackbar.LENGTH_LONG).apply {
                setActionTextColor(Color.parseColor("#D0A93A"))
                setAction(R.string.snack_bar_undo) {
                    onUndo()
                }
                show()
            }
        }
    }
}
