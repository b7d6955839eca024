/*
 * Opens each map screen from its dashboard tile and checks what the Mapbox map ends up holding.
 * That covers marker GUIDs in a layer's GeoJSON source, free parking spots in the map view model,
 * the info shown for a touched feature, the place name an event form gets from the address
 * service, and a feeling posted to the backend. tapTile calls a tile's listener directly, and
 * markers reads the source behind a named layer. Styles, sources and server data arrive after the
 * screen is shown, so every check waits through AppStart.waitFor with a message that describes the
 * state it saw.
 */
package cz.jalmevel.cityguide

import android.app.AlertDialog
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.ShellNavigationTest.Companion.label
import cz.jalmevel.cityguide.ShellNavigationTest.Companion.tap
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.fragment.AdvancedMapFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.FeelingMapFragment
import cz.jalmevel.cityguide.fragment.MapBoxMapInfoFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.viewModel.ITEMS_PARKING
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.FetchAddressIntentService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The section map and bus positions, the parking map, the style map, the location picker and the feelings map, reached from their dashboard tiles. */
@RunWith(RobolectricTestRunner::class)
class MapsTest {

    /**
     * Matches the tile's section title exactly, unlike tap's prefix match; first throws when no
     * tile has that title.
     */
    private fun MainActivity.tapTile(title: String) =
        widgets().filterIsInstance<BasicDashboardWidget>().first { it.section.title == title }.onClickListener!!.onClick(screen()!!.view)

    /**
     * Finds the source id behind the layer, queries that source's features and returns their
     * PROPERTY_GUID strings, sorted. A missing map or style, or a source that is not GeoJSON,
     * gives an empty list, so a wait for a non-empty list also covers loading.
     */
    private fun SectionMapFragment.markers(layer: String): List<String> =
        (mapBoxMap?.style?.getSource(getSourceIdForLayer(layer)) as? GeoJsonSource)?.querySourceFeatures(null).orEmpty()
            .map { it.getStringProperty("PROPERTY_GUID") }.sorted()

    @Test
    fun mapTileShowsTheSectionItemsAsMarkers() {
        val activity = AppStart.launch()
        activity.tapTile("Mapa")
        AppStart.waitFor({ "screen ${activity.screen()}" }) { (activity.screen() as? SectionMapFragment)?.markers("SYMBOL_BASIC")?.isNotEmpty() == true }
        // Because the GUIDs are sorted strings, the order of the features in the source doesn't
        // matter.
        assertEquals(listOf("300", "301"), (activity.screen() as SectionMapFragment).markers("SYMBOL_BASIC"))
    }

    @Test
    fun busPositionsFromTheServerShowOnTheMap() {
        val activity = AppStart.launch()
        // The bus map has no tile of its own; it is one row in the list the "Odkazy" tile opens.
        activity.tap("Odkazy") { it.widgets().any { w -> label(w) == "Poloha autobusů" } }
        activity.tap("Poloha autobusů") { (it.screen() as? SectionMapFragment)?.markers("SYMBOL_MHD")?.isNotEmpty() == true }
        assertEquals(listOf("7001", "7003"), (activity.screen() as SectionMapFragment).markers("SYMBOL_MHD"))
    }

    @Test
    fun parkingTileShowsFreeSpotsFromTheServer() {
        val activity = AppStart.launch()
        activity.tapTile("Parkování")
        // Maps each parking item's guid to the value of its PARKING_FREE_SPOTS attribute. The
        // value is null while that attribute is missing, and the map is empty until the view model
        // holds parking items.
        fun freeSpots() = (activity.screen() as? SectionMapFragment)?.mapViewModelNew?.filtredItems?.value?.get(ITEMS_PARKING).orEmpty()
            .associate { it.guid to (it as ItemFull).attributes.firstOrNull { a -> a.type == AttributeType.PARKING_FREE_SPOTS.value }?.value }
        // all() is true on an empty map, so the isNotEmpty check keeps the wait from ending before
        // any item has loaded.
        AppStart.waitFor({ "screen ${activity.screen()} spots ${freeSpots()}" }) { freeSpots().values.all { it != null } && freeSpots().isNotEmpty() }
        // Values are free/total strings: for example, lot 1301 has 0 of its 40 spots free.
        assertEquals(mapOf(1300L to "33/120", 1301L to "0/40"), freeSpots())
        assertEquals(listOf("1300", "1301"), (activity.screen() as SectionMapFragment).markers("SYMBOL_PARKING_LAYER"))
    }

