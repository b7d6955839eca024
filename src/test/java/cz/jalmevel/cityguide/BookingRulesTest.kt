/*
 * Checks Booking.isAllSetAndValid on one filled form and on copies with a single field changed,
 * with c.bookingPhoneRequired both off and on.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.fragment.Booking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The booking form's rule: which filled-in forms may be sent. */
@RunWith(RobolectricTestRunner::class)
class BookingRulesTest {

    /**
     * The baseline has every required field set and the phone blank, so each copy below changes
     * exactly one field.
     */
    private val filled = Booking("Jana Nováková", "jana@city.example", "", Date(), "09:00")

    @Test
    fun anOptionalPhoneMayStayBlankButTheRestIsNeeded() {
        // Results pair up by position: a bad email, blank time, null date or blank name fails, a
        // full phone passes and a two-digit phone fails.
        assertEquals(
            listOf(true, false, false, false, false, true, false),
            listOf(
                filled,
                filled.copy(email = "jana@"),
                filled.copy(time = ""),
                filled.copy(date = null),
                filled.copy(name = ""),
                filled.copy(phone = "+420 777 123 456"),
                filled.copy(phone = "12"),
            ).map { it.isAllSetAndValid() })
    }

    @Test
    fun aRequiredPhoneMustBeGivenAndValid() {
        // Saved and then restored in finally, so a failed assertion doesn't leave the flag on for
        // later tests.
        val was = c.bookingPhoneRequired
        c.bookingPhoneRequired = true
        try {
            assertEquals(listOf(false, true), listOf(filled, filled.copy(phone = "777123456")).map { it.isAllSetAndValid() })
        } finally {
            c.bookingPhoneRequired = was
        }
    }
}
