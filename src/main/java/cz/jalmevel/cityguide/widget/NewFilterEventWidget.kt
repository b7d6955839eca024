/*
 * Renders a filter card whose title comes from title, styled from the base widget's optional
 * colour and padding settings. bindDefault sets the background, the padding, the card's click
 * listener and its touch feedback, and hides the cancel button from accessibility services. bind
 * then fills in the title and the card's content description.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_new_filter_event.view.*

class NewFilterEventWidget(idStr: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idStr) {

    var title: String? = null

    override val viewLayoutId = R.layout.widget_new_filter_event


    override val accessibilityListCountable: Boolean = false

    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            // A null bgColorRes falls back to Defaults.backgroundColor, and only the list's
            // default colour is applied, so any state-specific colours in it go unused.
            val bgColor: ColorStateList = AppCompatResources.getColorStateList(context, bgColorRes ?: Defaults.backgroundColor)
            setBackgroundColor(bgColor.defaultColor)
            setPadding(
                paddingLeftPx ?: Defaults.paddingLeft,
                paddingTopPx ?: Defaults.paddingTop,
                paddingRightPx ?: Defaults.paddingTop,
                paddingBottomPx ?: Defaults.paddingBottom
            )

            cardView.apply {
                setOnClickListener(onClickListener)
                //if click listener is null than remove click effect
                if (Build.VERSION.SDK_INT >= 23) {
                    // The theme's selectableItemBackground gives press feedback only when a
                    // listener exists. Clearing foreground otherwise stops a recycled card from
                    // showing feedback it no longer reacts to. Below API 23 the foreground is left
                    // as it was.
                    if (onClickListener != null) {
                        val outValue = TypedValue()
                        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                        foreground = ContextCompat.getDrawable(holder.itemView.context, outValue.resourceId)
                    }
                    else {
                        foreground = null
                    }
                }
            }

            // Screen readers skip the cancel button here.
            cancelButton.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            titleTextView.text = title

            cardView.contentDescription = accessibilityContentDescription
        }
    }
}
