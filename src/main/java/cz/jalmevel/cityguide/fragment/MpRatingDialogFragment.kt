/*
 * Shows a rating dialog for one item and sends the rating through RatingRepository. The item id
 * travels in the arguments bundle. newInstance stores that id and the refresh delegate, then
 * initDialog builds the AlertDialog. Only once the dialog is shown does it attach the real send
 * handler to the positive button. While a send is LOADING, the rating widget is swapped for a
 * progress widget and both buttons are disabled. Any other status restores the rating widget
 * through showData. On success the returned item goes to iRefreshDelegate and the dialog is
 * dismissed.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItemResponse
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

public class MpRatingDialogFragment : MyBaseDynamicWidgetDialogFragment() {
    /**
     * Receives the updated item after a successful send; newInstance sets it, and it is not stored
     * in the arguments bundle.
     */
    public var iRefreshDelegate: IMpRefreshDelegate? = null
    
    /**
     * Null until the dialog's onShow runs, so the safe calls in showData and showProgressBar do
     * nothing before then.
     */
    public var sendButton: Button? = null
    
    public var cancelButton: Button? = null
    
    public override var title: String = appContext.getString(R.string.rating_dialog_fragment_title)
    
    /**
     * The same instance is added back by every showData call, so the entered rating and
     * description survive the progress swap.
     */
    public var ratingWidget: RatingEditWidget = W.ratingEditWidget()
    
    public override fun loadData() {
        super.loadData()
        showData()
    }
    
    public override fun initDialog(layout: View): Dialog {
        // With setCancelable(false), back presses and outside touches do not close the dialog. The
        // null positive listener is replaced in onShow, and the empty negative listener relies on
        // AlertDialog's default dismiss.
        val dialog = AlertDialog.Builder(requireActivity()).setTitle(title).setView(layout).setCancelable(false).setPositiveButton(appContext.getString(R.string.send), null).setNegativeButton(getString(R.string.cancel), object : DialogInterface.OnClickListener {
            public override fun onClick(dialogInterface: DialogInterface, id: Int) {
            }
        }).create()
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            public override fun onShow(dialogInterface: DialogInterface) {
                // AlertDialog buttons can only be fetched after the dialog is shown, which is why
                // this lookup lives in onShow.
                sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                // A listener set directly on the button skips AlertDialog's automatic dismiss, so
                // the dialog stays open during the request and after errors.
                sendButton?.setOnClickListener(object : View.OnClickListener {
                    public override fun onClick(view: View) {
                        val arguments = arguments
                        if (arguments != null) {
                            // Bundle.getLong returns 0 when the key is absent.
                            val id = arguments.getLong(ID)
                            val rating = ratingWidget?.rating
                            // With no rating set, the click does nothing and no request is made.
                            if (rating != null) {
                                RatingRepository().addMpRating(id, rating.toDouble(), ratingWidget?.description ?: "").observeOnceWhenFinished(this@MpRatingDialogFragment, Observer<Resource<MPItemResponse>> { resource ->
                                    if (resource.status == Status.SUCCESS) {
                                        resource?.data?.item?.let { item ->
                                            iRefreshDelegate?.refresh(item)
                                        }
                                        Toast.makeText(appContext, appContext.getString(R.string.rating_successfully_sent), Toast.LENGTH_SHORT).show()
                                        dialog.dismiss()
                                    } else if (resource.status == Status.ERROR) {
                                        Toast.makeText(appContext, appContext.getString(R.string.rating_failed_to_send), Toast.LENGTH_SHORT).show()
                                    } else if (resource.status == Status.ERROR_CONNECTION) {
                                        Toast.makeText(appContext, appContext.getString(R.string.rating_failed_to_send_connection), Toast.LENGTH_SHORT).show()
                                    }
                                    // Every status other than LOADING restores the rating view,
                                    // including SUCCESS, where this runs right after the dismiss.
                                    if (resource.status == Status.LOADING) {
                                        showProgressBar()
                                    } else {
                                        showData()
                                    }
                                })
                            }
                        }
                    }
                })
            }
        })
        return dialog
    }
    
    /**
     * Replaces the adapter's list with a single progress widget and blocks both buttons, so a send
     * cannot be repeated or cancelled mid-request.
     */
    public fun showProgressBar() {
        val model = MyDynamicWidgetListModel()
        sendButton?.setEnabled(false)
        cancelButton?.setEnabled(false)
        model.add(ProgressWidget())
        adapter?.updateData(model)
    }
    
    public fun showData() {
        val model = MyDynamicWidgetListModel()
        sendButton?.setEnabled(true)
        cancelButton?.setEnabled(true)
        model.add(ratingWidget)
        adapter?.updateData(model)
    }
    
    public companion object {
        public const val ID: String = "ID"
        
        /**
         * Stores the id in the arguments under ID, where the send handler reads it back.
         */
        public fun newInstance(id: Long, iRefreshDelegate: IMpRefreshDelegate): MpRatingDialogFragment {
            val f = MpRatingDialogFragment()
            f.iRefreshDelegate = iRefreshDelegate
            val args = Bundle()
            args.putLong(ID, id);
            f.setArguments(args);
            return f
        }
    }
}
