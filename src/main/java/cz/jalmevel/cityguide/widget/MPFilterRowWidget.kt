/*
 * Renders one filter row with an optional tinted icon, a label that may carry a small superscript
 * alert, and a switch that mirrors the checked property. bind remembers the holder and tags the
 * switch with this widget. switchFromParent later uses both to change the switch in place, but
 * only while that view still belongs to this widget. Whenever the switch is set from code, the
 * checked-change listener is detached first and reattached afterwards, so only user toggles and
 * row taps reach onCheckedChanges.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

class MPFilterRowWidget(id: String) : MyDynamicWidget<DynamicViewHolder>(-1, id) {

    var text: String = ""
    var alertText: String = ""
    var icon: Icon? = null
    var checked: Boolean = false
    /**
     * This is attached to the switch on every bind. It fires for user toggles and row taps, but
     * not for states set by bind or switchFromParent.
     */
    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null
    var tintColor: Int = Color.parseColor("#99b6245c")
    var backgroundColorRes: Int = R.color.white
    var textColorRes: Int = R.color.black
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("text") fun setText(value: String) { text = value }
    @JvmName("checked") fun setChecked(value: Boolean) { checked = value }
    @JvmName("onCheckedChanges") fun setOnCheckedChanges(value: CompoundButton.OnCheckedChangeListener?) { onCheckedChanges = value }
    @JvmName("tintColor") fun setTintColor(value: Int) { tintColor = value }
    @JvmName("backgroundColorRes") fun setBackgroundColorRes(value: Int) { backgroundColorRes = value }
    @JvmName("textColorRes") fun setTextColorRes(value: Int) { textColorRes = value }

    /**
     * This holds the holder from the most recent bind. That holder may since have been rebound to
     * another widget, which the tag check in switchFromParent detects.
     */
    var lastHolder: DynamicViewHolder? = null

    override val viewLayoutId: Int = R.layout.widget_filter_row

    override fun bind(holder: DynamicViewHolder) {

        this.lastHolder = holder
        super.bindDefault(holder)
        val item = holder.itemView

        item.findViewById<LinearLayout>(R.id.container)?.setBackgroundColor(appContext.getETColor(backgroundColorRes))

        ImageViewCompat.setImageTintList(item.findViewById<ImageView>(R.id.imageIcon), ColorStateList.valueOf(tintColor))

        // Both branches set visibility, so a reused view never keeps the icon state of the widget
        // bound before.
        if(!c.hideFilterImage && icon != null) {
            item.findViewById<ImageView>(R.id.imageIcon).setImageDrawable(icon!!.drawable)
            item.findViewById<ImageView>(R.id.imageIcon).visible(true)
        } else {
            item.findViewById<ImageView>(R.id.imageIcon).visible(false)
        }

        val outText: CharSequence = if(alertText.isBlank()) {
            text
        } else {
            SpannableStringBuilder(text).apply{
                val fgColorSpan = ForegroundColorSpan(Color.parseColor("#77B265"))
                val superscriptSpan = SuperscriptSpan()
                val proportion = 0.75f
                val sizeSpan = RelativeSizeSpan(proportion)
                // All three spans start at the original text length and run to the end, covering
                // the non-breaking space and alertText. For text "Museums" and alertText "new",
                // they span 7 to 11.
                val textColorPosition = this.length
                val superscriptPosition = this.length
                val sizeSpanPosition = this.length
                // The non-breaking space keeps the alert on the same line as the last word of
                // text.
                this.append("\u00a0$alertText")
                this.setSpan(sizeSpan, sizeSpanPosition, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                this.setSpan(superscriptSpan, superscriptPosition, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                this.setSpan(fgColorSpan, textColorPosition, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

        }

        item.findViewById<TextView>(R.id.textRow).text = outText
        item.findViewById<TextView>(R.id.textRow).setTextColor(appContext.getETColor(textColorRes))

        // Tapping anywhere on the row flips checked and pushes it to the switch, which then
        // notifies onCheckedChanges, since that listener is attached below by the time a tap
        // happens.
        item.findViewById<LinearLayout>(R.id.container).setOnClickListener {
            checked = !checked
            item.findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
        }

        // Detaching first keeps the next line from firing a listener, whether it is this widget's
        // or one left on the reused view by an earlier bind.
        item.findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(null)
        item.findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
        item.findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(onCheckedChanges)

        item.findViewById<SwitchCompat>(R.id.switchFilter).tint(tintColor)
        // The tag, keyed by the switch id, marks which widget currently owns this view.
        item.findViewById<SwitchCompat>(R.id.switchFilter).setTag(R.id.switchFilter, this)

    }

    override val hash: String? get() {
        // Only idString, text and checked feed the hash, for example "parking_Parking_true". A
        // change to any other property alone leaves the hash as it was.
        return "${idString}_${text}_${checked}"
    }

    // Updates the switch without notifying the checked-change listener
    fun switchFromParent(value: Boolean? = null) {
        // A null value changes nothing. Otherwise checked is updated even when the view no longer
        // belongs to this widget, and the next bind then shows the new value.
        if(value != null) {
            checked = value
            // The identity check skips the view when another widget has rebound lastHolder in the
            // meantime.
            if(lastHolder?.itemView?.findViewById<SwitchCompat>(R.id.switchFilter)?.getTag(R.id.switchFilter) === this) {
                lastHolder?.itemView?.findViewById<SwitchCompat>(R.id.switchFilter)?.setOnCheckedChangeListener(null)
                lastHolder?.itemView?.findViewById<SwitchCompat>(R.id.switchFilter)?.isChecked = value
                lastHolder?.itemView?.findViewById<SwitchCompat>(R.id.switchFilter)?.setOnCheckedChangeListener(onCheckedChanges)
            }
        }
    }

}
