/*
 * Extension helpers on Context and Activity that build Android dialogs and show them at once:
 * alert boxes with one to three buttons, a version box, a not-implemented notice and a full-screen
 * layout dialog. Most alert helpers take the same path: set title and message, turn cancelling
 * off, wrap each optional Kotlin lambda in a DialogInterface.OnClickListener, then create and
 * show. None of them returns its alert; only the full-screen helper hands back its Dialog.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.alert


/**
 * Uses the Anko alert builder, and the OK button's action is empty, so pressing it only dismisses
 * the box. Example: name "beta" and code 12 show two lines, name: beta and code: 12.
 */
fun Context.showVersionDialog(name: String, code: Int) {
    alert {
        title = "Version"
        message = "name: $name\ncode: $code"
        positiveButton("OK") {}
    }.show()
}

fun Context.showOkDialog(
    title: String, text: String,
    okAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null
) {
    // Cancelling is off, so a back press or an outside tap does not close it, and the user must
    // press OK.
    AlertDialog.Builder(this).also {
        it.setTitle(title)
        it.setMessage(text)
        it.setCancelable(false)
        // A null okAction leaves the button without a listener, and the alert still closes on
        // press because AlertDialog buttons dismiss by default.
        it.setPositiveButton(
            "OK",
            okAction?.let { it1 -> DialogInterface.OnClickListener { dialog, which -> it1(dialog, which) } })
    }.create().show()
}

/**
 * The default button labels come from appContext string resources when the call is made, not from
 * the receiving Context.
 */
fun Context.showOkCancelDialog(
    title: String,
    text: String,
    okAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    cancelAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    okText: String = appContext.getString(R.string.ok),
    canceltext: String = appContext.getString(R.string.cancel)
) {
    AlertDialog.Builder(this).also {
        it.setTitle(title)
        it.setMessage(text)
        it.setCancelable(false)
        it.setPositiveButton(
            okText,
            okAction?.let { it1 -> DialogInterface.OnClickListener { dialog, which -> it1(dialog, which) } })
        it.setNegativeButton(
            canceltext,
            cancelAction?.let { it1 -> DialogInterface.OnClickListener { dialog, which -> it1(dialog, which) } })
    }.create().show()
}

/**
 * Same shape as showOkCancelDialog but with fixed yes and no labels; either action may be null,
 * and then its button only closes the dialog.
 */
fun Context.showYesNoDialog(
    title: String,
    text: String,
    okAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    cancelAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null
) {
    AlertDialog.Builder(this).also {
        it.setTitle(title)
        it.setMessage(text)
        it.setCancelable(false)
        it.setPositiveButton(
            appContext.getString(R.string.yes_kutils),
            okAction?.let { it1 -> DialogInterface.OnClickListener { dialog, which -> it1(dialog, which) } })
        it.setNegativeButton(
            appContext.getString(R.string.no_kutils),
            cancelAction?.let { it1 -> DialogInterface.OnClickListener { dialog, which -> it1(dialog, which) } })
    }.create().show()
}

/**
 * Non-extension form of [Context.showYesNoDialog].
 */
@JvmName("showYesNoDialogOn")
fun showYesNoDialog(
    context: Context,
    title: String,
    text: String,
    okAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    cancelAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null
) = context.showYesNoDialog(title, text, okAction, cancelAction)

fun Context.showYesNoNeutralDialog(
    title: String,
    text: String,
    yesText: String? = appContext.getString(R.string.yes_kutils),
    cancelText: String = appContext.getString(R.string.no_kutils),
    neutralText: String = appContext.getString(R.string.neutral_kutils),
    yesAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    cancelAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    neutralAction: ((dialog: DialogInterface, which: Int) -> Unit)? = null
) {
    AlertDialog.Builder(this).also {
        it.setTitle(title)
        it.setMessage(text)
        it.setCancelable(false)
        // yesText accepts null, and an explicit null falls back to the same yes string as the
        // default, while cancelText and neutralText must be non-null.
        it.setPositiveButton(
            yesText ?: appContext.getString(R.string.yes_kutils),
            yesAction?.let { it1 -> DialogInterface.OnClickListener { dialog, which -> it1(dialog, which) } })
        it.setNegativeButton(
            cancelText,
            cancelAction?.let { it1 -> DialogInterface.OnClickListener { dialog, which -> it1(dialog, which) } })
        it.setNeutralButton(
            neutralText,
            neutralAction?.let { it1 -> DialogInterface.OnClickListener { dialog, which -> it1(dialog, which) } })
    }.create().show()
}

fun Context.showMissingImplementationDialog() {
    AlertDialog.Builder(this).also {
        it.setTitle(appContext.getString(R.string.not_implemented_kutils))
        it.setMessage(appContext.getString(R.string.not_implemented_text_kutils))
        // setCancelable returns the builder, so the OK button lands on the same builder, and its
        // empty lambda only dismisses.
        it.setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
    }.create().show()
}


/**
 * Builds a title-less dialog from layoutRes with a transparent window background and shows it. It
 * returns the dialog so the caller can reach its views or dismiss it. The dialog is built on the
 * activity argument, not on the receiver.
 */
fun Activity.getAndShowFullscreenDialog(activity: Activity, layoutRes: Int): Dialog {
    val builder = Dialog(activity, android.R.style.Theme_Dialog)
    // The window feature has to be requested before setContentView, or the platform throws.
    builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
    builder.setContentView(layoutRes)
    // Sets the window to match the parent in both directions so the dialog spans the screen;
    // window may be null, hence the safe call.
    builder.window?.setLayout(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT
    )
    builder.window?.setBackgroundDrawableResource(android.R.color.transparent)
    builder.setCanceledOnTouchOutside(true)
    builder.show()
    return builder
}

/**
 * Shows a message with no title and with OK and Cancel buttons whose empty handlers only dismiss
 * it; back presses and outside taps do not close it.
 */
fun Activity.showAlertDialog(text: String) {
    val dialogBuilder = AlertDialog.Builder(this)
    dialogBuilder.setMessage(text)
        .setCancelable(false)
        .setPositiveButton(appContext.getString(R.string.ok)) { _, _ ->
        }
        .setNegativeButton(appContext.getString(R.string.cancel)) { _, _ ->
        }
    val alert = dialogBuilder.create()
    alert.show()
}
