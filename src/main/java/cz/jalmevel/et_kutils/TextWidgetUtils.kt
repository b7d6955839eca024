/*
 * Turns HTML into a Spannable whose links become SafeURLSpan objects carrying toolbarColor and the
 * optional fnc callback, and sets that text on a TextView with clickable links.
 */
package cz.jalmevel.et_kutils

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.TextView
import androidx.annotation.ColorInt
import cz.jalmevel.et_kutils.html.HtmlExtended

class TextWidgetUtils {

    companion object {


        fun linkifyHtml(
            html: String,
            linkifyMask: Int,
            @ColorInt toolbarColor: Int,
            fnc: ((String, Int) ->
            Boolean)? = null
        ): Spannable {
            val text = SpannableStringBuilder(HtmlExtended.fromHtml(html))
            // Spans are read from the builder, and their positions are reused on the
            // SpannableString, which starts with the same text and spans.
            val currentSpans = text.getSpans(0, text.length, URLSpan::class.java)
            return SpannableString(text).apply {
                for (span in currentSpans) {
                    val end = text.getSpanEnd(span)
                    val start = text.getSpanStart(span)

                    // The original URLSpan is removed first so that each link range carries only
                    // the SafeURLSpan.
                    removeSpan(span)
                    setSpan(SafeURLSpan(span.url, toolbarColor, fnc), start, end, 0)
                }
            }
        }

        fun linkifyTextViewEmails(
            tv: TextView,
            text: String,
            @ColorInt toolbarColor: Int,
            fnc: ((String, Int) -> Boolean)? = null
        ) {
            tv.text = linkifyHtml(text, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES, toolbarColor, fnc)
            tv.linksClickable = true
            // LinkMovementMethod routes taps on the text to the link spans.
            tv.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
