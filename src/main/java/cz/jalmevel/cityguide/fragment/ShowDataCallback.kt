/*
 * Single-property contract exposing the detail fragment to the observer.
 */
package cz.jalmevel.cityguide.fragment

/**
 * Holds the detail fragment whose page ShowDataObserver rebuilds once the item's POIs arrive.
 */
interface ShowDataCallback {
    val fragment: DetailFragment
}
