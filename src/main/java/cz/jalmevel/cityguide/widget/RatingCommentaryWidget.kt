/*
 * Shows the rating comments for the item identified by guid, fetching them through
 * RatingRepository on first bind and rendering one inflated row per comment. bind stores the
 * holder in lastHolder so reaload can fetch again later; if commentaryList is already set, bind
 * renders it without a request. A LOADING response shows the progress bar and hides both the
 * content and the refresh view; any other status stores the data, which may be null, and calls
 * refreshView. A list still null after loading leaves the refresh layout visible, and tapping it
 * repeats the fetch.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.view.LayoutInflater
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.RatingComment
import cz.jalmevel.cityguide.preparator.RatingRepository
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.layout_rating_comment.view.*
import kotlinx.android.synthetic.main.widget_commentary_rating.view.*

class RatingCommentaryWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_commentary_rating

    // Without a guid, getRatingCommentary does nothing, so bind leaves the layout as inflated.
    var guid: String? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("guid") fun setGuid(value: String?) { guid = value }
    var commentaryList: List<RatingComment>? = null
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        this.lastHolder = holder
        // Null means not loaded yet or no data came back; an empty list counts as loaded and is
        // rendered with the no-rating text.
        if(commentaryList == null){
            getRatingCommentary(holder)
        }else{
            refreshView(holder)
        }
    }

    fun getRatingCommentary(holder: MyDynamicWidget.DynamicViewHolder){
        holder.itemView.run {
            guid?.let {
                RatingRepository().ratingComments(it)
                    .observeOnceWhenFinished(context as MainActivity) {
                        when (it.status) {
                            Status.LOADING -> {
                                progressBarFrameLayout?.visible(true)
                                contentLinearLayout?.visible(false)
                                refreshLayout?.visible(false)
                            }
                            else -> {
                                progressBarFrameLayout?.visible(false)
                                // A null it.data keeps commentaryList null, so refreshView shows
                                // refreshLayout and the next bind fetches again.
                                commentaryList = it.data
                                refreshView(holder)
                            }
                        }
                    }
                // Set only when guid is non-null; tapping it re-runs the whole fetch for the same
                // holder.
                refreshLayout.setOnClickListener {
                    getRatingCommentary(holder)
                }
            }
        }
    }

    fun reaload(){
        lastHolder?.let {
            getRatingCommentary(it)
        }
    }

    fun refreshView(holder: MyDynamicWidget.DynamicViewHolder){
        holder.itemView.run {
            contentLinearLayout?.visible(commentaryList != null)
            refreshLayout?.visible(commentaryList == null)
            noRatingTextView.visible(commentaryList?.isEmpty() == true)
            // Clears rows from an earlier render, so repeated refreshes don't duplicate comments.
            contentLinearLayout?.removeAllViews()
            commentaryList?.forEach {
                val inflater = getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                val ratingCommentLayout = inflater?.inflate(R.layout.layout_rating_comment, null)
                ratingCommentLayout?.descriptionTextView?.text =  it.description
                ratingCommentLayout?.ratingBar?.run {
                    // A missing rating shows as zero stars, e.g. null gives 0.0f.
                    rating = (it.rating ?: 0).toFloat()
                }
                ratingCommentLayout?.dateTexView?.text =  it.createdAtText
                contentLinearLayout?.addView(ratingCommentLayout)
            }

        }
    }
}
