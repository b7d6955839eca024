/*
 * Shows a Mapbox map for one section and turns taps on its rendered features into a bottom-sheet
 * info panel. onActivityCreated reads the section from the arguments and takes the default style
 * URL and a source-id-to-geojson-URL table from the section URL. initMapbox then loads the style
 * and wires the map listeners, including view-model observers. The style filter tree swaps map
 * styles, and the layer filter tree toggles layer visibility. A tap collects features that carry
 * an etguid property, drops a single marker, and opens either a detail fragment (single-choice
 * mode) or a list fragment. lastInfoLatLng and lastZoom let the marker and panel reopen after the
 * map reloads.
 */
package cz.jalmevel.cityguide.fragment

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.mapbox.android.core.connectivity.ConnectivityReceiver
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.filters.FilterHelper
import cz.jalmevel.cityguide.filters.FilterUsage
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETBitmap
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.visible
import org.json.JSONObject
import java.util.TreeMap

/**
 * Open so that subclasses can override addSourcesIfAllIsReady, onLatLngClick and removeInfoMarker
 * to add map content or change tap handling.
 */
open class AdvancedMapFragment : MapBoxMapFragment() {

    companion object {
        const val SINGLE_CHOICE = "SINGLE_CHOICE"
        /**
         * The section is stored under "BUNDLE_KEY_SECTION", which onActivityCreated reads back.
         * The singleChoice flag is read in onLatLngClick to choose between a detail fragment and a
         * list fragment.
         */
        fun newInstance(section: SectionBrief, singleChoice: Boolean = false): AdvancedMapFragment {
            val fragment = AdvancedMapFragment()
            val bundle = Bundle()
            bundle.putSerializable("BUNDLE_KEY_SECTION", section)
            bundle.putBoolean(SINGLE_CHOICE, singleChoice)
            fragment.arguments = bundle
            return fragment
        }
    }

    override var fullControlDisabled = false

    /**
     * After the base setup, it points the activity's support action bar at this fragment's own
     * toolbar, makes the back button call onBackPressed, and passes false to
     * handleBottomNavigation.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle)
        (activity as? MainActivity)?.hideToolbar()
        view?.findViewById<AppCompatImageButton>(R.id.backButton)?.setOnClickListener {
            activity.onBackPressed()
        }
        // The toolbar card is visible only when useOldMapComponent is false.
        view?.findViewById<CardView>(R.id.toolbarCardView)?.visible(!c.useOldMapComponent)
        view?.findViewById<Toolbar>(R.id.fragmentToolbar)?.title = sectionTitle.trim()
        (activity as MainActivity).setSupportActionBar(view?.findViewById<Toolbar>(R.id.fragmentToolbar))
        activity.handleBottomNavigation(false)
    }

    /**
     * Built in the style-loaded listener, because a SymbolManager needs the MapView, the map and a
     * loaded style; it stays null until the first style finishes loading.
     */
    var symbolManager: SymbolManager? = null
    var infoMarker: Symbol? = null
    /**
     * The last tapped point. It is kept so the marker and info panel can be reopened once the map
     * finishes loading again.
     */
    var lastInfoLatLng: LatLng? = null
    /**
     * Property names read from each rendered feature in onLatLngClick; only features that contain
     * the etguid key are collected.
     */
    val ET_GUID = "etguid"
    val ET_TITLE = "ettitle"
    val ET_TEXT = "ettext"
    val ET_ATTRIBUTES = "etattributes"
    val ET_WORKING_HOURS = "working_hours"
    val ET_ADDRESS = "address"
    val ET_PHONE = "phone"
    val ET_EMAIL = "email"
    val ET_WEB = "web"

    /**
     * MARKER_ICON is the image id registered in every loaded style and used by the marker symbol.
     * INFO_MARKER_LAT_LNG is the bundle key for the tapped point. SOURCE_ID and STYLE_URL are
     * query-parameter names read from the section URL.
     */
    val MARKER_ICON = "markerIcon"
    val INFO_MARKER_LAT_LNG = "infoMarkerLatLng"
    val SOURCE_ID = "source-id"
    val STYLE_URL = "styleUrl"

