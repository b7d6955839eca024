/*
 * Refreshes the fragment's departures, then re-posts itself after c.refreshTimeOfMHDDepartsMS.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.c

class MhdUpdateRunnable(private val fragment: ListFragmentSimpleMHD) : Runnable {
    override fun run() {
        fragment.showData()
        fragment.mhdHandler?.postDelayed(this, c.refreshTimeOfMHDDepartsMS)
    }
}
