/*
 * Binds one dashboard tile by setting its icon, background colour and count bubble from the
 * optional fields. Each field is applied only when it is set, except the bubble, which is shown
 * when bubbleCount is set and hidden otherwise.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class DashboardWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_dashboard

    var icon: Icon? = null

    var bubbleCount: Int? = null

    var backgroundColorHex: String? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val v = holder.itemView

        // A null icon leaves the previous image in place.
        icon?.also { icon ->
            v.findViewById<AppCompatImageView>(R.id.iconAppCompactImageView)
                .setImageDrawable(icon.drawable)
        }

        backgroundColorHex?.also {
            // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for an unknown format.
            v.setBackgroundColor(Color.parseColor(it))
        }

        // The bubble is hidden explicitly when there is no count, so a reused view does not keep
        // showing an old number.
        bubbleCount?.also { count ->
            v.findViewById<CardView>(R.id.bubbleCardView).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.bubbleTextView).text = count.toString()
        } ?: kotlin.run {
            v.findViewById<CardView>(R.id.bubbleCardView).visibility = View.GONE
        }


    }


}
