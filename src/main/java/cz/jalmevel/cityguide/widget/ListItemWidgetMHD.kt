/*
 * Renders a list row with a title, an optional subtitle, a number label and a delay text drawn in
 * a chosen color, all set from the properties on each bind. The accesible flag adds or removes an
 * icon at the end of the title.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class ListItemWidgetMHD :
        MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {


    /**
     * Read only by bind, where it decides whether the title gets the icon.
     */
    var accesible: Boolean = false

    override val viewLayoutId = R.layout.widget_listitem_mhd

    var titleText: String = ""
    var subtitleText: String = ""
    var delayText: String = ""
    /**
     * Red unless a caller sets another color.
     */
    var delayColor: Int = Color.parseColor("#FF0000")
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("delayColor") fun setDelayColor(value: Int) { delayColor = value }
    var busNumber: String = ""

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        with(holder.itemView) {

            findViewById<TextView>(R.id.textTitle).text = titleText
            // An empty subtitle hides its view instead of leaving blank space. A non-empty one
            // sets visibility explicitly, so a view hidden by an earlier bind shows again.
            if(subtitleText.isNotEmpty()) {
                findViewById<TextView>(R.id.textSubtitle).visible(true)
                findViewById<TextView>(R.id.textSubtitle).text = subtitleText
            } else {
                findViewById<TextView>(R.id.textSubtitle).visible(false)
            }
            if(accesible) {
                // Puts icon_disabled on the right of the title, passing the black color resource,
                // with 4 dp between text and icon. The false branch removes every compound
                // drawable, so no icon from an earlier bind remains.
                VectorUtils.setCompoundDrawablesWithIntrinsicBoundsRight(holder.itemView.context, findViewById<TextView>(R.id.textTitle), R.drawable.icon_disabled, R.color.black)
                findViewById<TextView>(R.id.textTitle).compoundDrawablePadding = 4.dp
            } else {
                findViewById<TextView>(R.id.textTitle).setCompoundDrawables(null, null, null, null)
            }
            findViewById<TextView>(R.id.textNumber).text = busNumber
            findViewById<TextView>(R.id.textDelay).text = delayText
            findViewById<TextView>(R.id.textDelay).setTextColor(delayColor)

            findViewById<ConstraintLayout>(R.id.container).apply {

            }
        }
    }
}
