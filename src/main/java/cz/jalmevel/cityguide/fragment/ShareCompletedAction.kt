/*
 * Zero-argument function object. Both steps go through the ShareItemObserver's fragment: first its
 * loading widget, then its view model's itemEager LiveData.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.ItemFull

/**
 * Runs when sharing of the item has finished, successfully or not: the loading state ends and the
 * observer stops listening, so the item is shared only once per tap.
 */
class ShareCompletedAction(
    private val item: ItemFull,
    private val observer: ShareItemObserver<*>
) : () -> Unit {
    override fun invoke() {
        observer.fragment.w.hideLoading()
        observer.fragment.viewModel.itemEager.removeObserver(observer)
    }
}
