/*
 * Loads vector resources as compound drawables of a TextView, tints them if asked, and reports
 * success as a Boolean. The side-specific helpers only build two four-slot arrays in left, top,
 * right, bottom order. They pass these to the array-based method, which does all the work. In a
 * slot, a resource id of 0 means no new drawable, and a tint of 0 means the drawable keeps its own
 * colours.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

object VectorUtils {
    /**
     * Only the top slot has a resource, so only the top tint takes effect; the other three tints
     * sit on empty slots.
     */
    fun setCompoundDrawablesWithIntrinsicBoundsTop(ctx : Context, tv : TextView, top:Int, tintTop: Int): Boolean {
        val drawableRes = intArrayOf(0, top, 0, 0)
        val colorTints = intArrayOf(tintTop, tintTop, tintTop, tintTop)
        return setCompoundDrawablesWithIntrinsicBounds(ctx, tv, drawableRes, colorTints)
    }

    fun setCompoundDrawablesWithIntrinsicBoundsRight(ctx : Context, tv : TextView, right:Int, tintRight: Int): Boolean {
        val drawableRes = intArrayOf(0, 0, right, 0)
        val colorTints = intArrayOf(0, 0, tintRight, 0)
        return setCompoundDrawablesWithIntrinsicBounds(ctx, tv, drawableRes, colorTints)
    }

    fun setCompoundDrawablesWithIntrinsicBoundsLeft(ctx : Context, tv : TextView, left:Int, tintLeft: Int): Boolean {
        val drawableRes = intArrayOf(left, 0, 0, 0)
        val colorTints = intArrayOf(tintLeft, 0, 0, 0)
        return setCompoundDrawablesWithIntrinsicBounds(ctx, tv, drawableRes, colorTints)
    }

    /**
     * Null arguments become 0, so a null side is cleared and a null tint keeps the drawable's
     * colours. Top and bottom are always cleared here, because deleteOriginals defaults to true.
     */
    fun setCompoundDrawablesWithIntrinsicBounds(ctx : Context, tv : TextView, left:Int?, tintLeft: Int?, right:Int?, tintRight: Int?): Boolean {
        val drawableRes = intArrayOf(left ?:0, 0, right ?:0, 0)
        val colorTints = intArrayOf(tintLeft ?:0, 0, tintRight ?:0, 0)
        return setCompoundDrawablesWithIntrinsicBounds(ctx, tv, drawableRes, colorTints)
    }

    /**
     * Set CompoundDrawables sizes and colors. It requires exactly 4 vector resource and int colors. If value will
     * be 0 that this mean. For drawable 0 clear current icon, or keep it when deleteOriginals is false.
     * In case of color 0 it will stay same of original drawable color
     */
    @JvmOverloads
    fun setCompoundDrawablesWithIntrinsicBounds(ctx : Context, tv : TextView, drawableRes:IntArray, colorTints:IntArray, deleteOriginals:Boolean = true): Boolean {
        // This check runs before the try block, so a wrong array size throws instead of returning
        // false.
        if (drawableRes.size != 4 || colorTints.size != 4) {
            throw RuntimeException("Invalid size of arrays drawableRes and colorTints. lenght != 4")
        }

        return try {
            val drawables = arrayOfNulls<Drawable>(4)
            // Read before anything is applied, so slots kept with deleteOriginals false hold the
            // drawables the view showed on entry.
            val drawablesOriginal = tv.compoundDrawables
            for (i in 0..3) {
                if (drawableRes[i] == 0) {
                    if (deleteOriginals) {
                        drawables[i] = null
                    } else {
                        drawables[i] = drawablesOriginal[i]
                    }
                } else {
                    // mutate gives this drawable its own state, so the tint below does not reach
                    // other users of the same resource. If create returns null, the !! on the next
                    // line throws and the method returns false.
                    drawables[i] = VectorDrawableCompat.create(tv.resources, drawableRes[i], tv.context.theme)?.mutate()
                    drawables[i] = DrawableCompat.wrap(drawables[i]!!)
                    if (colorTints[i] != 0) {
                        // SRC_IN keeps the drawable's alpha shape and replaces its colour with the
                        // tint: a black icon tinted 0xFFFF0000 draws fully red.
                        DrawableCompat.setTintMode(drawables[i]!!, PorterDuff.Mode.SRC_IN)
                        DrawableCompat.setTint(drawables[i]!!, colorTints[i])
                    }
                }
            }

            tv.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3])
            true
        } catch (ex: Exception) {
            false
        }
    }
}
