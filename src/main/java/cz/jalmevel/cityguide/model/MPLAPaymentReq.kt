package cz.jalmevel.cityguide.model

/**
 * A card payment of a parking price (session/{id}/process): the payer's e-mail, the price list's
 * piggyback, the card pan and the index of the chosen price; id is the payment session.
 */
data class MPLAPaymentReq(
    val email: String?,
    val piggyback: String?,
    val pan: String?,
    val index: String?,
    val id: String = ""
)
