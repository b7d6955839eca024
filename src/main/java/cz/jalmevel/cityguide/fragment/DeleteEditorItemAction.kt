/*
 * Asks the user to confirm deleting an editor item and, once confirmed, sends a delete request for
 * it and reacts to the response. Invoking the action builds and shows an AlertDialog whose
 * positive button calls showLoading on the fragment's w and starts the request through
 * CityguideClient.editorInstance. It shows a success toast and goes back only for an
 * ApiSuccessResponse whose errorCode is 200. Every other outcome calls hideLoading and shows a
 * long error toast.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorErrorResponse
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse

class DeleteEditorItemAction(
    private val editorItem: EditorItem,
    private val fragment: DetailFragment
) : () -> Unit {
    override fun invoke() {
        val alertDialogBuilder = AlertDialog.Builder(fragment.requireActivity())

        alertDialogBuilder.setTitle("Smazat")
        alertDialogBuilder.setMessage("Opravdu chcete smazat ${editorItem.title}")

        // The negative button runs no code of its own, so the dialog just closes.
        alertDialogBuilder.setNegativeButton("Ne", NoOpClickListener)
        alertDialogBuilder.setPositiveButton("Ano", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                fragment.w.showLoading()

                // With a null item id no delete request is sent.
                editorItem.id?.let { id ->
                    CityguideClient.editorInstance.deleteItem(id, OneSignalUtils.id)
                        .observeOnce(object : Observer<ApiResponse<EditorErrorResponse>> {
                            override fun onChanged(res: ApiResponse<EditorErrorResponse>) {
                                if (res is ApiSuccessResponse) {
                                    val code = res.body.errorCode
                                    // A missing errorCode counts as failure, like any code other
                                    // than 200. For example, 404 shows the error toast and 200
                                    // takes the success branch.
                                    if (code == null || code != 200) {
                                        fragment.w.hideLoading()

                                        alertDialogBuilder.toast(
                                            "Došlo k neznámé chybě a nepodařilo se odstranit položku. " +
                                                    "Kontaktujte, prosím, vývojáře nebo akci opakujte později.",
                                            Toast.LENGTH_LONG
                                        )
                                    } else {
                                        alertDialogBuilder.toast("Úspěšně smazáno")
                                        // The activity handles back navigation after a successful
                                        // delete. If the fragment has no activity, this call is
                                        // skipped.
                                        fragment.activity?.onBackPressed()
                                    }
                                } else {
                                    // Any ApiResponse that is not an ApiSuccessResponse gets the
                                    // same handling as a bad errorCode.
                                    fragment.w.hideLoading()

                                    alertDialogBuilder.toast(
                                        "Došlo k neznámé chybě a nepodařilo se odstranit položku. " +
                                                "Kontaktujte, prosím, vývojáře nebo akci opakujte později.",
                                        Toast.LENGTH_LONG
                                    )
                                }
                            }
                        })
                }
            }
        })
        alertDialogBuilder.show()
    }

}
