/*
 * Provides one shared dialog click listener whose handler ignores every press.
 */
package cz.jalmevel.cityguide

import android.content.DialogInterface

object XmlErrorDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
