/*
 * Collects booking form input and checks it: name, email, date and time must be set, the email
 * must be valid, and the phone must be valid unless c.bookingPhoneRequired is false and the phone
 * is blank.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.ValidatorUtil
import java.util.Date

data class Booking(
    var name: String = "",
    var email: String = "",
    var phone: String = "",
    var date: Date? = null,
    var time: String = ""
) {
    fun isAllSetAndValid(): Boolean {
        return (name.isNotEmpty()
                && email.isNotEmpty()
                && (phone.isNotEmpty() || !c.bookingPhoneRequired)
                && date != null
                && time.isNotEmpty()
                && (ValidatorUtil.isPhoneValid(phone) || (phone.isBlank() && !c.bookingPhoneRequired))
                && ValidatorUtil.isEmailValid(email))

    }
}
