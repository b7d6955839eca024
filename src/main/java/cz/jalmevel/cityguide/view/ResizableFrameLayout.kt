/*
 * A FrameLayout whose height the user sets by dragging vertically. A touch-down records the touch
 * point and the current height. Each move then sets layoutParams.height to that height plus the
 * upward distance, bounded by minHeightPx and maxHeightPx. The height is put back to minHeightPx
 * whenever the view is attached to a window.
 */
package cz.jalmevel.cityguide.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import cz.jalmevel.et_kutils.getDp

class ResizableFrameLayout : FrameLayout {

    private var dragablePoint: Point = Point().apply {
        x = 0
        y = 0
    }
    private var offset: Point? = null
    private val startPoint = Point()
    var maxHeightPx = getDp(500)
    var minHeightPx = getDp(200)
    /**
     * Only a placeholder until the first ACTION_DOWN, which overwrites it with the measured
     * height.
     */
    private var startHeight = minHeightPx


    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs on every attach, so a re-attached view loses any height the user dragged to and
        // starts again at the minimum.
        layoutParams.height = minHeightPx
    }


    // Dragging upwards grows the layout by the distance moved since the touch went down
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
            startPoint.x = event.x.toInt()
            startPoint.y = event.y.toInt()
            // The height at touch-down is the base for the whole drag, so each move is measured
            // from here and not from the previous move.
            startHeight = height
        } else if (event != null && event.actionMasked == MotionEvent.ACTION_MOVE) {
            // Screen y grows downward, so moving up gives a positive diff. With startHeight 300
            // and a touch at y 400 moved to y 250, the diff is 150 and the height is 450 before
            // bounding.
            val diff = startPoint.y - event.y.toInt()
            this.layoutParams.let {
                // The new height is kept between minHeightPx and maxHeightPx, however long the drag.
                it.height = (startHeight + diff).coerceAtLeast(minHeightPx).coerceAtMost(maxHeightPx)
                // Assigning layoutParams makes the view request a new layout; changing the height
                // field alone would not resize it.
                layoutParams = it
            }
        }
        // Returning true for ACTION_DOWN is what makes Android deliver the following MOVE events
        // to this view.
        return true
    }





}
