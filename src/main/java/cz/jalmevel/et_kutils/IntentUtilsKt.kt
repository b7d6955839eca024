/*
 * Exposes startSafe and the context-taking navigateFromHeretoB of IntentUtils as top-level
 * extensions on Any, so any class can call them without the companion prefix. The Fragment variant
 * does nothing when the fragment has no context.
 */
@file:JvmName("IntentUtilsKt")

package cz.jalmevel.et_kutils

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

fun Any.startSafe(fragment: Fragment, intent: Intent?) {
    fragment.context?.let { IntentUtils.startSafe(it, intent) }
}

fun Any.startSafe(context: Context, intent: Intent?) {
    IntentUtils.startSafe(context, intent)
}

fun Any.navigateFromHeretoB(context: Context, dstLatitude: Double, dstLongitude: Double, dstDescription: String) =
    IntentUtils.navigateFromHeretoB(context, dstLatitude, dstLongitude, dstDescription)
