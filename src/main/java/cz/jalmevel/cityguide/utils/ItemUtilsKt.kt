/*
 * Extension shortcuts hand ItemFull date formatting and attribute extraction to helpers; for a
 * null item, extractAttrs passes null attributes.
 */
@file:JvmName("ItemUtilsKt")

package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull

fun ItemFull.getDateSubtitleString() = CityguideDateUtils.getFormattedDate(dates)

fun ItemFull?.extractAttrs(vararg types: AttributeType) = AttributeUtils.extractAttrs(this?.attributes, *types)
