/*
 * Function object passed as a menu callback; each invocation starts a new import.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguideClient

/**
 * Menu action of the debug HTML screen: downloads the app's preparator feed and hands its items to
 * the fragment through LoadResponseObserver.
 */
class LoadMenuAction(val fragment: DebugHtmlFragment) : () -> Unit {
    override fun invoke() {
        // The fragment is the lifecycle owner, and the observer is given this action rather than
        // the fragment.
        CityguideClient.instance.import(c.preparatorUrl).observe(fragment, LoadResponseObserver(this))
    }
}