    @Test
    fun styleMapShowsTheInfoOfATappedFeature() {
        val activity = AppStart.launch()
        activity.tapTile("Turistická mapa")
        val map = { activity.screen() as? AdvancedMapFragment }
        AppStart.waitFor({ "screen ${activity.screen()}" }) { map()?.mapBoxMap?.style?.isFullyLoaded == true }
        // a tap on the town hall of the style's GeoJSON
        val at = map()!!.mapBoxMap!!.projection.toScreenLocation(LatLng(49.3088, 14.1475))
        val view = map()!!.requireView().findViewById<MapView>(R.id.mapBoxMapView)
        // A DOWN followed by an UP at the same point, with zero times, makes a click on the map
        // view.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at.x, at.y, 0))
        }
        AppStart.waitFor({ "shown ${map()!!.childFragmentManager.fragments}" }) {
            // The feature's info appears as a MapBoxMapInfoFragment among the map's child
            // fragments, and it must show the text "Radnice".
            map()!!.childFragmentManager.fragments.any { it is MapBoxMapInfoFragment && "Radnice" in AppStart.texts(it.view) }
        }
    }

    @Test
    fun placePickedForAnEventIsNamedByTheAddressServiceOrItsCoordinates() {
        val activity = AppStart.launch()
        Ui.tap(activity, "Navrhnout akci")
        Ui.pickPlace(activity, Ui.screenOf<EventFragment>(activity))
        // Android runs the address service the form started
        val asked = shadowOf(activity.application).nextStartedService
        assertEquals(FetchAddressIntentService::class.java.name, asked.component!!.className)
        // nextStartedService only records the started intent. Building the IntentService from that
        // intent and calling handleIntent runs the address lookup on the test thread.
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, asked).create().handleIntent()
        // the host's geocoder knows no address, so the place is named by the picked coordinates
        AppStart.waitFor({ "place ${Ui.field(activity, "Kde")?.text}" }) { Ui.field(activity, "Kde")?.text.toString().matches(Regex("\\d+\\.\\d+ , \\d+\\.\\d+")) }
    }

    @Test
    fun feelingMapSendsTheChosenFeelingOfTheMarkedPlace() {
        // The Firebase user is set before launch; finally signs out even when an assertion fails,
        // so later tests start signed out.
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u1", "jana@city.example", "Jana", null, true))
        try {
            val activity = AppStart.launch()
            activity.tapTile("Pocitová mapa")
            val map = { activity.screen() as? FeelingMapFragment }
            // symbolManager is set once the map is ready to take the marked place.
            AppStart.waitFor({ "screen ${activity.screen()}" }) { map()?.symbolManager != null }
            // Tapping the info window header lays out the feeling types.
            map()!!.requireView().findViewById<LinearLayout>(R.id.headerInfoWindoLinearLayout)!!.performClick()
            val types = { map()!!.requireView().findViewById<LinearLayout>(R.id.feelingTypesLinearLayout)!! }
            AppStart.waitFor({ "types ${AppStart.texts(types())}" }) { AppStart.texts(types()).isNotEmpty() }
            assertEquals(listOf("Tady se cítím dobře (5/5)", "Tady se necítím bezpečně (5/5)"), AppStart.texts(types()))
            ((types().getChildAt(0) as RadioGroup).getChildAt(1) as RadioButton).isChecked = true
            map()!!.requireView().findViewById<AppCompatButton>(R.id.sendButton)!!.performClick()
            val selector = ShadowDialog.getLatestDialog() as AlertDialog
            shadowOf(selector).clickOnItem(2) // "Odeslat bez Fotografie"
            AppStart.waitFor({ "posted ${AppStart.backend.posted}" }) { AppStart.backend.posted["feelings"].orEmpty().isNotEmpty() }
            val sent = AppStart.backend.posted["feelings"]!!.last()
            assertEquals(2, sent.getInt("feelingType"))
            // The place sent is the camera's target, compared within 1e-6 degrees.
            assertEquals(map()!!.mapBoxMap!!.cameraPosition.target!!.latitude, sent.getDouble("latitude"), 1e-6)
            // the answer is shown in this test, not in the next one's start
            AppStart.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.feeling_successfully_sent) }
        } finally {
            FirebaseAuth.getInstance().signOut()
        }
    }
}
