/*
 * Shows a promo code in an AlertDialog built from a custom layout. newInstance puts the code into
 * the fragment arguments. onCreateDialog reads it back from there into the text view and shows "?"
 * when it is missing.
 */
package cz.jalmevel.cityguide.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.R

class PromoDialog: DialogFragment() {

    companion object {
        fun newInstance(promoCode: String) = PromoDialog().apply {
            arguments = bundleOf(
                "EXTRA_PROMO_CODE" to promoCode
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Creating the dialog requires an attached activity.
        val act = activity ?: throw IllegalStateException("Activity cannot be null")
        val view = act.layoutInflater.inflate(R.layout.dialog_promo, null)
        val textView = view.findViewById<TextView>(R.id.textPromo)

        textView.text = arguments?.getString("EXTRA_PROMO_CODE") ?: "?"

        return AlertDialog.Builder(act).setView(view).create()
    }

}
