/*
 * Configures and binds a rounded, optionally bordered button inside a dynamic widget row. Callers
 * set the public properties, directly or through the Java-style setters, before bind copies text,
 * style, size, icon and background onto the layout's button. bindDefault separately styles the
 * surrounding item view. bind also stores the holder, which buttonEnable later uses to change the
 * enabled look of the already bound button.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.FrameLayout

import androidx.appcompat.content.res.AppCompatResources

import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.color
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor

import kotlinx.android.synthetic.main.widget_rounded_button.view.button

class RoundedButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_rounded_button

    var text: String = ""

    var textColorRes: Int = R.color.white
    var widthPx = FrameLayout.LayoutParams.WRAP_CONTENT
    var heightPx = FrameLayout.LayoutParams.WRAP_CONTENT
    var imageSrc : Int? = null
    /**
     * Converted from 20dp to pixels once, when the widget is constructed.
     */
    var roundRadiusPx = getDp(20f).toFloat()

    /**
     * Passed as the style argument of TextView.setTypeface, so 0 keeps the button's current
     * typeface in its normal style.
     */
    var typeface = 0

    /**
     * A resolved color int, not a resource id; null leaves the gradient unfilled, or the old
     * background in place below Lollipop.
     */
    var fillColor: Int? = null

    /**
     * 0 draws no visible border, though setStroke is still called with strokeColorRes.
     */
    var strokeWidthPx = 0

    var strokeColorRes: Int = R.color.colorAccent

    var holder: MyDynamicWidget.DynamicViewHolder? = null

    var isEnable = true
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("text") fun setText(value: String) { text = value }
    @JvmName("textColorRes") fun setTextColorRes(value: Int) { textColorRes = value }
    @JvmName("widthPx") fun setWidthPx(value: Int) { widthPx = value }
    @JvmName("heightPx") fun setHeightPx(value: Int) { heightPx = value }
    @JvmName("roundRadiusPx") fun setRoundRadiusPx(value: Float) { roundRadiusPx = value }
    @JvmName("typeface") fun setTypeface(value: Int) { typeface = value }
    @JvmName("fillColor") fun setFillColor(value: Int?) { fillColor = value }
    @JvmName("strokeWidthPx") fun setStrokeWidthPx(value: Int) { strokeWidthPx = value }
    @JvmName("strokeColorRes") fun setStrokeColorRes(value: Int) { strokeColorRes = value }
    @JvmName("isEnable") fun setEnable(value: Boolean) { isEnable = value }

    /**
     * Resolves bgColorRes through a ColorStateList and takes its default color; every padding
     * value that is null falls back to the shared Defaults.
     */
    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            setBackgroundColor(AppCompatResources.getColorStateList(context, bgColorRes ?: Defaults.backgroundColor).defaultColor)
            setPadding(paddingLeftPx ?: Defaults.paddingLeft,
                paddingTopPx ?: Defaults.paddingTop,
                paddingRightPx ?: Defaults.paddingTop,
                paddingBottomPx ?: Defaults.paddingBottom)
        }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        // Stores the holder so buttonEnable can reach the bound view later; before the first bind,
        // buttonEnable only records the state.
        this.holder = holder

        holder.itemView.apply {
            button.text = text
            // Keeps the button's existing typeface family and only applies the style flag.
            button.setTypeface(button.typeface, typeface)
            button.setTextColor(this.context.getETColor(textColorRes))
            button.setOnClickListener(onClickListener)
            button.layoutParams.height = heightPx
            button.layoutParams.width = widthPx

            // Clicks are handled by the button only; setOnClickListener makes the view clickable, so reset it afterwards
            setOnClickListener(null)
            isClickable = false
            // Runs after the holder is stored, so the enabled state and alpha reach this button
            // right away.
            buttonEnable(isEnable)

            // The icon goes on the left, tinted with the text color and spaced 8dp from the text.
            imageSrc?.let {
                VectorUtils.setCompoundDrawablesWithIntrinsicBoundsLeft(getAppContext(),button, it,color(textColorRes))
                button.compoundDrawablePadding = getDp(8)
            }


            // Below API 21 only a flat fill is applied, with no corners, stroke or ripple.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                fillColor?.let {
                    button.setBackgroundColor(it)
                }

            } else {

                val gradient = GradientDrawable().apply {
                    fillColor?.let {
                        setColor(it)
                    }
                }

                gradient.cornerRadius = roundRadiusPx
                gradient.setStroke(strokeWidthPx, context.getETColor(strokeColorRes))

                // A ripple wraps the gradient only when there is a listener, so buttons that
                // cannot be clicked show no touch feedback.
                if (onClickListener != null) {
                    button.setBackground(DrawableUtils.getRippleDrawable(getAppContext().getETColor(R.color.ripple),gradient))
                } else {
                    button.setBackground(gradient)
                }
            }
        }

    }


    /**
     * Always records the state. If a holder is bound, it also toggles isEnabled and sets the
     * alpha: enable=false gives 0.25, true gives 1.
     */
    fun buttonEnable(enable: Boolean){
        isEnable = enable
        holder?.let { it ->
            it.itemView?.let {view ->
                view.button?.let {
                    it.isEnabled = enable
                }

                if(isEnable){
                    view.button?.let {
                        it.alpha = 1f
                    }
                } else {
                    view.button?.let {
                        it.alpha = 0.25f
                    }
                }
            }
        }
    }
}
