/*
 * Binds a single text row to a reusable view holder. bindDefault sets the text color from
 * textColorRes, or from Defaults.textColor when that is null. bind then applies background,
 * gravity, lining numerals, pixel size and the text, as HTML or plain. After that come line
 * spacing, font, style, link color, caps, click handling and compound drawables.
 * linespacingMultiplier, fontRes, typeface and linkColor are applied only when non-null, so when
 * one is null bind leaves that attribute of the text view as it was.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.html.HtmlExtended
import kotlinx.android.synthetic.main.widget_text.view.*
import org.sufficientlysecure.htmltextview.HtmlAssetsImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

open class TextWidget: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_text
    open var gravity = Gravity.LEFT
    /**
     * Passed with COMPLEX_UNIT_PX, so the value is used as raw pixels with no further scaling.
     */
    var textSizePx = getDp(14f) // Default text size
    var text: String = ""
    /**
     * A color int passed directly to setBackgroundColor, unlike textColorRes and linkColor, which
     * are color resource ids.
     */
    var backgroundColor = getETColor(appContext, R.color.transparent)
    /**
     * A style flag applied on top of the current typeface, after fontRes has been set.
     */
    var typeface: Int? = null
    var fontRes: Int? = null
    var drawableRightColorRes = R.color.black
    var drawableLeftColorRes = R.color.black

    /**
     * Drawable resource ids, or null, handed to VectorUtils together with drawableLeftColorRes and
     * drawableRightColorRes.
     */
    var drawableRight: Int? = null
    var drawableLeft: Int? = null
    var textAllCaps = false
    var linespacingMultiplier: Float? = null

    var textColorRes: Int? = null
    var linkColor: Int? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("gravity") fun setGravity(value: Int) { gravity = value }
    @JvmName("textSizePx") fun setTextSizePx(value: Float) { textSizePx = value }
    @JvmName("text") fun setText(value: String) { text = value }
    @JvmName("backgroundColor") fun setBackgroundColor(value: Int) { backgroundColor = value }
    @JvmName("typeface") fun setTypeface(value: Int?) { typeface = value }
    @JvmName("linespacingMultiplier") fun setLinespacingMultiplier(value: Float?) { linespacingMultiplier = value }
    @JvmName("textColorRes") fun setTextColorRes(value: Int?) { textColorRes = value }

    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder) {
        super.bindDefault(holder)

        val itemView = holder.itemView

        // Resolved as a ColorStateList from the application context, so state-dependent colors in
        // the resource take effect.
        itemView.textView.setTextColor(AppCompatResources.getColorStateList(itemView.context.applicationContext, textColorRes ?: Defaults.textColor))
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val itemView = holder.itemView

        itemView.setBackgroundColor(backgroundColor)
        itemView.textView.gravity = gravity

         // fontFeatureSettings exists only from API 21. "lnum" asks the font for lining numerals.
         if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
             itemView.textView.fontFeatureSettings = "lnum" // Number styles
         }

        itemView.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)

        // If text contains html tags, set as html
        if(text.isNotEmpty() && ((text.contains("<") && text.contains(">")) || (text.contains("&lt;") && text.contains("&gt;")))) {
            // The HTML branch is chosen when the text contains both "<" and ">", or both "&lt;"
            // and "&gt;", anywhere in it. For example, "a < b > c" is also rendered as HTML.
            // Images are loaded from assets.
            itemView.textView.setHtml(text, HtmlAssetsImageGetter(itemView.textView))
            itemView.textView.setLinksClickable(true)
            // Without LinkMovementMethod, taps on the HTML links would not be dispatched to them.
            itemView.textView.movementMethod = LinkMovementMethod.getInstance();
        }
        else{
            itemView.textView.text = text
        }
        // Zero extra pixels are added and only the multiplier scales the height. For example, 1.5
        // gives one and a half times the normal line height.
        linespacingMultiplier?.let{ linespacingMultiplier ->
            itemView.textView.setLineSpacing((0).toFloat(), linespacingMultiplier)
        }

        // fontRes replaces the whole typeface before the style is applied. Reversing the two steps
        // would drop the style.
        fontRes?.let{ fontRes ->
            itemView.textView.typeface = ResourcesCompat.getFont(itemView.context, fontRes)

        }
        typeface?.let{ style ->
            itemView.textView.setTypeface(itemView.textView.typeface, style)
        }

        // linkColor is a resource id resolved through getETColor before it is applied.
        linkColor?.let ({ linkColor ->
            itemView.textView.setLinkTextColor(getETColor(appContext, linkColor))
        })

        itemView.textView.isAllCaps = textAllCaps

        // The listener comes from the base widget. Clearing it and clickability when null means a
        // reused view keeps no earlier handler.
        if(onClickListener != null){
            itemView.contentLinearLayout.isClickable = true
            itemView.contentLinearLayout.setOnClickListener(onClickListener)
        }
        else{
            itemView.contentLinearLayout.isClickable = false
            itemView.contentLinearLayout.setOnClickListener(null)
        }
        // Runs on every bind, so left and right drawables are set or cleared on each bind.
        VectorUtils.setCompoundDrawablesWithIntrinsicBounds(itemView.context, itemView.textView, drawableLeft, drawableLeftColorRes, drawableRight, drawableRightColorRes)
    }

    /**
     * Parses the HTML and remembers its URLSpans, then runs Linkify on a copy, because
     * Linkify.addLinks removes existing URLSpans. Re-adding the saved spans at their original
     * ranges keeps both the explicit anchors and the auto-detected links.
     */
    private fun linkifyHtml(html: String, linkifyMask: Int): Spannable {
        val text = SpannableStringBuilder(HtmlExtended.fromHtml(html))
        val currentSpans = text.getSpans(0, text.length, URLSpan::class.java)
        val buffer = SpannableString(text)
        Linkify.addLinks(buffer, linkifyMask)
        for (span in currentSpans) {
            val end = text.getSpanEnd(span)
            val start = text.getSpanStart(span)
            buffer.setSpan(span, start, end, 0)
        }
        return buffer
    }


}
