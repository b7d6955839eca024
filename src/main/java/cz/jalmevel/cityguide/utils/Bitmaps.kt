/*
 * Combines a map pin and a rotated direction arrow into one bitmap. The pin is offset inside a
 * larger canvas, and the arrow is centred over the whole canvas. Returns null when the arrow
 * drawable cannot be loaded.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.etBitmap

class Bitmaps {

    companion object {

        fun mergePinDirection(pin: Bitmap, direction:Float): Bitmap? {
            // For example, a 40×60 pin gives a difference of 20 and an 80×80 canvas, with the pin
            // drawn at (20,20).
            val diff_width_height = pin.height - pin.width
            val bmp = Bitmap.createBitmap(
                pin.width+diff_width_height*2,
                pin.height+diff_width_height,
                pin.config
            )
            val arrow = etBitmap(R.drawable.direction)

            arrow?.let {
                val canvas = Canvas(bmp)

                val matrix = Matrix()
                matrix.postRotate(direction)

                canvas.drawBitmap(pin, diff_width_height.toFloat(), diff_width_height.toFloat(), null)
                // Rotating with a matrix enlarges the arrow's bounding box, and the centring below
                // uses that new size.
                val resArrow = Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)

                // center the rotated arrow in the result
                canvas.drawBitmap(resArrow, (bmp.width.toFloat()-resArrow.width.toFloat())/2, (bmp.height.toFloat()-resArrow.height.toFloat())/2, null)


                return bmp
            }
            return null
        }

    }


}
