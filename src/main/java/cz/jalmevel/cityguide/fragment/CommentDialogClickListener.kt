/*
 * Handles the comment dialog's confirm button. It checks the typed text, sends it through the
 * repository together with the parent comment id and item id, and follows the returned resource on
 * the fragment's view lifecycle. Loading updates drive the fragment's loading indicator. A
 * successful reply replaces the view model's comments, and every other outcome ends in a toast.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.widget.EditText
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.model.MpCommentReq
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.model.Parent
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.toast

class CommentDialogClickListener(
    private val fragment: MpItemDetailFragment,
    private val input: EditText?,
    private val commentId: Long?,
    private val itemId: Long?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // A null input or whitespace-only text fails this check, because null == false is false,
        // so it falls through to the prompt asking for a comment.
        if (input?.text?.isNullOrBlank() == false) {
            MPItemsRepository.sendComment(
                MpCommentReq(
                    input?.text?.toString(), Parent(
                        commentId, itemId
                    )
                )
            )
                .observeOnceWhenFinished(fragment.viewLifecycleOwner,
                    object : Observer<Resource<MpCommentsRes>?> {
                        override fun onChanged(t: Resource<MpCommentsRes>?) {
                            if (t?.status == Status.LOADING) {
                                fragment.w.showLoading();
                            } else {
                                fragment.w.hideLoading();
                                // A SUCCESS status still counts as a failure when the response
                                // carries a non-null errorCode.
                                if ((t!!.status == Status.SUCCESS) && (t?.data?.errorCode == null)) {
                                    fragment.toast("Komentář byl úspěšně odeslán");
                                    // postValue lets the returned comment list reach observers
                                    // even if this callback runs off the main thread.
                                    fragment.mpItemViewModel?.comments?.postValue(t?.data)
                                } else {
                                    fragment.toast("Komentář se nepodařilo odeslat, zkuste to prosím později.");
                                }
                            }
                        }
                    })
        } else {
            fragment.toast("Před odesláním vyplňte komentář.");
        }
    }
}
