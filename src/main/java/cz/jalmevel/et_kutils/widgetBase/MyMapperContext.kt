/*
 * Maps widget class names to view types and back through one growing list whose index is the type.
 */
package cz.jalmevel.et_kutils.widgetBase

/**
 * Gives every widget class its own view type: the type is the index at which the class name was
 * first registered, so one adapter keeps the same type for a class for its whole life.
 */
class MyMapperContext {

    private val classNames = mutableListOf<String>()

    fun register(className: String) {
        if (!classNames.contains(className)) {
            classNames.add(className)
        }
    }

    /**
     * Registers the class first when it is new, so every widget gets a type.
     */
    fun getViewMapperType(className: String): Int {
        register(className)
        // E.g. after "A" and "B" are registered, "A" gives 0 and a new "C" gives 2.
        return classNames.indexOf(className)
    }

    fun getWidgetClassName(viewType: Int): String = classNames[viewType]
}
