/*
 * Binds the dashboard header row by setting the row height, the settings icon's click handler and
 * top margin, and optionally the main image. All values come from the public fields, which must be
 * set before bind runs.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class DashboardTopWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_top_dashboard

    var imageRes: Int? = null

    /**
     * A pixel height, or a LayoutParams constant such as the default WRAP_CONTENT.
     */
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    var topInset: Int = 0

    var onClick: View.OnClickListener? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val v = holder.itemView

        (v.layoutParams as RecyclerView.LayoutParams).also {
            it.height = heightPx
            v.layoutParams = it
        }

        // A null onClick removes any listener set earlier.
        v.findViewById<AppCompatImageView>(R.id.imgSettings).setOnClickListener(onClick)

        (v.findViewById<AppCompatImageView>(R.id.imgSettings).layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            topMargin = topInset
        }?.also {
            v.findViewById<AppCompatImageView>(R.id.imgSettings).layoutParams = it
        }

        // When imageRes is null, the image view keeps whatever it already shows.
        imageRes?.also { res ->
            v.findViewById<AppCompatImageView>(R.id.imageAppCOmpactImageView).setImageResource(res)
        }


    }


}
