/*
 * Decodes a drawable once and cuts it into a grid of tiles keyed "column;row". get returns null
 * for a missing cell, or for every cell when decoding failed.
 */
package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cz.jalmevel.et_kutils.appContext

class BackgroundImageCut(imageRes: Int, val columns: Int, val rows: Int) {

	val map = HashMap<String, Bitmap>()

	init {
		val bitmap = BitmapFactory.decodeResource(appContext.resources, imageRes)
		if (bitmap != null) {
			splitBitmapNotStretchCetered(bitmap, rows, columns)
		}
	}

	operator fun get(col: Int, row: Int): Bitmap? {
		return map["$col;$row"]
	}

	fun splitBitmap(bitmap: Bitmap, rows: Int, columns: Int) {
		if (columns == 0 || rows == 0) return

		val width = bitmap.width / columns
		val height = bitmap.height / rows

		for (column in 0 until columns) {
			for (row in 0 until rows) {
				val key = "$column;$row"
				val bm = Bitmap.createBitmap(bitmap, column * width, row * height, width, height)
				map[key] = bm
			}
		}
	}

	fun splitBitmapNotStretchCetered(bitmap: Bitmap, rows: Int, columns: Int) {
		if (columns == 0 || rows == 0) return

		val height = bitmap.height / rows
		val widthRows = Math.min(height * columns, bitmap.width)
		val width = widthRows / columns
		// Tiles are as wide as they are tall unless the image is too narrow, and the grid is
		// centred horizontally. For a 1000x400 image with 2 rows and 3 columns: height 200,
		// widthRows min(600,1000)=600, width 200, start 200.
		val start = (bitmap.width - widthRows) / 2

		for (column in 0 until columns) {
			for (row in 0 until rows) {
				val key = "$column;$row"
				val bm = Bitmap.createBitmap(bitmap, column * width + start, row * height, width, height)
				map[key] = bm
			}
		}
	}
}
