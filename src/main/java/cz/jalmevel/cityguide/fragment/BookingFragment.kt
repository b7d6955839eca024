/*
 * Shows a booking form for one item, fills it from server data and posts the finished booking. The
 * first call to showData only asks for the bookable days, and the reply calls showData again to
 * build the name, email, phone, date and time fields and the send button. Widget callbacks write
 * the user's input into viewModel.booking, and each change calls checkSendEnabled so the button
 * follows isAllSetAndValid. Picking a date fetches that day's terms, which fill and reveal the
 * hidden time picker. A successful send shows a confirmation dialog that leaves the screen.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.widget.NoDataWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.FormatterUtils.FMT_DD_M_YYYY
import cz.jalmevel.et_kutils.FormatterUtils.FMT_YYYY_MM_DD
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toDate
import cz.jalmevel.et_kutils.toPlainTextRequestBody
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.TreeMap

class BookingFragment() : BaseDynamicWidgetFragmentV2(false){

    private var selectTimeWidget: TextPickerWidget<String, String>? = null
    private var sendButtonWidget: RoundedButtonWidget? = null
    /**
     * Null means the days have not been fetched yet, and showData uses this to start getDays. An
     * empty list means they were fetched but none are free.
     */
    internal var loadedDays: List<String>? = null
    private var loadedTerms: List<String>? = null
    private val requiredTextInfo: TextWidget = TextWidget().apply { text = appContext.getString(R.string.missing_mandatory_items) }
    /**
     * Set from the value of the item's first BOOKING attribute. It stays 0 when there is no item,
     * no such attribute or a null value.
     */
    private var cinnostId: Long = 0
    /**
     * The item's guid, or 0 when absent. It is sent with every request together with cinnostId.
     */
    private var attributeItem: Long = 0
    private var item: ItemFull? = null

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.let { main ->
            main.showToolbar(title = sectionTitle, showBack = true)
            // Replaces the title set by showToolbar with the item's title, or with the reservation
            // string when there is no item.
            main.supportActionBar?.title = item?.title ?: appContext.getString(R.string.reservation)
            main.handleBottomNavigation(false)
        }
    }

    /**
     * Reads the item and both ids before calling super. An exception from a non-numeric value is
     * swallowed and leaves cinnostId at 0.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            arguments?.getSerializable("BUNDLE_ITEM")?.let {
                item = it as? ItemFull

                // Example: an attribute of type BOOKING with value "42" gives cinnostId 42.
                cinnostId = item?.attributes?.firstOrNull { a -> a.type == AttributeType.BOOKING.value }?.value?.toLong() ?: 0
                attributeItem = item?.guid ?: 0
            }
        } catch (ex: Exception) {}

        super.onActivityCreated(savedInstanceState)
    }

    private fun showInformationDialog() {
        activity?.let {
            // The positive button calls onBackPressed, so confirming the dialog also leaves the
            // booking form.
            AlertDialog.Builder(requireActivity())
                .setMessage(getString(R.string.booking_confirmation_text))
                .setTitle(R.string.booking_confirmation_title)
                .setPositiveButton(R.string.booking_confirmation_ok) { _, _ -> activity?.onBackPressed() }
                .create().show()
        }
    }

    /**
     * On success with days, it calls showData, which now builds the form because loadedDays is no
     * longer null. With no network it shows a message and registers the refresh observer, while
     * other errors are only logged. hideLoading runs after every branch.
     */
    private fun getDays() {
        getW().showLoading()
        CityguideClient.getInstance().getBookingDates(c.bookingDaysUrl,
            cinnostId.toPlainTextRequestBody(),
            attributeItem.toPlainTextRequestBody()).observeOnce(Observer {
            when (it) {
                is ApiSuccessResponse -> {
                    // Keeps only BOOKING_DAY attributes and drops null values. The date picker
                    // later parses these strings with FMT_YYYY_MM_DD.
                    loadedDays = it.body.entities?.attribute?.filter { a -> a.type == AttributeType.BOOKING_DAY.value }?.mapNotNull { a -> a.value }
                    // A body without entities also lands here, because loadedDays is then null,
                    // and the fixed no-days message is shown.
                    if (loadedDays.isNullOrEmpty()) {
                        getW().adapter?.let { adapter ->
                            adapter.updateData(MyDynamicWidgetListModel().apply {
                                add(NoDataWidget().apply {
                                    text = "Bohužel nejsou volné termíny pro rezervaci."
                                })
                            })
                        }
                    } else {
                        showData()
                    }
                }
                is ApiErrorResponse -> {
                    if (it.isNetworkUnavailable) {
                        getW().adapter?.let { adapter ->
                            adapter.updateData(MyDynamicWidgetListModel().apply {
                                add(NoDataWidget().apply {
                                    text = getString(R.string.error_no_internet_general)
                                })
                            })
                        }
                        registerRefreshObserver()
                    } else {
                        Timber.i("Booking: not success")
                    }
                }
                else -> Timber.i("Booking: not success 2")
            }
            hideLoading()
        })
    }

    /**
     * The day is sent formatted with FMT_DD_M_YYYY. Any non-success reply is ignored, and the time
     * picker keeps its previous state.
     */
    internal fun getTerms(date: Date) {
        getW().showLoading()
        CityguideClient.getInstance().getBookingTerms(c.bookingTermsUrl,
            cinnostId.toPlainTextRequestBody(),
            date.toString(FMT_DD_M_YYYY).toPlainTextRequestBody(),
            attributeItem.toPlainTextRequestBody()).observeOnce(Observer {
            hideLoading()
            when (it) {
                is ApiSuccessResponse -> {
                    loadedTerms = it.body.entities?.attribute?.filter { a -> a.type == AttributeType.BOOKING_TERM.value }?.mapNotNull { a -> a.value }
                    selectTimeWidget?.let { tpick ->
                        tpick.setTexts(TreeMap<String, String>().apply {
                            loadedTerms?.forEach { s -> put(s, s) }
                        })
                        tpick.setHidden(false)
                        getW().adapter?.updateWidget(tpick)
                    }
                }
                else -> {}
            }
        })
    }

    /**
     * Finds the widget's position in the adapter model and refreshes only that row.
     */
    internal fun updateWidget(widget: MyDynamicWidget<*>) {
        getW().adapter?.model?.items?.let { items ->
            val pos = items.indexOf(widget)
            getW().adapter?.notifyItemChanged(pos)
        }
    }

    private fun send() {
        getW().showLoading()
        // The request takes every field from viewModel.booking as it is at the moment of sending.
        val b = viewModel.booking
        CityguideClient.getInstance().sendBooking(c.bookingSendUrl,
            cinnostId.toPlainTextRequestBody(),
            b.name.toPlainTextRequestBody(),
            b.email.toPlainTextRequestBody(),
            // an optional phone left blank is not sent at all
            if (c.bookingPhoneRequired || b.phone.isNotBlank()) b.phone.toPlainTextRequestBody() else null,
            b.date.toString(FMT_DD_M_YYYY).toPlainTextRequestBody(),
            b.time.toPlainTextRequestBody(),
            attributeItem.toPlainTextRequestBody()).observeOnce(Observer {
            hideLoading()
            when (it) {
                is ApiSuccessResponse -> showInformationDialog()
                is ApiErrorResponse-> {
                    // Dev or debug builds show the raw error code and message. Other builds show
                    // the generic processing_error text.
                    Toast.makeText(appContext, if (DevPrefs.isDevOrDebug()) "${it.errorCode}: ${it.errorMessage}" else appContext.getString(R.string.processing_error), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Does nothing before showData has created the button. The row is refreshed only when the
     * enabled state must flip. Example: the button is disabled and isAllSetAndValid becomes true,
     * so it is enabled and updated once.
     */
    internal fun checkSendEnabled() {
        sendButtonWidget ?: return
        val enabled = sendButtonWidget?.isEnable ?: false
        val isValid = viewModel.booking.isAllSetAndValid()

        if (enabled != isValid) {
            sendButtonWidget?.setEnable(isValid)
            getW().adapter?.updateWidget(sendButtonWidget!!)
        }
    }

    override fun showData() {
        // Guards the call that arrives from the asynchronous days reply, which can come after the
        // fragment is no longer added.
        if (!isAdded) { return }
        if (loadedDays == null) {
            getDays()
            return
        }

        // Every widget starts from the values in viewModel.booking, so a rebuilt form keeps the
        // input entered before.
        val booking = viewModel.booking

        val list = MyDynamicWidgetListModel()
        // Empties the current model before updateData replaces it with the new list.
        getW().adapter?.model?.clear()

        list.add(TextWidget().apply {
            gravity = Gravity.LEFT
            linespacingMultiplier = 1.15f
            setPaddingTopPx(12.getDp())
            setPaddingBottomPx(0.getDp())
            textSizePx = 16f.getDp()
            textColorRes = R.color.subtitleText
            text = appContext.getString(R.string.date_reservation_first)
        })

        list.add(W.getEditTextWidget(appContext.getString(R.string.name), booking.name, 96, 5, object: IEditTextDelegate {
            override fun afterTextChanged(textNew: String, valid: Boolean) {
                booking.name = textNew
                checkSendEnabled()
            }
        }).apply { required = true })

        // The validator returns no error for blank text, so only a non-blank address failing
        // isEmailValid shows invalid_email.
        list.add(W.getEditTextWidget(appContext.getString(R.string.email), booking.email, 32, 5, object: IEditTextDelegate {
            override fun afterTextChanged(email: String, valid: Boolean) {
                booking.email = email
                checkSendEnabled()
            }
        }, { email: String -> if (email.isBlank() || ValidatorUtil.isEmailValid(email)) null else appContext.getString(R.string.invalid_email) }).apply { required = true })

        // When the phone is optional, the label gets an "(optional)" suffix. In either case, blank
        // text gets no error message, and non-blank text is checked with isPhoneValid.
        list.add(W.getEditTextWidget(appContext.getString(R.string.phone) + if (c.bookingPhoneRequired) "" else " (${appContext.getString(R.string.optional)})", booking.phone, 3, 6, object: IEditTextDelegate {
            override fun afterTextChanged(phone: String, valid: Boolean) {
                booking.phone = phone
                checkSendEnabled()
            }
        }, { phone: String -> if (!c.bookingPhoneRequired && phone.isBlank()) null else if (phone.isBlank() || ValidatorUtil.isPhoneValid(phone)) null else appContext.getString(R.string.invalid_phone_number) }).apply { required = true })

        list.add(TextWidget().apply {
            gravity = Gravity.LEFT
            setPaddingTopPx(24.getDp())
            setPaddingBottomPx(0.getDp())
            textSizePx = 20f.getDp()
            textColorRes = R.color.black
            text = appContext.getString(R.string.date_and_time_of_reservation)
        })

        list.add(W.getEditTextWidget(appContext.getString(R.string.date),
            booking.date.toString(FMT_DD_M_YYYY)).apply {
            // The lateinit local captures the widget itself, so the date listener can change its
            // text and refresh its row.
            lateinit var dateWidget : EditTextWidget
            dateWidget = this

            required = true
            clickable = true
            setButtonClickText(getString(R.string.access_booking_choose_day))
            setOnClickListener {
                // The dialog opens on today's date, not on booking.date.
                val cal = Calendar.getInstance()
                val dpdFrom = DatePickerDialog.newInstance(object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        val calendar = Calendar.getInstance()
                        // The dialog's month is zero-based like Calendar's, so it is passed
                        // straight through. The time is set to midnight, so only the day counts.
                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        // Terms are requested before booking.date is updated. The response later
                        // reveals the time picker with that day's slots, and until one is taken
                        // the time of the day picked before is dropped.
                        getTerms(calendar.time)
                        booking.date = calendar.time
                        booking.time = ""
                        checkSendEnabled()
                        dateWidget.setTextValue(calendar.time.toString(FMT_DD_M_YYYY))
                        updateWidget(dateWidget)
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).also { dpd ->
                    dpd.accentColor = appContext.getETColor(R.color.primaryEtColor)
                    // only days returned by the server can be picked
                    dpd.setSelectableDays(loadedDays?.map {
                        // Each server day string is parsed with FMT_YYYY_MM_DD into its own
                        // Calendar. A null loadedDays gives an empty array.
                        Calendar.getInstance().also { cc -> cc.time = it.toDate(FMT_YYYY_MM_DD) }
                    }?.toTypedArray() ?: arrayOf())
                }
                dpdFrom.show(requireFragmentManager(), null)
            }
        })

        // Created hidden, and getTerms reveals it once a day's terms arrive. It is rebuilt on each
        // showData, so the field always refers to the picker currently shown.
        selectTimeWidget = TextPickerWidget<String, String>().apply {
            title = appContext.getString(R.string.time)
            setPaddingTopPx(32.getDp())
            setPaddingLeftPx(16.getDp())
            setPaddingRightPx(16.getDp())
            setPaddingBottomPx(0.getDp())
            // Stores the chosen term text as the booking time and rechecks whether sending is
            // allowed.
            setOnSelected { s ->
                booking.time = s
                checkSendEnabled()
            }
            setHidden(true)
        }
        list.add(selectTimeWidget!!)

        // After creation, only checkSendEnabled changes whether this button is enabled.
        sendButtonWidget = W.getBookingSendButton(View.OnClickListener {
            send()
        })
        list.add(sendButtonWidget!!)

        getW().adapter?.updateData(list)
    }

    companion object {
        /**
         * Stores the item as a Serializable under "BUNDLE_ITEM", the key that onActivityCreated
         * reads.
         */
        fun newInstance(item: ItemFull): BookingFragment = BookingFragment().apply {
            arguments = Bundle().apply {
                putSerializable("BUNDLE_ITEM", item)
            }
        }
    }
}
