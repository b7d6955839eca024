package cz.jalmevel.et_kutils

import android.graphics.Bitmap

/**
 * Returns bitmap that has applied circular mask, retains only inner part
 */
fun Bitmap.getCroppedBitmap(): Bitmap = BitmapUtils.getCroppedBitmap(this)
