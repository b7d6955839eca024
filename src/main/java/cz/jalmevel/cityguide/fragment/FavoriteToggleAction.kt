/*
 * Toggles an item's favorite status and keeps CityguidePrefs, the fragment's favorite menu icon
 * and its accessibility text in step. Whether itemGuid is already among the stored favorites picks
 * the branch. Each branch writes the new state and swaps the icon, and passes showUndoSnackbar a
 * lambda that restores the previous state and icon.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import androidx.core.view.MenuItemCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.appContext

class FavoriteToggleAction(
    private val itemGuid: Long, private val favoriteIconFalse: Drawable,
    private val favoriteIconTrue: Drawable, private val fragment: DetailFragment
) : () -> Unit {
    override fun invoke() {
        val alreadyInFavorites = itemGuid in CityguidePrefs.favoriteItems
        if (alreadyInFavorites) {
            CityguidePrefs.removeFavoriteItem(itemGuid)
            fragment.favItem?.icon = favoriteIconFalse
            fragment.showUndoSnackbar(
                appContext.getString(R.string.remove_from_fav)
            ) {
                CityguidePrefs.addFavoriteItem(itemGuid)
                fragment.favItem?.icon = favoriteIconTrue
            }
            // The content description names the next possible action, so after a removal it
            // describes adding to favorites.
            MenuItemCompat.setContentDescription(
                fragment.favItem,
                fragment.getString(R.string.access_favourites_add)
            )
        } else {
            CityguidePrefs.addFavoriteItem(itemGuid)
            fragment.favItem?.icon = favoriteIconTrue
            fragment.showUndoSnackbar(appContext.getString(R.string.add_to_fav)) {
                CityguidePrefs.removeFavoriteItem(itemGuid)
                fragment.favItem?.icon = favoriteIconFalse
            }
            MenuItemCompat.setContentDescription(
                fragment.favItem,
                fragment.getString(R.string.access_favourites_remove)
            )
        }
    }
}
