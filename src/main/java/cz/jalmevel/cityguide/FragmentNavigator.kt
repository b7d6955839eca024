/*
 * Carries the container id and fragment manager that subclasses use for their transactions.
 * clearStack empties whichever manager it is given: a null name with POP_BACK_STACK_INCLUSIVE
 * removes every entry.
 */
package cz.jalmevel.cityguide

import androidx.fragment.app.FragmentManager

/**
 * Base of the app's navigation: holds the fragment manager and the id of the container that every
 * screen is placed into.
 */
open class FragmentNavigator(val containerId: Int, val fragmentManager: FragmentManager) {

    /**
     * Pops every entry of the back stack of [fm], so the next transaction starts from the root
     * screen. Pops at once unless the state is already saved, then the pop is queued.
     */
    fun clearStack(fm: FragmentManager): FragmentManager {
        if (fm.backStackEntryCount > 0) {
            if (fm.isStateSaved) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } else {
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
        // Returns the manager it was given, so a caller can chain a transaction.
        return fm
    }
}
