/*
 * Holds the SMS payment value and round-trips it through TypeConvertors: toJson uses its Moshi
 * adapter and fromJson uses smsFromJson. Being Serializable, it can travel in a Bundle.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.TypeConvertors
import java.io.Serializable

/**
 * SMS (DMS) payment of an editor item: the number to send the text to. Stored as JSON in the value
 * of an SMS_PAYMENT attribute.
 */
data class SMSInfo(
    val phone: String?,
    val text: String?
) : Serializable {

    fun toJson(): String? = TypeConvertors().moshi.adapter(SMSInfo::class.java).toJson(this)

    companion object {
        fun fromJson(json: String): SMSInfo? = TypeConvertors().smsFromJson(json)
    }
}
