/*
 * Handles the report dialog's confirm button. It sends a report for the fragment's current item
 * with the typed reason and follows the returned resource, using the fragment itself as the
 * lifecycle owner. Each terminal status shows a toast built from the application context, and only
 * success dismisses the dialog. A second pass over the same status drives the fragment's loading
 * indicator.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished

class ReportDialogClickListener(
    private val fragment: MpItemDetailFragment,
    private val input: EditText?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // With no item loaded the id falls back to -1, and a missing input sends an empty reason;
        // the text is sent even when it is blank.
        MPItemsRepository.reportItem(fragment.item?.id ?: -1, input?.text?.toString() ?: "")
            .observeOnceWhenFinished(fragment as LifecycleOwner,
                object : Observer<Resource<MPItemResponse>> {
                    override fun onChanged(t: Resource<MPItemResponse>?) {
                        when {
                            t?.status == Status.SUCCESS -> {
                                var toast: Toast = Toast.makeText(
                                    appContext,
                                    appContext.getString(R.string.report_successfully_sent),
                                    Toast.LENGTH_SHORT
                                );
                                toast.show();
                                dialog.dismiss()
                            }

                            // ERROR and ERROR_CONNECTION use separate strings, so a server failure
                            // and a connection failure show different messages.
                            t?.status == Status.ERROR -> {
                                var toast: Toast = Toast.makeText(
                                    appContext,
                                    appContext.getString(R.string.report_failed_to_send),
                                    Toast.LENGTH_SHORT
                                );

                                toast.show();
                            }
                            t?.status == Status.ERROR_CONNECTION -> {
                                var toast: Toast = Toast.makeText(
                                    appContext,
                                    appContext.getString(R.string.report_failed_to_send_connection),
                                    Toast.LENGTH_SHORT
                                );
                                toast.show();
                            }
                        }

                        // Runs on every update, so LOADING shows the indicator and any other
                        // status, including a null resource, hides it.
                        when (t?.status) {
                            Status.LOADING ->
                                fragment.w.showLoading()
                            else -> fragment.w.hideLoading()
                        }
                    }
                })
    }
}
