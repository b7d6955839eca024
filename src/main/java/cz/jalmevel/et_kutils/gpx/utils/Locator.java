/*
 * Keeps a static current position, builds Android Location objects from coordinate pairs, measures
 * distances from that position and formats coordinates and distances as text. The distance methods
 * that take a single point read the stored latitude and longitude through getCurrentLocation, and
 * they return null while either coordinate is unset. Distance formatting picks metres or
 * kilometres and leaves the number formatting to StringUtils.fmtNumber.
 */
package cz.jalmevel.et_kutils.gpx.utils;

import android.location.Criteria;
import android.location.Location;
import android.os.Build;

@Deprecated
public class Locator {
    /**
     * This is the shared position read by the getters, and both coordinates must be non-null for
     * getCurrentLocation to return a Location.
     */
    private static Double latitude = null;
    private static Double longitude = null;
    private static Object requirer = null;

    public static Double getCurrentLatitude() {
        return latitude;
    }

    public static Double getCurrentLongitude() {
        return longitude;
    }

    public static Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE); //set up the accuracy for which we want to ask for coordinates
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT); //set up the power consumption requirements
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        if(Build.VERSION.SDK_INT >= 9) { //those methods are available only from this version of android API
            criteria.setSpeedAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
            criteria.setBearingAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
        }
        return criteria;
    }

    public static Location getCurrentLocation() {
        Double longitude = getCurrentLongitude();
        Double latitude  = getCurrentLatitude();

        if(longitude != null && latitude != null) {
            return location(longitude, latitude);
        }
        return null;
    }

    public static String formatGEO(final double point) {
        return String.valueOf(point).replace(",", ".");
    }

    public static String formatGEO(final double point, final int length)
    {
        // The pattern takes exactly length decimals from a run of thirteen zeros, so length must
        // be between 0 and 13 or substring throws. Length 3 gives "###0.000", which turns
        // 50.0877123 into "50.088". DecimalFormat uses the default locale's decimal separator, and
        // the replace turns a comma back into a dot.
        return StringUtils.fmtNumber(Double.valueOf(point), "###0." + "0000000000000".substring(0, length)).replace(",", ".");
    }

    public static String fmtDistance(final Float distanceInMetters) {
        return fmtDistance(distanceInMetters, StringUtils.FMT_NUMBER_INT);
    }

    public static String fmtDistance(final Float distanceInMetters, final String format) {
        if(distanceInMetters == null) return "";
        // Values under 1000 are shown in metres and the rest in kilometres. With the integer
        // format 850 gives "850 m", while 1500 becomes 1.5 km, which "###0" rounds half-even to "2
        // km".
        if(distanceInMetters < 1000) return fmtDistanceM(distanceInMetters, format);
        else return fmtDistanceKM(distanceInMetters, format);
    }

    public static String fmtDistanceKM(final Float distanceInMetters) {
        return fmtDistanceKM(distanceInMetters, StringUtils.FMT_NUMBER_INT);
    }

    public static String fmtDistanceKM(final Float distanceInMetters, final String format)
    {
        if(distanceInMetters == null) return "";
        return StringUtils.fmtNumber(m2km(distanceInMetters), format) + " km";
    }

    public static String fmtDistanceM(final Float distanceInMetters) {
        return fmtDistanceM(distanceInMetters, StringUtils.FMT_NUMBER_INT);
    }

    public static String fmtDistanceM(final Float distanceInMetters, final String format)
    {
        if(distanceInMetters == null) return "";
        return StringUtils.fmtNumber(distanceInMetters, format) + " m";
    }

    public static Location location(final Double longitude, final Double latitude) {
        // Null coordinates throw here, whereas the distance overloads check for null first and
        // return null instead.
        if(longitude == null || latitude == null) throw new IllegalArgumentException("longitude and latitude must be both defined [" + longitude + "," + latitude + "]");

        Location location = new Location("");

        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }

    public static Location location(final Float longitude, final Float latitude) {
        if(longitude == null || latitude == null) throw new IllegalArgumentException("longitude and latitude must be both defined [" + longitude + "," + latitude + "]");

        return location(Double.valueOf(longitude), Double.valueOf(latitude));
    }

    public static float distance(Location location1, Location location2) {
        // Location.distanceTo returns the distance in metres as a float, which is the unit the
        // formatting methods above expect.
        return location1.distanceTo(location2);
    }

    public static Float distance(Location location) {
        Location curr = getCurrentLocation();
        // With no stored position there is no distance, and this is signalled by null rather than
        // by zero.
        if(curr == null) return null;

        return distance(curr, location);
    }

    public static Float distance(final Double longitude, final Double latitude) {
        if(longitude == null || latitude == null) return null;
        return distance(location(longitude, latitude));
    }

    public static Float distance(final Float longitude, final Float latitude) {
        if(longitude == null || latitude == null) return null;
        return distance(location(Double.valueOf(longitude), Double.valueOf(latitude)));
    }

    public static Float m2km(final Float meters) {
        if(meters == null) return null;
        // A Float divided by an int stays a float division, so 1500 becomes 1.5 rather than 1.
        return meters / 1000;
    }

    public static Float km2m(final Float kilometers) {
        if(kilometers == null) return null;
        return kilometers * 1000;
    }
}
