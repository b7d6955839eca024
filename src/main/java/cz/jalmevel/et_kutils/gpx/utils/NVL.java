/*
 * Unboxes nullable Short and Integer values to int with a default that is zero unless one is
 * given, optionally returning the result as text, and picks the first non-null of several values.
 */
package cz.jalmevel.et_kutils.gpx.utils;

@Deprecated
public class NVL {

    public static String shortValueAsString(final Short value) {
        return String.valueOf(shortValue(value));
    }

    public static String intValueAsString(final Integer value) {
        return String.valueOf(intValue(value));
    }

    public static String intValueAsString(final Integer value, final int defaultValue) {
        return String.valueOf(intValue(value, defaultValue));
    }

    public static int shortValue(final Short value) {
        return shortValue(value, 0);
    }

    public static int shortValue(final Short value, final int defaultValue) {
        // A null Short gives the default, so shortValueAsString(null) returns "0".
        if(value == null) return defaultValue;
        return value;
    }

    public static int intValue(final Integer value) {
        return intValue(value, 0);
    }

    public static int intValue(final Integer value, final int defaultValue) {
        if(value == null) return defaultValue;
        return value;
    }

    public static <T> T nvl(final T ... values) {
        for(T t : values) {
            if(t != null) return t;
        }
        // Returns null when every argument is null or when no argument is passed.
        return null;
    }
}
