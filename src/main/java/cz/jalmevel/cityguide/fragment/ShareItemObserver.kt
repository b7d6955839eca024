/*
 * Starts sharing the fragment's current item when notified, passing DeepLinkHandler.shareItem a
 * ShareCompletedAction built from the item and this observer.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.DeepLinkHandler

class ShareItemObserver<T>(internal val fragment: DetailFragment) : Observer<ItemFull> {
    /**
     * The emitted value is ignored, and the item is read from itemEager instead.
     */
    override fun onChanged(nothing: ItemFull) {
        fragment.w.showLoading()
        fragment.viewModel.itemEager.value?.let { item ->
            fragment.activity?.let { activity ->
                DeepLinkHandler.shareItem(activity, item, ShareCompletedAction(item, this))
            }
        }
    }
}
