/*
 * Lets callers write Floats[resId] to read a resource value as a float; references are resolved
 * first.
 */
package cz.jalmevel.cityguide.utils

import android.util.TypedValue
import cz.jalmevel.et_kutils.appContext

class Floats {
    companion object{
        operator fun get(res: Int): Float {
            val outValue = TypedValue()
            appContext.resources.getValue(res, outValue, true)
            return outValue.float
        }
    }
}
