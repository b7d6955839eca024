package cz.jalmevel.cityguide

import androidx.work.Configuration
import androidx.work.WorkManager

/**
 * App as Android starts it: the manifest's WorkManager initializer, a content provider that Android runs
 * before Application.onCreate and Robolectric doesn't start, runs first.
 */
class StartedApp : App() {
    override fun onCreate() {
        WorkManager.initialize(this, Configuration.Builder().build())
        super.onCreate()
    }
}
