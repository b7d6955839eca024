/*
 * Touch handling is passed through to ViewPager only while the pager is unlocked. When locked,
 * both touch callbacks return false, so the pager neither intercepts nor consumes gestures and
 * stays on its current page.
 */
package cz.jalmevel.et_gallery

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/*
 * ViewPager that can be locked against paging and that swallows
 * IllegalArgumentException thrown while intercepting touch events.
 */
class HackyViewPager : ViewPager {

    var isLocked: Boolean = false

    constructor(context: Context) : super(context) {
        isLocked = false
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isLocked = false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!this.isLocked) {
            try {
                // If this throws, the exception is logged and execution falls through to returning
                // false, as though nothing were intercepted.
                return super.onInterceptTouchEvent(ev)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

        }

        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (!this.isLocked) {
            super.onTouchEvent(event)
        } else false
    }

    fun toggleLock() {
        isLocked = !isLocked
    }
}
