/*
 * Shows a date filter chip with a label, a date text and a cancel icon. Callers set the public
 * fields and then call update, which rebinds the holder that was bound last. On each bind, the
 * texts and click listeners are copied into the views, and selected switches between two colour
 * schemes.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class DateFilterWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_date_filter

    var from = "od:"
    var text = "Zvolte datum"
    var selected = false
    var onClick: View.OnClickListener? = null
    var onCancelClick: View.OnClickListener? = null
    /**
     * Holds the most recently bound holder. Until bind has run it is null, and update does
     * nothing.
     */
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    fun update() {
        lastHolder?.let { bind(it) }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        holder.itemView.apply {
            findViewById<TextView>(R.id.textFrom).apply {
                text = this@DateFilterWidget.from
            }
            findViewById<TextView>(R.id.textDate).apply {
                text = this@DateFilterWidget.text
            }
            // Listeners are set again on every bind, so a null field clears a listener that an
            // earlier bind attached.
            findViewById<LinearLayout>(R.id.container).setOnClickListener(onClick)
            findViewById<AppCompatImageView>(R.id.imgCancel).setOnClickListener(onCancelClick)
            // When selected, the chip has a primary background, white text and a visible cancel
            // icon; when not selected, the colours are swapped and the icon is hidden.
            if(selected){
                findViewById<LinearLayout>(R.id.container).setBackgroundResource(R.color.primaryEtColor)
                findViewById<TextView>(R.id.textFrom).setTextColor(appContext.getETColor(R.color.white))
                findViewById<TextView>(R.id.textDate).setTextColor(appContext.getETColor(R.color.white))
                findViewById<AppCompatImageView>(R.id.imgCancel).visible(true)
            }else{
                findViewById<LinearLayout>(R.id.container).setBackgroundResource(R.color.white)
                findViewById<TextView>(R.id.textFrom).setTextColor(appContext.getETColor(R.color.primaryEtColor))
                findViewById<TextView>(R.id.textDate).setTextColor(appContext.getETColor(R.color.primaryEtColor))
                findViewById<AppCompatImageView>(R.id.imgCancel).visible(false)
            }
        }
    }
}
