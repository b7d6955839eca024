package cz.jalmevel.cityguide.utils

import android.graphics.drawable.Drawable
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETDrawable

/**
 * The icon shown when an icon url cannot be resolved.
 */
fun defaultIconInitializer(): Drawable = appContext.getETDrawable(R.drawable.icon_default)!!
