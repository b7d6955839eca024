/*
 * Builds the list rows, form fields, comment rows and send button for a defect screen, each method
 * returning a freshly configured dynamic widget. The form widgets keep no copy of the defect:
 * their delegates write each edit straight back into the passed Defect and then call the optional
 * checkSendEnabled callback, so the caller can recheck the send button after every change. The
 * edit fields share one colour state list. Almost every method reads appContext with a non-null
 * assertion, so it must be set before any widget is built; most methods are open so a subclass can
 * change single widgets.
 */
package cz.jalmevel.et_kutils.defects

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.IImagePickerDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.ImagePickWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.util.TreeMap

open class DefectWidgetFactory {
    /**
     * Maps the disabled and enabled states to the same black, so read-only defects show their text
     * in the same colour as editable ones.
     */
    open val colorStateListForEditable = ColorStateList(
        arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_enabled)
        ),
        intArrayOf(
            Color.BLACK,
            Color.BLACK
        )
    )

    /**
     * Builds one list row for a defect. A null title or subtitle shows as an empty string, and a
     * tap calls the given function.
     */
    open fun getDefectListWidget(
        defect: Defect,
        function: ()->Unit,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = DefectWidget(-1L).apply {
        titleText = defect.title ?: ""
        subtitleText = defect.subtitle ?: ""
        thumbnailUrl = defect.imagePath
        thumbnailPath = defect.thumbnailPath
        // All four paddings are cleared, so the row fills the space the list gives it.
        setPaddingLeftPx(0)
        setPaddingRightPx(0)
        setPaddingTopPx(0)
        setPaddingBottomPx(0)
        setBgColorRes(backroundColorRes)
        setOnClickListener(
            View.OnClickListener {
                function()
            }
        )
        // A row with a blank title gets a spoken description from a string resource, so it is not
        // announced as empty.
        if (titleText.isBlank()) {
            setAccessibilityContentDescription(
                appContext!!.getString(R.string.access_defect_noname)
            )
        }
    }

    /**
     * The default text is read from appContext when the caller omits it, so even that default
     * needs a set context.
     */
    open fun getNoDefectsWidget(
        iconRes: Int? = null,
        text: String = appContext!!.getString(R.string.empty_defects_kutils),
        function: ()->Unit,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = NoDefectsWidget().apply {
        this.text = text
        this.iconRes = iconRes
        setOnClickListener(
            View.OnClickListener {
                function()
            }
        )
        setBgColorRes(backroundColorRes)
    }

    open fun getDefectTitleWidget(
        defect: Defect,
        checkSendEnabled :(()->Unit)? = null,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget().apply {
        setHint(appContext!!.getString(R.string.defect_name_kutils))
        editable = defect.editable
        textValue = defect.title
        setPaddingBottomPx(0.dp)
        colorStateList = colorStateListForEditable
        // Each text change is stored as the defect title before checkSendEnabled runs, so the
        // callback sees the new value. The valid flag is ignored here.
        textChangedDelegate = object : IEditTextDelegate {
            override fun afterTextChanged(
                title: String,
                valid: Boolean
            ) {
                defect.title = title
                checkSendEnabled?.invoke()
            }
        }
        validator = validator
        inputTypeEditText = InputType.TYPE_CLASS_TEXT
        // Requests the "next" editor action, moving from the title to the following field.
        imeOptionsEditText =  EditorInfo.IME_ACTION_NEXT
        setBgColorRes(backroundColorRes)
    }

    /**
     * Works like the title field but writes into defect.desc.
     */
    open fun getDefectDescriptionWidget(
        defect: Defect,
        checkSendEnabled :(()->Unit)? = null,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget().apply {
        setHint(appContext!!.getString(R.string.defect_desc_kutils))
        textValue = defect.desc
        colorStateList = colorStateListForEditable
        editable = defect.editable
        setPaddingBottomPx(0.dp)
        textChangedDelegate = object : IEditTextDelegate {
            override fun afterTextChanged(
                text: String,
                valid: Boolean
            ) {
                defect.desc = text
                checkSendEnabled?.invoke()
            }
        }
        validator = validator
        // Combines the multi-line flag with the text class and asks for no editor action, so the
        // description can span several lines.
        inputTypeEditText = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_CLASS_TEXT
        imeOptionsEditText = EditorInfo.IME_ACTION_NONE
        setBgColorRes(backroundColorRes)
    }

    /**
     * Shows the category as an edit field but sets no change delegate, so typing here never
     * changes the defect.
     */
    open fun getCategoryTextWidget(
        defect: Defect,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget().apply {
        setHint(appContext!!.getString(R.string.defect_type_kutils))
        editable = defect.editable
        colorStateList = colorStateListForEditable
        textValue = defect.category
        setPaddingBottomPx(0.dp)
        setBgColorRes(backroundColorRes)
    }

    open fun getCategoryWidget(
        defect: Defect,
        categories: TreeMap<String, String>,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        // Copies the categories into a new TreeMap. The picker gets its own key-sorted map, and
        // later changes to the caller's map do not reach it.
        val cats: TreeMap<String, String> = TreeMap()
        categories.forEach { cats[it.key] = it.value }
        return TextPickerWidget<String, String>().apply {
            title = appContext!!.getString(R.string.defect_type_kutils)
            texts = cats
            setPaddingLeftPx(24.dp)
            setPaddingRightPx(24.dp)
            setPaddingBottomPx(0.dp)
            // The selected key is looked up in the caller's categories map, not the copy. A key
            // missing from that map sets the category to null.
            setOnSelected { key ->
                defect.category = categories[key]
            }
            defect.category?.let { _ ->
                // the selected item is the map key of the defect's category
                var key = ""
                // The picker key is the map key whose value matches the category; with entries
                // {"a":"Crack","b":"Leak"} and category "Leak" the key becomes "b". If no value
                // matches, the empty key is passed on.
                categories.forEach { (k, v) ->
                    if (defect.category == v) key = k
                }
                setSelectedItem(key)
            }
            setBgColorRes(backroundColorRes)
        }
    }

    /**
     * Draws a 1 dp divider line with 16 dp side margins. The colour is given as a resource id.
     */
    open fun getSpaceWidget(backroundColorRes: Int = R.color.transparent): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> =
        SpaceWidget().apply {
            heightPx = 1.dp
            marginLeftPx = 16.dp
            marginRightPx = 16.dp
            color = R.color.grayDelimiter
            setBgColorRes(backroundColorRes)
        }

    /**
     * Shows the defect time without a change delegate.
     */
    open fun getWhenWidget(
        defect: Defect,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget().apply {
        setHint(appContext!!.getString(R.string.when_kutils))
        editable = defect.editable
        textValue = defect.time
        colorStateList = colorStateListForEditable
        setPaddingBottomPx(0.dp)
        // Overrides the value set from defect.editable above, so the time field is never editable.
        editable = false
        setBgColorRes(backroundColorRes)
    }

    open fun getWhereWidget(
        defect: Defect,
        showLocationPicker: (()->Unit)? = null,
        showLocation: Boolean = false,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget().apply {
        setHint(appContext!!.getString(R.string.where_kutils))
        // A null or blank address is passed as null, so the field is treated as having no value.
        textValue = if (defect.address.isNullOrBlank()) null else defect.address
        setPaddingBottomPx(0.dp)
        editable = defect.editable
        colorStateList = colorStateListForEditable
        clickable = true
        // The field is clickable, but it gets a listener only when the defect is editable or
        // showLocation is true. For example, a read-only defect with showLocation false gets null
        // and the tap does nothing.
        setOnClickListener(
            if (defect.editable || showLocation) View.OnClickListener {
                showLocationPicker?.invoke()
            }
            else null
        )
        setBgColorRes(backroundColorRes)
        // Sets the string resource used as the text for the field's click action.
        buttonClickText = appContext!!.getString(R.string.access_defect_where)
    }

    /**
     * Builds a full-width rounded button filled with the primary colour. A tap calls send.
     */
    open fun getSendButton(
        send: ()-> Unit,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return RoundedButtonWidget().apply {
            fillColor = appContext?.let { getETColor(it, R.color.colorPrimary) }
            textColorRes = R.color.white
            heightPx = 50.dp
            widthPx = -1
            roundRadiusPx = 30f.dp
            setPaddingBottomPx(24.dp)
            setOnClickListener(View.OnClickListener { send() })
            // Reads appContext with a non-null assertion. fillColor above only becomes null when
            // the context is missing, and in that case this line throws first.
            text = appContext!!.getString(R.string.send_kutils)
            setBgColorRes(backroundColorRes)
        }
    }

    /**
     * Builds a bold black title. Unlike the other widgets, the background is set from a colour
     * resolved through appContext, not from a resource id.
     */
    open fun getBigTitleWidget(
        title: String,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = TextWidget().apply {
        textColorRes = R.color.black
        setTypeface(Typeface.BOLD)
        setText(title)
        setBackgroundColor(getETColor(appContext!!, backroundColorRes))
    }

    /**
     * Builds the small grey date line above each comment. Its 28 dp side padding lines it up with
     * the comment text.
     */
    open fun getSmallTitleWidget(
        title: String,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = TextWidget().apply {
        setText(title)
        textSizePx = 12f.dp
        textColorRes = R.color.gray_title
        setPaddingTopPx(4.dp)
        setPaddingLeftPx(28.dp)
        setPaddingRightPx(28.dp)
        setPaddingBottomPx(0)
        setBackgroundColor(getETColor(appContext!!, backroundColorRes))
    }

    /**
     * Builds the comment body. Its 8 dp bottom padding separates it from the next comment.
     */
    open fun getCommentTextWidget(
        text: String,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = TextWidget().apply {
        setText(text)
        setPaddingTopPx(0)
        setPaddingBottomPx(8.dp)
        setPaddingLeftPx(28.dp)
        setPaddingRightPx(28.dp)
        textColorRes = R.color.black
        setBackgroundColor(getETColor(appContext!!, backroundColorRes))
    }

    /**
     * Returns a flat list: one header when there are comments, then a date row and a text row for
     * each comment. For example, two comments give 1 + 2×2 = 5 widgets, while null or empty
     * comments give an empty list.
     */
    open fun getCommentsWidget(
        defect: Defect,
        backroundColorRes: Int = R.color.transparent
    ): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val widgets = arrayListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        defect.comments?.let { comments ->
            if (comments.isNotEmpty()) {
                widgets.add(getBigTitleWidget(
                    appContext!!.getString(R.string.comments_kutils) + ":",
                    backroundColorRes
                ).apply {
                        // Replaces the header's padding after it is built, so this title is
                        // indented less than the 28 dp comment rows.
                        setPaddingBottomPx(4.dp)
                        setPaddingLeftPx(16.dp)
                        setPaddingRightPx(16.dp)
                    }
                )
            }
        }
        // A null date or text shows as an empty string, so each comment always adds exactly two
        // widgets.
        defect.comments?.forEach { comment ->
            widgets.add(getSmallTitleWidget(comment.dateText ?: "", backroundColorRes))
            widgets.add(getCommentTextWidget(comment.text ?: "", backroundColorRes))
        }
        return widgets
    }

    /**
     * Builds the photo picker. The pick button only calls photoSelector when the defect is
     * editable; otherwise it gets no listener.
     */
    open fun getPickerWidget(
        defect: Defect,
        photoSelector: ()->Unit,
        checkSendEnabled :(()->Unit)? = null,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = ImagePickWidget().apply {
        btnOnClick = if (defect.editable)
            View.OnClickListener {
                photoSelector()
            }
        else null
        setPaddingBottomPx(0.dp)
        // On each photo change, both the image path and the thumbnail path are stored on the
        // defect before checkSendEnabled runs. Either one may be null.
        delegate = object : IImagePickerDelegate {
            override fun photoChanged(
                path: String?,
                thumbnailPath: String?
            ) {
                defect.imagePath = path
                defect.thumbnailPath = thumbnailPath
                checkSendEnabled?.invoke()
            }
        }
        // The picker starts from the defect's current image path. The thumbnail path is not passed
        // in.
        imagePath = defect.imagePath
        setBgColorRes(backroundColorRes)
    }

    /**
     * Unlike the other builders this method is not open, so a subclass cannot replace the email
     * field.
     */
    fun getDefectEmailWidget(
        defect: Defect,
        checkSendEnabled :(()->Unit)? = null,
        backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget().apply {
        setHint(appContext!!.getString(R.string.email_sender_kutils))
        editable = defect.editable
        textValue = defect.email
        setPaddingBottomPx(0.dp)
        colorStateList = colorStateListForEditable
        textChangedDelegate = object : IEditTextDelegate {
            override fun afterTextChanged(
                textNew: String,
                valid: Boolean
            ) {
                // The address is stored even when valid is false, so the defect can hold an
                // address the validator rejected.
                defect.email = textNew
                checkSendEnabled?.invoke()
            }
        }
        // Uses the platform e-mail pattern with matches(), so the whole text must fit. An address
        // with a trailing space therefore fails.
        validator = { email -> Patterns.EMAIL_ADDRESS.matcher(email).matches() }
        inputTypeEditText = InputType.TYPE_CLASS_TEXT
        imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        setBgColorRes(backroundColorRes)
    }
}
