package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import cz.jalmevel.et_kutils.appContext

/**
 * The app's preferences (CityguidePrefs): the default shared preferences, which also hold the
 * defect data (DefectsPrefs).
 */
fun createPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)

/**
 * Survey answers and sent surveys, in their own file.
 */
fun createPrefsSurvey(): SharedPreferences =
    appContext.getSharedPreferences(appContext.packageName + ".SURVEY_PREFS", Context.MODE_PRIVATE)