    /**
     * Keyed by source id and filled in onActivityCreated. Only url is set here; geojsonData stays
     * null in this class.
     */
    val geojsonUrlMap = HashMap<String, GeoJsonMapData>()
    inner class GeoJsonMapData{
        var url: String? = null
        var geojsonData: String? = null
    }
    /**
     * Default style URI taken from the section URL; it is empty when that URL has no styleUrl
     * parameter.
     */
    var styleUrl = ""
    var section = SectionBrief()


    /**
     * Returns without doing anything until both the context and the map exist. The loading
     * indicator is shown only on a fresh start, not when state is being restored.
     */
    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        if (context == null || mapBoxMap == null) {
            return
        }

        if (savedStateInstance == null) {
            showLoading()
        }

        view?.findViewById<FloatingActionButton>(R.id.changeMapButton)?.visible(false)

        // On the first call symbolManager is still null, so these settings reach only a manager
        // that already exists.
        symbolManager?.iconAllowOverlap = true
        symbolManager?.iconTranslate = arrayOf(-4f, 5f)
        symbolManager?.iconRotationAlignment = "viewport"

        mapBoxMap?.uiSettings?.run{
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
            isAttributionEnabled = true
        }
        hideBottomInfoWindow()
        // A section with a style-change control gets its style from the styleFilterTree observer
        // below; any other section loads the default styleUrl right away.
        val styleFilter = section.controls.any { it.type == ControlType.MAPBOX_STYLE_CHANGE.value }
        if (!styleFilter) {
            mapBoxMap?.setStyle(Style.Builder().fromUri(styleUrl), Style.OnStyleLoaded { })
        }

        if (lastInfoLatLng != null) {
            onLatLngClick(lastInfoLatLng!!)
        }

        // Each emitted tree receives a showFilterDialog lambda, which the toolbar menu item
        // invokes. With no selection the map falls back to styleUrl. Otherwise each selected
        // value's styleUrl query parameter is applied in order, and only when it differs from the
        // current URI. Example: a value ending "?styleUrl=S" applies S. If no style is loaded yet,
        // toString on the null URI gives "null", so the style is always set.
        viewModel.styleFilterTree.observe(viewLifecycleOwner) { tree ->
            tree?.run {
                showFilterDialog = { FilterHelper.showFilterDialog(section.guid, sectionColor, childFragmentManager, FilterUsage.MAPBOX_STYLE) }
            }
            val selectedStyleUrls = tree?.selectedValueForMapStyles ?: emptyList()
            if (selectedStyleUrls.isEmpty()) {
                val oldStyleUrl = mapBoxMap?.style?.uri.toString()
                if (oldStyleUrl != styleUrl) {
                    mapBoxMap?.setStyle(Style.Builder().fromUri(styleUrl), Style.OnStyleLoaded { })
                }
            } else {
                selectedStyleUrls.forEach {
                    val styleUrlFromSelectedValue = Uri.parse(it).getQueryParameter("styleUrl")
                    if (!styleUrlFromSelectedValue.isNullOrEmpty()) {
                        val oldStyleUrl = mapBoxMap?.style?.uri.toString()
                        if (oldStyleUrl != styleUrlFromSelectedValue) {
                            mapBoxMap?.setStyle(Style.Builder().fromUri(styleUrlFromSelectedValue), Style.OnStyleLoaded { })
                        }
                    }
                }
            }
        }

        view?.findViewById<MapView>(R.id.mapBoxMapView)?.addOnCameraDidChangeListener {
            println("XXXX zoom: ${mapBoxMap?.cameraPosition?.zoom}")
            println("XXXX latitide: ${mapBoxMap?.cameraPosition?.target?.latitude} longitude: ${mapBoxMap?.cameraPosition?.target?.longitude}")
        }

