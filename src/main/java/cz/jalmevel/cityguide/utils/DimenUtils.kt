package cz.jalmevel.cityguide.utils

import androidx.annotation.DimenRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Dimension resource in pixels, callable from anywhere (like etColor).
 */
fun Any.etDimen(@DimenRes resId: Int): Float = appContext.resources.getDimension(resId)

/**
 * Dimension resource in pixels for a widget being set up.
 */
fun etDimen(widget: MyDynamicWidget<*>, @DimenRes resId: Int): Float = widget.etDimen(resId)
