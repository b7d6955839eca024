/*
 * Opens the rating dialog from the MP item detail; nothing happens when the fragment has no
 * navigator.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.MPItem

class MpRatingClickListener(private val fragment: MpItemDetailFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        // A missing item id is passed as -1; after rating, the returned item replaces the shown
        // one and the view redraws.
        fragment.navigator?.navigateToMpRatingDialogFragment(
            fragment.item?.id ?: -1,
            object : IMpRefreshDelegate {
                override fun refresh(mpItem: MPItem) {
                    // Assigned before showData, so the redraw reads the new item.
                    fragment.item = mpItem
                    fragment.showData()
                }
            })
    }
}
