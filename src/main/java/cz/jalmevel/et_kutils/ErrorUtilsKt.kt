/*
 * Lets any Throwable reach ErrorUtils.isNetworkUnavailable through a property.
 */
package cz.jalmevel.et_kutils

val Throwable.isNetworkUnavailable: Boolean
    get() = ErrorUtils.isNetworkUnavailable(this)
