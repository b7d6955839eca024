/*
 * Builds the form widgets for editing an Event. Each getter returns a configured widget whose
 * callback writes user input straight back into the passed Event, so every widget built for one
 * Event shares and mutates that same object. Optional checkSendEnabled callbacks run after title,
 * description, email and date changes, so the caller can recompute whether sending is allowed.
 * Image pickers come as a list: one per existing image path, followed by a trailing picker that
 * appends. Most getters are open so that a subclass can restyle or replace individual widgets.
 */
package cz.jalmevel.et_kutils.events

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.annotation.ColorRes
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.DateFromToWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IDateFromToWidgetDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.IImagePickerDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.ImagePickWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import java.util.Date

open class EventWidgetFactory {
    /**
     * Both the disabled and enabled states map to black, so text looks the same whether or not the
     * field is enabled. This single instance is handed to every text widget this factory builds.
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
     * Each edit is copied into event.title right away, then checkSendEnabled runs so the caller
     * can react to the new title.
     */
    open fun getEventTitleWidget(
        event: Event,
        checkSendEnabled: (() -> Unit)? = null,
        @ColorRes backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget()
        .apply {
            hint = appContext.getString(R.string.event_name_kutils)
            editable = true
            textValue = event.title
            paddingBottomPx = getDp(0)
            colorStateList = colorStateListForEditable
            textChangedDelegate = object : IEditTextDelegate {
                // The valid flag is ignored, so the title is stored whatever its validity.
                override fun afterTextChanged(title: String, valid: Boolean) {
                    event.title = title
                    checkSendEnabled?.invoke()
                }
            }
            validator = validator
            inputTypeEditText = InputType.TYPE_CLASS_TEXT
            imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
            bgColorRes = backroundColorRes
        }

    /**
     * Unlike the other text fields, the hint here is a literal rather than a string resource, and
     * no checkSendEnabled is notified on change.
     */
    open fun getUrlWidget(
        event: Event,
        @ColorRes backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget()
        .apply {
            hint = "Url"
            editable = true
            textValue = event.url
            paddingBottomPx = getDp(0)
            colorStateList = colorStateListForEditable
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(url: String, valid: Boolean) {
                    event.url = url
                }
            }
            validator = validator
            inputTypeEditText = InputType.TYPE_CLASS_TEXT
            imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
            bgColorRes = backroundColorRes
        }

    /**
     * A multi-line text field with no IME action, so the note can span several lines instead of
     * moving focus to the next field.
     */
    open fun getPlaceNoteWidget(
        event: Event,
        @ColorRes backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget()
        .apply {
            hint = appContext.getString(R.string.place_desc_kutils)
            textValue = event.placeNote
            colorStateList = colorStateListForEditable
            editable = true
            paddingBottomPx = getDp(0)
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                    event.placeNote = text
                }
            }
            validator = validator
            inputTypeEditText = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptionsEditText = EditorInfo.IME_ACTION_NONE
            bgColorRes = backroundColorRes
        }

