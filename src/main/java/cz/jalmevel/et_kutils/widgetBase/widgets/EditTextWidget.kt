/*
 * Binds a text field into a recycled list row and keeps its value on the widget. bind first
 * removes the watcher that a previous widget left on the view. It then copies the hint, input
 * options, colour and textValue into the view, decides whether the field takes typing or acts as a
 * button, and installs a new watcher. Each later edit writes textValue, runs the validator through
 * showValidity and tells textChangedDelegate the text and whether it is valid.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher

import com.google.android.material.textfield.TextInputLayout

import cz.jalmevel.et_kutils.R

import kotlinx.android.synthetic.main.widget_edit_text.view.editText
import kotlinx.android.synthetic.main.widget_edit_text.view.textInputLayout

/**
 * Receives the text of an [EditTextWidget] after each change, with the result of its validator.
 */
interface IEditTextDelegate {
    /**
     * Called after textValue already holds the text; valid is the validator's answer, and it is
     * true when there is no validator.
     */
    fun afterTextChanged(text: String, valid: Boolean)
}

/**
 * A text field with a floating hint. The typed text is kept in [textValue], so it survives
 * recycling, and the widget is found again by its [idString] key.
 */
class EditTextWidget(idString: String = "") :
    MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(nextId(), idString) {

    companion object {
        /**
         * Shared by all instances and starts at 0, so the first widget gets id 1.
         */
        private var lastId = 0L

        /**
         * Every instance gets its own id, so a rebuilt form is bound again with its new values.
         */
        @Synchronized
        private fun nextId(): Long = ++lastId
    }

    override val viewLayoutId = R.layout.widget_edit_text

    var hint: String? = null
    /**
     * Null until set; bind then shows an empty field and validates it as the empty string.
     */
    var textValue: String? = null

    /**
     * When false the text cannot be changed; [colorStateList] decides whether it looks disabled.
     */
    var editable: Boolean = true

    /**
     * Read by the forms that check their required fields before sending.
     */
    var required: Boolean = false

    /**
     * When true, a tap on the field runs the click listener instead of starting the typing.
     */
    var clickable: Boolean = false

    /**
     * Label of the click action for screen readers.
     */
    var buttonClickText: String?
        get() = accessibilityClickText
        set(value) {
            accessibilityClickText = value
        }

    var colorStateList: ColorStateList? = null
    var textChangedDelegate: IEditTextDelegate? = null

    /**
     * Tells whether a text is valid; with no validator every text is.
     */
    var validator: ((String) -> Boolean)? = null
    /**
     * A null value skips the assignment in bind and leaves the view's own setting as it is.
     */
    var inputTypeEditText: Int? = null
    var imeOptionsEditText: Int? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("hint") fun setHint(value: String?) { hint = value }
    @JvmName("textValue") fun getTextValue(): String? = textValue
    @JvmName("textValue") fun setTextValue(value: String?) { textValue = value }
    @JvmName("editable") fun setEditable(value: Boolean) { editable = value }
    @JvmName("required") fun setRequired(value: Boolean) { required = value }
    @JvmName("clickable") fun setClickable(value: Boolean) { clickable = value }
    @JvmName("buttonClickText") fun setButtonClickText(value: String?) { buttonClickText = value }
    @JvmName("textChangedDelegate") fun setTextChangedDelegate(value: IEditTextDelegate?) { textChangedDelegate = value }
    @JvmName("validator") fun getValidator(): ((String) -> Boolean)? = validator
    @JvmName("validator") fun setValidator(value: ((String) -> Boolean)?) { validator = value }
    @JvmName("inputTypeEditText") fun setInputTypeEditText(value: Int?) { inputTypeEditText = value }
    @JvmName("imeOptionsEditText") fun setImeOptionsEditText(value: Int?) { imeOptionsEditText = value }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val inputLayout = holder.itemView.textInputLayout
        val editText = holder.itemView.editText

        // A recycled view still carries the watcher of the widget bound before.
        (editText.tag as? TextWatcher)?.let { editText.removeTextChangedListener(it) }

        inputLayout.hint = hint
        inputTypeEditText?.let { editText.inputType = it }
        imeOptionsEditText?.let { editText.imeOptions = it }
        colorStateList?.let { editText.setTextColor(it) }
        // Runs before the new watcher is added, so filling the field here never reaches the
        // delegate.
        editText.setText(textValue)
        // The error is recomputed on every bind, so a recycled field shows the error for its own
        // text.
        showValidity(inputLayout, textValue ?: "")

        // For example, clickable=true with a listener gives an enabled field that cannot take
        // focus, so a tap runs the listener and opens no keyboard. clickable=false with
        // editable=true gives a normal typing field. editable=false with no listener leaves the
        // field disabled.
        val opensOnClick = clickable && onClickListener != null
        editText.isEnabled = editable || opensOnClick
        editText.isFocusable = editable && !clickable
        editText.isFocusableInTouchMode = editable && !clickable
        editText.isCursorVisible = editable && !clickable
        if (clickable) {
            editText.setOnClickListener(onClickListener)
            handleClickAccessibility(editText)
        } else {
            editText.setOnClickListener(null)
        }

        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                textValue = text
                textChangedDelegate?.afterTextChanged(text, showValidity(inputLayout, text))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        editText.addTextChangedListener(watcher)
        // The watcher is kept in the view's tag so that the next bind of this view can find it and
        // remove it.
        editText.tag = watcher
    }

    /**
     * Shows an error under a non-empty invalid text, and returns whether the text is valid.
     */
    private fun showValidity(inputLayout: TextInputLayout, text: String): Boolean {
        // With the text "abc" and a validator that rejects it, valid is false and the error shows.
        // With empty text the error stays hidden, though false is still returned.
        val valid = validator?.invoke(text) ?: true
        inputLayout.error = if (valid || text.isEmpty()) null else inputLayout.context.getString(R.string.invalid_value_kutils)
        return valid
    }
}
