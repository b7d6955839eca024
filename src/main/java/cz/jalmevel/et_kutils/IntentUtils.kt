/*
 * Builds Android Intents for dialing, browsing, the app store, maps and navigation, e-mail, SMS,
 * PDF and GPX picking, and calendar inserts, and starts some of them with fallbacks. Most builders
 * only return an Intent, which the caller then starts, often through startSafe. The
 * string-coordinate overloads of showOnMap and navigateFromHeretoB parse "lat,lng" text and
 * delegate to the numeric overloads, returning null on bad input. showPdfInApp and the
 * context-taking navigateFromHeretoB start activities themselves. addToCalendar relies on
 * isStartOrEndOfDay to choose between an all-day event and a timed event.
 */
package cz.jalmevel.et_kutils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.text.Html
import android.util.Log
import android.widget.Toast

import cz.jalmevel.et_kutils.pdf.PdfDetailApi21Activity

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class IntentUtils {

    companion object {

        /**
         * Starts the intent and handles a missing handler in two stages. First it retries with a
         * bare ACTION_VIEW that carries only the original data URI, so type, extras and flags are
         * dropped. If that also fails, it shows the intent_no_target toast. A null intent does
         * nothing, and only ActivityNotFoundException is caught, so any other failure propagates
         * to the caller.
         */
        @JvmStatic
        fun startSafe(context: Context, intent: Intent?) {
            if(intent == null) return
            try { context.startActivity(intent) } catch (e:ActivityNotFoundException) {
                try {
                    val nextIntent = Intent(Intent.ACTION_VIEW, intent.data)
                    context.startActivity(nextIntent)
                } catch (e:ActivityNotFoundException) {
                    Toast.makeText(context, context.getString(R.string.intent_no_target), Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Opens a content picker limited to the PDF MIME type. Flags are assigned rather than
         * OR-ed, so the read grant is the only flag set.
         */
        fun selectPdf(): Intent {
            return Intent().apply {
                type = "application/pdf"
                action = Intent.ACTION_GET_CONTENT
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
        }

        fun selectGpx(): Intent {
            return Intent().apply {
                type = "application/gpx+xml"
                action = Intent.ACTION_GET_CONTENT
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
        }

        /*
        * Creating simple Intent
        */
        @JvmStatic
        fun callPhoneNumber(phoneNumber: String): Intent {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            val callIntent = Intent(Intent.ACTION_DIAL)
            // Characters with code up to space are trimmed, then the number is URI-encoded, e.g. "
            // +420 123 " becomes tel:%2B420%20123.
            callIntent.data = Uri.parse("tel:${Uri.encode(phoneNumber.trim { it <= ' ' })}")
            callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return callIntent
        }

        /*
        * Creating simple Intent
        */
        @JvmStatic
        fun browseURL(url: String, prefixHttpIfMissing: Boolean = false ): Intent {
            var useUrl = url
            if(url.isNotEmpty()) {
                if(!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
                    useUrl = "http://$url"
                }
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(useUrl)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        /*
        * Creating simple Intent
        */
        @JvmStatic
        fun openAppStore(applicationId: String): Intent {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$applicationId")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        fun showOnMap(source: String?, placename: String = "Cíl", delimiter: Char = ','): Intent? {
            if (source != null) {
                try {
                    // Expects "lat<delimiter>lng", e.g. "50.08,14.42" gives 50.08 and 14.42, and
                    // any extra parts are ignored. A missing part or non-numeric text throws, is
                    // logged, and ends in null, the same result as a null source.
                    val latlng = source.split(delimiter)
                    return showOnMap(latlng[0].toDouble(), latlng[1].toDouble(), placename)
                } catch (e:Exception) {
                    Log.e("ShowMapIntent", e.toString())
                }
            }
            return null
        }

        fun showOnMap(lat: Double, lng: Double, title: String): Intent {
            // Delegates to browseURL, so the result is an ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK,
            // e.g. 50.08 and 14.42 give ...query=50.08,14.42.
            return browseURL("https://www.google.com/maps/search/?api=1&query=$lat,$lng")
        }

        /**
         * The geo: URI is pinned to the Google Maps package, so starting it throws
         * ActivityNotFoundException when that app is absent. No NEW_TASK flag is set, so it must
         * be started from an activity context.
         */
        fun showOnMapOld(lat: Double, lng: Double, title: String): Intent {
            val gmmIntentUri = Uri.parse("geo:$lat,$lng")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            return mapIntent
        }

        /**
         * Open the PDF in the in-app viewer (API 21+ only)
         * @return false when the viewer is not available
         */
        fun showPdfInApp(path: String, assetName: String) : Boolean {
            // Below Lollipop nothing is started and false is returned, leaving the caller to
            // choose another route.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val nextActivity = PdfDetailApi21Activity.intentPath(appContext, "", path, assetName, "Caches")
                appContext.startActivity(nextActivity)
                return true
            }
            return false
        }

        /**
         * Open in other app
         */
        fun openPdfUrl(url: String): Intent {
            val pdfIntent = Intent(Intent.ACTION_VIEW)
            pdfIntent.setDataAndType(Uri.parse(url), "application/pdf")
            // If no installed app resolves a PDF view of this URI, this falls back to a browser
            // intent from browseURL. Otherwise it wraps the intent in a chooser, flagged NEW_TASK
            // so it can start from a non-activity context.
            return if (pdfIntent.resolveActivity(appContext.packageManager) == null) {
                browseURL(url, true)
            } else {
                val chooser = Intent.createChooser(pdfIntent, appContext.getString(R.string.chooser_kutils))
                chooser.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
                chooser
            }
        }

        fun sendEmail(recipient: String?, suject: String? = null, body: String? = null): Intent {
            // A null recipient gives an empty mailto address for the user to fill in.
            // ACTION_SENDTO with a mailto URI limits handlers to mail apps.
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient ?: "", null))
            // The subject and body are added only when they are non-null and non-empty.
            if((suject?.length ?: 0) > 0) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, suject)
            }
            if((body?.length ?: 0) > 0) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, body)
            }
            emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return emailIntent
        }

        /**
         * SMS
         */
        fun sendSms(message: String, number: String): Intent {
            // Text and number travel as the "sms_body" and "address" extras on a bare sms: URI.
            // Unlike most builders here, no NEW_TASK flag is set.
            return Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("sms:")
                putExtra("sms_body", message)
                putExtra("address", number)
            }
        }

        /**
         * Takes the label first, the reverse of the argument order of Intent.createChooser.
         */
        @JvmStatic
        fun createChooser(label: String, intent: Intent): Intent {
            return Intent.createChooser(intent, label)
        }

        /**
         * Parses the string the same way as the string overload of showOnMap. When placename is
         * omitted, its default is read from resources through appContext.
         */
        fun navigateFromHeretoB(source: String?, placename: String = appContext.getString(R.string.target_kutils), delimiter: Char = ','): Intent? {
            if (source != null) {
                try {
                    val latlng = source.split(delimiter)
                    return navigateFromHeretoB(latlng[0].toDouble(), latlng[1].toDouble(), placename)
                } catch (e:Exception) {
                    Log.e("NavigateIntent", e.toString())
                }
            }
            return null
        }

        @JvmStatic
        fun navigateFromHeretoB(dstLatitude: Double, dstLongitude: Double, dstDescription: String): Intent  {
            // Locale.ENGLISH keeps "." as the decimal separator, so %f gives e.g.
            // daddr=50.080000,14.420000 (Home) and the coordinates do not merge with the
            // separating comma. The explicit class name ties the intent to Google Maps.
            val uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", dstLatitude, dstLongitude, dstDescription)
            val intent = Intent(Intent.ACTION_VIEW,  Uri.parse(uri))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            return intent
        }

        /**
         * Tries three routes in order: the Google Maps daddr intent, then a geo: URI bound to the
         * Maps activity, then an unrestricted daddr URL that any browser can open, and finally a
         * toast. The first attempt catches any Exception; the later ones catch only
         * ActivityNotFoundException.
         */
        @JvmStatic
        fun navigateFromHeretoB(context: Context, dstLatitude: Double, dstLongitude: Double, dstDescription: String) {
            // Creates an Intent that will load a map of source point with destination point.
            try {
                val uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", dstLatitude, dstLongitude, dstDescription)
                val intent = Intent(Intent.ACTION_VIEW,  Uri.parse(uri))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                context.startActivity(intent)
            } catch (e: Exception) {
                // Here the description is URI-encoded into q=, e.g. "Old Town" becomes
                // q=Old%20Town.
                val uri = Uri.parse("geo:$dstLatitude,$dstLongitude?q=${Uri.encode(dstDescription)}")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.google.android.apps.maps")
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")

                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    try {
                        // Attempt to start an activity that can handle the Intent
                        val uriGo = Uri.parse("http://maps.google.com/maps?daddr=$dstLatitude,$dstLongitude")
                        val unrestrictedIntent = Intent(Intent.ACTION_VIEW, uriGo)
                        context.startActivity(unrestrictedIntent)

                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, appContext.getString(R.string.google_maps_require_kutils), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        /**
         * Calendar
         */
        @JvmStatic
        fun addToCalendar(title: String, dateStart: Date, dateEnd: Date?, desc: String, place: String): Intent{
            // A missing end date makes a zero-length timed event, or a single all-day event on the
            // start day.
            val dateEnd = dateEnd ?: dateStart
            // The event is all-day only when both ends fall exactly on 00:00 or 23:59 in the
            // default time zone. For example, 00:00 to 23:59 is all-day, while 00:00 to 18:00 is
            // timed.
            val allDay = isStartOrEndOfDay(dateStart) && isStartOrEndOfDay(dateEnd)
            val intent = Intent(Intent.ACTION_INSERT).apply {

                data = CalendarContract.Events.CONTENT_URI
                putExtra(CalendarContract.Events.TITLE, title)
                putExtra(CalendarContract.Events.ALLOWED_REMINDERS, "METHOD_DEFAULT")
                putExtra(CalendarContract.Events.HAS_ALARM, true)
                putExtra(CalendarContract.Events.AVAILABILITY, 0)

                if(allDay)
                {
                    // All-day times are given as UTC midnight, so each date is cut to its calendar
                    // day and re-expressed at 00:00 UTC. An end at 23:59 therefore keeps its own
                    // day rather than rolling to the next one.
                    val endDateUtcMidnightMs = DateTime(dateEnd).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).millis
                    val startDateUtcMidnightMs = DateTime(dateStart).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).millis
                    putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDateUtcMidnightMs)
                    putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDateUtcMidnightMs)
                    putExtra(CalendarContract.Events.ALL_DAY, true)
                }
                else
                {
                    // Event times
                    putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateStart.time)
                    putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateEnd.time)
                }

                // Event other details
                if(desc.isNotEmpty()) { putExtra(CalendarContract.Events.DESCRIPTION, Html.fromHtml(desc).toString()) }
                if(place.isNotEmpty()) { putExtra(CalendarContract.Events.EVENT_LOCATION, place) }
            }

            return intent
        }

        /**
         * Only the hour and minute are compared, so seconds are ignored and 23:59:30 and 00:00:45
         * both match.
         */
        private fun isStartOrEndOfDay(date: Date): Boolean {
            val calendar = GregorianCalendar.getInstance()
            calendar.time = date

            val hour = calendar[Calendar.HOUR_OF_DAY]
            val min = calendar[Calendar.MINUTE]

            val isDayStart = hour == 0 && min == 0
            val isDayEnd = hour == 23 && min == 59

            return isDayStart || isDayEnd
        }

    }

}
