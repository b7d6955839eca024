/*
 * Tells RecyclerView's DiffUtil how two widget lists differ. Item identity needs matching id and
 * idString, and content equality is left to each widget's areContentsTheSame.
 */
package cz.jalmevel.et_kutils.widgetBase

import androidx.recyclerview.widget.DiffUtil

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class DynamicWidgetDiffUtil {

    class WidgetDiffCallback(private val oldWidgets: List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>, private val newWidgets: List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldWidgets.size

        override fun getNewListSize(): Int = newWidgets.size

        /**
         * If either id or idString differs, the pair counts as different items, so DiffUtil
         * handles it as a removal and an insertion rather than as a change.
         */
        override fun areItemsTheSame(oldItemPos: Int, newItemPos: Int): Boolean =
                oldWidgets[oldItemPos].id == newWidgets[newItemPos].id && oldWidgets[oldItemPos].idString == newWidgets[newItemPos].idString

        override fun areContentsTheSame(oldItemPos: Int, newItemPos: Int): Boolean =
                oldWidgets[oldItemPos].areContentsTheSame(newWidgets[newItemPos])
    }
}
