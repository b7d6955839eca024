/*
 * Builds a rounded button with a map icon whose look comes from public properties that the caller
 * sets before binding. bindDefault sets the row's background and padding. bind copies the
 * properties onto the inner button and draws its background. bind also keeps the holder, so that
 * buttonEnable can later change the enabled state and alpha of the bound button. Before the first
 * bind, buttonEnable only records the flag, which bind then applies.
 */
package cz.jalmevel.cityguide.widget

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.color
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class RoundedButtonMap : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_rounded_button_map
    /**
     * Style constant passed as the second argument of setTypeface; 0 keeps the normal style.
     */
    var typeface = 0
    var text = ""
    var textColorRes = R.color.white
    var widthPx = LinearLayout.LayoutParams.WRAP_CONTENT
    var heightPx = LinearLayout.LayoutParams.WRAP_CONTENT
    /**
     * Corner radius in pixels, computed once when the widget is constructed.
     */
    var roundRadiusPx = getDp(20f)
    var strokeColorRes = R.color.colorAccent
    var strokeWidthPx = 0
    /**
     * Already a resolved color int, unlike the *Res fields, which are resource ids; null leaves
     * the fill unset.
     */
    var fillColor: Int? = null
    /**
     * Set by bind, so that buttonEnable can reach the button after binding.
     */
    var holder: DynamicViewHolder? = null
    /**
     * Last requested enabled state, applied on every bind.
     */
    var isEnable = true
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("textColorRes") fun setTextColorRes(value: Int) { textColorRes = value }
    @JvmName("widthPx") fun setWidthPx(value: Int) { widthPx = value }
    @JvmName("heightPx") fun setHeightPx(value: Int) { heightPx = value }
    @JvmName("roundRadiusPx") fun setRoundRadiusPx(value: Float) { roundRadiusPx = value }
    @JvmName("typeface") fun setTypeface(value: Int) { typeface = value }
    @JvmName("strokeWidthPx") fun setStrokeWidthPx(value: Int) { strokeWidthPx = value }
    @JvmName("strokeColorRes") fun setStrokeColorRes(value: Int) { strokeColorRes = value }

    override fun bindDefault(holder: DynamicViewHolder) {
        with(holder){
            itemView.setBackgroundColor(
                    AppCompatResources.getColorStateList(itemView.context,  bgColorRes ?: Defaults.backgroundColor).defaultColor)
            itemView.setPadding(
                    paddingLeftPx ?: Defaults.paddingLeft,
                    paddingTopPx ?: Defaults.paddingTop,
                    paddingRightPx ?: Defaults.paddingTop ,
                    paddingBottomPx ?: Defaults.paddingBottom)
        }
    }


    @SuppressLint("SetTextI18n")
    override fun bind(holder: DynamicViewHolder) {
        // Stored before buttonEnable runs below; while holder is null that method only records
        // the state.
        this.holder = holder

        with(holder.itemView){
            findViewById<AppCompatButton>(R.id.button).text = text
            // Passing the button's current typeface keeps its font family and changes only the
            // style.
            findViewById<AppCompatButton>(R.id.button).setTypeface(findViewById<AppCompatButton>(R.id.button).typeface, typeface)
            findViewById<AppCompatButton>(R.id.button).setTextColor(
                    getETColor(
                            context,
                            textColorRes
                    )
            )
            findViewById<AppCompatButton>(R.id.button).setOnClickListener(onClickListener)
            // Writes into the button's existing layout params; both sizes default to WRAP_CONTENT.
            findViewById<AppCompatButton>(R.id.button).layoutParams.height = heightPx
            findViewById<AppCompatButton>(R.id.button).layoutParams.width = widthPx
            VectorUtils.setCompoundDrawablesWithIntrinsicBoundsRight(
                    appContext,
                    findViewById<AppCompatButton>(R.id.button),
                    R.drawable.icon_map_small,
                    color(R.color.primaryEtColor))

            // The row clears its own listener and clickability so that taps are handled only by
            // the inner button.
            setOnClickListener(null)
            isClickable = false

            // Runs after this.holder is set, so the stored enabled state reaches the view on every
            // bind.
            buttonEnable(isEnable)

            // Below API 21 only the flat fill color is applied, and radius and stroke are not;
            // with a null fillColor the background stays as it was.
            if (Build.VERSION.SDK_INT < 21) {
                fillColor?.let { findViewById<AppCompatButton>(R.id.button).setBackgroundColor(it) }

            } else {
                val gd = GradientDrawable()
                fillColor?.let { gd.setColor(it) }
                gd.cornerRadius = roundRadiusPx
                gd.setStroke(strokeWidthPx, getETColor(context, strokeColorRes))
                // The ripple wraps the shape only when a listener exists, so a button without a
                // listener gets the plain shape and no touch feedback.
                if (onClickListener != null) {

                    findViewById<AppCompatButton>(R.id.button).background = DrawableUtils.getRippleDrawable(
                            getETColor(appContext,
                                    R.color.ripple), gd)
                } else {
                    findViewById<AppCompatButton>(R.id.button).background = gd
                }

            }
        }
    }

    /**
     * Stores the flag and, if a holder is bound, sets isEnabled and alpha (1 when enabled, 0.25
     * when disabled).
     */
    fun buttonEnable(enable : Boolean){
        isEnable = enable
        holder?.let {
            with(holder!!.itemView){
                findViewById<AppCompatButton>(R.id.button)?.isEnabled = enable
                if(isEnable) {
                    findViewById<AppCompatButton>(R.id.button)?.alpha = 1f
                } else {
                    findViewById<AppCompatButton>(R.id.button)?.alpha = 0.25f
                }
            }
        }
    }
}
