package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import org.jetbrains.anko.withAlpha

/**
 * Endpoint for calling toast with default interval
 */
inline fun Any.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    // Uses the application context so the receiver can be anything, including a class with no
    // context of its own.
    val toast = Toast.makeText(getAppContext(), message, duration)
    toast.show()
}

/**
 * Endpoint for calling toast with resolving resource id
 */
inline fun Any.toast(@StringRes stringRes: Int, duration: Int = Toast.LENGTH_SHORT) {
    val toast = Toast.makeText(getAppContext(), stringRes, duration)
    toast.show()
}

/**
 * Returns color for context
 * @param alpha 0.0 to 1.0 determines oppacity
 */
fun Any.etColor(@ColorRes resId: Int, alpha: Float? = null): Int = getAppContext().getETColor(resId, alpha)

/**
 * Returns color for context
 * @param alpha 0.0 to 1.0 determines oppacity
 */
fun Context.getETColor(@ColorRes resId: Int, alpha: Float? = null): Int {
    if (alpha != null) {
        val colorWithoutA = ContextCompat.getColor(this, resId)
        // Alpha is scaled to 0..255 and truncated, so 0.5 gives 127; values outside 0.0..1.0 are
        // not clamped here.
        return colorWithoutA.withAlpha((255 * alpha).toInt())
    }
    return ContextCompat.getColor(this, resId)
}

/**
 * Returns drawable for context
 * @param tintColor if set drawable will get tinted to this color
 */
fun Any.etDrawable(@DrawableRes resId: Int, @ColorInt tintColor: Int? = null): Drawable? {
    return getAppContext().getETDrawable(resId, tintColor)
}

/**
 * Returns drawable for context
 * @param tintColor if set drawable will get tinted to this color
 */
fun Context.getETDrawable(@DrawableRes resId: Int, @ColorInt tintColor: Int? = null): Drawable? {
    val drawable: Drawable? = AppCompatResources.getDrawable(this, resId)
    if (drawable != null) {
        // mutate() gives this drawable its own state, so tinting does not change other drawables
        // loaded from the same resource.
        val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
        if (tintColor != null) {
            // SRC_IN keeps the drawable's shape and replaces its colour with the tint.
            DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN)
            DrawableCompat.setTint(wrappedDrawable, tintColor)
        }
        return wrappedDrawable
    }
    return null
}

/**
 * Returns bitmap for context
 * @param tintColor if set bitmap drawable will get tinted to this color
 */
fun Any.etBitmap(@DrawableRes drawableRes: Int, @ColorInt tintColor: Int? = null): Bitmap {
    return getAppContext().getETBitmap(drawableRes, tintColor)
}

/**
 * Returns bitmap for context
 * @param tintColor if set bitmap drawable will get tinted to this color
 */
fun Context.getETBitmap(@DrawableRes drawableRes: Int, @ColorInt tintColor: Int? = null): Bitmap {
    val drawable: Drawable? = getETDrawable(drawableRes, tintColor)
    val canvas = Canvas()
    // Throws if the resource cannot be loaded, and fails for drawables with no intrinsic size,
    // where width or height is -1.
    val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    canvas.setBitmap(bitmap)
    // Bounds must be set before drawing or the drawable paints nothing onto the canvas.
    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Same as [toast], for callers that hold a context.
 */
fun toast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, message, duration).show()
}

/**
 * Non-extension form of [Context.getETColor].
 */
@JvmName("getETColorOf")
fun getETColor(context: Context, @ColorRes resId: Int, alpha: Float? = null): Int = context.getETColor(resId, alpha)

/**
 * The context to resolve resources for [owner]: itself, a view's or fragment's context, or
 * [appContext] for anything else (or a detached fragment).
 */
private fun contextOf(owner: Any?): Context = when (owner) {
    is Context -> owner
    is View -> owner.context
    is Fragment -> owner.context ?: getAppContext()
    else -> getAppContext()
}

/**
 * Returns color for the owner's context (see [contextOf])
 * @param alpha 0.0 to 1.0 determines oppacity
 */
@JvmName("etColorOf")
fun etColor(owner: Any?, @ColorRes resId: Int, alpha: Float? = null): Int = contextOf(owner).getETColor(resId, alpha)

/**
 * Returns drawable for the owner's context (see [contextOf])
 * @param tintColor if set drawable will get tinted to this color
 */
@JvmName("etDrawableOf")
fun etDrawable(owner: Any?, @DrawableRes resId: Int, @ColorInt tintColor: Int? = null): Drawable? =
    contextOf(owner).getETDrawable(resId, tintColor)

/**
 * Non-extension form of [Context.getETDrawable].
 */
@JvmName("getETDrawableOf")
fun getETDrawable(context: Context, @DrawableRes resId: Int, @ColorInt tintColor: Int? = null): Drawable? =
    context.getETDrawable(resId, tintColor)

//
// LETS
//

inline fun <T1 : Any, T2 : Any, R : Any> lets(p1: T1?, p2: T2?, block: (T1, T2) -> (R)?): R? {
    // The block runs only when every argument is non-null; a null from the block and a skipped
    // call both return null.
    return if (p1 != null && p2 != null) block(p1, p2) else null
}

/**
 * Receiver form of the two-argument [lets]: `a.lets(b) { a, b -> }`.
 */
@JvmName("letsOn")
inline fun <T1 : Any, T2 : Any, R : Any> T1?.lets(p2: T2?, block: (T1, T2) -> (R)?): R? {
    return if (this != null && p2 != null) block(this, p2) else null
}

inline fun <T1 : Any, T2 : Any, T3 : Any, R : Any> lets(p1: T1?, p2: T2?, p3: T3?, block: (T1, T2, T3) -> (R)?): R? {
    return if (p1 != null && p2 != null && p3 != null) block(p1, p2, p3) else null
}

inline fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any, R : Any> lets(p1: T1?, p2: T2?, p3: T3?, p4: T4?, block: (T1, T2, T3, T4) -> (R)?): R? {
    return if (p1 != null && p2 != null && p3 != null && p4 != null) block(p1, p2, p3, p4) else null
}

inline fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any, R : Any> lets(p1: T1?, p2: T2?, p3: T3?, p4: T4?, p5: T5?, block: (T1, T2, T3, T4, T5) -> (R)?): R? {
    return if (p1 != null && p2 != null && p3 != null && p4 != null && p5 != null) block(p1, p2, p3, p4, p5) else null
}
