/*
 * One flag gates both touch entry points, and onMeasure can replace the height spec. When swiping
 * is off, the pager neither intercepts touches nor handles them itself, so its children get the
 * gestures while setCurrentItem still changes pages.
 */
package cz.jalmevel.cityguide.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose swiping can be switched off (pages then change only from code), and which can
 * wrap its height to the tallest page.
 */
class CustomViewPager : ViewPager {

    private var swipeEnabled = true

    /**
     * Measures every page and takes the height of the tallest one, so a pager with wrap_content
     * height shows its pages whole.
     */
    var countBiggestContent = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return swipeEnabled && super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return swipeEnabled && super.onTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (countBiggestContent) {
            var height = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // UNSPECIFIED lets each page report its natural height whatever the pager's own
                // spec is. Only the pages the pager currently holds as children are measured.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                height = maxOf(height, child.measuredHeight)
            }
            // When there are no children, or every child measures zero, the incoming spec is kept.
            if (height > 0) {
                // For example, pages of 120 px and 300 px give an EXACTLY spec of 300 px.
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            }
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
