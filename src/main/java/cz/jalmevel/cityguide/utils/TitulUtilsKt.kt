/*
 * Exposes both TitulUtils strippers as String extensions under the Java class name TitulUtilsKt.
 */
@file:JvmName("TitulUtilsKt")

package cz.jalmevel.cityguide.utils

fun String.ignoreTituls(): String {
    return TitulUtils.ignoreTituls(this)
}

fun String.ignoreEvidencniCislo(): String {
    return TitulUtils.ignoreEvidencniCislo(this)
}
