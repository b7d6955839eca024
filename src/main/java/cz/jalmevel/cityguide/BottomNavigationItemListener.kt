package cz.jalmevel.cityguide

import android.view.MenuItem

import com.google.android.material.bottomnavigation.BottomNavigationView

class BottomNavigationItemListener(private val owner: SectionsObserver):
    BottomNavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // tab fragments are stored in fragments list with id by index
        // so fragment for id 1 is fragments[0] ...
        return if (owner.activity.fragments.size > item.itemId - 1) {
            owner.activity.navigator.navigateToTabFragment(owner.activity.fragments[item.itemId - 1])
            // Returning true marks the tab as selected. Returning false leaves the selection
            // unchanged.
            true
        } else false

    }
}
