/*
 * Builds an expandable card of notification switches, one per push category in the assigned group,
 * inside a layout-backed dynamic widget. Callers set pushCategoryGroup before bind runs, because
 * bind reads its flags, name and categories to build the card. Each category switch starts from
 * the stored per-bit state in OneSignalHandler and writes changes back through sendTag. A group
 * switch mirrors whether any category is on and can turn them all on or off. The expanded field
 * holds the open or closed state that the title row's click listener flips.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.config.PushCategoryGroupNew
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_expandable_notification.view.*

class ExpandableNotificationWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    // Source of everything bind draws. If it is null, the title row is hidden, the card starts
    // collapsed and no switches are added.
    var pushCategoryGroup: PushCategoryGroupNew? = null
    // bind resets this on every call, so a toggled open or closed state does not survive a rebind.
    var expanded = false

    var isInflated = false
    var subscribed: Map<String, String>? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("pushCategoryGroup") fun setPushCategoryGroup(value: PushCategoryGroupNew?) { pushCategoryGroup = value }
    @JvmName("subscribed") fun setSubscribed(value: Map<String, String>?) { subscribed = value }

    override val viewLayoutId = R.layout.widget_expandable_notification

    // The group switch is on when at least one category switch is checked.
    fun setGroupSwitch(holder: MyDynamicWidget.DynamicViewHolder) {
        var someChecked = false
        for (i in 0..(holder.itemView.findViewById<LinearLayout>(R.id.contentLinearLayout)?.childCount
            ?: 0)) {
            val view = holder.itemView.findViewById<LinearLayout>(R.id.contentLinearLayout)?.getChildAt(i)
            if (view is SwitchCompat) {
                val switch = view as? SwitchCompat
                if (switch?.isChecked == true) someChecked = true
            }
        }
        holder.itemView.findViewById<SwitchCompat>(R.id.allSwitch).isChecked = someChecked
    }

    fun sendTag(bitIndex: Int, notificationIsChecked: Boolean) {
        OneSignalHandler.notifCheck(bitIndex, notificationIsChecked)
    }

    // Rebuilds the category rows from scratch, then wires the group switch and the expand toggle
    // that depend on those rows.
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            titleLinearLayout.visible(pushCategoryGroup?.groupWithCheck == true)
            // Non-expandable groups start open. Expandable groups, or a null expandable flag,
            // start closed.
            expanded = pushCategoryGroup?.expandable == false

            titleTextView.text = pushCategoryGroup?.groupName ?: ""

            // Clearing first keeps a rebind from stacking a second set of switches under the
            // first.
            contentLinearLayout?.removeAllViews()

            pushCategoryGroup?.pushCategories?.forEach { category ->

                category?.let {
                    val switch = SwitchCompat(context)
                    // The stored state is applied before the change listener is attached further
                    // down, so setting it here sends no tag.
                    category.bitIndex?.let { bitIndex ->
                        switch.isChecked = OneSignalHandler.isNotifChecked(bitIndex)
                    }
                    switch.text = category.name
                    // Groups with a title-row check get compact transparent rows. Other groups get
                    // 60dp white rows.
                    if (pushCategoryGroup?.groupWithCheck == true) {
                        switch.setTextSize(4.0f.dp)
                        switch.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        switch.setPadding(16.dp, 0, 16.dp, 0)
                        switch.setBackgroundColor(appContext.getETColor(R.color.transparent))
                    } else {
                        switch.setPadding(16.dp, 0, 16.dp, 0)
                        switch.setTextSize(6.0f.dp)
                        switch.height = 60.dp
                        switch.setBackgroundColor(appContext.getETColor(R.color.white))

                    }
                    switch.elevation = 3.0f.dp

                    contentLinearLayout.addView(switch)

                    // The listener fires only when the checked state actually changes, whether
                    // from a tap or from the group switch setting it.
                    switch.setOnCheckedChangeListener { _, isChecked ->
                        category.bitIndex?.let { sendTag(it, isChecked) }
                    }
                    // CompoundButton toggles before calling the click listener, so the group
                    // switch is recomputed from the new state.
                    switch.setOnClickListener {
                        setGroupSwitch(holder)
                    }
                    val separator = View(context)
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1.dp)

                    if (pushCategoryGroup?.groupWithCheck == true) {
                        params.setMargins(16.dp, 0, 16.dp, 0)
                        // The container background is set again on every pass of the loop, but it
                        // gets the same value each time.
                        contentLinearLayout.setBackgroundColor(Color.parseColor("#fafafa"))
                        bottomSeparatorView.visible(true)
                    } else {
                        params.setMargins(0,0,0,0)
                        contentLinearLayout.setBackgroundColor(appContext.getETColor(R.color.transparent))
                        bottomSeparatorView.visible(false)
                    }

                    separator.layoutParams = params
                    separator.setBackgroundColor(appContext.getETColor(R.color.separatorColor))
                    // Equality with the last category drops the trailing separator only in checked
                    // groups. With three categories, a checked group gets switch, separator,
                    // switch, separator, switch; an unchecked group gets a separator after every
                    // switch.
                    if (!(pushCategoryGroup?.pushCategories?.last() == category && pushCategoryGroup?.groupWithCheck == true)) {
                        contentLinearLayout.addView(separator)
                    }
                }

            }

            // Pushing the group state onto each category switch fires its change listener only
            // where the state differs, so tags are sent only for categories that actually changed.
            allSwitch.setOnClickListener {
                for (i in 0..(contentLinearLayout?.childCount ?: 0)) {
                    val view = contentLinearLayout?.getChildAt(i)
                    if (view is SwitchCompat) {
                        val switch = view as? SwitchCompat
                        switch?.isChecked = allSwitch.isChecked
                    }
                }
            }
            // Sets the initial group state from the freshly built rows. Setting isChecked in code
            // does not trigger allSwitch's click listener.
            setGroupSwitch(holder)
            if (expanded) {
                arrowAppCompactImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up))
                contentLinearLayout.visibility = View.VISIBLE
            } else {
                titleTextView?.setBackgroundColor(appContext.getETColor(R.color.white))
                titleLinearLayout?.setBackgroundColor(appContext.getETColor(R.color.white))

                arrowAppCompactImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
                contentLinearLayout.visibility = View.GONE
            }
            // A tap animates with expand and collapse, while bind sets the visibility directly
            // with no animation.
            titleLinearLayout.setOnClickListener {
                expanded = !expanded
                if (expanded) {
                    arrowAppCompactImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up))
                    contentLinearLayout.expand()
                } else {
                    titleTextView?.setBackgroundColor(appContext.getETColor(R.color.white))
                    titleLinearLayout?.setBackgroundColor(appContext.getETColor(R.color.white))
                    arrowAppCompactImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
                    contentLinearLayout.collapse()
                }
            }
        }
    }
}
