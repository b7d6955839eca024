/*
 * Base class for dashboard tiles. It carries the tile's section, icon, optional background bitmap,
 * column count, computed width and optional bubble count, and makes each tile draggable on long
 * press.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import androidx.recyclerview.widget.ItemTouchHelper
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

abstract class BasicDashboardWidget: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var section = SectionBrief()
    var icon = Icon()
    var backgroundBitmap: Bitmap? = null
    var columns = 2
    var computedWidth = -1f
    var bubbleCount: Int? = null

    override fun bindItemTouchHelper(holder: MyDynamicWidget.DynamicViewHolder, touchHelper: ItemTouchHelper?) {
        super.bindItemTouchHelper(holder, touchHelper)

        holder.setDragAndDrop(true)
        // A long press starts a drag when a touchHelper is given. Returning false leaves the long
        // click unconsumed.
        holder.itemView.setOnLongClickListener {
            touchHelper?.startDrag(holder)
            false
        }
    }
}
