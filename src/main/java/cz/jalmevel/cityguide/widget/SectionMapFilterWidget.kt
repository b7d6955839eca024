/*
 * Renders one filter row: an optional icon or colour swatch, a label with an optional alert
 * suffix, and a switch that mirrors the checked property. bind remembers its holder in lastHolder
 * so switchFromParent can later change that row's switch. Both paths detach the listener while
 * setting the switch, so changes made in code never reach onCheckedChanges. Only taps on the row
 * or the switch go through switchListener and the callback.
 */
package cz.jalmevel.cityguide.widget

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.widget.CompoundButton

import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.toColorInt

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import kotlinx.android.synthetic.main.widget_filter_row.view.*

class SectionMapFilterWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_filter_row

    var icon: Icon? = null
    var color: Int? = null
    var text = ""

    // A blank value, including whitespace only, shows the plain label with no suffix.
    var alertText = ""
    var tintColor = "#99b6245c".toColorInt()
    var checked = false

    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("icon") fun setIcon(value: Icon?) { icon = value }
    @JvmName("text") fun setText(value: String) { text = value }
    @JvmName("checked") fun setChecked(value: Boolean) { checked = value }
    @JvmName("onCheckedChanges") fun setOnCheckedChanges(value: CompoundButton.OnCheckedChangeListener?) { onCheckedChanges = value }

    // Null until the first bind. switchFromParent only updates the view through it.
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    // Keeps checked in step with the switch, then reports the change to onCheckedChanges.
    private val switchListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        checked = isChecked
        onCheckedChanges?.onCheckedChanged(buttonView, isChecked)
    }
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        super.bindDefault(holder)
        holder.itemView.apply {
            // The icon wins whenever it is set, and color is then ignored. If both are null, the
            // image view is hidden.
            icon?.let {
                imageIcon.setImageDrawable(it.getDrawable())
            } ?: color?.let { color ->
                imageIcon.setBackgroundColor(color)
                imageIcon.setImageDrawable(null)
            }
            imageIcon.visible(icon != null || color != null)
            // The alert text is appended as a small green superscript after the label
            val textWithNew: CharSequence =
                if (alertText.isBlank()) {
                    text
                } else {
                    SpannableStringBuilder(text).apply {
                        // This is the label's length before the append, so the spans cover only
                        // the non-breaking space and the alert. For example, "Parks" plus "new"
                        // gives spans over 5..9. The non-breaking space keeps the alert on the
                        // same line as the last word.
                        val newLength = length
                        append("\u00A0$alertText")
                        setSpan(
                            RelativeSizeSpan(0.75f),
                            newLength,
                            length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        setSpan(
                            SuperscriptSpan(),
                            newLength,
                            length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        setSpan(
                            ForegroundColorSpan("#77B265".toColorInt()),
                            newLength,
                            length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            textRow.text = textWithNew
            // Flipping checked and then setting the switch fires switchListener, because the
            // listener is reattached below. That keeps checked as it is and notifies
            // onCheckedChanges.
            container.setOnClickListener {
                checked = !checked
                switchFilter.isChecked = checked
            }
            // Detaching first means restoring the saved state during a rebind does not trigger the
            // callback.
            switchFilter.setOnCheckedChangeListener(null)
            switchFilter.isChecked = checked
            switchFilter.setOnCheckedChangeListener(switchListener)
        }
    }

    // A null value changes nothing. Otherwise checked is updated even with no holder, so the next
    // bind shows it, and the callback is not invoked.
    fun switchFromParent(value: Boolean? = null) {
        value?.let { newState ->
            checked = newState
            lastHolder?.let { h ->
                h.itemView.switchFilter?.setOnCheckedChangeListener(null)
                h.itemView.switchFilter?.isChecked = newState
                h.itemView.switchFilter?.setOnCheckedChangeListener(switchListener)
            }
        }
    }
}
