/*
 * Shared singleton button handler that cancels its dialog; a null dialog is ignored.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface

object ReportCancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }

}
