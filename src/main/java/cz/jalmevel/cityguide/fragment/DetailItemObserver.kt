/*
 * Handles a loaded full item for the detail screen. A null item shows a short toast and goes back.
 * Otherwise the item's comma-separated POI URLs, if any, are posted to the view model and
 * DetailPoisObserver watches the resolved POIs; an item with no URLs goes straight to the
 * fragment's logic.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.et_kutils.appContext

internal class DetailItemObserver<T>(val fragment: DetailFragment) : Observer<ItemFull> {

    override fun onChanged(item: ItemFull?) {
        if (item == null) {
            val msg = appContext.getString(R.string.unavailable_content)
            val toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT)
            toast.show()
            fragment.activity?.onBackPressed()
        } else {
            // try pois
            val pois = item.extractAttrs(AttributeType.POIS).firstOrNull()
            // Only the first POIS attribute counts; a value "a, b" becomes ["a", "b"].
            val poisurls = pois?.value?.split(",")?.map { it.trim() }
            if (poisurls.isNullOrEmpty().not()) {
                fragment.viewModel.itemPoisUrls.postValue(poisurls)
                fragment.viewModel.itemPois.observe(fragment, DetailPoisObserver(this, item))
            } else {
                fragment.logic(item)
            }
        }
    }
}
