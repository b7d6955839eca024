package cz.jalmevel.et_kutils

import android.content.Context

/**
 * The same context as [appContext], for callers that read it as a function.
 */
fun getAppContext(): Context = appContext
