/*
 * Groups stateless helpers for the detail screen; sharing hands the activity and the item to
 * DeepLinkHandler.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.DeepLinkHandler

/**
 * Helpers of the detail screen.
 */
object DetailUtils {

    /**
     * Shares the item as a deep link; nothing happens while the item is not loaded or the fragment
     * has no activity.
     */
    fun handleShareItem(item: ItemFull?, activity: Activity?) {
        if (item == null || activity == null) return
        // The completion callback is empty, so nothing further happens after the share.
        DeepLinkHandler.shareItem(activity, item) {}
    }
}
