/*
 * Adds a tint extension to SwitchCompat that passes its four colours to
 * SwitchUtils.tintSwitchCompat, and JvmName keeps the Java class name SwitchUtilsKt.
 */
@file:JvmName("SwitchUtilsKt")

package cz.jalmevel.cityguide.utils

import androidx.appcompat.widget.SwitchCompat

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor

/**
 * Omitted colours are looked up from the app context on each call, and both track defaults are
 * gray, so by default only the thumb colour changes.
 */
fun SwitchCompat.tint(fgOn: Int = getETColor(getAppContext(), R.color.primaryEtColor),
                      fgOff: Int = getETColor(getAppContext(), R.color.gray_light),
                      bgOn: Int = getETColor(getAppContext(), R.color.gray),
                      bgOff: Int = getETColor(getAppContext(), R.color.gray)
) {
    SwitchUtils.tintSwitchCompat(this, fgOn, fgOff, bgOn, bgOff)
}
