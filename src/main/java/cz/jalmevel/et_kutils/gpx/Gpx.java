/*
 * Holds a GPX track as a three-level tree of treks, segments and points, and derives figures from
 * it. GpxXmlHandler fills the tree through the add methods, which append to the last trek and the
 * last segment and create either one when it is missing. The static helpers walk the tree in
 * document order: treks, then segments, then points. From that walk they compute distance, elapsed
 * time, climb and descent, elevations, point count, serialized coordinates, the first and last
 * located points, and the distance still left from a user's position. parseGpx decodes a file or
 * stream as UTF-8 and hands it to GpxXmlHandler. revert reverses the live lists in place, so every
 * later walk runs backwards.
 */
package cz.jalmevel.et_kutils.gpx;

import android.location.Location;
import android.util.Log;

import cz.jalmevel.et_kutils.gpx.utils.AppUtil;
import cz.jalmevel.et_kutils.gpx.utils.EmptinessChecker;
import cz.jalmevel.et_kutils.gpx.utils.IOUtils;
import cz.jalmevel.et_kutils.gpx.utils.Locator;
import cz.jalmevel.et_kutils.gpx.utils.NVL;
import cz.jalmevel.et_kutils.gpx.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Gpx implements Serializable {

    private static final String TAG = Gpx.class.getSimpleName();

    private static final long serialVersionUID = -4331806304702131642L;

    /**
     * Compared with Location.getAccuracy(), which Android reports in meters. Path points above
     * this accuracy are ignored by countDistanceLeftToFinish.
     */
    private static final int LOCATION_ACCURACY_LIMIT = 20;
    /**
     * Radius, in the units Locator.distance returns, within which a path point counts as reached
     * by the user in countDistanceLeftToFinish.
     */
    private static final int DISTANCE_TO_PATH = 50;

    /**
     * Fallback elevation source for countGoUpGoDown, used when the points give fewer than two
     * usable elevations. It is decoded by AppUtil.deserializeElevations into integers.
     */
    private String serializedElevations;
    private String name;
    /**
     * Stored value only; nothing in this class fills duration or distance from countTime or
     * countDistance.
     */
    private Long duration;
    private Long distance;
    private String description;
    /**
     * Final and handed out directly by getTreks, so callers and revert change this Gpx itself.
     */
    private final LinkedList<GpxTrek> treks = new LinkedList<>();

    public String getSerializedElevations() {
        return serializedElevations;
    }

    public void setSerializedElevations(String serializedElevations) {
        this.serializedElevations = serializedElevations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getDistance() {
        return distance;
    }

    public void setDistance(Long distance) {
        this.distance = distance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Appends at the end, so later segments and points go into this trek.
     */
    public void addTrek(GpxTrek trek) {
        treks.add(trek);
    }

    /**
     * Creates a trek first when there is none, so a segment never needs an explicit trek.
     */
    public void addTrekSegment(GpxTrekSegment segment) {
        getLastTrek().trekSegments.add(segment);
    }

    /**
     * Adds straight to the list and not through GpxTrekSegment.addPoint, so the segment's running
     * distance is left unchanged during parsing.
     */
    public void addTrekPoint(GpxTrekPoint point) {
        getLastSegment().trekPoints.add(point);
    }

    /**
     * Needs a point in the last segment. On an empty segment LinkedList.getLast throws
     * NoSuchElementException. addTime below has the same precondition.
     */
    public void addEle(double ele) {
        getLastSegment().trekPoints.getLast().setEle(ele);
    }

    public void addTime(long timestamp) {
        getLastSegment().trekPoints.getLast().setTimestamp(timestamp);
    }

    /**
     * Keeps the first name seen. Once name is non-empty according to StringUtils.isEmpty, later
     * calls change nothing.
     */
    public void addFirstName(String firstName) {
        if (StringUtils.isEmpty(name)) name = firstName;
    }

    private GpxTrek getLastTrek() {
        if (treks.isEmpty())
            addTrek(new GpxTrek());
        return this.treks.getLast();
    }

    /**
     * Calls getLastTrek a second time after addTrekSegment. Both calls return the same trek,
     * because only a segment was appended.
     */
    private GpxTrekSegment getLastSegment() {
        GpxTrek gpxTrek = getLastTrek();
        if (gpxTrek.trekSegments.isEmpty())
            addTrekSegment(new GpxTrekSegment());
        return getLastTrek().trekSegments.getLast();
    }

    public LinkedList<GpxTrek> getTreks() {
        return treks;
    }

    /**
     * Reverses the order of treks, then the segments in each trek, then the points in each
     * segment, so the last point of the document becomes the first. Timestamps are untouched, so
     * countTime on a reverted track sees the later time first, and its clamp to zero returns 0.
     */
    public static void revert(Gpx gpx) {
        if (gpx != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                Collections.reverse(gpx.getTreks());
                for (GpxTrek gpxTrek : gpx.getTreks()) {
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        Collections.reverse(gpxTrek.getTrekSegments());
                        for (GpxTrekSegment gpxTrekSegment : gpxTrek.getTrekSegments()) {
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                Collections.reverse(gpxTrekSegment.getTrekPoints());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first point in walk order that has both coordinates. It returns null for a null
     * gpx or when no point has both.
     */
    public static GpxTrekPoint loadInitialTrekPoint(Gpx gpx) {
        if (gpx != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                for (GpxTrek gpxTrek : gpx.getTreks()) {
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        for (GpxTrekSegment gpxTrekSegment : gpxTrek.getTrekSegments()) {
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                for (GpxTrekPoint gpxTrekPoint : gpxTrekSegment.getTrekPoints()) {
                                    if (gpxTrekPoint.getLatitude() != null && gpxTrekPoint.getLongitude() != null) {
                                        return gpxTrekPoint;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mirror of loadInitialTrekPoint: it walks every level from its last index down to 0 and
     * returns the last point that has both coordinates.
     */
    public static GpxTrekPoint loadLastTrekPoint(Gpx gpx) {
        if (gpx != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                for (int iTrek = gpx.getTreks().size() - 1; iTrek >= 0; iTrek--) {
                    GpxTrek gpxTrek = gpx.getTreks().get(iTrek);
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        for (int iTrekSegment = gpxTrek.getTrekSegments().size() - 1; iTrekSegment >= 0; iTrekSegment--) {
                            GpxTrekSegment gpxTrekSegment = gpxTrek.getTrekSegments().get(iTrekSegment);
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                for (int iTrekPoint = gpxTrekSegment.getTrekPoints().size() - 1; iTrekPoint >= 0; iTrekPoint--) {
                                    GpxTrekPoint gpxTrekPoint = gpxTrekSegment.getTrekPoints().get(iTrekPoint);
                                    if (gpxTrekPoint.getLatitude() != null && gpxTrekPoint.getLongitude() != null) {
                                        return gpxTrekPoint;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses gpx data from a file.
     *
     * @param file File containing gpx data.
     * @return Gpx data from the given file; null if an error occurs or file is null
     */
    public static Gpx parseGpx(File file) throws Throwable {
        // A null file gives null before anything is opened.
        if (file == null) return null;
        // Every Exception gives null, both a missing file and a parse error rethrown by the stream
        // overload. Throwables that are not Exceptions still propagate.
        try {
            InputStream stream = new FileInputStream(file);
            return parseGpx(stream, file.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses gpx data from the given input stream.
     *
     * @param instream The input stream from which to get the data.
     * @return GPX data from the given stream; null when the stream is null.
     */
    public static Gpx parseGpx(InputStream instream, String logString) throws Throwable {
        // A null stream gives null without parsing.
        if (instream != null) {
            Reader reader = null;
            try {
                // Always decoded as UTF-8, whatever encoding the XML declaration names.
                reader = new BufferedReader(new InputStreamReader(instream, "utf-8"));
                return GpxXmlHandler.parseGpxXml(reader);
            } catch (Exception e) {
                try {
                    // Reads what is left of the stream after the parser stopped, in 1024-char
                    // chunks. The loop stops once more than 3000 chars are held, for example after
                    // three chunks, at 3072.
                    char[] buffer = new char[1024];
                    StringBuilder errorRead = new StringBuilder();
                    Reader in = new InputStreamReader(instream, "utf-8");
                    int rsz;
                    while ((rsz = in.read(buffer, 0, buffer.length)) >= 0) {
                        errorRead.append(buffer, 0, rsz);
                        if (errorRead.length() > 3000) {
                            break;
                        }
                    }
                    errorRead.toString();
                } catch (Throwable th) {
                    // Only a failure of this extra read is logged here, tagged with logString. The
                    // original parse exception is rethrown either way.
                    Log.i(TAG, "Error while logging GPX error " + logString, th);
                }
                throw e;
            } finally {
                // Runs on both success and failure. BufferedReader.close also closes the wrapped
                // reader and stream.
                IOUtils.closeSilently(reader);
            }
        }
        return null;
    }

    public static List<Double> readElevations(Gpx gpx) {
        List<Double> eles = new ArrayList<>();
        if (gpx != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                for (GpxTrek gpxTrek : gpx.getTreks()) {
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        for (GpxTrekSegment gpxTrekSegment : gpxTrek.getTrekSegments()) {
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                for (GpxTrekPoint gpxTrekPoint : gpxTrekSegment.getTrekPoints()) {
                                    // Math.max(|ele|, 0.005) > 0.01 holds exactly when |ele| >
                                    // 0.01. Zero and near-zero values are therefore treated as
                                    // missing: 0.0 gives 0.005 and is dropped, while -12.3 is
                                    // kept.
                                    if (gpxTrekPoint.getEle() != null && Math.max(Math.abs(gpxTrekPoint.getEle()), 0.005) > 0.01) {
                                        eles.add(gpxTrekPoint.getEle());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return eles;
    }

    public static String serializeCoordinates(Gpx gpx) {
        // Locale.ENGLISH forces '.' as the decimal separator, so the ',' delimiters stay
        // unambiguous. Each value gets six fraction digits, for example 14.42 becomes "14.420000".
        DecimalFormat FORMATTER = new DecimalFormat("###0.000000", new DecimalFormatSymbols(Locale.ENGLISH));
        StringBuilder b = new StringBuilder();
        if (gpx != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                for (GpxTrek gpxTrek : gpx.getTreks()) {
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        for (GpxTrekSegment gpxTrekSegment : gpxTrek.getTrekSegments()) {
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                for (GpxTrekPoint gpxTrekPoint : gpxTrekSegment.getTrekPoints()) {
                                    // Skips points that lack either coordinate. The result is a
                                    // flat "lat,lon,lat,lon" string, and it is empty when there
                                    // are no such points.
                                    if (EmptinessChecker.isNoneNull(gpxTrekPoint.getLatitude(), gpxTrekPoint.getLongitude())) {
                                        // The comma goes only between pairs, never before the
                                        // first one.
                                        if (b.length() > 0) b.append(",");
                                        b.append(FORMATTER.format(gpxTrekPoint.getLatitude()));
                                        b.append(",");
                                        b.append(FORMATTER.format(gpxTrekPoint.getLongitude()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return b.toString();
    }

    /**
     * Finds the path point nearest the user within DISTANCE_TO_PATH and sums the legs from it to
     * the end of the track. For example, with points P1 to P5, if the user is 10 from P2 and 30
     * from P4, the total runs from P2 to P5. If instead P4 were 8 away, the total resets at P4 and
     * only P4-P5 is added. It returns null when gpx or userLocation is null, or when no point is
     * near enough.
     */
    public static Float countDistanceLeftToFinish(Gpx gpx, Location userLocation) {
        Float distance = null;
        Float minDistanceToUser = null;
        Location lastLocation = null;
        if (gpx != null && userLocation != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                for (GpxTrek gpxTrek : gpx.getTreks()) {
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        for (GpxTrekSegment gpxTrekSegment : gpxTrek.getTrekSegments()) {
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                for (GpxTrekPoint gpxTrekPoint : gpxTrekSegment.getTrekPoints()) {
                                    // Locator.location takes longitude first. Points it cannot
                                    // build, or whose accuracy exceeds the limit, are skipped
                                    // before lastLocation is updated, so they never start a leg.
                                    Location pointLocation = Locator.location(gpxTrekPoint.getLongitude(), gpxTrekPoint.getLatitude());
                                    if (pointLocation == null || pointLocation.getAccuracy() > LOCATION_ACCURACY_LIMIT) {
                                        continue;
                                    }
                                    float userDistance = Locator.distance(
                                            Locator.location(userLocation.getLongitude(), userLocation.getLatitude()),
                                            pointLocation
                                    );
                                    // Ties go to the later point because of <=, and each new
                                    // nearest point resets the total to 0.
                                    if (userDistance <= DISTANCE_TO_PATH && (minDistanceToUser == null || userDistance <= minDistanceToUser)) {
                                        minDistanceToUser = userDistance;
                                        distance = 0.0f;
                                    } else if (minDistanceToUser != null) {
                                        // Once a best point exists, every leg after it is added,
                                        // across segment and trek boundaries.
                                        if (lastLocation != null) {
                                            distance += Locator.distance(lastLocation, pointLocation);
                                        }
                                    }
                                    // Updated for every usable point, before and after the nearest
                                    // one, so the first leg added starts at the nearest point.
                                    lastLocation = pointLocation;
                                }
                            }
                        }
                    }
                }
            }
        }
        return distance;
    }

    /**
     * Counts every point, including points without coordinates.
     */
    public static int getPointsCount(Gpx gpx) {
        int ret = 0;
        if (gpx != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                for (GpxTrek gpxTrek : gpx.getTreks()) {
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        for (GpxTrekSegment gpxTrekSegment : gpxTrek.getTrekSegments()) {
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                ret += gpxTrekSegment.getTrekPoints().size();
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Counts the distance in given gpx.
     *
     * @param gpx Gpx on the basis of which to count the distance
     * @return count of distance
     */
    public static float countDistance(Gpx gpx) {
        float dst = 0.0F;
        Location locFrom = null;
        if (gpx != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                for (GpxTrek gpxTrek : gpx.getTreks()) {
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        for (GpxTrekSegment gpxTrekSegment : gpxTrek.getTrekSegments()) {
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                for (GpxTrekPoint gpxTrekPoint : gpxTrekSegment.getTrekPoints()) {
                                    if (gpxTrekPoint.getLatitude() == null || gpxTrekPoint.getLongitude() == null) {
                                        continue;
                                    }
                                    if (locFrom == null) {
                                        locFrom = Locator.location(gpxTrekPoint.getLongitude(), gpxTrekPoint.getLatitude());
                                        continue;
                                    }
                                    Location locTo = Locator.location(gpxTrekPoint.getLongitude(), gpxTrekPoint.getLatitude());
                                    float dstTmp = Locator.distance(locFrom, locTo);
                                    dst += dstTmp;
                                    locFrom = locTo;
                                }
                            }
                        }
                    }
                }
            }
        }
        return dst;
    }

    /**
     * Counts the time in given gpx.
     *
     * @param gpx Gpx on the basis of which to count the time
     * @return count of time in seconds
     */
    public static Long countTime(Gpx gpx) {
        Long beginTime = null;
        Long endtime = null;
        if (gpx != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                for (GpxTrek gpxTrek : gpx.getTreks()) {
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        for (GpxTrekSegment gpxTrekSegment : gpxTrek.getTrekSegments()) {
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                for (GpxTrekPoint gpxTrekPoint : gpxTrekSegment.getTrekPoints()) {
                                    if (gpxTrekPoint.getTimestamp() != null) {
                                        if (beginTime == null) {
                                            beginTime = gpxTrekPoint.getTimestamp();
                                        }
                                        endtime = gpxTrekPoint.getTimestamp();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return beginTime != null && endtime != null ?
                (Math.max((endtime - beginTime), 0) / 1000) : null;
    }

    /**
     * Counts go up and go down amount of given gpx.
     *
     * @param gpx Gpx on the basis of which to count the go up and go down amount
     * @return Array of doubles: first is GoUp, second is GoDown
     */
    public static double[] countGoUpGoDown(Gpx gpx) {
        double goUP = 0.0D;
        double goDWN = 0.0D;
        Double lastEle = null;
        boolean hadEles = false;
        if (gpx != null) {
            if (EmptinessChecker.isNotEmpty(gpx.getTreks())) {
                for (GpxTrek gpxTrek : gpx.getTreks()) {
                    if (EmptinessChecker.isNotEmpty(gpxTrek.getTrekSegments())) {
                        for (GpxTrekSegment gpxTrekSegment : gpxTrek.getTrekSegments()) {
                            if (EmptinessChecker.isNotEmpty(gpxTrekSegment.getTrekPoints())) {
                                for (GpxTrekPoint gpxTrekPoint : gpxTrekSegment.getTrekPoints()) {
                                    if (gpxTrekPoint.getEle() != null && Math.max(Math.abs(gpxTrekPoint.getEle()), 0.005) > 0.01) {
                                        if (lastEle != null) {
                                            hadEles = true;
                                            goUP += Math.max(0.0, gpxTrekPoint.getEle() - lastEle);
                                            goDWN += Math.max(0.0, lastEle - gpxTrekPoint.getEle());
                                        }
                                        lastEle = gpxTrekPoint.getEle();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Falls back to the serialized integers. lastEle is not reset here, so an elevation
            // taken from one usable point is compared with the first decoded value. If neither
            // source gives two values, null is returned.
            if (!hadEles) {
                for (Integer ele : AppUtil.deserializeElevations(gpx.getSerializedElevations())) {
                    if (lastEle != null) {
                        hadEles = true;
                        goUP += Math.max(0.0, ele - lastEle);
                        goDWN += Math.max(0.0, lastEle - ele);
                    }
                    lastEle = Double.valueOf(ele);
                }
            }
        }
        return hadEles ? new double[]{goUP, goDWN} : null;
    }

    /**
     * Ordered list of segments, handed out directly by getTrekSegments.
     */
    public static class GpxTrek implements Serializable {

        private static final long serialVersionUID = 3273846085708145194L;
        private final LinkedList<GpxTrekSegment> trekSegments = new LinkedList<>();

        public LinkedList<GpxTrekSegment> getTrekSegments() {
            return trekSegments;
        }

    }

    /**
     * Points plus optional start and end times and a running distance. Only addPoint keeps that
     * distance up to date.
     */
    public static class GpxTrekSegment implements Serializable {

        private static final long serialVersionUID = 7942235272665577048L;
        private Long timeStart;
        private Long timeEnd;
        private final LinkedList<GpxTrekPoint> trekPoints = new LinkedList<>();
        private double distance = 0.0D;

        /**
         * Missing times are replaced by the current clock, so a segment without timeEnd reports
         * the time elapsed until now, and one with neither time reports about 0. Stored times must
         * be epoch milliseconds to mix correctly with System.currentTimeMillis.
         */
        public Long getDuration() {
            final long tStart = NVL.nvl(timeStart, System.currentTimeMillis());
            final long tEnd = NVL.nvl(timeEnd, System.currentTimeMillis());
            return tEnd - tStart;
        }

        public LinkedList<GpxTrekPoint> getTrekPoints() {
            return trekPoints;
        }

        /**
         * Adds the leg from the point that is last right now, and only when both points have
         * coordinates. If that point lacks coordinates, no leg is added, yet the new point is
         * still appended.
         */
        public void addPoint(GpxTrekPoint point) {
            if (!trekPoints.isEmpty()) {
                GpxTrekPoint lastUnclosedPoint = trekPoints.get(trekPoints.size() - 1);
                if (point.getLatitude() != null && point.getLongitude() != null && lastUnclosedPoint.getLatitude() != null && lastUnclosedPoint.getLongitude() != null) {
                    Location currentLocation = Locator.location(point.getLongitude(), point.getLatitude());
                    Location lastLocation = Locator.location(lastUnclosedPoint.getLongitude(), lastUnclosedPoint.getLatitude());
                    distance += Locator.distance(lastLocation, currentLocation);
                }
            }
            trekPoints.add(point);
        }

        public static long getSerialVersionUID() {
            return serialVersionUID;
        }

        public Long getTimeStart() {
            return timeStart;
        }

        public void setTimeStart(Long timeStart) {
            this.timeStart = timeStart;
        }

        public void setTimeEnd(Long timeEnd) {
            this.timeEnd = timeEnd;
        }

        public Double getDistance() {
            return distance;
        }

        public void setDistance(Double distance) {
            this.distance = distance;
        }

        /**
         * The segment counts as closed as soon as timeEnd is non-null, whatever its value.
         */
        public boolean isClosed() {
            return timeEnd != null;
        }
    }

    /**
     * Every field may be null, meaning absent; each helper in Gpx checks for this before use.
     */
    public static class GpxTrekPoint implements Serializable {

        private static final long serialVersionUID = 4553487461653447035L;
        private Double latitude;
        private Double longitude;
        private Double ele;
        /**
         * Epoch milliseconds in UTC when set by GpxXmlHandler, from Date.getTime.
         */
        private Long timestamp;

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public Double getEle() {
            return ele;
        }

        public void setEle(Double ele) {
            this.ele = ele;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
