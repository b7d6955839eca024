/*
 * Shows a titled, tinted switch and mirrors its state in isChecked. Bind copies title and
 * isChecked into the view, then attaches a listener that writes each user toggle back to isChecked
 * and passes it on to onCheckedChange. The last bound holder is kept so that setCheckedFun, or the
 * checkedFun property, can change the switch already on screen. Plain isChecked or checked
 * assignments reach the view only on the next bind.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.CompoundButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_switch.view.*

open class SwitchWidget(idString: String = "") : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idString) {

    override val viewLayoutId: Int = R.layout.widget_switch
    open var title: String = ""
    // This is the tint used when no backgroundColor is set before bind.
    var backgroundColor: Int = appContext.getETColor(R.color.primaryEtColor)
    var customId: String = ""
    var isChecked: Boolean = false
    var onCheckedChange: ((Boolean) -> Unit)? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("title") fun setTitle(value: String) { title = value }
    @JvmName("backgroundColor") fun setBackgroundColor(value: Int) { backgroundColor = value }
    @JvmName("customId") fun getCustomId(): String = customId
    @JvmName("customId") fun setCustomId(value: String) { customId = value }
    @JvmName("isChecked") fun setChecked(value: Boolean) { isChecked = value }
    @JvmName("onCheckedChange") fun setOnCheckedChange(value: ((Boolean) -> Unit)?) { onCheckedChange = value }
    // Property forms of isChecked and setCheckedFun, as the notification settings write them.
    var checked: Boolean @JvmName("checkedOf") get() = isChecked
        @JvmName("checkedTo") set(value) { isChecked = value }
    // Unlike checked, assigning checkedFun goes through setCheckedFun, so it also updates a switch
    // that is already bound.
    var checkedFun: Boolean @JvmName("checkedFunOf") get() = isChecked
        @JvmName("checkedFunTo") set(value) = setCheckedFun(value)
    // Set by every bind and null until the first one.
    var holder: MyDynamicWidget.DynamicViewHolder? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        this.holder = holder
        val v: View = holder.itemView

        v.switchCompact.text = title
        v.switchCompact.setTextColor(appContext.getETColor(R.color.black))

        // Dropping the listener first keeps the restore of isChecked from firing onCheckedChange,
        // including a listener left by an earlier bind of this reused view.
        v.switchCompact.setOnCheckedChangeListener(null)
        v.switchCompact.isChecked = isChecked
        v.switchCompact.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                // Writing the field first means both the callback and a later bind see the new
                // value.
                isChecked = b
                onCheckedChange?.invoke(b)
            }
        })

        v.switchCompact.tint(backgroundColor)
        // Empty on and off labels leave the switch showing only its title text.
        v.switchCompact.setTextOff("")
        v.switchCompact.setTextOn("")
    }

    // When the widget is bound and the value differs from the switch, the listener set in bind
    // fires, so onCheckedChange runs. For example, setCheckedFun(true) on an unchecked switch
    // invokes it with true. When the widget is not bound, only the field changes.
    fun setCheckedFun(checked: Boolean) {
        isChecked = checked
        holder?.itemView?.switchCompact?.let {
            it.isChecked = this@SwitchWidget.isChecked
        }
    }
}
