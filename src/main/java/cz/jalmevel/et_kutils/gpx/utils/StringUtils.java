/*
 * Provides null-tolerant string checks, trimming, fallback selection, case conversion and number
 * formatting based on DecimalFormat. The emptiness tests all rest on isEmpty, where a String
 * counts as empty when it is null or blank after trimming, while builders and buffers count as
 * empty only when null or of zero length. The varargs checks stop at the first element that
 * decides the result.
 */
package cz.jalmevel.et_kutils.gpx.utils;

import java.text.DecimalFormat;

@Deprecated
public class StringUtils {

    /**
     * These are patterns for fmtNumber: the integer form rounds away all decimals, and the other
     * two always show two or one decimal digits.
     */
    public final static String FMT_NUMBER_INT = "###0";
    public final static String FMT_NUMBER_FLOAT = "###0.00";
    public final static String FMT_NUMBER_FLOAT_ONE = "###0.0";

    public static boolean isOneEmpty(String ... value) {
        for(String string : value) {
            if(isEmpty(string)) return true;
        }
        // With no arguments no element is empty, so the result is false, whereas isAllEmpty and
        // isAllNotEmpty return true in that case.
        return false;
    }

    public static boolean isAllEmpty(String ... value) {
        for(String string : value) {
            if(!isEmpty(string)) return false;
        }
        return true;
    }

    public static boolean isAllNotEmpty(StringBuilder ... values) {
        for(StringBuilder string : values) {
            if(isEmpty(string)) return false;
        }
        return true;
    }

    public static boolean isAllNotEmpty(String ... values) {
        for(String string : values) {
            if(isEmpty(string)) return false;
        }
        return true;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(StringBuilder value) {
        // Unlike the String overload this does not trim, so a builder holding only spaces is not
        // empty.
        if(value == null || value.length() == 0) return true;
        else return false;
    }

    public static boolean isEmpty(StringBuffer value) {
        if(value == null || value.length() == 0) return true;
        else return false;
    }

    public static boolean isNotEmpty(StringBuilder value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(StringBuffer value) {
        return !isEmpty(value);
    }

    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    public static CharSequence trim(CharSequence s) {
        // Unlike trim(String), this overload does not handle null, and a null argument makes
        // s.length() throw. Whitespace is judged by Character.isWhitespace.
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) start++;
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) end--;
        return s.subSequence(start, end);
    }

    public static String nvl(final Object ... values) {
        for(Object object : values) {
            // The first non-null value is returned through its toString, and an empty string is
            // returned when all values are null.
            if(object != null) return object.toString();
        }
        return "";
    }

    public static String nevl(final String ... values) {
        for(String str : values) {
            // Blank strings are skipped, but the chosen string is returned untrimmed, so nevl(" ",
            // " a ") gives " a ".
            if(isNotEmpty(str)) return str;
        }
        return "";
    }

    public static String fmtNumber(final Integer value, final String format) {
        if(value == null) return "";
        // Null formats as an empty string, and digits and separators follow the default locale of
        // the newly created DecimalFormat.
        return decimalFormat(format).format(value);
    }

    public static String fmtNumber(final Short value, final String format) {
        if(value == null) return "";
        return decimalFormat(format).format(value);
    }

    public static String fmtNumber(final Long value, final String format) {
        if(value == null) return "";
        return decimalFormat(format).format(value);
    }

    public static String fmtNumber(final Float value, final String format) {
        if(value == null) return "";
        return decimalFormat(format).format(value);
    }

    public static String fmtNumber(final Double value, final String format) {
        if(value == null) return "";
        return decimalFormat(format).format(value);
    }

    public static DecimalFormat decimalFormat(final String format) {
        return new DecimalFormat(format);
    }

    public static String toUpperCase(final String value) {
        if(value == null) return null;
        return value.toUpperCase();
    }

    public static String toLowerCase(final String value) {
        if(value == null) return null;
        return value.toLowerCase();
    }
}
