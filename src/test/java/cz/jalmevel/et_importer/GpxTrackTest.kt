/*
 * Saves a GPX document through PreparatorUtils under its URL and reads it back with getGpxFile,
 * with ShadowXml supplying the XML parser on the host. The first test checks the track points, the
 * distance from Gpx.countDistance and the elevations from Gpx.readElevations. The second expects
 * null both for a URL never saved and for a blank one.
 */
package cz.jalmevel.et_importer

import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.BaseApp
import cz.jalmevel.et_kutils.gpx.Gpx
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A GPX file downloaded with the content is read back as a track for the map. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApp::class, shadows = [ShadowXml::class])
class GpxTrackTest {

    private val url = "https://app.city.example/files/okruh.gpx"

    @Test
    fun downloadedTrackIsParsedIntoPointsDistanceAndElevation() {
        val gpx = """<?xml version="1.0" encoding="UTF-8"?>
            <gpx version="1.1" creator="test"><wpt lat="49.299" lon="14.139"><name>Start</name></wpt><trk><name>Okruh</name><trkseg>
              <trkpt lat="49.300" lon="14.140"><ele>380</ele></trkpt>
              <trkpt lat="49.301" lon="14.141"><ele>385</ele></trkpt>
              <trkpt lat="49.302" lon="14.140"><ele>0</ele></trkpt>
            </trkseg></trk></gpx>"""
        // Saved under the URL, which is the key getGpxFile reads by.
        PreparatorUtils.saveToInternalStorage(gpx.toResponseBody(), url)

        val track = PreparatorUtils.getGpxFile(url)!!
        val points = track.treks.first().trekSegments.first().trekPoints
        // Only the three trkpt entries, in file order.
        assertEquals(listOf(49.300 to 14.140, 49.301 to 14.141, 49.302 to 14.140), points.map { it.latitude to it.longitude })
        // the waypoint before the track is no point of it; two legs of about 133 m each
        assertEquals(266f, Gpx.countDistance(track), 5f)
        // a zero elevation counts as none
        assertEquals(listOf(380.0, 385.0), Gpx.readElevations(track))
    }

    @Test
    fun trackThatWasNotDownloadedGivesNoGpx() {
        assertNull(PreparatorUtils.getGpxFile(url))
        // A blank URL gives null as well.
        assertNull(PreparatorUtils.getGpxFile(" "))
    }
}
