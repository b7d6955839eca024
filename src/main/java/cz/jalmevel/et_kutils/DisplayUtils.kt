/*
 * Converts between screen units and reads screen sizes. The converters and displayWidthPx read
 * appContext's display metrics on each call, so BaseApp must have started first. The Context and
 * Activity variants read the given context instead. The top-level functions are short aliases of
 * the converters.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager

/**
 * Conversions between dp, sp and px by the display metrics of [appContext], and display sizes.
 */
object DisplayUtils {

    /**
     * A getter, so each call reads the current metrics.
     */
    private val metrics get() = appContext.resources.displayMetrics

    /**
     * Int variants truncate: 3 dp at density 2.625 gives 7.875, returned as 7.
     */
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat()).toInt()
    fun dpToPx(dp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    fun dpToPx(dp: Double): Double = dpToPx(dp.toFloat()).toDouble()

    fun pxToDp(px: Int): Int = pxToDp(px.toFloat()).toInt()
    /**
     * Density is px per dp, so 300 px at density 2 is 150 dp.
     */
    fun pxToDp(px: Float): Float = px / metrics.density
    fun pxToDp(px: Double): Double = pxToDp(px.toFloat()).toDouble()

    fun spToPx(sp: Int): Int = spToPx(sp.toFloat()).toInt()
    fun spToPx(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics)
    fun spToPx(sp: Double): Double = spToPx(sp.toFloat()).toDouble()

    val displayWidthPx: Int get() = metrics.widthPixels

    fun getDisplayWidthPx(context: Context = appContext): Int = context.resources.displayMetrics.widthPixels

    fun getDisplayHeightPx(context: Context = appContext): Int = context.resources.displayMetrics.heightPixels

    fun getStatusBarHeight(context: Context): Int {
        // Looks up the platform's status bar dimension by name. An id of 0 means the dimension
        // does not exist, and then 0 px is returned.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun hideSoftKeyboard(activity: Activity) {
        // Without a focused view there is no window token to hide the keyboard from.
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

fun getDp(dp: Int): Int = DisplayUtils.dpToPx(dp)

fun getDp(dp: Float): Float = DisplayUtils.dpToPx(dp)

fun getDp(dp: Double): Double = DisplayUtils.dpToPx(dp)

fun getDpToPx(dp: Int): Int = DisplayUtils.dpToPx(dp)

fun getDpToPx(dp: Float): Float = DisplayUtils.dpToPx(dp)

/**
 * Measures through the activity's resources instead of appContext.
 */
fun getDispleyWidthPx(activity: Activity): Int = DisplayUtils.getDisplayWidthPx(activity)

fun getDispleyHeightPx(activity: Activity): Int = DisplayUtils.getDisplayHeightPx(activity)
