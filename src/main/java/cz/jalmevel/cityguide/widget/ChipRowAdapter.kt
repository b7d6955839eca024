/*
 * Shows the tree's active filters as rows of chips, one row per group in activeFiltersGrouped,
 * each with a group title and a ChipGroup. Closing a chip unchecks that filter in the tree.
 * Tapping a chip opens the tree's filter dialog. The grouped list is read when the adapter is
 * created, and both the row count and the row contents come from it.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.Filter
import cz.jalmevel.cityguide.filters.FilterLevel
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible

class ChipRowAdapter(private val tree: FilterTree) : RecyclerView.Adapter<ChipRowAdapter.ViewHolder>() {
    private val filters = tree.activeFiltersGrouped

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.titleText)
        val group: ChipGroup = view.findViewById(R.id.chipGroup)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.widget_chips_row, viewGroup, false)
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the contents of the view with that element
        viewHolder.titleTextView.visible(filters.size > 1)
        viewHolder.titleTextView.text = filters[position].first
        update(viewHolder.group, filters[position].second)

    }

    override fun getItemCount() = filters.size

    private fun update(group: ChipGroup, list: List<Filter>) {
        // Clears the chips first, because a recycled holder may still hold the chips of another
        // row.
        group.removeAllViews()
        // Checked once per row and used for every chip in it.
        val differRowsAndHeaders = tree.anyLevel3()
        list.forEach { f ->
            with(Chip(group.context)) {
                text = f.text
                isCloseIconVisible = true
                setOnCloseIconClickListener {
                    tree.setCheckedValue(f, false)
                }
                
                setOnClickListener {
                    tree.showFilterDialog()
                }
                
                // When the tree has any level-3 filter, second-level chips are drawn outlined so
                // they stand apart. They get a white background, a close icon and stroke in the
                // tree's primary color, and a stroke width of 1.getDp().
                if (differRowsAndHeaders && f.level == FilterLevel.SECOND) {
                    val sectionColor = tree.settings.primaryColor
                    chipBackgroundColor = ColorStateList.valueOf(Color.WHITE)
                    closeIconTint = ColorStateList.valueOf(sectionColor)
                    chipStrokeColor = ColorStateList.valueOf(sectionColor)
                    chipStrokeWidth = 1.getDp().toFloat()
                }
                group.addView(this)
            }
        }

    }

}
