/*
 * Binds a free-text survey question into a list row. After the base bind, it fills the answer
 * field from answer and keeps answer up to date through a watcher stored in the view's tag. It
 * shows or hides the field by the expanded flag. A tap on the title row flips the flag and
 * animates the field open or closed. setResult lets a stored answer be put back before binding.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * A survey question answered by free text. The answer lives on the widget, so it survives
 * rebinding.
 */
class TextSurvayWidget(index: Int) : SurvayBaseWidget(index) {

    override val viewLayoutId = R.layout.widget_text_survay

    var answer: String = ""

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        super.bind(holder)
        val itemView = holder.itemView
        val editText = itemView.findViewById<EditText>(R.id.answerEditText)

        // The watcher of an earlier bind is dropped before the text is set, so it does not
        // write into this widget.
        (editText.tag as? TextWatcher)?.let { editText.removeTextChangedListener(it) }
        editText.setText(answer)
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                answer = s?.toString() ?: ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        editText.addTextChangedListener(watcher)
        editText.tag = watcher

        // Set directly on bind, without animation, so a reused row shows this question's state at
        // once.
        editText.visibility = if (expanded) View.VISIBLE else View.GONE

        itemView.findViewById<LinearLayout>(R.id.titleLinearLayout).setOnClickListener {
            expanded = !expanded
            if (expanded)
                editText.expand()
            else
                editText.collapse()
        }
    }

    /**
     * Takes the stored answer text.
     */
    override fun setResult(json: String) {
        // The string is taken as the answer text exactly as given, with no JSON parsing.
        answer = json
    }

}
