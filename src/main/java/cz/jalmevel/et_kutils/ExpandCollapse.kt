/*
 * Animates a view's height to show or hide it. expand measures the view's full height first and
 * grows it from almost nothing. collapse shrinks from the current measured height and ends with
 * GONE. Both finish with WRAP_CONTENT, so the view sizes itself normally afterwards.
 */
package cz.jalmevel.et_kutils

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Shows the view by growing its height from 0 to its measured (wrap content) height.
 * Speed is 1 dp per ms unless [timeMs] is given.
 */
fun View.expand(timeMs: Long? = null) {
    val v = this
    val parentWidth = (v.parent as? View)?.width ?: 0
    // Measuring at the parent's exact width makes wrapping text report its real height. Before the
    // parent is laid out, the width is left unconstrained.
    val widthSpec = if (parentWidth > 0)
        View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
    else
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    val targetHeight = v.measuredHeight

    // Starts from 0 so the view grows instead of flashing at full size.
    v.layoutParams.height = 1
    v.visibility = View.VISIBLE
    val a = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The last frame goes back to WRAP_CONTENT so later content changes resize the view.
            v.layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT
            else (targetHeight * interpolatedTime).toInt()
            v.requestLayout()
        }

        override fun willChangeBounds(): Boolean = true
    }
    // The duration in ms equals the height in dp: 300 px at density 2 animates for 150 ms.
    a.duration = timeMs ?: (targetHeight / v.context.resources.displayMetrics.density).toLong()
    v.startAnimation(a)
}

/**
 * Hides the view by shrinking its height to 0, then sets it GONE and restores WRAP_CONTENT.
 * Speed is 1 dp per ms unless [timeMs] is given.
 */
fun View.collapse(timeMs: Long? = null) {
    val v = this
    // The start height is taken once, so the view must already have been measured. An unmeasured
    // view gives 0 and a zero duration.
    val initialHeight = v.measuredHeight
    val a = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            if (interpolatedTime == 1f) {
                v.visibility = View.GONE
                v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                // Height falls linearly: 200 px at half time is 100 px.
                v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
            }
            v.requestLayout()
        }

        override fun willChangeBounds(): Boolean = true
    }
    a.duration = timeMs ?: (initialHeight / v.context.resources.displayMetrics.density).toLong()
    v.startAnimation(a)
}
