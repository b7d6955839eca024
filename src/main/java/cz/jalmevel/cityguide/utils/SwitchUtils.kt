package cz.jalmevel.cityguide.utils

import android.content.res.ColorStateList

import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat

class SwitchUtils {
    companion object {
        /**
         * Tints thumb and track of the SwitchCompat for checked and unchecked state.
         *
         * You may provide different colors to change appearance of the SwitchCompat.
         */
        fun tintSwitchCompat(switchCompat: SwitchCompat, fgOn: Int, fgOff: Int, bgOn: Int, bgOff: Int) {
            // Order matters: the unchecked state comes first so each color array index 0 is the
            // off color and index 1 the on color.
            val states = arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
            )

            // Index 0 pairs with the unchecked state and index 1 with the checked state.
            val thumbColors = intArrayOf(fgOff, fgOn)

            val trackColors = intArrayOf(bgOff, bgOn)

            // Wrapping each drawable of the SwitchCompat with DrawableCompat
            DrawableCompat.setTintList(
                    DrawableCompat.wrap(switchCompat.thumbDrawable),
                    //  Sets the tint for the thumb of the SwitchCompat
                    ColorStateList(states, thumbColors)
            )
            // The track is tinted the same way as the thumb, using the background colors.
            DrawableCompat.setTintList(
                    DrawableCompat.wrap(switchCompat.trackDrawable),
                    //  Sets the tint for the track
                    ColorStateList(states, trackColors)
            )
        }
    }
}
