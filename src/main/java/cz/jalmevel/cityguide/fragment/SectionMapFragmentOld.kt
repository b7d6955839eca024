/*
 * Draws one section's items and an optional GPX track on a Mapbox map. newInstance packs colour,
 * title, guids and path into arguments, and onCreate posts the guids and path to MapViewModel.
 * initMapbox configures the map and sets a style whose load callback, setupStyle, adds sources and
 * layers and starts observing. Each delivery redraws markers or the line, then zoomToBounds
 * reframes the camera and ends the loading state. The fields items, trackPoints and selectedItem
 * link the observers, the map click listener, the framing and the navigation button.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.EtMapboxStyle
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.MapUtils
import cz.jalmevel.cityguide.viewModel.MapViewModel
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.navigateFromHeretoB
import cz.jalmevel.et_kutils.visible

/**
 * Section map of the older map component, used when c.useOldMapComponent is set: the given items
 * are drawn as markers and an optional GPX track as a line, both loaded through MapViewModel. A
 * tapped marker opens the item detail in the bottom sheet; a tap elsewhere closes it.
 */
class SectionMapFragmentOld : MapBoxMapFragment() {

    /**
     * Scoped to this fragment by ViewModelProviders, so onCreate and setupStyle always reach the
     * same instance.
     */
    val mapViewModel: MapViewModel by lazy {
        ViewModelProviders.of(this).get(MapViewModel::class.java)
    }

    override var fullControlDisabled = false

    /**
     * Items last delivered by the view model; a marker tap is resolved against them by guid.
     */
    private var items: List<ItemFull> = emptyList()
    /**
     * Points of the drawn GPX segment, kept so zoomToBounds can frame them with the item
     * positions.
     */
    private var trackPoints: List<LatLng> = emptyList()
    /**
     * Set by showItem, cleared by hideBottomInfoWindow, and read by the navigation button at click
     * time.
     */
    private var selectedItem: ItemFull? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments nothing is posted, so the view model gets no guids or path.
        arguments?.let {
            sectionColor = it.getInt(SECTION_COLOR)
            sectionColorDark = ColorsUtils.darken(sectionColor, 12)
            it.getString(SECTION_TITLE)?.let { title -> sectionTitle = title }
            // postValue delivers later on the main thread, and observers registered afterwards in
            // setupStyle still get the latest value once their lifecycle is active.
            it.getLongArray(ITEM_GUIDS)?.let { guids -> mapViewModel.itemGuids.postValue(guids.toList()) }
            it.getString(PATH)?.let { path -> mapViewModel.gpxPath.postValue(path) }
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.hideToolbar()
        // These lookups find nothing before the fragment's view exists, so the calls are skipped
        // then.
        view?.findViewById<AppCompatImageButton>(R.id.backButton)?.setOnClickListener(BackClickListener(activity))
        // The old component shows the map without the toolbar card, like the other map screens.
        view?.findViewById<CardView>(R.id.toolbarCardView)?.visible(!c.useOldMapComponent)
        view?.findViewById<Toolbar>(R.id.fragmentToolbar)?.title = sectionTitle.trim()
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        if (context == null || mapBoxMap == null) return
        // The loading state is shown only on a fresh start, not on restore, and zoomToBounds ends
        // it.
        if (savedStateInstance == null) showLoading()

        view?.findViewById<FloatingActionButton>(R.id.changeMapButton)?.visible(false)
        mapBoxMap?.uiSettings?.isRotateGesturesEnabled = false
        mapBoxMap?.uiSettings?.isAttributionEnabled = false
        mapBoxMap?.uiSettings?.isLogoEnabled = false
        hideBottomInfoWindow()

        // The button acts only after a marker tap has set selectedItem with both coordinates
        // present; the title falls back to the section title.
        view?.findViewById<FloatingActionButton>(R.id.navigationButton)?.setOnClickListener {
            selectedItem?.let { item ->
                lets(item.latitude, item.longitude) { latitude, longitude ->
                    navigateFromHeretoB(requireActivity(), latitude.toDouble(), longitude.toDouble(), item.title ?: sectionTitle)
                }
            }
        }

        // The tapped map point is projected to screen pixels, and only features rendered in the
        // marker layer are queried there, taking the first one returned.
        mapBoxMap?.addOnMapClickListener { point ->
            val screenPoint = mapBoxMap?.projection?.toScreenLocation(point)
            val feature = screenPoint?.let { mapBoxMap?.queryRenderedFeatures(it, MARKER_LAYER_ID)?.firstOrNull() }
            // The guid travels as a string property, so it is parsed back; a missing or
            // non-numeric value gives null and matches no item.
            val guid = feature?.getStringProperty(PROPERTY_GUID)?.toLongOrNull()
            val item = items.firstOrNull { it.guid == guid }
            if (item != null) showItem(item) else hideBottomInfoWindow()
            true
        }

        // The first configured style is used, falling back to the street style.
        val mapStyle = c.mapboxStylesToSwitch.firstOrNull() ?: EtMapboxStyle.street
        // setupStyle waits for the load callback because sources and layers can only go onto a
        // loaded style.
        val onStyleLoaded = Style.OnStyleLoaded { setupStyle() }
        // A URI wins over a built-in style. When both are null no style is set, so setupStyle and
        // the observers never run.
        if (mapStyle.uri != null) {
            mapBoxMap?.setStyle(Style.Builder().fromUri(mapStyle.uri), onStyleLoaded)
        } else if (mapStyle.style != null) {
            mapBoxMap?.setStyle(mapStyle.style, onStyleLoaded)
        }
    }

