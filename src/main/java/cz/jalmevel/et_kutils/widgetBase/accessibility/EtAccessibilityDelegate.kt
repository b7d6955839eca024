/*
 * Adds row details to the node a screen reader reads. A delegate made for a widget sets the
 * heading flag, collection item info and a click action labelled with the widget's
 * accessibilityClickText. One made from a text only labels the click.
 */
package cz.jalmevel.et_kutils.widgetBase.accessibility

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Tells a screen reader what a row is: a heading or not, what its click does, and where it stands
 * in the list. Made either for a widget, or just for a click label.
 */
class EtAccessibilityDelegate private constructor(
    private val widget: MyDynamicWidget<*>?,
    private val clickText: String?
) : AccessibilityDelegateCompat() {

    constructor(widget: MyDynamicWidget<*>) : this(widget, widget.accessibilityClickText)

    constructor(clickText: String) : this(null, clickText)

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)

        widget?.let {
            info.isHeading = it.accessibilityIsHeader
            // The row replaces the delegate the RecyclerView put on it, so the place in the list
            // is asked from the layout manager here.
            val layoutManager = (host.parent as? RecyclerView)?.layoutManager as? EtAccessibilityLinearLayoutManager
            // Item info is found only when the row is a direct child of a RecyclerView using
            // EtAccessibilityLinearLayoutManager; otherwise, or when getCollectionItemInfo returns
            // null, none is set.
            layoutManager?.getCollectionItemInfo(host)?.let { itemInfo ->
                info.setCollectionItemInfo(itemInfo)
            }
        }

        // With clickText null, no click action is added.
        clickText?.let {
            info.addAction(
                AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_CLICK, it
                )
            )
        }
    }
}
