/*
 * Helpers that strip text down to a set of characters and turn HTML into clickable, linkified text
 * for a TextView; linkifyTextViewEmails builds on linkifyHtml.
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
import java.text.Normalizer

class StringUtils {
    companion object {
        fun normalize(value: String, pattern: String = "[^a-zA-Z0-9_]"): String {
            // NFD splits accented letters into a base letter and a combining mark, which the
            // default pattern then drops, so "Čáp 1" becomes "Cap1".
            val norm = Normalizer.normalize(value, Normalizer.Form.NFD)
            return norm.replace(pattern.toRegex(), "")
        }

        fun linkifyHtml(html: String, linkifyMask: Int, @ColorInt toolbarColor: Int): Spannable {
            val text = SpannableStringBuilder(HtmlExtended.fromHtml(html))
            // HTML links are collected before Linkify runs, because addLinks with a nonzero mask
            // clears existing URLSpans; each one is then set again as a SafeURLSpan over its
            // original range.
            val currentSpans = text.getSpans(0, text.length, URLSpan::class.java)
            return SpannableString(text).apply {
                Linkify.addLinks(this, linkifyMask)
                for (span in currentSpans) {
                    val end = text.getSpanEnd(span)
                    val start = text.getSpanStart(span)

                    setSpan(SafeURLSpan(span.url, toolbarColor), start, end, 0)
                }
            }
        }

        fun linkifyTextViewEmails(tv: TextView, text: String, @ColorInt toolbarColor: Int) {
            tv.text = linkifyHtml(text, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES, toolbarColor)
            tv.linksClickable = true
            // LinkMovementMethod is needed for taps on the text to reach the link spans.
            tv.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
