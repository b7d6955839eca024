/*
 * Two offer states, each with the integer code the editor API uses.
 */
package cz.jalmevel.cityguide.utils

/**
 * State of an offer in the online editor; value is what the editor API stores (sell_status state).
 */
enum class SellStatus(val value: Int) {
    AVAILABLE(0),
    SOLD(1)
}
