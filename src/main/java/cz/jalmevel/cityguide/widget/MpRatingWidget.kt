/*
 * Shows a rating as a bar, a count and placeholder views, choosing which ones are visible from
 * rating and count. bind keeps the holder for reload and draws the cached values through
 * refreshView when both are set. Otherwise it hands over to getRating, which the refresh layout's
 * click also calls.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import kotlinx.android.synthetic.main.widget_rating.view.*

class MpRatingWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int
        get() = R.layout.widget_rating

    // Kept so reload can reach the last bound view; it stays null before any bind.
    var lastHolder: DynamicViewHolder? = null

    var rating: Float? = null
    var count: Int? = null
    var guid: String? = null

    override fun bind(holder: DynamicViewHolder) {
        lastHolder = holder
        holder.itemView.progressBarFrameLayout?.visible(false)

        // Both values are needed before drawing, so a half-filled pair goes to getRating.
        if (rating != null && count != null) {
            holder.itemView.progressBarFrameLayout?.visible(false)
            refreshView(holder)
        } else {
            getRating(holder)
        }

        holder.itemView.refreshLayout.setOnClickListener {
            getRating(holder)
        }
    }

    fun reload() {
        lastHolder?.let { getRating(it) }
    }

    fun getRating(holder: DynamicViewHolder) {
        this.guid?.let {
        }
    }

    // With rating 4.5 and count 3, only ratingLayout shows. With both values null, the placeholder
    // stays hidden because count is null, refreshLayout shows and ratingLayout hides. A rating of
    // 0 always shows the placeholder.
    fun refreshView(holder: DynamicViewHolder) {
        holder.itemView.ratingBar?.setRating(rating ?: 0f)
        holder.itemView.countTextView?.text = "${count ?: 0}x"

        holder.itemView.noRatinTextWidget?.visible(
            if (rating != 0f) count != null && count == 0 else true
        )

        holder.itemView.refreshLayout?.visible(rating == null || count == null)

        holder.itemView.ratingLayout?.visible(
            rating != null && count != null && rating != 0f && count != 0)
    }
}
