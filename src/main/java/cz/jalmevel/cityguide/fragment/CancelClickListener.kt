/*
 * A stateless dialog button listener that cancels whichever dialog invoked it.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    public override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
