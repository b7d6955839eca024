/*
 * Drops every message below WARN and writes the rest with Log.println, using "Cityguide" as the
 * tag when Timber supplies none.
 */
package cz.jalmevel.cityguide.utils

import android.util.Log
import timber.log.Timber

/**
 * Timber tree for release builds: only warnings and errors reach the system log.
 */
class ReleaseTree : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= Log.WARN

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: "Cityguide", message)
    }
}
