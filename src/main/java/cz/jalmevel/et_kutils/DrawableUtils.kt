/*
 * Static helpers that build drawables: a ripple in one color over a background, a resource
 * drawable with a color tint, and compound drawables placed on a TextView across API levels.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

class DrawableUtils {
    companion object {
        /**
         * With a null mask, the ripple is masked against the background drawable's content.
         */
        fun getRippleDrawable(pressedColor: Int, backgroundDrawable: Drawable): RippleDrawable =
            RippleDrawable(getPressedState(pressedColor), backgroundDrawable, null)

        /**
         * One empty state set matches every view state, so pressedColor applies whatever the
         * state. Example: states [[]] with colors [pressedColor].
         */
        fun getPressedState(pressedColor: Int): ColorStateList {
            val states = arrayOf(IntArray(0))
            val colors = intArrayOf(pressedColor)
            return ColorStateList(states, colors)
        }

        fun getTintedDrawable(context: Context, drawableId: Int, colorId: Int): Drawable {
            val color = ContextCompat.getColor(context, colorId)
            // The !! throws if the resource gives no drawable; mutate gives this instance its own
            // state so the tint does not spread to other drawables loaded from the same resource.
            val drawable = ContextCompat.getDrawable(context, drawableId)!!
            drawable.mutate()
            DrawableCompat.setTint(drawable, color)
            return drawable
        }

        fun setCompoundDrawables(
            textView: TextView,
            start: Drawable? = null,
            top: Drawable? = null,
            end: Drawable? = null,
            bottom: Drawable? = null
        ) {
            // From API 17, start and end follow the layout direction and intrinsic bounds are
            // applied; the older path puts start on the left and end on the right and uses
            // whatever bounds each drawable already has.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom)
            else
                textView.setCompoundDrawables(start, top, end, bottom)
        }
    }
}
