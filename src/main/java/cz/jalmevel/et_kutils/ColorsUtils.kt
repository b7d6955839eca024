/*
 * Converts colour resources, hex strings and colour ints to colour ints, and builds a solid
 * GradientDrawable with an optional stroke.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes

fun @receiver:ColorRes Int.EtColorRes() = getAppContext().getETColor(this)

/**
 * The same colour, with the resource passed as the argument: `EtColorRes(R.color.white)`.
 */
@JvmName("EtColorResOf")
fun EtColorRes(@ColorRes colorRes: Int) = getAppContext().getETColor(colorRes)

/**
 * Color.parseColor throws IllegalArgumentException for an unrecognised string.
 */
fun String.EtColorHex() = Color.parseColor(this)

fun @receiver:ColorInt Int.EtColor() = this

fun Context.getBackgroundDrawable(@ColorInt backgroundColor: Int, shape: Int = GradientDrawable.OVAL, @ColorInt strokeColor: Int?, strokeWidth: Float?): GradientDrawable {
    return GradientDrawable().apply {
        setColor(backgroundColor)
        setShape(shape)
        // The stroke is drawn only when both colour and width are given; the width is in dp,
        // converted and truncated to whole pixels.
        if (strokeColor != null && strokeWidth != null) {
            setStroke(DisplayUtils.dpToPx(strokeWidth).toInt(), strokeColor)
        }
    }
}
