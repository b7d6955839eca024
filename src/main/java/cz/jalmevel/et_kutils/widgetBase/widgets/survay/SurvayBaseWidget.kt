/*
 * Base for the survey widgets: it holds the element to show and the expanded flag. bind writes the
 * element's name in bold, followed by its comment text, into the title view. Subclasses call
 * super.bind first and then fill their own content.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.os.Build
import android.text.Html
import android.widget.TextView
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.model.Element
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

abstract class SurvayBaseWidget(index: Int) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(index.toLong(), index.toString()) {

    /**
     * Starts collapsed; subclasses read it on bind and flip it on title taps.
     */
    var expanded = false
    var element: Element? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val itemView = holder.itemView

        val titleTxtView = itemView.findViewById<TextView>(R.id.titleTextView)
        // A missing name or comment becomes empty text. For example, name "Q1" with no comment
        // gives "<b>Q1</b> ".
        val htmlText = "<b>" + (element?.name ?: "") + "</b> " + (element?.commentText ?: "")
        // The two-argument fromHtml needs API 24. Older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            titleTxtView.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY)) // for 24 api and more
        } else {
            titleTxtView.setText(Html.fromHtml(htmlText)) // or for older api
        }

    }

    abstract fun setResult(json: String)


}
