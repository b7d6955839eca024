/*
 * Reads the OneSignal player id from the SDK's own shared preferences, and adds string helpers
 * that convert between decimal strings and binary digit strings for the packed notification tags.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.RandomString
import cz.jalmevel.et_kutils.appContext

class OneSignalUtils {
    companion object {



        /**
         * Same as [getId], read as a property.
         */
        val id: String
            @JvmName("idValue") get() = getId()

        fun getId():String {
            val PREFS_ONESIGNAL = OneSignal::class.java.simpleName
            val PREFS_GT_PLAYER_ID = "GT_PLAYER_ID"
            val onesignalSharedPref = appContext.getSharedPreferences(PREFS_ONESIGNAL, Context.MODE_PRIVATE)
            // When no id is stored, the result is "X_" plus a 32-character random string built
            // anew on each call, so two calls can return different ids.
            return onesignalSharedPref.getString(PREFS_GT_PLAYER_ID, "X" +"_"+ RandomString(32).nextString()) ?: "X" +"_"+ RandomString(32).nextString()
        }

    }
}

// Binary representation of a decimal number string, left-padded with zeros to len.
fun String.toBinary(len: Int): String {
    // Example: "5" with len 4 gives "101", which is padded to " 101", and the space becomes a
    // zero: "0101".
    return String.format("%" + len + "s", Integer.parseInt(this).toString(2)).replace(Regex(" "), "0")
}

fun String.toBinToDec(): String {
    var binaryNumber = this.toLong()
    var decimalNo = 0
    var power = 0
    // Reads the decimal digits as binary ones from the right. "1011" gives 1 + 2 + 0 + 8 = 11.
    while (binaryNumber > 0) {
        val r = binaryNumber % 10
        decimalNo = (decimalNo + r * Math.pow(2.0, power.toDouble())).toInt()
        binaryNumber /= 10
        power++
    }
    return decimalNo.toString()
}
