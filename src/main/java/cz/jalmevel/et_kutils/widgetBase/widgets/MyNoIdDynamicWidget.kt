/*
 * Gives each subclass instance a fresh id from a shared synchronized counter, along with an empty
 * string key.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

/**
 * A widget with no id of its own: each instance gets a new one, so the list tells every instance
 * apart.
 */
abstract class MyNoIdDynamicWidget<T : MyDynamicWidget.DynamicViewHolder> : MyDynamicWidget<T>(nextId(), "") {

    companion object {
        private var lastId = 0L

        @Synchronized
        private fun nextId(): Long = ++lastId
    }
}
