/*
 * Renders map markers into bitmaps. Thumbnail/icon markers and text pins come from inflated
 * layouts that are filled in, drawn off-screen by a SymbolGenerator and given a gray halo.
 * Container pins are a pie of colored slices, cut to a pin-shaped mask, haloed and cropped to
 * their opaque bounds. Each call builds new bitmaps and shares no state.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.fragment.MapBoxMapFragment
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getETBitmap
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getDp

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

class MapUtils {
    companion object {

        /**
         * A non-blank thumbnailUrl is loaded through PreparatorUtils and shown as is. Otherwise
         * the icon for iconUrl is tinted with color and padded by the c.iconMapInset values passed
         * through getDp. In both cases the frame is tinted with color before rendering.
         */
        fun getBasicMarkerBitmap(context: Context, item: MPItem, iconUrl: String?, color: Int = getETColor(context, R.color.colorPrimary)): Bitmap {

            val marker: View = LayoutInflater.from(context).inflate(R.layout.marker_layout, null)

            val thumbUrl = item.thumbnailUrl
            if (thumbUrl.isNullOrBlank()) {
                marker.findViewById<CircleImageView>(R.id.imageThumb).setPadding(
                    c.iconMapInset[0].getDp(),
                    c.iconMapInset[1].getDp(),
                    c.iconMapInset[2].getDp(),
                    c.iconMapInset[3].getDp()
                )
                marker.findViewById<CircleImageView>(R.id.imageThumb)
                    .setImageDrawable(Icon(iconUrl).apply { tint = color }.getDrawable())
            } else {
                // The loader may return a Bitmap or a File. A File is decoded synchronously on the
                // calling thread, and any other type leaves the layout's own image in place.
                val image = PreparatorUtils.getImageToLoadByGlide(thumbUrl)
                if (image is Bitmap)
                    marker.findViewById<CircleImageView>(R.id.imageThumb).setImageBitmap(image)
                else if (image is File)
                    marker.findViewById<CircleImageView>(R.id.imageThumb).setImageBitmap(
                        BitmapFactory.decodeFile(image.absolutePath)
                    )
            }
            ImageViewCompat.setImageTintList(marker.findViewById<AppCompatImageView>(R.id.markerFrame), ColorStateList.valueOf(color))
            return doHighlightImage(MapBoxMapFragment.SymbolGenerator.generate(marker))

        }

        /**
         * Same steps as the MPItem overload, except the thumbnail comes from item.thumbnailPath; a
         * null thumbnailPath counts as blank.
         */
        fun getBasicMarkerBitmap(context: Context, item: Item, iconUrl: String?,
                                 color: Int = getETColor(context, R.color.colorPrimary)): Bitmap {

            val marker: View = LayoutInflater.from(context).inflate(R.layout.marker_layout, null)

            val thumbUrl = item.thumbnailPath?.value
            if (thumbUrl.isNullOrBlank()) {
                marker.findViewById<CircleImageView>(R.id.imageThumb).setPadding(
                    c.iconMapInset[0].getDp(),
                    c.iconMapInset[1].getDp(),
                    c.iconMapInset[2].getDp(),
                    c.iconMapInset[3].getDp()
                )
                marker.findViewById<CircleImageView>(R.id.imageThumb)
                    .setImageDrawable(Icon(iconUrl).apply { tint = color }.getDrawable())
            } else {
                val image = PreparatorUtils.getImageToLoadByGlide(thumbUrl)
                if (image is Bitmap)
                    marker.findViewById<CircleImageView>(R.id.imageThumb).setImageBitmap(image)
                else if (image is File)
                    marker.findViewById<CircleImageView>(R.id.imageThumb).setImageBitmap(
                        BitmapFactory.decodeFile(image.absolutePath)
                    )
            }
            ImageViewCompat.setImageTintList(marker.findViewById<AppCompatImageView>(R.id.markerFrame), ColorStateList.valueOf(color))
            return doHighlightImage(MapBoxMapFragment.SymbolGenerator.generate(marker))

        }

        /**
         * Resolves both color resources to color ints and delegates.
         */
        fun getStringBitmap(context: Context, text: String, @ColorRes pinColorRes: Int = R.color.gray,
                            @ColorRes textColorRes: Int = R.color.white) =
                getStringBitmapFromColor(context, text, etColor(pinColorRes), etColor(textColorRes))

        /**
         * The text and its color go into the layout's TextView, and the pin image is built from
         * pin_final with pinColor.
         */
        fun getStringBitmapFromColor(context: Context, text: String, pinColor: Int = etColor(R.color.gray),
                                     textColor: Int = etColor(R.color.white)): Bitmap {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_text_pin, null)
            view.findViewById<TextView>(R.id.textView).apply { this.text = text }
            view.findViewById<TextView>(R.id.textView).setTextColor(textColor)
            view.findViewById<AppCompatImageView>(R.id.pinImageView)
                    .setImageDrawable(view.etDrawable(R.drawable.pin_final, pinColor))
            return doHighlightImage(SymbolGenerator.generate(view))
        }


        /**
         * Returns a new bitmap the size of src with a gray halo about 2 dp wide behind its opaque
         * pixels. Halo parts outside src's bounds are clipped, and src is not recycled.
         */
        fun doHighlightImage(src: Bitmap): Bitmap {
            val shadowColor = Color.GRAY
            val shadowSize = 2f.getDp()

            val bmOut = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmOut)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            val ptBlur = Paint()
            ptBlur.maskFilter = BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.SOLID)
            val offsetXY = IntArray(2)
            // extractAlpha with a SOLID blur returns src's alpha grown by the blur. offsetXY
            // receives where to draw it so it lines up with src, and ptAlphaColor paints it gray.
            val bmAlpha = src.extractAlpha(ptBlur, offsetXY)
            val ptAlphaColor = Paint()
            ptAlphaColor.color = shadowColor
            canvas.drawBitmap(bmAlpha, offsetXY[0].toFloat(), offsetXY[1].toFloat(), ptAlphaColor)
            bmAlpha.recycle()

            canvas.drawBitmap(src, 0f, 0f, null)

            return bmOut
        }



        object SymbolGenerator {

            /**
             * UNSPECIFIED lets the view take its wanted size. Bitmap.createBitmap throws for a
             * zero width or height, so the view must measure to a non-empty size.
             */
            internal fun generate(view: View): Bitmap {
                val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                view.measure(measureSpec, measureSpec)

                val measuredWidth = view.measuredWidth
                val measuredHeight = view.measuredHeight

                view.layout(0, 0, measuredWidth, measuredHeight)
                val r = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
                r.eraseColor(Color.TRANSPARENT)
                val canvas = Canvas(r)
                view.draw(canvas)
                return r
            }
        }


        /**
         * Splits on single spaces and maps each token: "a b" gives two entries, "a  b" three with
         * an empty middle token, and "" one.
         */
        fun getContainersTypeFromStringValue(stringVal: String): ArrayList<ContainerType> {
            val result = arrayListOf<ContainerType>()
            stringVal.split(" ").forEach {
                result.add(ContainerType.getTypeByStr(it))
            }
            return result
        }


        /**
         * Draws one equal slice per container, clockwise from the top (270°), then masks, haloes
         * and crops the result. Returns null when nothing opaque remains.
         */
        fun getContainerBitmap(containers: List<String>): Bitmap? {
            val containersArray = arrayListOf<ContainerValue>()

            containers.forEach {
                val cont = ContainerType.getTypeByStr(it)
                containersArray.add(ContainerValue(cont.color, 1))
            }

            // The mask's size fixes the size of the pie bitmap and of the masked result.
            val maskBitmap = appContext.getETBitmap(R.drawable.pin_container_final_2)
            val conf = Bitmap.Config.ARGB_8888
            val bmp = Bitmap.createBitmap(maskBitmap.width, maskBitmap.height, conf) // this creates a MUTABLE bitmap
            val canvas = Canvas(bmp)

            var sum = 0
            containersArray.forEach {
                sum += it.slice
            }

            val paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            paint.style = Paint.Style.FILL_AND_STROKE
            var start = 270f
            containersArray.forEachIndexed { index, containerValue ->
                paint.color = containerValue.color
                // Every slice is 1, so the sweep is 360/n: with 3 containers each slice spans
                // 120°, with starts at 270, 390 and 510. With an empty list the loop never runs,
                // so a sum of 0 is never divided by.
                val sweep = 360f / sum * containerValue.slice
                // The float-bounds drawArc overload exists from API 21; on older versions no slice
                // is drawn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    canvas.drawArc(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat(), start, sweep, true, paint)
                start += sweep
            }
            val maskedBitmap = maskingImage(bmp, maskBitmap)

            val shadowBitmap = doHighlightImage(maskedBitmap)

            val cropedBitmap = cropBitmapTransparency(shadowBitmap)

            return cropedBitmap
        }

        /**
         * Scans every pixel for the bounding box of pixels with alpha above 0. For example, opaque
         * pixels only in columns 3..7 and rows 2..9 give a 5×8 crop at (3,2). A fully transparent
         * bitmap keeps xMax at -1 and yields null.
         */
        fun cropBitmapTransparency(sourceBitmap: Bitmap): Bitmap? {
            var xMin = sourceBitmap.width
            var yMin = sourceBitmap.height
            var xMax = -1
            var yMax = -1

            for (y in 0 until sourceBitmap.height) {
                for (x in 0 until sourceBitmap.width) {
                    val alpha = sourceBitmap.getPixel(x, y).shr(24).and(0xFF)
                    if (alpha > 0) {   // pixel is not 100% transparent
                        if (x < xMin)
                            xMin = x
                        if (x > xMax)
                            xMax = x
                        if (y < yMin)
                            yMin = y
                        if (y > yMax)
                            yMax = y
                    }
                }
            }
            return if ((xMax >= xMin) && (yMax >= yMin)) {
                Bitmap.createBitmap(sourceBitmap, xMin, yMin, xMax-xMin+1, yMax-yMin+1)
            } else null
        }

        /**
         * DST_IN keeps the already drawn s only where mask has alpha, scaled by it, which cuts s
         * to the mask's shape. s is drawn unscaled at the origin, so it should match the mask's
         * size.
         */
        private fun maskingImage(s: Bitmap, mask: Bitmap): Bitmap {
            val result = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
            val mCanvas = Canvas(result)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

            mCanvas.drawBitmap(s, 0f, 0f, null)
            mCanvas.drawBitmap(mask, 0f, 0f, paint)

            paint.xfermode = null

            return result
        }
    }

    /**
     * One pie slice: a color int and its weight relative to the sum of all weights.
     */
    data class ContainerValue(var color: Int, var slice: Int)
}
