/*
 * Shows one price-list entry in a card with its label, a day and time range, and its price with
 * currency. bindDefault overrides the base styling by painting the background from bgColorRes or a
 * default, and by setting card margins from the padding fields or Defaults. bind fills the texts
 * from priceListItem and attaches onClickListener to the card.
 */
package cz.jalmevel.cityguide.widget

import android.widget.FrameLayout

import androidx.appcompat.content.res.AppCompatResources

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MplaItem
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.FormatterUtils.FMT_HH_MM
import cz.jalmevel.et_kutils.isTommorow
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import kotlinx.android.synthetic.main.widget_mpla_price.view.*

import unnamed.isToday

class MplaPriceWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int
        get() = R.layout.widget_mpla_price

    var priceListItem: MplaItem? = null

    /**
     * The padding fields become margins on the card, so the card sits inset inside the colored
     * item view.
     */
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
        holder.itemView.cardView.setOnClickListener(onClickListener)

        holder.itemView.timeTextView.text = priceListItem?.label
        // The day part is a fixed label when from is today, another when it is tomorrow, and
        // otherwise the weekday name from the EEEE pattern. Then follow a space, the start time, a
        // dash and the end time.
        holder.itemView.timeRangeTextView.text = buildString {
            append(
                when {
                    priceListItem?.from?.isToday() == true -> "Dnes"
                    priceListItem?.from?.isTommorow() == true -> "Zítra"
                    else -> priceListItem?.from?.toString("EEEE")
                }
            )
            append(" ")

            append(priceListItem?.from?.toString(FMT_HH_MM))

            append("-")

            append(priceListItem?.to?.toString(FMT_HH_MM))}

        // With priceListItem null, appending the null values writes the text null into the view.
        holder.itemView.priceTextView.text = buildString {
            append(priceListItem?.price)
            append(" ")
            append(priceListItem?.currency)
        }
    }
}
