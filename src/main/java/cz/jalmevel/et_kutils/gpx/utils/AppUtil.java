/*
 * Converts a list of integer elevations to a comma-separated string and back, so the two methods
 * form a round trip such as [120, 135] to "120,135" and back.
 */
package cz.jalmevel.et_kutils.gpx.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@Deprecated
public class AppUtil {

    public static String serializeElevations(List<Integer> elevations) {
        StringBuilder b = new StringBuilder();
        // A null or empty list yields an empty string, and the comma goes only between values,
        // never after the last one.
        if (EmptinessChecker.isNotEmpty(elevations)) {
            for (Integer elevation : elevations) {
                if (b.length() > 0) b.append(",");
                b.append(elevation);
            }
        }
        return b.toString();
    }

    public static List<Integer> deserializeElevations(String elevationsString) {
        List<Integer> elevations = new ArrayList<>();
        if (StringUtils.isNotEmpty(elevationsString)) {
            Scanner scanner = new Scanner(elevationsString);
            scanner.useDelimiter(",");
            while(scanner.hasNextInt()) elevations.add(scanner.nextInt());
            scanner.close();
        }
        return elevations;
    }
}
