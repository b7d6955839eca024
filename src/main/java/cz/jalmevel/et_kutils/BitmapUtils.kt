package cz.jalmevel.et_kutils

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

/**
 * Returns bitmap that has applied circular mask, retains only inner part
 */
fun Bitmap.getCroppedBitmap(): Bitmap = BitmapUtils.getCroppedBitmap(this)

object BitmapUtils {

    /**
     * Returns a copy of the bitmap masked by the largest circle centred in it; the corners are
     * transparent.
     */
    fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, minOf(bitmap.width, bitmap.height) / 2f, paint)
        // SRC_IN keeps the source pixels only where the circle was drawn.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Returns a bitmap [size] px larger on each side with a soft dark shadow of the image's
     * shape under it, offset half the size downwards.
     */
    fun doShadow(bitmap: Bitmap, size: Int): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width + 2 * size, bitmap.height + 2 * size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        // The shadow is the image's alpha channel, blurred and tinted.
        val blurPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            maskFilter = BlurMaskFilter(size.toFloat(), BlurMaskFilter.Blur.NORMAL)
        }
        val offset = IntArray(2)
        val shadow = bitmap.extractAlpha(blurPaint, offset)
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0x80, 0, 0, 0) }
        canvas.drawBitmap(shadow, (size + offset[0]).toFloat(), (size + offset[1] + size / 2).toFloat(), shadowPaint)
        shadow.recycle()

        canvas.drawBitmap(bitmap, size.toFloat(), size.toFloat(), null)
        return output
    }
}
