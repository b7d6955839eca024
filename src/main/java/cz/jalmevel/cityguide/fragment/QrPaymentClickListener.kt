/*
 * Click handler that turns an attribute's payment JSON into a payment object and opens a QR code
 * screen for it.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.preparator.Attribute

internal class QrPaymentClickListener(
    private val fragment: DetailFragment,
    private val attribute: Attribute
):View.OnClickListener{

    override fun onClick(v: View?) {
        // The attribute value holds payment JSON that is converted only when the button is
        // clicked.
        val payment = TypeConvertors().paymentFromJson(attribute.value)
        // Without a navigator nothing opens, though the JSON has already been parsed by then.
        fragment.navigator?.navigate(QrCodeFragment.newInstance(payment, null))
    }
}
