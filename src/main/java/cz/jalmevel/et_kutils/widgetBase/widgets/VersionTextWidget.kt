/*
 * Shows a one-line version label in a text widget row and, when the row is tapped, opens an alert
 * listing whichever build details are set. The dialog's blank neutral button counts taps, and
 * every sixth tap flips the stored debug mode, shows a toast and asks iVersionTextWidget to
 * refresh the action bar colour. buildDate is formatted when bind runs, while the other fields are
 * read at tap time, so later changes to them still show up in the dialog.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.app.AlertDialog
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import cz.jalmevel.et_kutils.DebugModeUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import java.text.SimpleDateFormat
import java.util.Date
import org.jetbrains.anko.alert
import org.sufficientlysecure.htmltextview.HtmlTextView

@Deprecated("Use DevDialogFragment instead")
class VersionTextWidget : TextWidget() {

    override var gravity: Int = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

    override val viewLayoutId: Int = R.layout.widget_text

    /**
     * Called after each debug-mode toggle; when null the toggle still happens, but nothing else is
     * refreshed.
     */
    var iVersionTextWidget: IVersionTextWidget? = null

    var versionName: String? = null
    var versionCode: Int? = null
    var dbVersion: Int? = null
    var server: String? = null

    var buildDate: Date? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val root = holder.itemView

        root.findViewById<HtmlTextView>(R.id.textView).gravity = gravity
        root.findViewById<HtmlTextView>(R.id.textView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)

        // The label uses only versionName; a null name leaves nothing after the colon.
        root.findViewById<HtmlTextView>(R.id.textView).text = "${appContext.getString(R.string.version)}: ${versionName.orEmpty()}"
        if (typeface != null) {
            // Keeps the current typeface family and applies only the style held in typeface.
            root.findViewById<HtmlTextView>(R.id.textView).setTypeface(root.findViewById<HtmlTextView>(R.id.textView).typeface, typeface!!)
        }
        textColorRes?.let {
            root.findViewById<HtmlTextView>(R.id.textView).setTextColor(AppCompatResources.getColorStateList(root.context, it))
        }

        root.findViewById<HtmlTextView>(R.id.textView).isAllCaps = textAllCaps

        bgColorRes?.let {
            root.findViewById<LinearLayout>(R.id.contentLinearLayout).setBackgroundColor(AppCompatResources.getColorStateList(root.context, it).defaultColor)
        }

        // Day and month are formatted without leading zeros; the result is fixed until bind runs
        // again.
        val dateFormated = buildDate?.let {
            val dateFormat = SimpleDateFormat("d.M.yyyy")
            dateFormat.format(it)
        }

        val clickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each non-null field adds one line ending in a newline, so the message is empty
                // when every field is null.
                var message = ""

                versionName?.let {
                    message += appContext.getString(R.string.version_name) + " $it\n"
                }

                versionCode?.let {
                    message += appContext.getString(R.string.version_code) + " $it\n"
                }

                dbVersion?.let {
                    message += appContext.getString(R.string.version_db) + " $it\n"
                }

                server?.let {
                    message += "server: $it\n"
                }

                dateFormated?.let {
                    message += appContext.getString(R.string.build_date) + " $it\n"
                }

                val builder = root.context.alert(message, root.context.getString(R.string.version)) {
                    positiveButton(android.R.string.ok) { }
                    // The blank label makes the button hard to see; its handler is replaced after
                    // show().
                    neutralPressed("   ") { }
                }.show()

                // Tapping the blank neutral button repeatedly toggles debug mode
                var clicksCount = 0
                // Setting the listener directly on the shown button keeps the dialog open on
                // neutral taps. The counter is local to this tap on the row, so it starts again at
                // zero each time the dialog opens.
                builder.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    // Taps one to five raise the counter from 0 to 5; the sixth tap sees 5 > 4,
                    // toggles the mode and resets the counter.
                    if (clicksCount > 4) {
                        if (DebugModeUtils.getDebugMode(root.context)) {
                            Toast.makeText(root.context, appContext.getString(R.string.debug_mode_deactivated), Toast.LENGTH_SHORT).show()
                            DebugModeUtils.setDebugMode(false, root.context)
                        } else {
                            Toast.makeText(root.context, appContext.getString(R.string.debug_mode_activated), Toast.LENGTH_SHORT).show()
                            DebugModeUtils.setDebugMode(true, root.context)
                        }
                        iVersionTextWidget?.refreshActionBarDebugColor()
                        clicksCount = 0
                    } else {
                        clicksCount += 1
                    }
                }
            }
        }

        // The whole content row, not just the text, opens the dialog.
        root.findViewById<LinearLayout>(R.id.contentLinearLayout).isClickable = true
        root.findViewById<LinearLayout>(R.id.contentLinearLayout).setOnClickListener(clickListener)

        // Puts the optional left and right drawables on the text view, each with its colour
        // resource.
        VectorUtils.setCompoundDrawablesWithIntrinsicBounds(
            holder.itemView.context,
            root.findViewById<HtmlTextView>(R.id.textView),
            drawableLeft, drawableLeftColorRes,
            drawableRight, drawableRightColorRes)
    }
}
