// A working replacement for Anko's toast helper (class ToastsKt, also called from Java). Written
// here because org.jetbrains.anko is not served on Maven Central here.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

/**
 * Shows [message] as a short toast and returns it.
 */
fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
