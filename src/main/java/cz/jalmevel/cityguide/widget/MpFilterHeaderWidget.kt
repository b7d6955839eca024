/*
 * Renders a header row with a text and a switch inside a colored container, and keeps the switch
 * state in the checked field so that any rebind restores it. Tapping the container flips checked
 * and pushes it into the switch, whose listener then passes the change on to onCheckedChanges.
 * bind stores its holder in lastHolder, which lets chengeCheckWithoutChange set the switch later
 * without firing the callback. The hash is built from the id, the header text and checked, so a
 * change to either of the last two gives a new value.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.widget.CompoundButton

import androidx.core.graphics.toColorInt

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

import kotlinx.android.synthetic.main.widget_filter_header.view.*

class MpFilterHeaderWidget(
    idStr: String
) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idStr) {
    override val viewLayoutId: Int
        get() = R.layout.widget_filter_header

    // Holder from the most recent bind, and null until the first one.
    var lastHolder: DynamicViewHolder? = null

    var headerText = ""
    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null
    // Parsed as #AARRGGBB, so the first byte pair is the alpha of a semi-transparent default.
    var backgroundColor: Int = "#99b6245c".toColorInt()

    var checked: Boolean = false
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("onCheckedChanges") fun setOnCheckedChanges(value: CompoundButton.OnCheckedChangeListener?) { onCheckedChanges = value }

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        this.lastHolder = holder

        holder.itemView.container.setBackgroundColor(backgroundColor)

        // Setting isChecked here fires the switch listener attached below, so container taps also
        // reach onCheckedChanges.
        holder.itemView.container.setOnClickListener {
            checked = !checked
            holder.itemView.switchFilter.isChecked = checked
        }

        holder.itemView.textHeader.text = headerText

        // The listener is detached first so that restoring the stored state on a rebind or reused
        // view triggers no callback.
        holder.itemView.switchFilter.setOnCheckedChangeListener(null)
        holder.itemView.switchFilter.isChecked = checked
        holder.itemView.switchFilter.setOnCheckedChangeListener { buttonView, isChecked ->
            checked = isChecked
            onCheckedChanges?.onCheckedChanged(buttonView, isChecked)
        }

        // Fixed thumb and track colors for the off and on states.
        holder.itemView.switchFilter.tint(
            fgOff = Color.WHITE,
            bgOff = getETColor(appContext, R.color.gray_background),
            fgOn = "#5F6A6C".toColorInt(),
            bgOn = "#5F6A6C".toColorInt()
        )

        holder.itemView.container.let {

        }
    }

    override val hash: String? get() =
        "${idString}_$headerText" + "_" + checked.toString()

    // Sets the switch state while the checked-change listener is detached
    fun chengeCheckWithoutChange(value: Boolean = false) {
        // Updates the checked field; the switch itself is untouched before the first bind.
        checked = value
        // Safe calls make this a no-op on the view until bind has run; the listener is reattached
        // with the same body as in bind.
        lastHolder?.itemView?.switchFilter?.apply {
            setOnCheckedChangeListener(null)
            isChecked = value
            setOnCheckedChangeListener { buttonView, isChecked ->
                checked = isChecked
                onCheckedChanges?.onCheckedChanged(buttonView, isChecked)
            }
        }
    }
}
