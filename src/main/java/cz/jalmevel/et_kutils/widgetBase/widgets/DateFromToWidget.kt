/*
 * Lets the user pick a start and end date-time and flags a range whose start is not before its
 * end. The two Calendar fields hold the state: button handlers change them through a date dialog
 * then a time dialog, the edit texts only display them, and the text watchers compare the
 * calendars, not the typed text. The delegate gets the range after each completed pick and at the
 * end of every bind.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.view.TextInputEditTextEternal
import java.util.Calendar
import java.util.Date

class DateFromToWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    /**
     * Receives dateSet(from, to); when null, picks only update the fields.
     */
    var delegate: IDateFromToWidgetDelegate? = null

    var calFrom: Calendar = Calendar.getInstance()
    /**
     * Starts one hour after calFrom (1000 * 60 * 60 * 1 = 3,600,000 ms), so a fresh widget passes
     * the check.
     */
    var calTo: Calendar = Calendar.getInstance().apply {
        timeInMillis = calFrom.timeInMillis + (1000 * 60 * 60 * 1)
    }

    override val viewLayoutId: Int = R.layout.widget_date_from_to

    // Views are always looked up on the item view, not on the nested receivers
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder): Unit = with(holder.itemView) {

        findViewById<TextInputEditTextEternal>(R.id.fromTextInputEditText).apply {
            setTextChangedListener(object : TextWatcher {
                // Both layouts get an error unless the start is strictly before the end, so equal
                // times also fail. For example, from 10:00 and to 09:30 on one day gives 10:00 >=
                // 09:30 and sets both errors, while to 11:00 clears them.
                override fun afterTextChanged(s: Editable?) {
                    if (calFrom.timeInMillis >= calTo.timeInMillis) {
                        this@with.findViewById<TextInputLayout>(R.id.fromTextInputLayout).error = appContext.getString(R.string.from_text_input_kutils)
                        this@with.findViewById<TextInputLayout>(R.id.toTextInputLayout).error = appContext.getString(R.string.to_text_input_kutils)
                    } else {
                        this@with.findViewById<TextInputLayout>(R.id.fromTextInputLayout).error = null
                        this@with.findViewById<TextInputLayout>(R.id.toTextInputLayout).error = null
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            })
        }

        findViewById<TextInputEditTextEternal>(R.id.toTextInputEditText).apply {
            setTextChangedListener(object : TextWatcher {
                // Same check as the from-field watcher, so either field refreshes the errors on
                // both layouts.
                override fun afterTextChanged(s: Editable?) {
                    if (calFrom.timeInMillis >= calTo.timeInMillis) {
                        this@with.findViewById<TextInputLayout>(R.id.fromTextInputLayout).error = appContext.getString(R.string.from_text_input_kutils)
                        this@with.findViewById<TextInputLayout>(R.id.toTextInputLayout).error = appContext.getString(R.string.to_text_input_kutils)
                    } else {
                        this@with.findViewById<TextInputLayout>(R.id.fromTextInputLayout).error = null
                        this@with.findViewById<TextInputLayout>(R.id.toTextInputLayout).error = null
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            })
        }

        // Texts are rendered from the calendars on each bind, so a rebind shows the stored values.
        findViewById<TextInputEditTextEternal>(R.id.fromTextInputEditText).setText(calFrom.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))
        findViewById<TextInputEditTextEternal>(R.id.toTextInputEditText).setText(calTo.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))

        findViewById<FrameLayout>(R.id.fromButton).apply {
            setOnClickListener {
                // The month comes zero-based like Calendar.MONTH and is stored unchanged. The date
                // is written before the time is chosen; if the time dialog is dismissed, calFrom
                // keeps the new date with its old time and the delegate is not called.
                DatePickerDialog(it.context, { _, year, month, dayOfMonth ->
                    calFrom.set(Calendar.YEAR, year)
                    calFrom.set(Calendar.MONTH, month)
                    calFrom.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    TimePickerDialog(it.context, { _, hourOfDay, minute ->
                        calFrom.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        calFrom.set(Calendar.MINUTE, minute)
                        this@with.findViewById<TextInputEditTextEternal>(R.id.fromTextInputEditText).setText(calFrom.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))
                        delegate?.dateSet(calFrom.time, calTo.time)
                    }, calFrom.get(Calendar.HOUR_OF_DAY), calFrom.get(Calendar.MINUTE), true).apply {

                        // Runs when the time dialog is built, so the field shows the new date with
                        // the old time while it is open.
                        this@with.findViewById<TextInputEditTextEternal>(R.id.fromTextInputEditText).setText(calFrom.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))

                    }.show()
                }, calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH), calFrom.get(Calendar.DAY_OF_MONTH)).apply {
                    // Days before today are blocked, but the time is not, so an earlier hour today
                    // is still accepted.
                    this.datePicker.minDate = Date().time
                    this.show()
                }
            }
        }

        findViewById<FrameLayout>(R.id.toButton).apply {
            setOnClickListener {
                // Mirrors the start button for calTo, with no check against calFrom before
                // notifying the delegate.
                DatePickerDialog(it.context, { _, year, month, dayOfMonth ->
                    calTo.set(Calendar.YEAR, year)
                    calTo.set(Calendar.MONTH, month)
                    calTo.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    TimePickerDialog(it.context, { _, hourOfDay, minute ->
                        calTo.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        calTo.set(Calendar.MINUTE, minute)
                        this@with.findViewById<TextInputEditTextEternal>(R.id.toTextInputEditText).setText(calTo.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))
                        delegate?.dateSet(calFrom.time, calTo.time)
                    }, calTo.get(Calendar.HOUR_OF_DAY), calTo.get(Calendar.MINUTE), true).apply {
                        this@with.findViewById<TextInputEditTextEternal>(R.id.toTextInputEditText).setText(calTo.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))
                    }.show()
                }, calTo.get(Calendar.YEAR), calTo.get(Calendar.MONTH), calTo.get(Calendar.DAY_OF_MONTH)).apply {
                    this.datePicker.minDate = Date().time
                    this.show()
                }
            }
        }

        // Reports the current range on every bind, even without any pick.
        delegate?.dateSet(calFrom.time, calTo.time)

    }

}
