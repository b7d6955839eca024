// A working replacement for the small Anko helpers the app calls: dimen, runOnUiThread and
// withAlpha. Written here because org.jetbrains.anko is not served on Maven Central here.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.DimenRes

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * The dimension resource in whole pixels.
 */
fun Context.dimen(@DimenRes resource: Int): Int = resources.getDimensionPixelSize(resource)

/**
 * Runs [f] now when called on the main thread, otherwise posts it to the main thread.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) f() else mainHandler.post { f() }
}

/**
 * This colour with its alpha channel replaced by [alpha] (0..255).
 */
infix fun Int.withAlpha(alpha: Int): Int {
    require(alpha in 0..0xFF) { "alpha must be in 0..255, was $alpha" }
    return this and 0x00FFFFFF or (alpha shl 24)
}
