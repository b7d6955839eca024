/*
 * Click handler on a detail page that opens another item's detail through the fragment's
 * navigator.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull

internal class PoiClickListener(
    private val fragment: DetailFragment,
    private val item: ItemFull
):View.OnClickListener{
    override fun onClick(v: View?) {
        (item)?.also{
            // Returns when the fragment is detached, so no navigation from a dead screen.
            fragment.activity?:return
            // Without a navigator the tap is silently ignored, just as for a detached fragment.
            val navigator = fragment.navigator?: return
            // Passes the current section color so the detail keeps this screen's tint.
            navigator.navigateToDetail(it, sectionColor = fragment.sectionColor)
        }
    }
}
