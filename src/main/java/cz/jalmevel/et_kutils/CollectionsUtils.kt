package cz.jalmevel.et_kutils

/**
 * Performs add only for not null values
 * @return returns true if added, otherwise null
 */
inline fun <E: Any> MutableList<E>.addNotNull(element: E?): Boolean? {
    return if (element != null) {
        // The inner return exits the function directly with the result of add.
        return add(element)
    } else {
        null
    }
}

/**
 * Performs add only for not null values
 * @return returns Unit if added, otherwise null
 */
inline fun <E: Any> MutableList<E>.addNotNull(index: Int, element: E?): Unit? {
    // Yields Unit when the element is inserted and null when skipped; an out-of-range index still
    // throws.
    return if (element != null) {
        add(index, element)
    } else {
        null
    }
}
