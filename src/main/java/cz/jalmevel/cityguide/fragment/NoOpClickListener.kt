/*
 * Dialog click listener with an empty body, for buttons that need no action.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
