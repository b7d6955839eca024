/*
 * Test application that initializes WorkManager itself before App.onCreate runs, in place of the
 * manifest initializer Robolectric skips. Clearing the delegate first lets initialize accept the
 * new App that each test creates.
 */
package cz.jalmevel.cityguide

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl

/**
 * App as Android starts it: the manifest's WorkManager initializer, a content provider that Android runs
 * before Application.onCreate and Robolectric doesn't start, runs first.
 */
open class StartedApp : App() {
    override fun onCreate() {
        // a new App for each test, but WorkManager's instance is static: the last test's is let go first
        WorkManagerImpl.setDelegate(null)
        // Must come before super.onCreate so App's own start-up already finds a WorkManager
        // instance.
        WorkManager.initialize(this, Configuration.Builder().build())
        super.onCreate()
    }
}
