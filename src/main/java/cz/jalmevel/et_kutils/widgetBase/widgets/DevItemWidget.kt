/*
 * Shows one on/off option in a list row. bind copies title, isOn and enabled_ into the views and
 * then listens for flips, so the widget rather than the recycled view holds the current state its
 * owner reads back.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.et_kutils.R

/**
 * One developer setting in DevDialogFragment: a title and a switch. The switch only changes isOn;
 * the dialog stores isOn under prefsConst when the developer confirms.
 */
class DevItemWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_dev_item

    var title: String = ""
    var isOn: Boolean = false
    /** The DevPrefs key the setting is stored under. */
    var prefsConst: String? = null
    /** A disabled switch shows the setting but cannot change it. */
    var enabled_: Boolean = true

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val itemView = holder.itemView
        itemView.findViewById<TextView>(R.id.titleTextView).text = title

        val switch = itemView.findViewById<SwitchCompat>(R.id.devSwitch)
        // The old listener goes first, so setting the state of a reused view reports nothing.
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = isOn
        switch.isEnabled = enabled_
        // The listener is attached only after isChecked is set, so it sees user flips alone and
        // writes each one straight into isOn.
        switch.setOnCheckedChangeListener { _, checked ->
            isOn = checked
        }
    }
}
