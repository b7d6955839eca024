/*
 * Loads a drawable once, mutates and tints it, and starts or stops its animation. mutate() keeps
 * the tint from reaching other users of the same resource. The toolbar must show this same
 * instance for start and stop to be visible.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

/**
 * Animated refresh icon for a toolbar item: runs while data loads.
 */
class EtAnimator(@DrawableRes drawableRes: Int) {

    /**
     * The icon, tinted like the other toolbar items; null when the resource cannot be loaded.
     */
    val refreshDrawable: Drawable? = AppCompatResources.getDrawable(appContext, drawableRes)?.mutate()?.also {
        it.setTint(appContext.getETColor(R.color.toolbarMenuItemTint))
    }

    /**
     * This does nothing when the drawable failed to load or is not Animatable, and the same holds
     * for stopRefreshAnimation.
     */
    fun startRefreshAnimation() {
        (refreshDrawable as? Animatable)?.start()
    }

    fun stopRefreshAnimation() {
        (refreshDrawable as? Animatable)?.stop()
    }
}
