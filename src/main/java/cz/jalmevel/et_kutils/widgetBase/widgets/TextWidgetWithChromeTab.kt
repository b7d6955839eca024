/*
 * A list widget that shows one block of text in an HtmlTextView, styled from its public
 * properties. bindDefault calls the base binding and sets the text colour; bind applies every
 * other property, looking up the text view again for each step. Text that looks like HTML goes to
 * TextWidgetUtils.linkifyTextViewEmails with the toolbar colour and link callback, while other
 * text is set as is. Drawables, the container's click listener and accessibility handling are
 * applied at the end of bind.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat

import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.TextWidgetUtils
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.html.HtmlExtended

import org.sufficientlysecure.htmltextview.HtmlTextView

open class TextWidgetWithChromeTab : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(){

    override val viewLayoutId = R.layout.widget_text

    /**
     * When true, any non-empty text takes the HTML path in bind, even without markup characters.
     */
    open var forceHtml: Boolean = false

    var text : String = ""

    open var gravity = Gravity.LEFT

    /**
     * Pixels, applied with COMPLEX_UNIT_PX so the view does not scale it again; the default is
     * 14sp converted once at construction.
     */
    var textSizePx = DisplayUtils.spToPx(14f)

    /**
     * Colour resource; null falls back to Defaults.textColor in bindDefault.
     */
    var textColorRes : Int? = null

    /**
     * Applied only when non-null, so null leaves the view's current background untouched.
     */
    var backgroundColorRes : Int? = null

    var textAllCaps = false

    var fontRes : Int? = null

    /**
     * Style flags combined with the view's current typeface; fontRes is applied afterwards and
     * replaces the typeface when both are set.
     */
    var typeface : Int? = null

    /**
     * Passed only on the HTML path, so plain text never calls it.
     */
    var onLinkClick: ((String, Int) -> Boolean)? = null

    /**
     * Also used only on the HTML path.
     */
    var toolbarColor: Int = Color.WHITE

    var linkColor: Int? = null

    /**
     * Used as the multiplier with zero extra spacing; null keeps the current spacing.
     */
    var linespacingMultiplier: Float? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("text") fun setText(value: String) { text = value }
    @JvmName("textSizePx") fun setTextSizePx(value: Float) { textSizePx = value }
    @JvmName("onLinkClick") fun setOnLinkClick(value: ((String, Int) -> Boolean)?) { onLinkClick = value }
    @JvmName("toolbarColor") fun setToolbarColor(value: Int) { toolbarColor = value }
    @JvmName("linkColor") fun setLinkColor(value: Int?) { linkColor = value }
    @JvmName("linespacingMultiplier") fun setLinespacingMultiplier(value: Float?) { linespacingMultiplier = value }

    override fun bindDefault(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        val view = holder.itemView
        val textView = view.findViewById<HtmlTextView>(R.id.textView)
        // Resolves a colour state list from the application context.
        textView.setTextColor(AppCompatResources.getColorStateList(view.context.applicationContext,
            textColorRes ?: Defaults.textColor))
    }

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView

        backgroundColorRes?.let{
            view.setBackgroundColor(appContext.getETColor(it))
        }

        view.findViewById<HtmlTextView>(R.id.textView).gravity = gravity

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Requests lining numerals, an OpenType feature setting that needs API 21.
            view.findViewById<HtmlTextView>(R.id.textView).fontFeatureSettings = "lnum"
        }

        view.findViewById<HtmlTextView>(R.id.textView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)

        // Text that looks like HTML is rendered with links, anything else is set as plain text
        if (text.isNotEmpty() && (forceHtml ||
                text.contains("<") &&text.contains(">") ||
                text.contains("&lt;") && text.contains("&gt;") ||
                text.contains("&nbsp;"))) {
            TextWidgetUtils.linkifyTextViewEmails(view.findViewById(R.id.textView),
                text,toolbarColor, onLinkClick)
        } else {
            view.findViewById<HtmlTextView>(R.id.textView).text = text
        }

        if (linespacingMultiplier != null){
            view.findViewById<HtmlTextView>(R.id.textView).setLineSpacing(0f,
                linespacingMultiplier!!)
        }

        if (typeface != null) {
            view.findViewById<HtmlTextView>(R.id.textView).setTypeface(view.findViewById<HtmlTextView>(R.id.textView).typeface, typeface!!)
        }

        if (fontRes != null) {
            view.findViewById<HtmlTextView>(R.id.textView).typeface = ResourcesCompat.getFont(view.context, fontRes!!)
        }

        linkColor?.let {
            view.findViewById<HtmlTextView>(R.id.textView).setLinkTextColor(it)
        }

        view.findViewById<HtmlTextView>(R.id.textView).isAllCaps = textAllCaps

        // The else branch clears both the listener and clickability, so a listener from an earlier
        // bind of this view does not remain.
        if (onClickListener != null) {
            view.findViewById<LinearLayout>(R.id.contentLinearLayout).isClickable = true
            view.findViewById<LinearLayout>(R.id.contentLinearLayout).setOnClickListener(onClickListener)
        } else {
            view.findViewById<LinearLayout>(R.id.contentLinearLayout).isClickable = false
            view.findViewById<LinearLayout>(R.id.contentLinearLayout).setOnClickListener(null)
        }
        handleClickAccessibility(view, view.findViewById<HtmlTextView>(R.id.textView))

        // Drawables are tinted with their colour resources, which default to black.
        VectorUtils.setCompoundDrawablesWithIntrinsicBounds(
            holder.itemView.context, view.findViewById(R.id.textView),
            drawableLeft, drawableLeftColorRes,
            drawableRight, drawableRightColorRes)
    }

    /**
     * Parses the HTML, saves its URLSpans, runs Linkify on a copy, then puts each saved span back
     * at its original start and end. Linkify.addLinks drops existing URLSpans from the text it
     * processes, so without this step links written in the HTML would be lost.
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

    /**
     * Drawable resources; null shows no drawable on that side.
     */
    var drawableRight : Int? = null
    var drawableLeft : Int? = null

    var drawableRightColorRes : Int = R.color.black
    var drawableLeftColorRes : Int = R.color.black
}
