/*
 * Renders a grid of nested widgets. Each bind clears the row container and adds one horizontal
 * LinearLayout per row. Each row holds one vertical LinearLayout per cell, sized by the column
 * weights. Every widget of a cell is inflated with getViewHolder, bound with bindView and stacked
 * inside its cell.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.ViewGroup
import android.widget.LinearLayout
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets

class BlockTableWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    /**
     * Rows, then the cells of a row, then the widgets stacked top to bottom inside one cell.
     */
    var gridArray: ArrayList<ArrayList<ArrayList<MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>>>>? = null
    /**
     * Column weights indexed by cell position, so no row may have more cells than this has
     * entries; when null every cell gets weight 1.
     */
    var weights: IntArray? = null
    var backgroundColorRes: Int? = null

    override val viewLayoutId = R.layout.widget_table

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val view = holder.itemView

        backgroundColorRes?.let {
            view.setBackgroundColor(getETColor(appContext,it))
        }

        // Drops the rows of an earlier bind so rebinding the same view does not append a second
        // grid.
        view.findViewById<LinearLayout>(R.id.rowLinearLayout).removeAllViews()

        gridArray?.forEachIndexed { index, row ->
            val clp2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val rowLl = LinearLayout(view.findViewById<LinearLayout>(R.id.rowLinearLayout).context)
            rowLl.orientation = LinearLayout.HORIZONTAL
            rowLl.layoutParams = clp2

            view.findViewById<LinearLayout>(R.id.rowLinearLayout).addView(rowLl)

            row?.forEachIndexed { index, cellArray ->

                val cellLl = LinearLayout(rowLl.context)
                cellLl.orientation = LinearLayout.VERTICAL

                // the cell's weight is its weight's share of the sum of all weights
                var ratio: Float? = null
                var cellWeight: Float? = null
                // With weights [1, 3] the sum is 4 and ratio is 25, so the cells get 1*25/100 =
                // 0.25 and 3*25/100 = 0.75.
                weights?.sum()?.toFloat()?.let {
                    ratio = 100 / it
                    lets(ratio, weights?.get(index)) { ratio, weight ->
                        cellWeight = weight * ratio / 100
                    }
                }

                val ll = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                ll.width = 0
                ll.height = ViewGroup.LayoutParams.WRAP_CONTENT

                ll.weight = cellWeight ?: 1f


                cellLl.orientation = LinearLayout.VERTICAL
                cellLl.layoutParams = ll

                rowLl.addView(cellLl)

                cellArray.forEach {
                        val viewHolder = it.getViewHolder(rowLl)
                it.bindView(viewHolder)
                cellLl.addView(viewHolder.itemView)
            }
            }
        }
    }

}