    /**
     * Same multi-line setup as the place note, but each change to event.desc also triggers
     * checkSendEnabled.
     */
    open fun getDescriptionWidget(
        event: Event,
        checkSendEnabled: (() -> Unit)? = null,
        @ColorRes backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget()
        .apply {
            hint = appContext.getString(R.string.event_desc_kutils)
            textValue = event.desc
            colorStateList = colorStateListForEditable
            editable = true
            paddingBottomPx = getDp(0)
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                    event.desc = text
                    checkSendEnabled?.invoke()
                }
            }
            validator = validator
            inputTypeEditText = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptionsEditText = EditorInfo.IME_ACTION_NONE
            bgColorRes = backroundColorRes
        }

    /**
     * Not open, unlike most getters here, so subclasses cannot override it.
     */
    fun getEmailWidget(event: Event,
                       checkSendEnabled: (() -> Unit)? = null,
                       @ColorRes backroundColorRes: Int = R.color.transparent)
            : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget()
                .apply {
                    hint = appContext.getString(R.string.email_sender_kutils)
                    editable = true
                    textValue = event.email
                    paddingBottomPx = getDp(0)
                    colorStateList = colorStateListForEditable
                    textChangedDelegate = object : IEditTextDelegate {
                        // The text is stored in event.email even when valid is false; only
                        // checkSendEnabled gets a chance to act on validity.
                        override fun afterTextChanged(textNew: String, valid: Boolean) {
                            event.email = textNew
                            checkSendEnabled?.invoke()
                        }
                    }
                    // matches() requires the whole text to fit the email pattern, so an address
                    // with a leading or trailing space fails.
                    validator = { text: String -> Patterns.EMAIL_ADDRESS.matcher(text).matches() }
                    inputTypeEditText = InputType.TYPE_CLASS_TEXT
                    imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
                    bgColorRes = backroundColorRes
                }

    /**
     * Uses a plain text input type rather than a phone one, and it notifies no callback when the
     * number changes.
     */
    fun getPhoneWidget(event: Event,
                       @ColorRes backroundColorRes: Int = R.color.transparent)
            : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = EditTextWidget()
                .apply {
                    hint = appContext.getString(R.string.phone_kutils)
                    editable = true
                    textValue = event.phone
                    paddingBottomPx = getDp(0)
                    colorStateList = colorStateListForEditable
                    textChangedDelegate = object : IEditTextDelegate {
                        override fun afterTextChanged(textNew: String, valid: Boolean) {
                            event.phone = textNew
                        }
                    }
                    validator = validator
                    inputTypeEditText = InputType.TYPE_CLASS_TEXT
                    imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
                    bgColorRes = backroundColorRes
                }


    /**
     * The picker shows the map values and works with the map keys, while the event stores the
     * display value rather than the key.
     */
    open fun getCategoryWidget(event: Event,
                               categories: Map<String, String>,
                               @ColorRes backroundColorRes: Int = R.color.transparent)
            : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = TextPickerWidget<String, String>()
                .apply {
                    title = appContext.getString(R.string.event_type_kutils)
                    texts = categories
                    paddingLeftPx = getDp(24)
                    paddingRightPx = getDp(24)
                    paddingTopPx = getDp(24)
                    paddingBottomPx = getDp(0)
                    // it is the selected key; a key missing from the map would set event.category
                    // to null.
                    onSelected = {
                        event.category = categories[it]
                    }

                    // The key is the map key of the matching category; for
                    // categories {a→"X", b→"Y"} and category "Y" the key is "b". With no match the
                    // key stays empty.
                    if (event.category != null) {
                        // the selected item key is the map key of the last category matching the event
                        var key = ""
                        categories.forEach { (k, s) ->
                            if (event.category == s)
                                key = k
                        }
                        // The selected item is only set when the event already has a category;
                        // otherwise the picker keeps its own default.
                        selectedItem = key
                    }

                    bgColorRes = backroundColorRes
                }

    /**
     * Returns one picker per entry in event.imagePaths, in order, plus a final add picker. When
     * imagePaths is null, the list holds only the add picker. For two images the result has three
     * widgets, with indexes 0, 1 and the add picker.
     */
    open fun getPickerWidgets(
        event: Event,
        photoSelector: Function1<Int, Unit>,
        photoChanged: (() -> Unit)? = null,
        @ColorRes backroundColorRes: Int = R.color.transparent
    ) : ArrayList<ImagePickWidget> {
        val imageWidgets = arrayListOf<ImagePickWidget>()
        event.imagePaths?.forEachIndexed { index, it ->
            imageWidgets.add(
                ImagePickWidget()
                    .apply {
                        // index is captured when the widget is built, so this picker always
                        // reports the position its image had at that time.
                        btnOnClick = View.OnClickListener {
                            photoSelector(index)
                        }
                        paddingBottomPx = getDp(0)

                        delegate = object : IImagePickerDelegate {
                            override fun photoChanged(path: String?, thumbnailPath: String?) {
                                // A non-null path overwrites the entry at this picker's index. If
                                // the replaced element was null, the entry is removed instead. A
                                // null path deletes the entry.
                                if (path != null) {
                                    if (event.imagePaths?.set(index, path) == null)
                                        event.imagePaths!!.removeAt(index)
                                } else
                                    event.imagePaths!!.removeAt(index)

                                // thumbnailPaths is updated at the same index by the same rule,
                                // independently of what happened to imagePaths.
                                if (thumbnailPath != null) {
                                    if (event.thumbnailPaths?.set(index, thumbnailPath) == null)
                                        event.thumbnailPaths!!.removeAt(index)
                                } else
                                    event.thumbnailPaths!!.removeAt(index)

                                // Runs after both lists are updated, so the caller sees the final
                                // state of the event.
                                photoChanged?.invoke()
                            }
                        }

                        showDelete = true
                        imagePath = it
                        bgColorRes = backroundColorRes
                    }
            )
        }

        imageWidgets.add(
            ImagePickWidget()
                .apply {
                    btnOnClick = View.OnClickListener {
                        // The size is read at click time on the returned list. With n existing
                        // images it holds n + 1 widgets, so this reports n, one past the last
                        // image. For two images that is index 2.
                        photoSelector(imageWidgets.size - 1)
                    }
                    paddingBottomPx = getDp(0)
                    // There is no image yet, so there is nothing to delete.
                    showDelete = false
                    delegate = object : IImagePickerDelegate {
                        override fun photoChanged(path: String?, thumbnailPath: String?) {
                            // The add picker appends rather than overwriting. A null path or
                            // thumbnail is skipped on its own, so the two lists can grow by
                            // different amounts.
                            if (path != null)
                                event.imagePaths!!.add(path)

                            if (thumbnailPath != null)
                                event.thumbnailPaths!!.add(thumbnailPath)

                            photoChanged?.invoke()
                        }
                    }
                    bgColorRes = backroundColorRes
                }
        )

        return imageWidgets
    }

    /**
     * A 1 dp horizontal divider inset 16 dp on each side. color takes a resource id, not a
     * resolved colour.
     */
    open fun getSpaceWidget(
        @ColorRes backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = SpaceWidget()
        .apply {
            heightPx = getDp(1)
            marginLeftPx = getDp(16)
            marginRightPx = getDp(16)
            color = R.color.grayDelimiter
            bgColorRes = backroundColorRes
        }

    /**
     * Takes no background parameter, unlike the other getters.
     */
    open fun getDateFromToWidget(
        event: Event,
        checkSendEnabled: (() -> Unit)? = null
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = DateFromToWidget()
        .apply {
            // The calendars are only overwritten for dates the event already has; a missing date
            // leaves the widget's own calendar value untouched.
            event.dateFrom?.let { calFrom.time = it }
            event.dateTo?.let { calTo.time = it }
            delegate = object : IDateFromToWidgetDelegate {
                override fun dateSet(dateFrom: Date?, dateTo: Date?) {
                    // Both dates are replaced on every callback, including with null, so clearing
                    // one end of the range also clears it on the event.
                    event.dateTo = dateTo
                    event.dateFrom = dateFrom
                    checkSendEnabled?.invoke()
                }
            }
        }

    /**
     * No text-changed delegate is set, so nothing in this widget writes back to event.place; a tap
     * only invokes showLocationPicker.
     */
    open fun getWhereWidget(
        event: Event,
        showLocationPicker: (() -> Unit)? = null,
        showLocation: Boolean = false,
        @ColorRes backroundColorRes: Int = R.color.transparent
        ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    = EditTextWidget()
            .apply {
                hint = appContext.getString(R.string.where_kutils)
                // A null or blank place leaves the field empty so that the hint shows. For
                // example, "  " becomes null, while " Brno " is kept as is.
                textValue = if (event.place != null && event.place!!.isNotBlank()) event.place else null
                paddingBottomPx = getDp(0)
                editable = true
                colorStateList = colorStateListForEditable
                clickable = true
                setOnClickListener(
                    View.OnClickListener {
                        showLocationPicker?.invoke()
                    }
                )
                bgColorRes = backroundColorRes
            }


    open fun getSendButton(
        send: () -> Unit,
        @ColorRes backroundColorRes: Int = R.color.transparent
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = RoundedButtonWidget()
        .apply {
            // The fill is a resolved colour, while the text colour is given as a resource id.
            fillColor = appContext?.getETColor(R.color.colorPrimary)
            textColorRes = R.color.white
            heightPx = getDp(50)
            // MATCH_PARENT is passed as the width value, so the button stretches across its parent
            // rather than having a fixed pixel width.
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            roundRadiusPx = getDp(30f).toFloat()
            paddingBottomPx = getDp(24)
            setOnClickListener(
                View.OnClickListener {
                    // send runs on every click; this code does nothing to guard against repeated
                    // taps.
                    send.invoke()
                }
            )
            text = appContext.getString(R.string.send_kutils)
            bgColorRes = backroundColorRes
        }
}
