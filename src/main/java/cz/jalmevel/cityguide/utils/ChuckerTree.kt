/*
 * A Timber tree that passes only the throwable of ERROR-level logs to Chucker's collector, under
 * the fixed tag "TAG". It drops messages, other priorities, and ERROR logs that have no throwable.
 */
package cz.jalmevel.cityguide.utils

import android.util.Log
import com.chuckerteam.chucker.api.ChuckerCollector
import cz.jalmevel.et_kutils.appContext
import timber.log.Timber

class ChuckerTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        when (priority) {
            Log.ERROR -> {
                t?.let { ChuckerCollector(appContext).onError("TAG", it) }
            }
        }
    }
}
