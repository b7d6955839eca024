/*
 * Draws a card that shows a text and passes taps to onClickListener. bindDefault paints the
 * background from bgColorRes or the default color, and sets the card margins from the padding
 * fields or Defaults. bind then sets the text and the click listener, so it runs after that
 * styling.
 */
package cz.jalmevel.cityguide.widget

import android.widget.FrameLayout

import androidx.appcompat.content.res.AppCompatResources

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import kotlinx.android.synthetic.main.widget_mpla_rz.view.*

class MplaRzButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int
        get() = R.layout.widget_mpla_rz

    // A null text leaves the text view empty.
    var text: String? = null

    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            setBackgroundColor(
                AppCompatResources.getColorStateList(
                    context,
                    bgColorRes ?: Defaults.backgroundColor
                ).defaultColor
            )

            (holder.itemView.cardView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                setMargins(
                    paddingLeftPx ?: Defaults.paddingLeft,
                    paddingTopPx ?: Defaults.paddingTop,
                    paddingRightPx ?: Defaults.paddingTop,
                    paddingBottomPx ?: Defaults.paddingBottom,
                )
            }.let {
                holder.itemView.cardView.layoutParams = it
            }
        }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {

        // Only the text and the listener are rebound each time; the styling comes from
        // bindDefault.
        holder.itemView.textView.text = text

        holder.itemView.cardView.setOnClickListener(onClickListener)
    }
}