    /**
     * Adds the sources and layers to the new style, then draws the data; observers are registered
     * with the view's lifecycle, so a style reload redraws without registering them twice.
     */
    private fun setupStyle() {
        // Runs on every style load; each add is guarded by a lookup, so a second call on the same
        // style adds no duplicate ids.
        val style = mapBoxMap?.style ?: return
        if (style.getSource(LINE_SOURCE_ID) == null) style.addSource(GeoJsonSource(LINE_SOURCE_ID, FeatureCollection.fromFeatures(ArrayList<Feature>())))
        if (style.getSource(MARKER_SOURCE_ID) == null) style.addSource(GeoJsonSource(MARKER_SOURCE_ID, FeatureCollection.fromFeatures(ArrayList<Feature>())))
        // Added before the marker layer, so markers are drawn above the track.
        if (style.getLayer(LINE_LAYER_ID) == null) {
            style.addLayer(
                LineLayer(LINE_LAYER_ID, LINE_SOURCE_ID).withProperties(
                    PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineColor(Color.parseColor("#004677"))
                )
            )
        }
        // Each marker's icon is looked up by name as MARKER_PREFIX plus the guid property. For
        // example, guid 42 uses the image "OLD_MAP_MARKER_42", which showItems registers.
        if (style.getLayer(MARKER_LAYER_ID) == null) {
            style.addLayer(
                SymbolLayer(MARKER_LAYER_ID, MARKER_SOURCE_ID).withProperties(
                    PropertyFactory.iconImage(
                        Expression.concat(Expression.literal(MARKER_PREFIX), Expression.get(PROPERTY_GUID))
                    ),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM)
                )
            )
        }
        enampleMyLocation()

