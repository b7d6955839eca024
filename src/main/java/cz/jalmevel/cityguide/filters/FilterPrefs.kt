package cz.jalmevel.cityguide.filters

import android.content.SharedPreferences
import cz.jalmevel.cityguide.utils.createPrefs

/**
 * Opens the preferences that keep the selected filter values of every section (the app's
 * default preferences; keys are prefixed with the section guid).
 */
val sharedPrefsInit: () -> SharedPreferences = { createPrefs() }
