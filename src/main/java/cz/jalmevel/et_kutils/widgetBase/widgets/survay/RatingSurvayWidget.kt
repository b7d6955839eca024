/*
 * Shows a survey question whose answer is a star rating. The widget keeps that rating itself, so
 * it survives its view being rebound. On each bind the base class fills the title, the bar's
 * visibility follows the expanded flag, and the stored value is pushed into the bar. A new
 * listener then copies the user's changes back into the stored value.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.view.View
import android.widget.LinearLayout
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class RatingSurvayWidget(index: Int) : SurvayBaseWidget(index) {

    override val viewLayoutId = R.layout.widget_rating_survay
    /**
     * The rating for this question, kept outside the view; it starts at 0.
     */
    var ratingVal: Float = 0F

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        super.bind(holder)
        val itemView = holder.itemView

        if (expanded)
            itemView.findViewById<SimpleRatingBar>(R.id.ratingBar).visibility = View.VISIBLE
        else
            itemView.findViewById<SimpleRatingBar>(R.id.ratingBar).visibility = View.GONE

        // Detaches the listener left by the holder's previous bind before restoring the value.
        // Otherwise setRating could write this rating into the previous widget's ratingVal.
        itemView.findViewById<SimpleRatingBar>(R.id.ratingBar).setOnRatingBarChangeListener(null)
        itemView.findViewById<SimpleRatingBar>(R.id.ratingBar).setRating(ratingVal)
        itemView.findViewById<SimpleRatingBar>(R.id.ratingBar).setOnRatingBarChangeListener(object : SimpleRatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(simpleRatingBar: SimpleRatingBar?, rating: Float, fromUser: Boolean) {
                ratingVal = rating
            }
        })

        // A tap on the title flips expanded and animates the bar open or shut to match.
        itemView.findViewById<LinearLayout>(R.id.titleLinearLayout).setOnClickListener {
            expanded = !expanded
            if (expanded)
                itemView.findViewById<SimpleRatingBar>(R.id.ratingBar).expand()
            else
                itemView.findViewById<SimpleRatingBar>(R.id.ratingBar).collapse()
        }
    }

    override fun setResult(json: String) {
        TODO("not implemented")
    }

}
