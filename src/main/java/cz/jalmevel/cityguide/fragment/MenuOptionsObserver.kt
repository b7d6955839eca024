/*
 * Rebuilds the fragment's menu whenever the option map changes. It clears existing items, adds a
 * filter entry that opens the filter dialog when options exist, then a refresh entry. Nothing is
 * rebuilt without an application context or a filter icon.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable

class MenuOptionsObserver (private val fragment: SectionMapFragment) : Observer<HashMap<Option, Boolean>> {

    override fun onChanged(t: HashMap<Option, Boolean>) {
        val context = appContext
        context?.let { ctx ->
            val dr = getETDrawable(ctx, R.drawable.filter_outline, ctx.getETColor(R.color.black))

            dr?.let {  draw ->
                fragment.clearMenu()

                if (t.isNotEmpty()) {
                    fragment.createMenuItem(ctx.getString(R.string.refresh), draw) {
                        fragment.showFilterDialog()
                    }
                }

                // The refresh entry needs an animator drawable; a missing SHOW_REFRESH_BUTTON
                // argument counts as false.
                if (fragment.animator.refreshDrawable != null && fragment.arguments?.getBoolean("SHOW_REFRESH_BUTTON") == true) {
                    fragment.createMenuItem(ctx.getString(R.string.refresh), fragment.animator.refreshDrawable) {
                        fragment.refreshRefreshableData()
                    }

                }
            }
        }
    }
}
