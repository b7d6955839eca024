/*
 * Darkens colours by working in HSV.
 */
package cz.jalmevel.et_kutils

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Colour arithmetic on ARGB ints.
 */
object ColorsUtils {

    /**
     * Returns the colour darkened by [percent] (0..100) of its lightness; alpha is kept.
     * For example darken(color, 12) lowers the HSV value by 12 %.
     */
    @ColorInt
    fun darken(@ColorInt color: Int, percent: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Multiplies the value channel: V 0.8 with percent 25 becomes 0.8 * 75 / 100 = 0.6. Hue
        // and saturation stay untouched.
        hsv[2] = (hsv[2] * (100 - percent.coerceIn(0, 100)) / 100f).coerceIn(0f, 1f)
        // Alpha is passed separately because colorToHSV drops it.
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}
