/*
 * Forwards each emitted list, together with the item fixed at construction, to the logic method of
 * the callback's fragment.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.model.ItemFull

class ShowDataObserver<T>(private val outer: ShowDataCallback, private val item: ItemFull) : Observer<List<ItemFull>> {
    override fun onChanged(items: List<ItemFull>) {
        outer.fragment.logic(item, items)
    }
}
