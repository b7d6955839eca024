/*
 * Shows a dialog in which the user enters a rating and an optional description for the GUID passed
 * in the arguments, then sends it through RatingRepository. The dialog body is a widget list from
 * the base class: showData puts the reusable rating widget there, and showProgressBar swaps in a
 * progress widget while a request runs. The send handler is attached only once the dialog is
 * shown. It observes the request until it finishes, calls the refresh delegate and dismisses the
 * dialog only on success.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.RatingRepository
import cz.jalmevel.cityguide.widget.ProgressWidget
import cz.jalmevel.cityguide.widget.RatingEditWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import okhttp3.ResponseBody

class RatingDialogFragment : MyBaseDynamicWidgetDialogFragment() {
    companion object {
        const val ET_GUID = "ET_GUID"

        /**
         * The GUID travels in the arguments bundle, but the refresh delegate is only set as a
         * plain field on the new instance.
         */
        fun newInstance(etGuid: String, iRefreshDelegate: IRefreshDelegate): RatingDialogFragment {
            val f = RatingDialogFragment()
            f.iRefreshDelegate = iRefreshDelegate
            val b = Bundle()
            b.putString(ET_GUID, etGuid)
            f.arguments = b
            return f
        }
    }


    override var title: String = appContext.getString(R.string.rating_dialog_fragment_title)

    var sendButton: Button? = null
    var cancelButton: Button? = null
    var iRefreshDelegate: IRefreshDelegate? = null

    /**
     * One widget instance is reused by every showData call, so the entered rating and description
     * are still there after the progress view is replaced.
     */
    var ratingWidget: RatingEditWidget = W.ratingEditWidget()

    override fun loadData() {
        super.loadData()
        showData()
    }

    /**
     * The dialog is not cancelable, so the back button does not close it and it closes only
     * through its buttons.
     */
    override fun initDialog(layout: View): Dialog {
        // build dialog
        val dialog = AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setView(layout)
            .setCancelable(false) // back button
            .setPositiveButton(appContext.getString(R.string.send), null)
            .setNegativeButton(getString(R.string.cancel))
            { _, _ ->
            }
            .create()


        dialog.setOnShowListener {
            // buttons exist only after the dialog is shown
            sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            sendButton?.setOnClickListener {
                // If the GUID argument or the rating is null, the click does nothing and no
                // request is sent.
                arguments?.getString(ET_GUID)?.let { etGuid ->
                    ratingWidget.rating?.let { ratingValue ->
                        observeOnceWhenFinished(
                            RatingRepository().addRating(etGuid, ratingValue,
                                ratingWidget.description ?: ""), this,
                            Observer { resource: Resource<ResponseBody?> ->
                                if (resource.status == Status.SUCCESS) {
                                    iRefreshDelegate?.refresh()
                                    Toast.makeText(appContext, appContext.getString(R.string.rating_successfully_sent), Toast.LENGTH_SHORT).show()
                                    dialog.dismiss()
                                } else if (resource.status == Status.ERROR) {
                                    Toast.makeText(appContext, appContext.getString(R.string.rating_failed_to_send), Toast.LENGTH_SHORT).show()
                                } else if (resource.status == Status.ERROR_CONNECTION) {
                                    Toast.makeText(appContext, appContext.getString(R.string.rating_failed_to_send_connection), Toast.LENGTH_SHORT).show()
                                }

                                // Every status other than LOADING, including SUCCESS and all error
                                // statuses, restores the rating widget and re-enables both
                                // buttons.
                                if (resource.status == Status.LOADING) {
                                    showProgressBar()
                                } else {
                                    showData()
                                }
                            })
                    }
                }
            }
        }

        return dialog
    }



    /**
     * Both buttons are disabled while the progress widget is shown, so a second send or a cancel
     * cannot start during a request.
     */
    fun showProgressBar() {
        val model = MyDynamicWidgetListModel()

        sendButton?.isEnabled = false
        cancelButton?.isEnabled = false

        model.add(ProgressWidget())
        adapter?.updateData(model)
    }

    fun showData() {
        val model = MyDynamicWidgetListModel()

        sendButton?.isEnabled = true
        cancelButton?.isEnabled = true

        model.add(ratingWidget)
        adapter?.updateData(model)
    }
}
