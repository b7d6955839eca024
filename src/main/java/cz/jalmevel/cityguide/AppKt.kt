/*
 * Top-level shortcuts to the App singletons, valid only after App.initialize, plus a test check.
 */
@file:JvmName("AppKt")

package cz.jalmevel.cityguide

import com.google.firebase.crashlytics.FirebaseCrashlytics
import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.preparator.CityguideDatabase

fun getC(): Config = App.config
fun getDB(): CityguideDatabase = App.database
fun getFirebaseCrashlytics(): FirebaseCrashlytics = App.firebaseCrashlytics

fun isRunningTest(): Boolean {
	return try {
		// If Espresso is on the classpath, an instrumented test is running.
		Class.forName("android.support.test.espresso.Espresso")
		true
	} catch (e: ClassNotFoundException) {
		false
	}
}
