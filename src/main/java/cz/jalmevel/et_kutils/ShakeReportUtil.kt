/*
 * Listens for device shakes and, after two shakes close together, saves a JPEG of the given view
 * in the app cache and offers to send it with device details through an email chooser.
 * ShakeDetector calls hearShake, which counts shakes and applies a time gate. dialog then either
 * asks through a yes/no dialog or goes straight to sendEmail. sendEmail builds an
 * ACTION_SEND_MULTIPLE intent with the screenshot attached through FileProvider and then tells the
 * optional delegate. Detection begins in the constructor and follows the view's window attachment.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import androidx.core.content.FileProvider
import com.squareup.seismic.ShakeDetector
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Date

/**
 * Pro detekce shaku mobilu viz [see Shaker README](https://github.com/square/seismic)
 */
class ShakeReportUtil(val screenshotView: View, val context: Context, val reportText: String? = null, val showDialog: Boolean = true, val email: String = "support@vendor.example", val shakeReportUtilDelegate: IShakeReportUtilDelegate? = null) : ShakeDetector.Listener {
    /**
     * Dialog texts default to library string resources and are read only when the dialog is shown,
     * so reassigning them before a shake changes what appears.
     */
    var reportTitle: String = appContext.getString(R.string.report_send_kutils)
    var reportMessage: String = appContext.getString(R.string.report_send_q_kutils)
    var reportCancel: String = appContext.getString(R.string.report_cancel_kutils)

    /**
     * Detection starts as soon as the object is built; it stops when screenshotView is detached
     * from its window and starts again when the view is attached.
     */
    init {
        val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The detector reports each shake to hearShake on this instance.
        val shakeDetector = ShakeDetector(this)
        shakeDetector.start(sensorManager)
        screenshotView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                shakeDetector.start(sensorManager)
            }

            override fun onViewDetachedFromWindow(v: View) {
                shakeDetector.stop()
            }
        })
    }

    /**
     * shake counts recent shakes, and lastShakeTime holds when the last report was triggered,
     * staying null until the first one.
     */
    var shake = 0
    var lastShakeTime: Date? = null

    override fun hearShake() {
        shake++
        Handler().postDelayed({
            shake = 0
        }, TIME_TRASH_HOLD)

        // Ignore shakes that come too soon after the last report
        if (lastShakeTime == null || lastShakeTime!!.time <= Date().time - TIME_TRASH_HOLD) {
            // Example: shakes at 0 ms and 400 ms make shake 2, which reaches SHAKES and triggers a
            // report; a shake 500 ms after that report fails the time gate until 1000 ms have
            // passed.
            if (shake >= SHAKES) {

                // The screenshot is taken and written before the dialog appears, so it shows the
                // screen as it was at the shake.
                dialog(email, storeScreenshot(takescreenshot(screenshotView)))
                lastShakeTime = Date()
                shake = 0
            }
        }

    }

    private fun dialog(recipient: String, screenshot: File?) {
        if (showDialog) {
            showYesNoDialog(context, reportTitle, reportMessage,
                    { _: DialogInterface, _: Int ->
                        sendEmail(recipient, screenshot)
                    }) { _: DialogInterface, _: Int ->
                toast(context, reportCancel)
            }
        } else {
            sendEmail(recipient, screenshot)
        }
    }


    private fun sendEmail(recipient: String, screenshot: File?) {
        val subject = appContext.getString(R.string.report_subject_kutils)
        // The body is the report text resource, then the device details from getInfo, then
        // reportText, or nothing when that is null.
        val message = appContext.getString(R.string.report_message_kutils) + " " + getInfo(context) + "  \n" + (reportText ?: "")

        val mIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        mIntent.data = Uri.parse("mailto:")
        mIntent.type = "text/plain"

        // Nothing is sent and the delegate is not called unless the screenshot file exists and is
        // readable; the extras are added only in that case.
        screenshot?.let {
            if (it.exists() && it.canRead()) {
                val uris = ArrayList<Uri>()
                // The file is shared as a content URI, so this authority must match a FileProvider
                // declared for the app.
                uris.add(FileProvider.getUriForFile(appContext, "cz.jalmevel.et_kutils.fileprovider", it))
                mIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
                mIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                mIntent.putExtra(Intent.EXTRA_TEXT, message)
                mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

                // report is called right after the chooser is started, not after an email is
                // actually sent.
                context.startActivity(Intent.createChooser(mIntent, appContext.getString(R.string.chooser_kutils)))
                shakeReportUtilDelegate?.report()
            }
        }
    }

    companion object {
        /**
         * Milliseconds used both to clear the shake count and as the minimum gap between two
         * reports.
         */
        const val TIME_TRASH_HOLD = 1000L
        /**
         * Number of counted shakes needed to trigger a report.
         */
        const val SHAKES = 2
        fun takescreenshot(v: View): Bitmap {
            // The drawing cache is enabled and built before the bitmap is created from it, then
            // switched off again.
            v.isDrawingCacheEnabled = true
            v.buildDrawingCache(true)
            val b = Bitmap.createBitmap(v.drawingCache)
            v.isDrawingCacheEnabled = false

            return b
        }

        private fun storeScreenshot(bitmap: Bitmap): File {
            val pictureFile: File

            // The file name is always the same, so each report overwrites the previous screenshot.
            pictureFile = File(appContext.cacheDir.absolutePath + "/" + "Report" + ".jpg")

            var out: OutputStream? = null

            try {
                out = FileOutputStream(pictureFile)

                // JPEG at quality 100, the highest setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            } catch (e: FileNotFoundException) {
                // the file is returned even if writing failed
            } catch (e: IOException) {
                // the file is returned even if writing failed
            } finally {
                try {
                    // Errors while closing are ignored; out stays null when the stream could not
                    // be opened.
                    out?.close()
                } catch (e: Exception) {
                }
            }

            return pictureFile
        }

        fun getInfo(context: Context): String {
            // Display is given as height x width in pixels from the system display metrics,
            // followed by the app version code, version name and package name read from
            // PackageManager.
            return "OS Version: " + Build.VERSION.RELEASE + "\n" + "SDK Version: " + Build.VERSION.SDK_INT + "\n" + "Model, Product : " + Build.MODEL + " " + Build.PRODUCT + "\n" + "Device : " + Build.DEVICE + "\n" + "Brand : " + Build.BRAND + "\n" + "Display : " + Resources.getSystem().displayMetrics.heightPixels + "x" + Resources.getSystem().displayMetrics.widthPixels + "\n" + "ID : " + Build.ID + "\n" + "Type : " + Build.TYPE + "\n" + "Version code : " + context.packageManager.getPackageInfo(context.packageName, 0).versionCode + "\n" + "Version name : " + context.packageManager.getPackageInfo(context.packageName, 0).versionName + "\n" + "Application ID : " + context.packageName + "\n"
        }

    }
}
