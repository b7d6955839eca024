/*
 * Registers click actions for menu items in one shared map keyed by item id, and builds icon,
 * text, popup and search items on a given Menu. Each create method takes the current map size as
 * the new item's id and stores an action under it, so ids run 0, 1, 2 and so on across every menu
 * built through this object. onItemClicked later looks up a clicked item's id in that map and runs
 * the stored action.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import java.util.Locale

@Deprecated("Pouzivej EtMenu")
object MenuUtils {
    /**
     * Maps item ids to actions; entries are only added, never removed, so its size is always the
     * next free id.
     */
    private val map = mutableMapOf<Int, () -> Unit>()

    fun createMenuItem(menu: Menu, title: String, icon: Int, onClick: () -> Unit, group: Int = 0, showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM, actionView: View? = null): MenuItem {
        // Example: after two earlier items the map holds ids 0 and 1, so this item gets id 2.
        val keyMenuItemId: Int = map.size

        map[keyMenuItemId] = onClick

        val menuItem = menu.add(group, keyMenuItemId, 0, title)
        menuItem.setShowAsAction(showAs)
        menuItem.setIcon(icon)
        menuItem.setActionView(actionView)
        return menuItem
    }

    fun createMenuItemWithPopup(menu: Menu, title: String, icon: Int, popupFunction: (View)->Unit, group: Int = 0, showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM, actionView: View? = null, activity: Activity?): MenuItem {
        val keyMenuItemId: Int = map.size
        val menuItem = menu.add(group, keyMenuItemId, 0, title)
        menuItem.setShowAsAction(showAs)
        menuItem.setIcon(icon)
        menuItem.setActionView(actionView)
        // At click time the action finds the activity view whose id equals the item id and passes
        // it to popupFunction; with a null activity or no such view, the click does nothing.
        map[keyMenuItemId] = { activity?.findViewById<View>(keyMenuItemId)?.let { popupFunction(it) } }

        return menuItem
    }

    fun createTextMenuItem(menu: Menu, title: String, onClick: () -> Unit): MenuItem {
        val keyMenuItemId: Int = map.size

        map[keyMenuItemId] = onClick
        val menuItem = menu.add(Menu.NONE, keyMenuItemId, 0, title)
        menuItem.setShowAsAction(6)
        return menuItem
    }

    fun createCapitalTextMenuItem(menu: Menu, title: String, onClick: () -> Unit): MenuItem {
        val keyMenuItemId: Int = map.size

        map[keyMenuItemId] = onClick
        // The title is uppercased with the default locale's rules before it is added.
        val menuItem = menu.add(0, keyMenuItemId, 0, title.uppercase(Locale.getDefault()))
        menuItem.setShowAsAction(6)
        return menuItem
    }

    /**Creates menu item as search view. It has a customization of setting colors to white.
     * Supplied filteFunction is called with the content of the search field on each change
     */
    fun createSearchMenuItem(menu: Menu, context: Context, title: String, icon: Int, filteFunction: (String)->Unit, group: Int = Menu.NONE, showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM): MenuItem {

        val searchView = SearchView(context)
        // Framework view ids are looked up by name, and the casts below are non-nullable, so a
        // view that isn't found makes them throw.
        val searchPlateId = context.resources.getIdentifier("android:id/search_src_text", null, null)

        val searchPlate = searchView.findViewById(searchPlateId) as EditText

        searchPlate.setTextColor(Color.WHITE)

        searchPlate.setHintTextColor(Color.WHITE)

// Get search close button image
        val closeButtonId = context.resources.getIdentifier("android:id/search_close_btn", null, null)
        val closeButtonImage = searchView.findViewById(closeButtonId) as ImageView

// Set close button color
        closeButtonImage.setColorFilter(Color.WHITE)

// Get search button image
        val searchButtonId = context.resources.getIdentifier("android:id/search_button", null, null)
        val searchButton = searchView.findViewById(searchButtonId) as ImageView

// Set search button image color
        searchButton.setColorFilter(Color.WHITE)

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null)
                    filteFunction(newText)

                // Returning false from both callbacks leaves SearchView's own default handling in
                // place.
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

        })

        // The search item takes an id from the map size and reserves it with an empty action, so
        // the next item gets its own id.
        val keyMenuItemId: Int = map.size
        map[keyMenuItemId] = {}
        val menuItem = menu.add(group, keyMenuItemId, 0, title)
        menuItem.setShowAsAction(showAs)
        menuItem.setIcon(icon)
        menuItem.setActionView(searchView)
        return menuItem
    }

    /**
     * Runs the action registered under itemId and returns true; an id with no entry returns false
     * and does nothing.
     */
    fun onItemClicked(itemId: Int): Boolean {
        val listener = map[itemId]
        return if (listener != null) {
            listener()
            true
        } else {
            false
        }
    }
}