        // With a remembered point, the camera moves there using the zoom saved in onPause, or the
        // current zoom if none was saved. lastZoom is then cleared so it is used only once.
        // Because onLatLngClick ignores calls while an animation runs, the panel is reopened after
        // a 1000 ms delay, and the loading indicator is hidden at the same moment.
        view?.findViewById<MapView>(R.id.mapBoxMapView)?.addOnDidFinishLoadingMapListener {
            if (lastInfoLatLng != null) {
                val latLng = lastInfoLatLng!!
                animateCameraToPosition(latLng, lastZoom ?: mapBoxMap?.cameraPosition?.zoom)
                lastZoom = null
                Handler().postDelayed({
                    onLatLngClick(lastInfoLatLng!!)
                    hideLoading()
                }, 1000)

            } else {
                // Without a remembered point, the camera is set from the style JSON's "center" and
                // "zoom". Center is stored longitude first, so index 1 is the latitude and index 0
                // the longitude. The loading indicator is hidden only when the style JSON exists.
                if (mapBoxMap?.style?.json != null) {
                    val jsonObject = JSONObject(mapBoxMap?.style?.json!!)
                    val centerArray = jsonObject.optJSONArray("center")
                    if (centerArray != null && jsonObject.has("zoom")) {
                        val zoom = jsonObject.getDouble("zoom")
                        val latLng = LatLng(centerArray.getDouble(1), centerArray.getDouble(0))
                        setCameraPosition(latLng, zoom)
                    }

                    hideLoading()
                }
            }

        }

        // Images and annotation managers belong to a style. So on every style load the manager is
        // rebuilt when it is missing or the map instance has changed, and the marker image is
        // added again.
        view?.findViewById<MapView>(R.id.mapBoxMapView)?.addOnDidFinishLoadingStyleListener {
            if (symbolManager == null || !isMapBoxMapSame) {
                symbolManager = SymbolManager(view?.findViewById<MapView>(R.id.mapBoxMapView)!!, mapBoxMap!!, mapBoxMap?.style!!)
            }
            mapBoxMap?.style!!.addImage(
                MARKER_ICON,
                requireContext().getETBitmap(R.drawable.aim)
            )
            // The layer filter is observed only after a style has loaded, so that the layers it
            // names can be found by getLayer.
            viewModel.layerFilterTree.observe(viewLifecycleOwner) { tree ->
                tree?.run {
                    showFilterDialog = { FilterHelper.showFilterDialog(section.guid, sectionColor, childFragmentManager, FilterUsage.MAPBOX_LAYER, getDp(320)) }
                    // Each entry pairs a comma-separated list of layer ids with a visibility flag.
                    valuesForMapLayers?.forEach { (layers, value) ->
                        showLayers(layers, value)
                    }
                }
            }
            addSourcesIfAllIsReady()
        }

        // Any camera movement the user makes clears the marker and closes the panel. Movement
        // caused by this fragment's own animation is skipped, so addInfoMarker does not undo
        // itself.
        mapBoxMap?.addOnCameraMoveListener {
            if (!animationRunning) {
                removeInfoMarker()
            }
        }

