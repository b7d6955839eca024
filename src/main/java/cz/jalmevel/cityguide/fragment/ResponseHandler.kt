/*
 * Turns one create or update request result into UI feedback for MpItemCreateFragment. While the
 * request is loading it shows the spinner. On success without an errorCode it toasts the given
 * word and hands control to the parent.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.toast

class ResponseHandler(private val fragment: MpItemCreateFragment) : (Resource<MPItemResponse?>, String) -> Unit {
    override fun invoke(resp: Resource<MPItemResponse?>, message: String) {
        if (resp.status === Status.LOADING) {
            fragment.w.showLoading()
        } else {
            fragment.w.hideLoading()
            // A SUCCESS status still counts as failure when the body carries an errorCode.
            if (resp.status === Status.SUCCESS && resp.data?.errorCode == null) {
                fragment.toast("Úspěšně $message")
                val parentFragment = fragment.parentFragment
                // A parent implementing IItemChangedDelegate receives the saved item; otherwise
                // the screen is closed via back navigation.
                if (parentFragment is IItemChangedDelegate) {
                    parentFragment.changed(resp.data?.item)
                } else {
                    fragment.activity?.onBackPressed()
                }
            } else {
                // A null code or message appears as "null" in the toast.
                fragment.toast("ERROR: ${resp.data?.errorCode} (${resp.data?.message})")
            }
        }
    }
}
