/*
 * Application subclass that publishes the application context before any app setup. Subclasses put
 * their startup work in initialize rather than in onCreate.
 */
package cz.jalmevel.et_kutils

import android.app.Application
import android.content.Context

/**
 * The application context, set by [BaseApp] when the process starts; the helpers of this library
 * read resources through it.
 */
lateinit var appContext: Context

/**
 * Base of the app's Application: makes the context reachable through [appContext], then runs
 * [initialize].
 */
open class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before initialize, so code run there can already use appContext and the helpers that
        // read it.
        appContext = applicationContext
        initialize()
    }

    open fun initialize() {
    }
}
