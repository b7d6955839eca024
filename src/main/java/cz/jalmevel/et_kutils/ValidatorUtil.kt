/*
 * Format checks for form input, done locally on the string.
 */
package cz.jalmevel.et_kutils

import android.util.Patterns

/**
 * Checks of user input in forms.
 */
object ValidatorUtil {

    /**
     * Compiled once, and matched against the whole cleaned number.
     */
    private val phoneRegex = Regex("^\\+?[0-9]{9,15}$")

    /**
     * True for a plain e-mail address such as "jan.novak@example.cz"; surrounding spaces are ignored.
     */
    fun isEmailValid(email: String): Boolean {
        val value = email.trim()
        return value.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(value).matches()
    }

    /**
     * True for 9 to 15 digits with an optional leading "+"; spaces, dashes and brackets are
     * ignored, so "+420 123 456 789" is valid.
     */
    fun isPhoneValid(phone: String): Boolean {
        // Strips spaces, dashes, brackets and slashes first: "(+420) 123-456-789" becomes
        // "+420123456789", which has 12 digits and passes.
        val value = phone.replace(Regex("[\\s\\-()/]"), "")
        return phoneRegex.matches(value)
    }
}
