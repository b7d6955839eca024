/*
 * Holds the QR payment value and round-trips it through TypeConvertors: toJson uses its Moshi
 * adapter and fromJson uses paymentFromJson. Being Serializable, it can be put into a Bundle.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.TypeConvertors
import java.io.Serializable

/**
 * QR payment of an editor item: account as "number/bank code", amount in CZK and the optional
 * message and variable symbol. Stored as JSON in the value of a QR_CODE attribute.
 */
data class PaymentInfo(
    val account: String?,
    val amount: Float?,
    val message: String? = null,
    val variableSymbol: String? = null
) : Serializable {

    fun toJson(): String? = TypeConvertors().moshi.adapter(PaymentInfo::class.java).toJson(this)

    companion object {
        fun fromJson(json: String): PaymentInfo? = TypeConvertors().paymentFromJson(json)
    }
}
