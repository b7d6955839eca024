/*
 * Shows a FilterTree as a vertical list of chip rows inside a RecyclerView. update() stores the
 * tree and, when a view is already bound, rebinds it at once. bind() records the holder for that
 * purpose and installs a new ChipRowAdapter over the current tree on each call.
 */
package cz.jalmevel.cityguide.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class ChipsWidget: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

  override val viewLayoutId = R.layout.widget_chips
  /**
   * Must be set through update() before the first bind(), because bind() reads it and reading an
   * unassigned lateinit property throws.
   */
  private lateinit var filterTree: FilterTree

  // Kept so that update() can rebind the currently shown view
  private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

  fun update(filterTree: FilterTree) {
    this.filterTree = filterTree
    lastHolder?.let { bind(it) }
  }


  override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
    lastHolder = holder
    val view = holder.itemView
    val rvChipGroups = view.findViewById<RecyclerView>(R.id.rvChipGroups)
    rvChipGroups.apply {
      layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
      adapter = ChipRowAdapter(filterTree)
    }
  }
}
