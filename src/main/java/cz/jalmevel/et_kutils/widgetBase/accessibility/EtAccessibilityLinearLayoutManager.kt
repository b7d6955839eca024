/*
 * Builds list semantics from the adapter's model. The collection size and each row's place come
 * from the accessibilityListCountable flags, read fresh on every call. EtAccessibilityDelegate
 * calls getCollectionItemInfo too.
 */
package cz.jalmevel.et_kutils.widgetBase.accessibility

import android.content.Context
import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter

/**
 * Vertical list that a screen reader announces as a list of the widgets that count
 * (accessibilityListCountable), e.g. "item 2 of 5", leaving spaces and headers out of the count.
 * With isList false it is announced as no list at all.
 */
class EtAccessibilityLinearLayoutManager(
    context: Context?,
    private val recyclerView: RecyclerView,
    private val isList: Boolean
) : LinearLayoutManager(context) {

    /**
     * Empty when the adapter is not a MyDynamicWidgetRecyclerAdapter, giving a size of 0 and no
     * item info.
     */
    private val countableFlags: List<Boolean>
        get() = (recyclerView.adapter as? MyDynamicWidgetRecyclerAdapter)?.model?.map { it.accessibilityListCountable }
            ?: emptyList()

    override fun onInitializeAccessibilityNodeInfo(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        info: AccessibilityNodeInfoCompat
    ) {
        super.onInitializeAccessibilityNodeInfo(recycler, state, info)
        if (isList) {
            // Rows are the countable widgets, in one column, not hierarchical.
            info.setCollectionInfo(
                AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(countableFlags.count { it }, 1, false)
            )
        } else {
            info.setCollectionInfo(null)
        }
    }

    override fun onInitializeAccessibilityNodeInfoForItem(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.onInitializeAccessibilityNodeInfoForItem(recycler, state, host, info)
        // Replaces what super set; a row that does not count gets null, so it is not announced as
        // an item.
        info.setCollectionItemInfo(getCollectionItemInfo(host))
    }

    /**
     * The place of the row among the countable widgets, or null when the row does not count or
     * this is no list.
     */
    fun getCollectionItemInfo(host: View): AccessibilityNodeInfoCompat.CollectionItemInfoCompat? {
        if (!isList) return null
        val position = getPosition(host)
        val flags = countableFlags
        if (position !in flags.indices || !flags[position]) return null
        // E.g. flags true, false, true, false, true and position 4: two countable rows come before
        // it, so the index is 2, the third of three countable rows.
        val index = flags.subList(0, position).count { it }
        return AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(index, 1, 0, 1, false)
    }
}