        // Each style load starts from empty sources, and a fresh observer makes the LiveData
        // redeliver its current value, so the new style is redrawn at once.
        mapViewModel.gpxPath.removeObservers(viewLifecycleOwner)
        mapViewModel.itemsEager.removeObservers(viewLifecycleOwner)
        mapViewModel.gpxPath.observe(viewLifecycleOwner, Observer { path ->
            showTrack(path)
            zoomToBounds()
        })
        // A null list is treated as empty and clears every marker.
        mapViewModel.itemsEager.observe(viewLifecycleOwner, Observer { loaded ->
            showItems(loaded.orEmpty())
            zoomToBounds()
        })
        // Without item guids the items never arrive, so the map is framed at once.
        if (arguments?.getLongArray(ITEM_GUIDS) == null) zoomToBounds()
    }

    private fun showItems(newItems: List<ItemFull>) {
        // Stored before the style check, so taps and framing see the new items even when drawing
        // is skipped.
        items = newItems
        val style = mapBoxMap?.style ?: return
        // Only items with both coordinates get a feature; the others stay in items but are not
        // drawn.
        val features = ArrayList<Feature>()
        newItems.forEach { item ->
            lets(item.longitude, item.latitude) { longitude, latitude ->
                val properties = JsonObject()
                properties.addProperty(PROPERTY_GUID, item.guid.toString())
                features.add(Feature.fromGeometry(Point.fromLngLat(longitude.toDouble(), latitude.toDouble()), properties))
                val color = item.color?.let { Color.parseColor(it) } ?: appContext.getETColor(R.color.colorPrimary)
                // Registered under the name the marker layer looks up; without an attached
                // activity no image is added for that item.
                activity?.let { style.addImage("$MARKER_PREFIX${item.guid}", MapUtils.getBasicMarkerBitmap(it, item, item.iconUrl, color)) }
            }
        }
        (style.getSource(MARKER_SOURCE_ID) as? GeoJsonSource)?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    private fun showTrack(path: String?) {
        // When no GPX file or segment is found, points stays null and an empty line replaces the
        // previous one.
        val gpx = PreparatorUtils.getGpxFile(path)
        // Only the first segment of the first track that has any segments is drawn; the rest is
        // ignored.
        val points = gpx?.treks?.firstOrNull { it.trekSegments?.isNotEmpty() == true }
            ?.trekSegments?.firstOrNull()?.trekPoints
        val latLngs = ArrayList<LatLng>()
        points?.forEach { point ->
            lets(point.latitude, point.longitude) { lat, lng -> latLngs.add(LatLng(lat, lng)) }
        }
        trackPoints = latLngs
        (mapBoxMap?.style?.getSource(LINE_SOURCE_ID) as? GeoJsonSource)?.setGeoJson(
            LineString.fromLngLats(latLngs.map { Point.fromLngLat(it.longitude, it.latitude) })
        )
    }

    /**
     * Frames all markers and the track; a single point is shown at zoom 13, and with nothing to
     * show the camera goes to the configured default location.
     */
    private fun zoomToBounds() {
        // A copy of the track points, so adding item positions leaves trackPoints itself
        // unchanged.
        val points = ArrayList<LatLng>(trackPoints)
        items.forEach { item ->
            lets(item.latitude, item.longitude) { latitude, longitude ->
                points.add(LatLng(latitude.toDouble(), longitude.toDouble()))
            }
        }
        when {
            // Example: 50 track points and 3 placed items give 53 points, fitted into view with a
            // padding of 100.
            points.size > 1 -> mapBoxMap?.moveCamera(
                CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points).build(), 100)
            )
            // Bounds need at least two points, so a single one gets zoom 13 instead.
            points.size == 1 -> mapBoxMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], 13.0))
            else -> mapBoxMap?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(c.defaultLocation.lat, c.defaultLocation.lng), 13.0)
            )
        }
        hideLoading()
    }

    private fun showItem(item: ItemFull) {
        // Set first, so the navigation button targets this item even when the sheet view is
        // missing.
        selectedItem = item
        lets(item.latitude, item.longitude) { latitude, longitude ->
            animateCameraToPosition(LatLng(latitude.toDouble(), longitude.toDouble()), mapBoxMap?.cameraPosition?.zoom)
        }
        val sheet = view?.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout) ?: return
        sheet.visible(true)
        view?.findViewById<FloatingActionButton>(R.id.navigationButton)?.visible(true)
        sheet.layoutParams = sheet.layoutParams.also {
            // The top 90 dp of the map stay visible when the sheet is expanded.
            it.height = (view?.findViewById<MapView>(R.id.mapBoxMapView)?.height ?: 0) - 90.dp
        }
        val behavior = BottomSheetBehavior.from(sheet)
        // Only a hidden sheet is raised to collapsed. An already open one keeps its state, so
        // tapping another marker does not shrink an expanded sheet.
        if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // replace removes the previous detail in the container, so the sheet shows only the last
        // tapped item.
        childFragmentManager.beginTransaction()
            .replace(R.id.infoWindowFrameLayout, DetailFragment.newInstance(item, fromMap = true))
            .commit()
    }

    private fun hideBottomInfoWindow() {
        selectedItem = null
        // Removes every child fragment, not only the sheet's detail, each in its own transaction.
        childFragmentManager.fragments.forEach {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        view?.findViewById<FloatingActionButton>(R.id.navigationButton)?.visible(false)
        view?.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)?.let {
            BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    override fun getAccessibilityText(): String = getString(R.string.access_map_section, sectionTitle)

    companion object {
        // Argument keys written by newInstance and read back in onCreate and setupStyle; both
        // sides must agree.
        private const val SECTION_COLOR = "SECTION_COLOR"
        private const val SECTION_TITLE = "SECTION_TITLE"
        private const val ITEM_GUIDS = "ITEM_GUIDS"
        private const val PATH = "PATH"

        // Feature property holding the item guid as a string; written by showItems and read by the
        // click listener and the icon expression.
        private const val PROPERTY_GUID = "PROPERTY_GUID"
        private const val MARKER_PREFIX = "OLD_MAP_MARKER_"
        private const val MARKER_SOURCE_ID = "OLD_MARKER_SOURCE_ID"
        private const val MARKER_LAYER_ID = "OLD_MARKER_LAYER_ID"
        private const val LINE_SOURCE_ID = "OLD_LINE_SOURCE_ID"
        private const val LINE_LAYER_ID = "OLD_LINE_LAYER_ID"

        /**
         * Explicit itemGuids take precedence over the guids of items; the colour falls back to the
         * primary colour.
         */
        fun newInstance(
            items: ArrayList<ItemFull>? = null,
            itemGuids: ArrayList<Long>? = null,
            sectionTitle: String,
            sectionColor: Int? = null,
            path: String? = null
        ): SectionMapFragmentOld {
            val bundle = Bundle()
            bundle.putInt(SECTION_COLOR, sectionColor ?: appContext.getETColor(R.color.primaryEtColor))
            bundle.putString(SECTION_TITLE, sectionTitle)
            (itemGuids ?: items?.map { it.guid })?.let { bundle.putLongArray(ITEM_GUIDS, it.toLongArray()) }
            if (path != null) bundle.putString(PATH, path)
            return SectionMapFragmentOld().apply { arguments = bundle }
        }
    }
}
