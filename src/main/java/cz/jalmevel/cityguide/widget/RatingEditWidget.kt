/*
 * Collects a star rating and an optional text description from the user. bind stores the holder,
 * installs a listener that raises any rating below 1 back to 1.0, and shows the text field only
 * when showTextInput is true. getRating and getDescription read the current values through
 * lastHolder, so they depend on bind having run first.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_rating_edit.view.*

class RatingEditWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>()  {

    override val viewLayoutId = R.layout.widget_rating_edit

    var showTextInput: Boolean = true
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    // Property forms of getRating/getDescription, as the rating dialogs read them.
    val rating: Int? @JvmName("ratingOf") get() = getRating()
    val description: String @JvmName("descriptionOf") get() = getDescription()


    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {

        lastHolder = holder

        // The rating cannot go below one star
        holder?.itemView?.ratingBar?.setOnRatingBarChangeListener { simpleRatingBar, rating, fromUser ->
            if(rating<1){
                simpleRatingBar.rating = 1.0f
            }
        }

        holder.itemView.textTextInputLayout.visible(showTextInput)

    }


    fun getRating(): Int?{
        // Returns null before bind; the float is truncated, e.g. 3.5 stars gives 3.
        return lastHolder?.itemView?.ratingBar?.rating?.toInt()
    }
    fun getDescription(): String{
        // With no holder or field, the safe call yields null and toString gives the string "null",
        // not an empty string.
        return lastHolder?.itemView?.textInputEditText?.text.toString()
    }

}
