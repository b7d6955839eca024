/*
 * Binds a single AppCompatButton from the widget_btn layout, applying text as HTML, colors, left
 * and right tinted drawables, padding, height, gravity, typeface and enabled state on every bind.
 * The color setters turn a resource id or hex string into a final color int when they are called.
 * bind keeps the button in buttonL so buttonEnable can change the live view later.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

@Deprecated(message = "radeji nepouzivat s vektorovymi obrazky to nefunguje dobre")
open class ButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    var buttonL: Button? = null
    var widget: ButtonWidget? = null

    var text: String = ""

    var textColor: Int? = null
    var textColorRes: Int? = null
    var textColorHex: String? = null
    /**
     * An explicit color wins; otherwise the resource is resolved with getETColor, then the hex is
     * parsed, so hex "#FF0000" gives 0xFFFF0000. A malformed hex makes Color.parseColor throw.
     */
    fun setTextColor(res: Int? = null, hex: String? = null, color: Int? = null) {
        textColor = color
        textColorRes = res
        textColorHex = hex

        if(color == null){
            textColor = res?.let { getETColor(appContext, it) } ?: hex?.let { Color.parseColor(it) }
        }
    }

    var drawableLeft: Int? =
        null    // pro leva drawable pouzij tuto, pro prave je drawableRight, ale pro dve jine jiz nejsou

    var drawableLeftColor: Int? =
        null    // barva pro vektorovou drawable, vyberes si resource, nebo hash barvu

    var drawableLeftColorRes: Int? =
        null   // barva pro vektorovou drawable, vyberes si resource, nebo hash barvu
    var drawableLeftColorHex: String? = null   // barva pro vektorovou drawable, vyberes si resource, nebo hash barvu

    /**
     * Same precedence as setTextColor, but the resource is resolved with ContextCompat.getColor;
     * the result tints drawableLeft in bind.
     */
    fun setDrawableLeftColor(res: Int? = null, hex: String? = null, color: Int? = null) {
        drawableLeftColor = color
        drawableLeftColorRes = res
        drawableLeftColorHex = hex

        if(color == null) {
            drawableLeftColor = res?.let { ContextCompat.getColor(appContext, it) } ?: hex?.let { Color.parseColor(it) }
        }
    }


    var drawableRight: Int? = null

    var drawableRightColor: Int? = null
    var drawableRightColorRes: Int? = null
    var drawableRightColorHex: String? = null

    /**
     * Mirrors setDrawableLeftColor for the right-hand drawable.
     */
    fun setDrawableRightColor(res: Int? = null, hex: String? = null, color: Int? = null) {
        drawableRightColor = color
        drawableRightColorHex = hex
        drawableRightColorRes = res

        if(color == null) {
            drawableRightColor = res?.let { ContextCompat.getColor(appContext, it) } ?: hex?.let { Color.parseColor(it) }
        }
    }

    /**
     * Gap between the text and the compound drawables.
     */
    var paddingDrawablePx: Int = 0

    var paddingButtonLeftPx = 0
    var paddingButtonTopPx = 0
    var paddingButtonRightPx = 0
    var paddungButtonBottomPx = 0

    /**
     * Resolved with getETColor on each bind: the first fills the button, the second the whole item
     * view; both default to transparent.
     */
    var backgroundButtonColorRes: Int = R.color.transparent
    var backgroundColorRes = R.color.transparent

    var widthPx = ViewGroup.LayoutParams.MATCH_PARENT
    /**
     * Of the size fields, bind applies only the height, through the button's FrameLayout params.
     */
    var heightPx = ViewGroup.LayoutParams.WRAP_CONTENT
    var gravity = Gravity.LEFT

    /**
     * A Typeface style constant, combined with the button's current typeface in bind.
     */
    var typeFace = Typeface.BOLD
    var isEnable = true

    override val viewLayoutId = R.layout.widget_btn

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        widget = this
        val view = holder.itemView
        view.setBackgroundColor(getETColor(view.context,backgroundColorRes))



        // The flagged Html.fromHtml overload needs API 24; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= 24) {
            view.findViewById<AppCompatButton>(R.id.button).text = Html.fromHtml(text, android.text.Html.FROM_HTML_MODE_LEGACY)
        } else {
            view.findViewById<AppCompatButton>(R.id.button).text = Html.fromHtml(text)
        }
        view.findViewById<AppCompatButton>(R.id.button).compoundDrawablePadding = paddingDrawablePx

        textColor?.let {
            view.findViewById<AppCompatButton>(R.id.button).setTextColor(it)
        }

        // Stored before buttonEnable so that call and later ones act on this bound button.
        buttonL = view.findViewById<AppCompatButton>(R.id.button)
        buttonEnable(isEnable)

        view.findViewById<AppCompatButton>(R.id.button).gravity = gravity

        // Clears any listener left on the item view so clicks go to the button alone.
        view.setOnClickListener(null)
        view.findViewById<AppCompatButton>(R.id.button).setOnClickListener(onClickListener)
        view.findViewById<AppCompatButton>(R.id.button).setBackgroundColor(getETColor(view.context,backgroundButtonColorRes))

        VectorUtils.setCompoundDrawablesWithIntrinsicBounds(
            holder.itemView.context,
            view.findViewById<AppCompatButton>(R.id.button),
            drawableLeft,
            drawableLeftColor,
            drawableRight,
            drawableRightColor
        )

        // The cast requires the button's parent in widget_btn to be a FrameLayout.
        val lp = view.findViewById<AppCompatButton>(R.id.button).layoutParams as FrameLayout.LayoutParams
        lp.height = heightPx
        view.findViewById<AppCompatButton>(R.id.button).layoutParams = lp

        view.findViewById<AppCompatButton>(R.id.button).setPadding(
            paddingButtonLeftPx,
            paddingButtonTopPx,
            paddingButtonRightPx,
            paddungButtonBottomPx
        )
        view.findViewById<AppCompatButton>(R.id.button).typeface = Typeface.create(view.findViewById<AppCompatButton>(R.id.button).typeface,typeFace)

    }

    /**
     * Records the state so the next bind reapplies it; before the first bind buttonL is null and
     * only the flag changes. A disabled button is faded to 25% opacity.
     */
    fun buttonEnable(enable: Boolean) {
        isEnable = enable
        buttonL?.isEnabled = enable
        if (isEnable) {
            buttonL?.alpha = 1f
        } else {
            buttonL?.alpha = 0.25f
        }
    }

}
