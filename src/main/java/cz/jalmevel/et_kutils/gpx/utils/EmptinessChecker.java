/*
 * Null-tolerant checks of collections and argument lists.
 */
package cz.jalmevel.et_kutils.gpx.utils;

import java.util.Collection;

/**
 * Null-safe emptiness checks.
 */
public class EmptinessChecker {

    /**
     * True for a collection that is not null and has at least one element.
     */
    public static boolean isNotEmpty(final Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * True when none of the values is null (and so for no values at all).
     */
    public static boolean isNoneNull(final Object... values) {
        // A null array fails the check.
        if (values == null) return false;
        for (Object value : values) {
            if (value == null) return false;
        }
        return true;
    }
}