        // Returning true marks the click as handled by this listener.
        mapBoxMap?.addOnMapClickListener { latlng ->
            onLatLngClick(latlng)
            true
        }
    }

    /**
     * Hook run after each style load; in this class it only calls enampleMyLocation, and only once
     * the style reports fully loaded.
     */
    open fun addSourcesIfAllIsReady() {
        if (mapBoxMap?.style?.isFullyLoaded == true) {
            enampleMyLocation()
        }
    }

    /**
     * Splits on commas without trimming, so "a,b" targets layers "a" and "b", while "a, b" targets
     * "a" and " b". Ids with no matching layer are skipped silently.
     */
    fun showLayers(layers: String, show: Boolean) {
        layers.split(",").forEach {
            val layer = mapBoxMap?.style?.getLayer(it)
            if (layer != null) {
                if (!show) {
                    layer.setProperties(PropertyFactory.visibility(Property.NONE))
                } else {
                    layer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                }
            }
        }
    }

    /**
     * Taps that arrive while a camera animation runs are ignored. The point is projected to the
     * screen and the rendered features there are queried. Features with etguid go into a TreeMap
     * keyed by that guid, so duplicate guids collapse into one entry (the last one queried wins)
     * and entries are ordered by guid string. If projection fails the result is null and nothing
     * opens.
     */
    open fun onLatLngClick(latlng: LatLng) {
        println(animationRunning)
        if (animationRunning) {
            return
        }
        val point = mapBoxMap?.projection?.toScreenLocation(latlng)
        val treeSet =
            if (point != null) {
                mapBoxMap?.queryRenderedFeatures(point)?.run {
                    val treeMap = TreeMap<String, MapBoxMapInfoFragment.MapBoxMapItem>()
                    forEach {
                        if (it.properties() != null && it.properties()?.asJsonObject != null && it.properties()?.asJsonObject!!.has(ET_GUID)) {
                            treeMap[it.properties()?.asJsonObject?.get(ET_GUID)?.asString ?: ""] = MapBoxMapInfoFragment.MapBoxMapItem(
                                etguid = it.properties()?.asJsonObject?.get(ET_GUID)?.asString,
                                ettitle = it.properties()?.asJsonObject?.get(ET_TITLE)?.asString,
                                ettext = it.properties()?.asJsonObject?.get(ET_TEXT)?.asString,
                                time = it.properties()?.asJsonObject?.get(ET_WORKING_HOURS)?.asString,
                                address = it.properties()?.asJsonObject?.get(ET_ADDRESS)?.asString,
                                phone = it.properties()?.asJsonObject?.get(ET_PHONE)?.asString,
                                email = it.properties()?.asJsonObject?.get(ET_EMAIL)?.asString,
                                web = it.properties()?.asJsonObject?.get(ET_WEB)?.asString,
                                attributes = it.properties()?.asJsonObject?.get(ET_ATTRIBUTES)?.asString
                            )

                        }
                    }
                    treeMap
                }
            } else null
        // Only a non-empty result places the marker and opens a panel. Single-choice mode uses the
        // first entry, which is the lowest guid.
        if (treeSet != null && treeSet.isNotEmpty()) {
            addInfoMarker(latlng, treeSet.size > 1)
            val fragment = if (arguments?.getBoolean(SINGLE_CHOICE) == true) {
                val mapBoxMapItem = treeSet.values.first()
                val itemFull = ItemFull().apply {
                    guid = 0
                    title = mapBoxMapItem.ettitle
                    text = mapBoxMapItem.ettext
                    time = mapBoxMapItem.time
                    place = mapBoxMapItem.address
                }
                // The attributes property holds a JSON array string. Gson parses it into maps
                // whose numbers come back as Double, which is why attribute_type is read as Double
                // and truncated, so 3.0 becomes 3.
                val attrJsonStringList = Gson().fromJson(mapBoxMapItem.attributes, List::class.java)
                val attributes = ArrayList<Attribute>()
                attrJsonStringList?.forEach {
                    val map = it as LinkedTreeMap<String, Any>
                    val attr = Attribute(
                        0L, null, null, null,
                        map["text"] as? String,
                        null, null,
                        (map["attribute_type"] as? Double)?.toInt(),
                        null,
                        map["url"] as? String
                    )
                    attributes.add(attr)
                }
                // When showRationgOnDetail is set, a rating attribute and an attribute that
                // carries the feature's etguid string are appended after the parsed attributes.
                if (c.showRationgOnDetail) {
                    val attrRating = Attribute(
                        0L, null, null, null, null, null, null,
                        AttributeType.RATING.value,
                        null, null
                    )

                    val attrETGuid = Attribute(
                        0L, null, null, null, null, null, null,
                        AttributeType.ET_GUID_STRING.value,
                        mapBoxMapItem.etguid,
                        null
                    )

                    attributes.add(attrRating)
                    attributes.add(attrETGuid)
                }
                // Email and web each add one contact. The phone string is split on commas, so
                // "111,222" adds two phone contacts.
                val contacs = ArrayList<Contact>()
                mapBoxMapItem.email?.let {
                    contacs.add(Contact(-1L, 2, it))
                }
                mapBoxMapItem.phone?.let { phone ->
                    phone.split(",").forEach {
                        contacs.add(Contact(-1L, 1, it))
                    }
                }
                mapBoxMapItem.web?.let {
                    contacs.add(Contact(-1L, 3, it))
                }

                itemFull.contacts = contacs
                itemFull.attributes = attributes
                // Navigation targets the tapped coordinates, not the feature's geometry. The item
                // title is passed as the destination label, with "" when it is null.
                view?.findViewById<FloatingActionButton>(R.id.navigationButton)?.setOnClickListener {
                    IntentUtils.navigateFromHeretoB(appContext, latlng.latitude, latlng.longitude, itemFull.title ?: "")
                }
                DetailFragment.newInstance(itemFull, null, 0, null, true)
            } else {
                view?.findViewById<FloatingActionButton>(R.id.navigationButton)?.setOnClickListener {
                    IntentUtils.navigateFromHeretoB(appContext, latlng.latitude, latlng.longitude, "")
                }
                // List mode passes every collected item in guid order, and navigation gets an
                // empty label.
                MapBoxMapInfoFragment.newInstance(ArrayList(treeSet.values))
            }

            // The sheet height is set to the map height minus 90dp. A hidden sheet opens
            // collapsed, while an open sheet keeps its state. The fragment is added to the back
            // stack, so back pops it before leaving the map.
            fragment?.let { infoFragment ->
                val bottomSheetFrameLayout = requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)
                bottomSheetFrameLayout.visible(true)
                requireView().findViewById<FloatingActionButton>(R.id.navigationButton).visible(true)
                bottomSheetFrameLayout.layoutParams.let {
                    it.height = requireView().findViewById<MapView>(R.id.mapBoxMapView).height - getDp(90)
                    bottomSheetFrameLayout.layoutParams = it
                }
                val behavior = BottomSheetBehavior.from(bottomSheetFrameLayout)
                if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
                childFragmentManager.beginTransaction().replace(R.id.infoWindowFrameLayout, infoFragment)
                        .addToBackStack(null).commit()
            }
        }
    }

    /**
     * Removes the panel's child fragments, hides the navigation button, and hides the sheet; the
     * sheet step is skipped when there is no view yet.
     */
    fun hideBottomInfoWindow() {
        removeFragmentsFromBottomInfoWindow()
        view?.findViewById<FloatingActionButton>(R.id.navigationButton)?.visible(false)
        val bottomSheetFrameLayout = view?.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)
        if (bottomSheetFrameLayout != null) {
            val behavior = BottomSheetBehavior.from<LinearLayout>(
                bottomSheetFrameLayout
            )
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Removes every child fragment, each in its own commit.
     */
    fun removeFragmentsFromBottomInfoWindow() {
        childFragmentManager.fragments.forEach {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Without a connection, the fragment pops itself and shows an error dialog. It returns before
     * super, so the map setup is skipped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!ConnectivityReceiver.isConnected(context)) {
            parentFragmentManager.popBackStack()
            context?.run { showOkDialog(appContext.getString(R.string.internet_connection_error), appContext.getString(R.string.check_internet_connection)) }
            return
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Arguments are parsed before super runs, so section, styleUrl, geojsonUrlMap and sectionTitle
     * are already set when the base class's onActivityCreated executes.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        if (arguments?.containsKey(INFO_MARKER_LAT_LNG) == true) {
            lastInfoLatLng = arguments?.getParcelable<LatLng>(INFO_MARKER_LAT_LNG)
        }
        (arguments?.getSerializable("BUNDLE_KEY_SECTION") as? SectionBrief)?.let {
            section = it
            if (it.url != null) {
                val uri = Uri.parse(it.url)
                styleUrl = uri.getQueryParameter(STYLE_URL) ?: ""
                // "array" is a bracketed, comma separated list of geojson URLs, each carrying its source id
                val arrayString = uri.getQueryParameter("array")

                // Example: array=[u1?source-id=a,u2?source-id=b] maps a to u1?source-id=a and b to
                // u2?source-id=b. Entries without source-id are dropped, and a repeated source id
                // keeps the last URL.
                if (arrayString != null) {
                    arrayString.replace("[", "").replace("]", "").split(",").forEach { dynamicUrl ->
                        val array = Uri.parse(dynamicUrl)
                        val sourceId = array.getQueryParameter(SOURCE_ID)
                        if (sourceId != null) {
                            val geoJsonMapData = GeoJsonMapData()
                            geoJsonMapData.url = dynamicUrl
                            geojsonUrlMap[sourceId] = geoJsonMapData
                        }
                    }
                }
            }
            sectionTitle = section.title ?: ""
        }

        super.onActivityCreated(savedInstanceState)

        // The view model is obtained locally through viewModels() and receives the section guid by
        // postValue, so the update is delivered asynchronously.
        val viewModel: CityguideViewModel by viewModels()
        viewModel.sectionGuid.postValue(section.guid)
    }

    /**
     * The tapped point is written under INFO_MARKER_LAT_LNG only when one exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (lastInfoLatLng != null) {
            outState.putParcelable(INFO_MARKER_LAT_LNG, lastInfoLatLng)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * deleteAll keeps at most one marker on the map. The camera is animated to the point at the
     * current zoom, and the camera-move listener skips that animation.
     */
    fun addInfoMarker(latLng: LatLng, showBigInfo: Boolean = true) {
        symbolManager?.deleteAll()
        lastInfoLatLng = null
        lastInfoLatLng = latLng
        infoMarker = symbolManager?.create(SymbolOptions().withIconAnchor("center")
            .withIconImage(MARKER_ICON)
            .withLatLng(lastInfoLatLng))
        animateCameraToPosition(latLng, mapBoxMap?.cameraPosition?.zoom)
    }

    /**
     * The zoom is stored here so the map-loaded listener can restore it once after the map
     * reloads.
     */
    override fun onPause() {
        super.onPause()
        lastZoom = mapBoxMap?.cameraPosition?.zoom
    }

    /**
     * Clears the marker and closes the info panel; the camera-move listener calls it, and
     * subclasses may override it.
     */
    open fun removeInfoMarker() {
        symbolManager?.deleteAll()
        hideBottomInfoWindow()
    }

    var dateFilterMenuItem: MenuItem? = null
    var filterMenuItem: MenuItem? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        handleControlsToolbar(section.controls)
    }

    /**
     * Only the first control of each type creates a menu item. A click invokes the lambda that the
     * matching observer attached to the current tree, and it does nothing while no tree value
     * exists yet.
     */
    private fun handleControlsToolbar(controls: List<Control>) {
        controls.firstOrNull { it.type == ControlType.MAPBOX_STYLE_CHANGE.value }?.run {
            dateFilterMenuItem = createBadgedMenuItem(
                title = appContext.getString(R.string.date_filter),
                drawable = Icon("assets://calendar_filter", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable
            ) {
                viewModel.styleFilterTree.value?.showFilterDialog?.invoke()
            }
        }
        controls.firstOrNull { it.type == ControlType.MAPBOX_LAYER_FILTER.value }?.run {
            filterMenuItem = createBadgedMenuItem(
                title = appContext.getString(R.string.filter),
                drawable = Icon("assets://filter", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable
            ) {
                viewModel.layerFilterTree.value?.showFilterDialog?.invoke()
            }
        }

    }

    /**
     * Clears any views left in the info frame before the base class destroys the view.
     */
    override fun onDestroyView() {
        requireView().findViewById<FrameLayout>(R.id.infoWindowFrameLayout).removeAllViews()
        super.onDestroyView()
    }

    /**
     * Formats the access_map_advanced string with the section title.
     */
    override fun getAccessibilityText() = getString(R.string.access_map_advanced, sectionTitle)
}
