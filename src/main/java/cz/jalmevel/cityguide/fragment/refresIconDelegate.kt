/*
 * Two calls bracketing a download: start before it, stop after it.
 */
package cz.jalmevel.cityguide.fragment

/**
 * A map screen whose refresh icon the map view model spins while items are being downloaded.
 */
interface refresIconDelegate {
    fun startAnimation()

    fun stopAnimation()
}
