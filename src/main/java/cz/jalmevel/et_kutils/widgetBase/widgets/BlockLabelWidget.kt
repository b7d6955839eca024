/*
 * Binds one block of formatted text into a recycled list row. bind reads the optional style fields
 * and falls back to a default for each one that is unset. It then hands the text, the resolved
 * link colour and the click callback to TextWidgetUtils, which fills the TextView.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.TextWidgetUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getETColor

/**
 * A header or paragraph of block content. The text is HTML from the parser: its links are
 * clickable and go to onLinkClick with linkColor, the colour a browser tab opened for them gets.
 */
class BlockLabelWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_block_label

    var text: String = ""
    var textSizePx: Int = DisplayUtils.spToPx(14)
    var textColorRes: Int? = null
    var backgroundColorRes: Int? = null
    var fontRes: Int? = null
    var linespacingMultiplier: Float? = null

    /** Colour of links, a colour value (not a resource). */
    var linkColor: Int? = null
    var onLinkClick: ((String, Int) -> Boolean)? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val view = holder.itemView
        val textView = view.findViewById<TextView>(R.id.textView)

        backgroundColorRes?.let {
            view.setBackgroundColor(view.context.getETColor(it))
        }
        textView.setTextColor(
            AppCompatResources.getColorStateList(view.context, textColorRes ?: Defaults.textColor)
        )
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx.toFloat())
        // A null fontRes sets a null typeface, so a reused view drops the font of the widget bound
        // before it.
        textView.typeface = fontRes?.let { ResourcesCompat.getFont(view.context, it) }
        // The added spacing stays 0 and only the multiplier changes; an unset multiplier means 1,
        // plain single spacing.
        textView.setLineSpacing(0f, linespacingMultiplier ?: 1f)

        // The one resolved colour serves both as the TextView's link colour and for the link
        // handling below.
        val color = linkColor ?: view.context.getETColor(R.color.colorAccent)
        textView.setLinkTextColor(color)
        TextWidgetUtils.linkifyTextViewEmails(textView, text, color, onLinkClick)

        handleClickAccessibility(view)
    }
}
