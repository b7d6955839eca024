/*
 * Binds one filter row of a dynamic list: a text, an optional icon and a switch, all filled from
 * the row's public properties. bind() resets and refills a view that may be reused, so callers set
 * the properties before the list binds. The checked flag holds the row's state. A tap anywhere on
 * the row flips it and pushes it into the switch, which then reports to onCheckedChanges.
 * areContentsTheSame tells whether two rows show the same text, tint, state and icon.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class FilterRowWidget(idString: String = "-1") :
    MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idString) {
    override val viewLayoutId: Int = R.layout.widget_filter_row

    var useMapIcon = false
    var rowIcon: Icon? = null
    var checked: Boolean = false
    var rowText: String = ""
    var tintColor: Int = Color.parseColor("#99b6245c")

    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        val v = holder.itemView
        val textRow: TextView = v.findViewById(R.id.textRow)
        textRow.text = rowText

        // Both icon views are hidden first because the view may be reused from another row, and at
        // most one is shown again below.
        v.findViewById<ImageView>(R.id.mapImageIcon).visible(false)
        v.findViewById<ImageView>(R.id.imageIcon).visible(false)

        if (!c.hideFilterImage && rowIcon != null) {

            // Map icons are shown as drawn, while other icons get tintColor as their tint before
            // display.
            if (useMapIcon) {
                v.findViewById<ImageView>(R.id.mapImageIcon).setImageDrawable(rowIcon!!.drawable)
                v.findViewById<ImageView>(R.id.mapImageIcon)
                    .visible(true)
            } else {
                ImageViewCompat.setImageTintList(
                    v.findViewById<ImageView>(R.id.imageIcon),
                    ColorStateList.valueOf(tintColor)
                )
                v.findViewById<ImageView>(R.id.imageIcon).setImageDrawable(rowIcon!!.drawable)
                v.findViewById<ImageView>(R.id.imageIcon)
                    .visible(true)
            }
        }

        v.findViewById<LinearLayout>(R.id.container).setOnClickListener {
            checked = !checked
            v.findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
        }

        v.findViewById<SwitchCompat>(R.id.switchFilter).run {
            // The listener is detached while the stored state is pushed in, so binding does not
            // report a change to onCheckedChanges. It is reattached afterwards.
            setOnCheckedChangeListener(null)
            isChecked = this@FilterRowWidget.checked
            setOnCheckedChangeListener(onCheckedChanges)
            tint(tintColor)
        }
    }

    override fun <W : MyDynamicWidget<DynamicViewHolder>> areContentsTheSame(toCompare: W): Boolean {
        return when (toCompare) {
            is FilterRowWidget -> super.areContentsTheSame(toCompare) && rowText == toCompare.rowText && tintColor == toCompare.tintColor && checked == toCompare.checked && rowIcon == toCompare.rowIcon
            else -> false
        }
    }
}
