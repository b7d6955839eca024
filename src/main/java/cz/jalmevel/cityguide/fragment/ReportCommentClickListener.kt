/*
 * Handles the confirm button of a comment-report dialog. It checks the typed reason, sends it with
 * MPItemsRepository.reportComment and reports the outcome with toasts. While the request is
 * LOADING, the owning fragment's w shows a loading state, and any other status hides it. A missing
 * or blank reason only produces a toast and nothing is sent.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.toast

internal class ReportCommentClickListener constructor(private val fragment: MpItemDetailFragment, private val input: EditText?, private val commentId: Long?) : DialogInterface.OnClickListener {
    public override fun onClick(dialog: DialogInterface, which: Int) {
        // A null EditText, null text or whitespace-only text all count as empty.
        if (input?.text == null || input.text.isBlank()) {
            fragment.toast("Před odesláním vyplňte text.")
        } else {
            // A null commentId is sent as -1, and a null text is sent as an empty string.
            MPItemsRepository.reportComment(commentId ?: -1L, input?.text?.toString() ?: "").observeOnceWhenFinished(fragment, Observer<Resource<MPItemResponse>> { resource ->
                if (resource.status == Status.SUCCESS) {
                    Toast.makeText(appContext, appContext.getString(R.string.report_successfully_sent), Toast.LENGTH_SHORT).show()
                    // Only a successful report closes the dialog; on errors it stays open.
                    dialog.dismiss()
                } else if (resource.status == Status.ERROR) {
                    Toast.makeText(appContext, appContext.getString(R.string.report_failed_to_send), Toast.LENGTH_SHORT).show()
                } else if (resource.status == Status.ERROR_CONNECTION) {
                    Toast.makeText(appContext, appContext.getString(R.string.report_failed_to_send_connection), Toast.LENGTH_SHORT).show()
                }
                if (resource.status == Status.LOADING) {
                    fragment.w.showLoading()
                } else {
                    fragment.w.hideLoading()
                }
            })
        }
    }
}
