/*
 * Extension properties and functions that forward numbers and activities to DisplayUtils for unit
 * conversion and screen metrics, keeping the receiver's numeric type. The sp and spToPx forms call
 * the same conversion, as do dp and dpToPx, while px returns the value unchanged so pixel values
 * read alike at call sites.
 */
package cz.jalmevel.et_kutils

import android.app.Activity

val Int.sp: Int
    get() = DisplayUtils.spToPx(this)

val Float.sp: Float
    get() = DisplayUtils.spToPx(this)

val Double.sp: Double
    get() = DisplayUtils.spToPx(this)

val Int.dp: Int
    get() = DisplayUtils.dpToPx(this)

val Float.dp: Float
    get() = DisplayUtils.dpToPx(this)

val Double.dp: Double
    get() = DisplayUtils.dpToPx(this)


val Int.dpToPx: Int
    get() = DisplayUtils.dpToPx(this)

val Float.dpToPx: Float
    get() = DisplayUtils.dpToPx(this)

val Double.dpToPx: Double
    get() = DisplayUtils.dpToPx(this)


val Int.pxToDp: Int
    get() = DisplayUtils.pxToDp(this)

val Float.pxToDp: Float
    get() = DisplayUtils.pxToDp(this)

val Double.pxToDp: Double
    get() = DisplayUtils.pxToDp(this)


val Int.spToPx: Int
    get() = DisplayUtils.spToPx(this)

val Float.spToPx: Float
    get() = DisplayUtils.spToPx(this)

val Double.pxToPx: Double
    get() = DisplayUtils.spToPx(this)


/**
 * JvmName gives the Int and Float versions the distinct Java names intGetDp and floatGetDp; both
 * forward to a top-level getDp.
 */
@JvmName("intGetDp")
fun Int.getDp(): Int = getDp(this)

@JvmName("floatGetDp")
fun Float.getDp(): Float = getDp(this)

val Int.px: Int
    get() = this

val Float.px: Float
    get() = this

val Double.px: Double
    get() = this


/**
 * Each activity property asks DisplayUtils again on every access instead of caching the value.
 */
val Activity.displeyWidthPx: Int
    get() {
        return DisplayUtils.getDisplayWidthPx(this)
    }

val Activity.displeyHeightPx: Int
    get() {
        return DisplayUtils.getDisplayHeightPx(this)
    }

val Activity.statusBarHeight: Int
    get() {
        return DisplayUtils.getStatusBarHeight(this)
    }

fun Activity.hideSoftKeyboard() {
    DisplayUtils.hideSoftKeyboard(this)
}
