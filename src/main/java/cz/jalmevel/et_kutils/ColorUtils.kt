/*
 * Looks up a colour resource and can scale its opacity.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorUtils {

    /**
     * Resolves a colour resource through the given context (and so its theme).
     * @param alpha opacity from 0 (transparent) to 100 (the colour's own alpha)
     */
    @ColorInt
    fun getColor(context: Context, @ColorRes colorId: Int, alpha: Int = 100): Int {
        val color = ContextCompat.getColor(context, colorId)
        // Scales the colour's own alpha byte: alpha 255 with 50 gives 255 * 50 / 100 = 127. Values
        // outside 0..100 are clamped.
        val a = (color ushr 24) * alpha.coerceIn(0, 100) / 100
        return (color and 0x00FFFFFF) or (a shl 24)
    }
}
