/*
 * Rebuilds the activity's bottom navigation each time the observed section list changes. It styles
 * the bar with checked and unchecked colours, then clears the activity's fragment list and menu.
 * For each section that yields a fragment, it adds that fragment and a matching menu item and
 * marks the fragment's arguments so its toolbar shows no back button. Item selection goes to a
 * BottomNavigationItemListener that is given this observer.
 */
package cz.jalmevel.cityguide

import android.content.res.ColorStateList
import android.os.Bundle

import androidx.lifecycle.Observer

import com.google.android.material.bottomnavigation.BottomNavigationView

import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor

class SectionsObserver(val activity: MainActivity) : Observer<List<SectionBrief>> {
    override fun onChanged(sections: List<SectionBrief>) {
        // The negated state_checked set comes first and matches unchecked items; order matters
        // because the first matching state set wins.
        val colorStates = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            ),
            intArrayOf(
                getAppContext().getETColor(R.color.navigationBarNonSelected),
                getAppContext().getETColor(R.color.navigationBarSelected)
            )
        )
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).itemIconTintList = colorStates
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).itemTextColor = colorStates
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).setItemBackgroundResource(R.color.navigationBarBackground)

        // Clearing both first makes a repeated emission replace the items rather than append to
        // them.
        activity.fragments.clear()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.clear()

        sections.forEachIndexed { i, s ->
            val f = SchemeHandler.getSectionFragment(s)
            if (f != null) {
                // Arguments already set by getSectionFragment are kept; a new bundle is made only
                // when there are none.
                val args = f.arguments ?: Bundle()
                args.putBoolean(TOOLBAR_DONT_SHOW_BACK, true)
                f.arguments = args

                activity.fragments.add(f)
                // Item ids are the section index plus one, so with sections A, B, C where B yields
                // no fragment, the items get ids 1 and 3 while the fragments sit at list positions
                // 0 and 1.
                val item = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.add(0, i + 1, 0, s.title)
                item.icon = activity.stateListTab(s.iconUrl)
            }
        }

        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener(
            BottomNavigationItemListener(
                this
            )
        )
    }
}
