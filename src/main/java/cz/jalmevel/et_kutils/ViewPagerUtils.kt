/*
 * Moves a ViewPager one page back or forward, stopping at the ends, except that nextOrFirst wraps
 * from the last page to the first. The forward methods read the page count from the adapter and do
 * nothing when the pager has no adapter.
 */
package cz.jalmevel.et_kutils

import androidx.viewpager.widget.ViewPager

class ViewPagerUtils{
    companion object {
        /** Set current vp item to previous */
        fun previous(vp: ViewPager) {
            if (vp.currentItem == 0) return

            vp.adapter?.let { adapter ->
                val count = adapter.count
                vp.currentItem = (vp.currentItem - 1) % count
            }
        }

        /** Set current vp item to next */
        fun next(vp: ViewPager) {
            vp.adapter?.let { adapter ->
                val count = adapter.count
                // On the last page nothing moves: item 4 of count 5 stays at 4. nextOrFirst jumps
                // to 0 here instead.
                if (vp.currentItem == count - 1) return

                vp.currentItem = (vp.currentItem + 1) % count
            }
        }

        /** Move forward.If current is last move to first */
        fun nextOrFirst(vp: ViewPager) {
            vp.adapter?.let { adapter ->
                val count = adapter.count
                if (vp.currentItem == count - 1) {
                    vp.currentItem = 0
                    return
                }

                vp.currentItem = (vp.currentItem + 1) % count
            }
        }

    }
}
