/*
 * Adds an index bar to a RecyclerView. draw paints the bar and the adapter's section labels over
 * the list, and onInterceptTouchEvent claims downs on the bar. onTouchEvent turns touches and
 * drags into section indices, which scrollToSectionAt maps to adapter positions. barRect is set
 * only in draw, so touch tests use the bar as last drawn.
 */
package cz.jalmevel.et_kutils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SectionIndexer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor

/**
 * A RecyclerView that can show an alphabet index bar along its right edge. The sections come
 * from the adapter when it is a [SectionIndexer]; touching or dragging on a letter scrolls to its
 * first item.
 */
class IndexFastScrollRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Set only by setAplphabetScroller; while false, every override falls through to RecyclerView.
     */
    private var indexBarEnabled = false
    /**
     * True from a down on the bar until up or cancel, so moves that leave the bar keep choosing
     * sections.
     */
    private var indexing = false

    private val barWidth = getDp(20).toFloat()
    private val barMargin = getDp(4).toFloat()
    private val barRect = RectF()

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getETColor(R.color.indexBarBackgroundColor)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getETColor(R.color.indexBarTextColor)
        textAlign = Paint.Align.CENTER
        textSize = getDp(12).toFloat()
    }

    /**
     * Turns the alphabet index bar on.
     */
    fun setAplphabetScroller() {
        indexBarEnabled = true
        invalidate()
    }

    /**
     * Read fresh from the adapter on each use; an adapter that is not a SectionIndexer gives an
     * empty array, which hides the bar and ignores its touches.
     */
    private val sections: Array<Any>
        get() = (adapter as? SectionIndexer)?.sections ?: emptyArray()

    override fun draw(c: Canvas) {
        super.draw(c)
        if (!indexBarEnabled) return
        val sec = sections
        if (sec.isEmpty()) return

        barRect.set(width - barMargin - barWidth, barMargin, width - barMargin, height - barMargin)
        c.drawRoundRect(barRect, barWidth / 2, barWidth / 2, barPaint)

        val sectionHeight = barRect.height() / sec.size
        // Letters are centred in equal slots; the text shrinks when the slots are too low.
        textPaint.textSize = minOf(getDp(12).toFloat(), sectionHeight * 0.9f)
        // ascent is negative, so this is the offset from the baseline to the glyph centre;
        // subtracting it puts each label's centre on its slot's centre.
        val textOffset = (textPaint.descent() + textPaint.ascent()) / 2
        sec.forEachIndexed { i, s ->
            c.drawText(s.toString(), barRect.centerX(), barRect.top + sectionHeight * (i + 0.5f) - textOffset, textPaint)
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Claiming a down on the bar keeps child rows from getting the touch; the rest of the
        // gesture then comes to onTouchEvent.
        if (indexBarEnabled && e.action == MotionEvent.ACTION_DOWN && barRect.contains(e.x, e.y) && sections.isNotEmpty()) {
            return true
        }
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (indexBarEnabled) {
            when (e.action) {
                MotionEvent.ACTION_DOWN -> if (barRect.contains(e.x, e.y) && sections.isNotEmpty()) {
                    indexing = true
                    scrollToSectionAt(e.y)
                    return true
                }
                MotionEvent.ACTION_MOVE -> if (indexing) {
                    scrollToSectionAt(e.y)
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (indexing) {
                    indexing = false
                    return true
                }
            }
        }
        return super.onTouchEvent(e)
    }

    private fun scrollToSectionAt(y: Float) {
        val indexer = adapter as? SectionIndexer ?: return
        val count = indexer.sections.size
        if (count == 0) return
        // E.g. bar top 12, height 1000 and 26 sections: y 500 gives 488 / 1000 * 26 = 12.7, so
        // index 12. Drags above or below the bar are clamped to the first or last section.
        val index = ((y - barRect.top) / barRect.height() * count).toInt().coerceIn(0, count - 1)
        val position = indexer.getPositionForSection(index)
        // The section's first item goes to the top, not just into view.
        (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0) ?: scrollToPosition(position)
    }
}
