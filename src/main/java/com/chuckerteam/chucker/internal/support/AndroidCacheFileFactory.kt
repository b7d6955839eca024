package com.chuckerteam.chucker.internal.support

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Creates a unique file inside the current Android [Context] cache directory.
 */
internal class AndroidCacheFileFactory(context: Context) : FileFactory {
    private val fileDir: File = context.cacheDir
    /**
     * The counter starts at zero for each factory instance, so names are unique only among files
     * made by this instance.
     */
    private val uniqueIdGenerator = AtomicLong()

    override fun create(): File = File(fileDir, "chucker-${uniqueIdGenerator.getAndIncrement()}")
}
