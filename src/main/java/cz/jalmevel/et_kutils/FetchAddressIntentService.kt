/*
 * Turns a Location received in an intent extra into a street address, using a Geocoder set to the
 * Czech locale. The result goes back through a ResultReceiver that also comes from the intent.
 * Code 0 carries the address lines joined by newlines, and code 1 carries an error key string.
 */
package cz.jalmevel.et_kutils

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import java.io.IOException
import java.util.Locale

class FetchAddressIntentService: IntentService("cz.jalmevel.et_kutils.FetchAddressIntentService") {
    /**
     * Replaced from each incoming intent, and when it is null the result is dropped.
     */
    var receiver: ResultReceiver? = null

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        var errorMessage = ""
        val geocoder = Geocoder(this, Locale("cs", "CZ"))
        // Get the location passed to this service through an extra.
        val location = intent.getParcelableExtra<Location>("cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA")
        receiver = intent.getParcelableExtra("cz.jalmevel.cityguide.locationaddress.RECEIVER")

        var addresses: List<Address> = emptyList()

        try {
            // Asks for at most one address and treats a null result as empty. A missing location
            // extra makes the !! throw, and neither catch handles that.
            addresses = geocoder.getFromLocation(location!!.latitude, location.longitude, 1) ?: emptyList()

        } catch (ioException: IOException) {
            // Catch network or other I/O problems.
            errorMessage = "service_not_available"

        } catch (illegalArgumentException: IllegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "invalid_lat_long_used"
        }
        // Handle case where no address was found.
        if (addresses.isEmpty()) {
            // A specific error set by a catch is kept, and only an empty result without an
            // exception becomes no_address_found.
            if (errorMessage.isEmpty()) {
                errorMessage = "no_address_found"

            }
            deliverResultToReceiver(1, errorMessage)
        } else {
            // get address lines
            val address = addresses[0]
            val addressFragments = (0..address.maxAddressLineIndex).map {
                address.getAddressLine(it)
            }
            deliverResultToReceiver(0, addressFragments.joinToString("\n"))
        }

    }

    private fun deliverResultToReceiver(resultCode: Int, message: String) {
        // The message is stored under the result key that the receiver reads.
        val bundle = Bundle().apply { putString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY", message) }
        receiver?.send(resultCode, bundle)
    }

}
