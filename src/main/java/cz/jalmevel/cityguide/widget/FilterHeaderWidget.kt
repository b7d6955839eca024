/*
 * Binds a colored filter section header whose switch, when shown, mirrors the widget's checked
 * field and forwards changes to onCheckedChanges. Tapping the whole row toggles checked and pushes
 * it into the switch, which then fires the listener installed later in bind. areContentsTheSame
 * lets the list decide whether a row needs rebinding.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.widget.CompoundButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import kotlinx.android.synthetic.main.widget_filter_header.view.*

class FilterHeaderWidget(idString : String = "-1") : MyDynamicWidget<DynamicViewHolder>(idString = idString) {
    override val viewLayoutId = R.layout.widget_filter_header

    var headerText: String = ""

    var backgroundColor: Int = Color.parseColor("#99b6245c")
    @JvmName("backgroundColor") fun setBackgroundColor(value: Int) { backgroundColor = value }

    var showSwitch = true

    var checked = false
    var onCheckedChanges : CompoundButton.OnCheckedChangeListener? = null

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)

        val row2 = holder.itemView

        row2.textHeader.text = headerText
        row2.container.setBackgroundColor(backgroundColor)

        if(showSwitch) {
            // Setting isChecked here triggers the checked-change listener set below, so row taps
            // also reach onCheckedChanges.
            row2.container.setOnClickListener {
                checked = !checked
                row2.switchFilter.isChecked = checked
            }
        }

        if(showSwitch) {
            // The listener is detached before restoring checked, so a recycled view does not
            // report the restored state to a previous listener as a user change.
            row2.switchFilter.setOnCheckedChangeListener(null)
            row2.switchFilter.isChecked = checked
            row2.switchFilter.setOnCheckedChangeListener { buttonView, isChecked ->
                checked = isChecked
                onCheckedChanges?.onCheckedChanged(
                    buttonView,
                    isChecked
                )
            }

            row2.switchFilter.tint(
                Color.WHITE,
                getETColor(getAppContext(), R.color.gray_background),
                Color.parseColor("#5F6A6C"),
                Color.parseColor("#5F6A6C")
            )
        }

        row2.switchFilter.visible(showSwitch)
    }

    override fun <W : MyDynamicWidget<DynamicViewHolder>> areContentsTheSame(toCompare: W): Boolean {
        if(toCompare is FilterHeaderWidget){
            // Beyond the base comparison, header text, background color, checked state and
            // hashCode() must all match. Any other widget type is never the same.
            return super.areContentsTheSame(toCompare) && headerText == toCompare.headerText && backgroundColor == toCompare.backgroundColor && checked == toCompare.checked && hashCode() == toCompare.hashCode()
        }
        return false
    }
}
