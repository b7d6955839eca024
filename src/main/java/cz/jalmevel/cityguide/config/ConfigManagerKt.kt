/*
 * Names the JVM class that holds the getClassByName extension on Context.
 */
@file:JvmName("ConfigManagerKt")

package cz.jalmevel.cityguide.config

import android.content.Context

fun Context.getClassByName() {
}
