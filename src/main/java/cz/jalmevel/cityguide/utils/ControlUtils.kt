/*
 * Two inline helpers find controls in a list by comparing each Control.type with a ControlType's
 * value: withFirst passes the first match to its block, and ifFirst only checks that a match
 * exists.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.preparator.Control

/**
 * Runs block with the first control of the type, if the list has one.
 */
inline fun <T : Control> List<T>.withFirst(type: ControlType, block: (T) -> Unit) {
    firstOrNull { it.type == type.value }?.let(block)
}

/**
 * Runs block once if the list has a control of the type.
 */
inline fun <T : Control> List<T>.ifFirst(type: ControlType, block: () -> Unit) {
    if (any { it.type == type.value }) block()
}
