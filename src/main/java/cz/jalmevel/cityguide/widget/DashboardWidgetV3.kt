/*
 * Binds a third layout variant of the dashboard tile, using icon and bubbleCount, which are not
 * declared in this class. It does the same icon, background and bubble steps as DashboardWidget.
 * It then moves two ConstraintLayout guidelines to the fractions given by c.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Guideline

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class DashboardWidgetV3 : BasicDashboardWidget() {

    override val viewLayoutId: Int = R.layout.widget_dashboard3

    var backgroundColorHex: String? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val v = holder.itemView

        // icon is read without a null check, unlike in DashboardWidget.
        v.findViewById<AppCompatImageView>(R.id.iconAppCompactImageView)
            .setImageDrawable(icon.drawable)

        // A null hex keeps the layout's own background, and a malformed hex throws from
        // parseColor.
        backgroundColorHex?.also {
            v.setBackgroundColor(Color.parseColor(it))
        }

        // With a count the bubble shows it as text, for example 3 gives "3"; without a count the
        // bubble is removed from layout.
        bubbleCount?.also { count ->
            v.findViewById<CardView>(R.id.bubbleCardView).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.bubbleTextView).text = count.toString()
        } ?: kotlin.run {
            v.findViewById<CardView>(R.id.bubbleCardView).visibility = View.GONE
        }


        // setGuidelinePercent places each guideline at a fraction of the parent's width or height,
        // where 0 is the start edge and 1 is the end edge.
        v.findViewById<Guideline>(R.id.xGuideline).setGuidelinePercent(c.bubbleXPercent)
        v.findViewById<Guideline>(R.id.yGuideline).setGuidelinePercent(c.bubbleYPercent)



    }


}
