package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.appContext

/**
 * A dialog fragment which asks the user whether he really want to redirect out of the application.
 */
class LeaveAppDialogFragment : DialogFragment() {

    companion object {
        /**
         * Gets a new instance of fragment with provided sectionBrief
         */
        fun newInstance(section: SectionBrief?) : LeaveAppDialogFragment {
            val f = LeaveAppDialogFragment()

            val bundle = Bundle().apply {
                // A null section is stored as well, so the positive button can read back null and
                // still call navigate with it.
                putSerializable("BUNDLE_KEY_SECTION", section)
            }

            f.arguments = bundle
            return f
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(requireActivity())

        val dialog = builder.setMessage(appContext.getString(R.string.will_be_redirect_out_of_app) +
                                        " " + getString(R.string.app_name))
            .setTitle(appContext.getString(R.string.leaving_app))
            .setPositiveButton(appContext.getString(R.string.continue1)) { _, _ ->
                val sectionBrief = arguments?.getSerializable("BUNDLE_KEY_SECTION") as? SectionBrief
                (activity as? MainActivity)?.navigator?.navigate(sectionBrief, false)
            }
            .setNegativeButton(appContext.getString(R.string.back))  { _, _, -> }
            .create()

        return dialog
    }

}
