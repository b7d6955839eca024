package cz.jalmevel.et_kutils

import android.view.View

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/** Get correct context for ContextCompat
 * @return: color resources and resolve current theme.
 * But is not guarantee that correct color will be set
 * @param alpha: between 0 to 100 value */
fun View.color(@ColorRes colorId: Int, alpha : Int = 100) = ColorUtils.getColor(context, colorId, alpha)

/** Get correct context for DrawableUtils
 * @return: tinted drawable resources */
fun View.tintedDrawable(@DrawableRes drawableId: Int, @ColorRes colorId: Int) = DrawableUtils.getTintedDrawable(context, drawableId, colorId)

/** Plain-function form of [View.visible], as some callers write it. */
fun visible(view: View?, enable: Boolean) = view?.visible(enable)

fun View.visible(enable: Boolean) {
    // GONE, not INVISIBLE, so a hidden view takes no layout space.
    visibility = if (enable) View.VISIBLE else View.GONE
}
