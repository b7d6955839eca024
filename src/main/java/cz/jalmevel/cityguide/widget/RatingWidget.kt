/*
 * Shows the average rating and the rating count for the item with guid, fetching them through
 * RatingRepository when either value is missing. bind keeps the holder for reload, renders cached
 * values directly and wires refreshLayout to fetch again. During LOADING the progress bar shows
 * and the refresh layout hides; any other status copies avgRating and count, null when there is no
 * data, and calls refreshView, which picks between the rating layout, the no-rating text and the
 * refresh layout.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.RatingRepository
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_rating.view.*

class RatingWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_rating

    var guid: String? = null
    var rating: Float? = null
    var count: Int? = null
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        this.lastHolder = holder
        holder.itemView.run {
            // Both values must be present to skip the request; one set and the other null still
            // fetches.
            if(rating != null && count != null){
                progressBarFrameLayout?.visible(false)
                refreshView(holder)
            }else{
                getRating(holder)
            }
            refreshLayout.setOnClickListener {
                getRating(holder)
            }
        }
    }

    fun reload(){
        lastHolder?.let {
            getRating(it)
        }
    }

    fun getRating(holder: MyDynamicWidget.DynamicViewHolder){
        holder.itemView.run {
            guid?.let {
                RatingRepository().rating(it)
                    .observeOnceWhenFinished(context as MainActivity) {
                        when (it.status) {
                            Status.LOADING -> {
                                progressBarFrameLayout?.visible(true)
                                refreshLayout?.visible(false)
                            }
                            else -> {
                                progressBarFrameLayout.visible(false)
                                rating = it.data?.avgRating
                                count = it.data?.count
                                refreshView(holder)
                            }
                        }
                    }
            }
        }
    }

    fun refreshView(holder: MyDynamicWidget.DynamicViewHolder){
        holder.itemView.run {
            ratingBar?.run {
                // this@RatingWidget is needed because inside ratingBar.run a plain rating names
                // the bar's own property.
                rating = this@RatingWidget.rating ?: 0.0f
            }
            countTextView?.run {
                text = "${this@RatingWidget.count ?: 0}x"
            }
            noRatinTextWidget?.run {
                // Here rating is the widget's value; a zero average or a zero count shows the
                // no-rating text, while null values leave it hidden.
                visible(rating == 0.0f || count != null && count == 0)
            }
            refreshLayout?.visible(rating == null || count == null)
            // E.g. rating 4.2 with count 5 shows the rating layout; rating 0.0 or count 0 hides it
            // in favour of the no-rating text.
            ratingLayout?.visible(rating != null && count != null && rating != 0.0f && count != 0)
        }
    }
}
