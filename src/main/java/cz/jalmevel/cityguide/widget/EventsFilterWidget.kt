/*
 * Filter chip card with a title, a count and an optional cancel button. The overridden bindDefault
 * sets the background colour and padding, and wires the card's click listener, adding a ripple
 * foreground on API 23 and later. bind fills the text and uses cancelOnClick to decide both
 * whether the cancel button shows and how accessibility treats it. The numeric id is fixed at -1,
 * so idStr identifies each instance.
 */
package cz.jalmevel.cityguide.widget

import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import kotlinx.android.synthetic.main.widget_events_filter.view.*

class EventsFilterWidget(idStr:String) : MyDynamicWidget<DynamicViewHolder>(-1L, idStr) {

    override val accessibilityListCountable: Boolean = false
    override val viewLayoutId: Int = R.layout.widget_events_filter

    var title:String? = null
    var count:Int? = null
    var cancelOnClick:View.OnClickListener? = null

    override fun bindDefault(holder: DynamicViewHolder) {
        with(holder.itemView) {
            AppCompatResources.getColorStateList(
                context,
                bgColorRes ?: Defaults.backgroundColor
            ).let {
                setBackgroundColor(it.defaultColor)
            }

            // Each side is the configured padding, or its default, minus 4 dp. For example, a 16
            // dp value becomes 12 dp.
            this.setPadding(
                (paddingLeftPx ?: Defaults.paddingLeft) - getDp(4),
                (paddingTopPx ?: Defaults.paddingTop) - getDp(4),
                (paddingRightPx ?: Defaults.paddingTop)- getDp(4),
                (paddingBottomPx ?: Defaults.paddingBottom) - getDp(4))


            val onClickCard = onClickListener
            cardView.setOnClickListener(onClickCard)

            // View.foreground can only be set from API 23 on, so older devices get no touch
            // feedback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (onClickCard != null) {
                    val outValue = TypedValue()
                    // Resolves the theme's selectableItemBackground to a drawable id, so a
                    // clickable card shows the standard ripple.
                    cardView.context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackground,
                        outValue, true
                    )

                    cardView.foreground = ContextCompat.getDrawable(context, outValue.resourceId)
                } else this.foreground = null
            }
        }
    }

    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            titleTextView.text = title
            countTextView.text = count?.toString()
            cancelButton.setOnClickListener(cancelOnClick)

            if (cancelOnClick == null) {
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift when a filter becomes cancellable.
                cancelButton.visibility = View.INVISIBLE

            } else {
                cancelButton.visibility = View.VISIBLE

            }

            // The plural form is chosen by count, or 0 when it is null. Title and count fill the
            // format arguments.
            cardView.contentDescription = appContext.resources.getQuantityString(R.plurals.access_filter_button_with_count, count ?: 0, title, count)

            if (cancelOnClick != null) {
                cancelButton.contentDescription = appContext.getString(R.string.access_filter_button_delete)
                cancelButton.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

            } else {
                // While hidden, the cancel button is also skipped by accessibility services.
                cancelButton.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

            }
        }
    }

}
