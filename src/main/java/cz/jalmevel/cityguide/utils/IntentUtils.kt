/*
 * Opens directions to a destination, first in the Google Maps app through a geo URI, then through
 * a maps web URL that any handler may open, and shows a toast if neither can be started.
 */
package cz.jalmevel.cityguide.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext

@Deprecated(message = "Pouzivej IntentUtils z et-kutils")
fun Any.navigateFromHeretoB(context: Context, dstLatitude: Double,
                            dstLongitude: Double, dstDescription: String) {
    // The description is URL-encoded so that spaces or ampersands in it cannot break the q
    // parameter.
    val uri = Uri.parse("geo:" + dstLatitude + "," + dstLongitude + "?q=" + Uri.encode(dstDescription))
    // Prefer the Google Maps app
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.setPackage("com.google.android.apps.maps")
    try {
        context.startActivity(intent)
    } catch (e1: ActivityNotFoundException) {
        // If Google Map does not exists use standard approach
        try {
            // This fallback drops the description and sends only the coordinates as the
            // destination.
            val unrestrictedIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + dstLatitude + "," + dstLongitude))
            context.startActivity(unrestrictedIntent)
        } catch (e2: ActivityNotFoundException) {
            Toast.makeText(context, appContext.getString(
                    R.string.google_maps_require_kutils),
                    Toast.LENGTH_LONG).show()
        }
    }
}
