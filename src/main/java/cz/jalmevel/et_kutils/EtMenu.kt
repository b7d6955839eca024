/*
 * Builds Android menu items and runs the right callback when one is tapped. Each create method
 * takes the current size of the callback map as the new item's id and stores the callback under
 * that id, so item ids and map keys are the same numbers. The host must pass the tapped item's id
 * to onItemClicked, which looks up and runs the stored callback. The popup item finds its anchor
 * view in the activity by that same id, and the search item stores only a placeholder, because its
 * SearchView handles its own input through listeners.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import androidx.core.view.MenuItemCompat
import java.util.Locale

class EtMenu {

    /**
     * Keys are taken from the map's size and nothing here removes entries, so ids run 0, 1, 2 and
     * so on in creation order and are unique within one EtMenu instance.
     */
    private val map: MutableMap<Int, () -> Unit> = mutableMapOf()

    /**
     * onItemClicked compares against this exact instance by identity, so storing it claims an id
     * without giving it a handler.
     */
    private val noAction: () -> Unit = {}

    fun createMenuItem(
        menu: Menu,
        title: String,
        icon: Int,
        onClick: () -> Unit,
        group: Int = 0,
        showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM,
        actionView: View? = null,
        contentDescription: String? = null
    ): MenuItem {
        // With three items already created the map holds keys 0 to 2, so this item gets id 3, and
        // the next create call sees size 4.
        val keyMenuItemId = map.size
        map[keyMenuItemId] = onClick
        val menuItem = menu.add(group, keyMenuItemId, 0, title)
        menuItem.setShowAsAction(showAs)
        menuItem.setIcon(icon)
        menuItem.actionView = actionView
        // The content description is set through MenuItemCompat only when one is given.
        if (contentDescription != null) MenuItemCompat.setContentDescription(menuItem, contentDescription)
        return menuItem
    }

    fun createMenuItem(
        menu: Menu,
        title: String,
        icon: Drawable,
        onClick: () -> Unit,
        group: Int = 0,
        showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM,
        actionView: View? = null,
        contentDescription: String? = null
    ): MenuItem {
        // Same steps as the resource-id overload, except that the icon is set from a Drawable.
        val keyMenuItemId = map.size
        map[keyMenuItemId] = onClick
        val menuItem = menu.add(group, keyMenuItemId, 0, title)
        menuItem.setShowAsAction(showAs)
        menuItem.setIcon(icon)
        menuItem.actionView = actionView
        if (contentDescription != null) MenuItemCompat.setContentDescription(menuItem, contentDescription)
        return menuItem
    }

    fun createMenuItemWithPopup(
        menu: Menu,
        title: String,
        icon: Int,
        popupFunction: (view:View) -> Unit,
        group: Int = 0,
        showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM,
        actionView: View? = null,
        activity: Activity?
    ): MenuItem {
        // The id is read here but the map entry is written only after the item is set up, which
        // still happens before any later create call can read the size.
        val keyMenuItemId = map.size
        val menuItem = menu.add(group, keyMenuItemId, 0, title)
        menuItem.setShowAsAction(showAs)
        menuItem.setIcon(icon)
        menuItem.actionView = actionView
        // On click this looks in the activity for a view whose id equals the menu item id. With a
        // null activity or no such view the popup is skipped, but onItemClicked still returns
        // true.
        map[keyMenuItemId] = {
            val button = activity?.findViewById<View>(keyMenuItemId)
            if (button != null) popupFunction(button)
        }
        return menuItem
    }

    fun createTextMenuItem(
        menu: Menu,
        title: String,
        onClick: () -> Unit
    ): MenuItem {
        val keyMenuItemId = map.size
        map[keyMenuItemId] = onClick
        val menuItem = menu.add(0, keyMenuItemId, 0, title)
        // The item is always shown in the action bar, with its title text.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        return menuItem
    }

    fun createCapitalTextMenuItem(
        menu: Menu,
        title: String,
        onClick: () -> Unit
    ): MenuItem {
        val keyMenuItemId = map.size
        map[keyMenuItemId] = onClick
        // The uppercase conversion follows the device's default locale, so locale-specific case
        // rules apply to the title.
        val menuItem = menu.add(0, keyMenuItemId, 0, title.uppercase(Locale.getDefault()))
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        return menuItem
    }


    fun createSearchMenuItem(
        menu: Menu,
        context: Context,
        title: String,
        icon: Int,
        filteFunction: (input: String) -> Unit,
        nevimA: () -> Unit,
        nevimB: () -> Unit,
        group: Int = 0,
        showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM
    ): MenuItem {
        val searchView = SearchView(context).apply {
            // Looks up the framework ids of SearchView's inner text field, close button and search
            // button by name at runtime and tints them white.
            val idSearchTitle = resources.getIdentifier("android:id/search_src_text", null, null)
            val searchEditText = findViewById<EditText>(idSearchTitle)
            searchEditText.setTextColor(Color.WHITE)
            searchEditText.setHintTextColor(Color.WHITE)

            //change close icon
            val idCloseButton = resources.getIdentifier("android:id/search_close_btn", null,null)
            val closeButtonImage = findViewById<ImageView>(idCloseButton)
            closeButtonImage.setColorFilter(Color.WHITE)

            //change search icon
            val idSearchButton = resources.getIdentifier("android:id/search_button", null,null)
            val searchButton = findViewById<ImageView>(idSearchButton)
            searchButton.setColorFilter(Color.WHITE)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returning false leaves submit handling to SearchView's default behaviour.
                    return false
                }
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Every change, including clearing to an empty string, passes the whole
                    // current text to filteFunction, and null text is skipped.
                    newText?.let {
                        filteFunction(it)
                    }
                    return false
                }
            })
            setOnSearchClickListener {
                // nevimA runs only if the view is no longer iconified when this listener fires.
                if (!isIconified) nevimA()
            }
            setOnCloseListener(SearchView.OnCloseListener {
                nevimB()
                // Returning false lets SearchView go on with its default close handling after
                // nevimB.
                false
            })
        }

        // Only a placeholder is stored for this id, so onItemClicked returns false for it; the id
        // stays claimed so the next item created gets a new one.
        val keyMenuItemId = map.size
        map[keyMenuItemId] = noAction
        val menuItem = menu.add(group, keyMenuItemId, 0, title)
        menuItem.setShowAsAction(showAs)
        menuItem.setIcon(icon)
        // The SearchView becomes the action view, so it is shown in place of a plain icon.
        menuItem.actionView = searchView
        return menuItem
    }

    fun onItemClicked(itemId: Int): Boolean {
        // An unknown id and the search item's placeholder both give false, and any other stored
        // callback runs and gives true.
        return if (map.containsKey(itemId) && map[itemId] !== noAction) {
            map[itemId]?.invoke()
            true
        } else {
            false
        }
    }


}
