@file:JvmName("ListItemWidgetKt")

package cz.jalmevel.cityguide.widget

import androidx.appcompat.widget.AppCompatImageView

// One value pads all sides; four values are left, top, right, bottom.
fun AppCompatImageView.setPadding(p: List<Int>){
    // An empty list or one with two or three values throws; values after the fourth are ignored.
    // For example, [8] pads 8 on all sides, and [1, 2, 3, 4, 5] pads left 1, top 2, right 3,
    // bottom 4.
    when {
        p.size == 1 -> {
            val sizeIv = p[0]
            this.setPadding(sizeIv, sizeIv, sizeIv, sizeIv)
        }
        p.size >= 4 -> {
            this.setPadding(p[0], p[1], p[2], p[3])
        }
        else -> {
            throw Exception("Unsupported size for padding")
        }
    }
}
