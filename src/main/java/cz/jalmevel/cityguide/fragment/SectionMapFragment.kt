/*
 * Shows a section's items on a Mapbox map as symbol layers, with one GeoJSON source and one layer
 * per category. It can also draw a GPX track as a line layer and show a bottom-sheet detail for
 * the selected marker. Items come from MapViewModelNew. refreshSymbolSources turns each category
 * of filtredItems into features and marker images, keeps them in featureCollections, and pushes
 * them to the style's sources. Selection is held in selectedFeatureGuid and in each feature's
 * PROPERTY_SELECTED flag. Flag changes show on the map only after the next refreshSymbolSources
 * call. A main-looper Handler reposts refreshable URLs to the view model while the fragment is
 * resumed.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.config.EtMapboxStyle
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.utils.Bitmaps
import cz.jalmevel.cityguide.utils.EtAnimator
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.utils.MapUtils
import cz.jalmevel.cityguide.viewModel.MapViewModelNew
import cz.jalmevel.cityguide.viewModel.ITEMS_OTHER
import cz.jalmevel.cityguide.viewModel.ITEMS_PARKING
import cz.jalmevel.cityguide.viewModel.ITEMS_MHD
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.navigateFromHeretoB
import cz.jalmevel.et_kutils.visible

open class SectionMapFragment : MapBoxMapFragment(), refresIconDelegate {

    /**
     * Created in onCreate on the main looper. It schedules updateMHDTask between onResume and
     * onPause.
     */
    var mhdHandler : Handler? = null
    /**
     * Track points as LatLng, rebuilt by refreshLineSources. zoomToBounds adds them to the camera
     * bounds.
     */
    var listLngLatPath: ArrayList<LatLng>? = null
    var trackPath: String? = null
    /**
     * Accessor pair for the GPX track location. refreshLineSources passes this value to
     * PreparatorUtils.getGpxFile.
     */
    @JvmName("trackPath")
    fun setTrackPath(value: String?) { trackPath = value }
    var filterItem: MenuItem? = null
    var zoomed: Boolean = false
    /**
     * Refresh-icon animation. It is started and stopped through the refresh delegate that onCreate
     * hands to the view model.
     */
    val animator = EtAnimator(R.drawable.icon_refresh_anim_2)
    override fun startAnimation() {
        animator.startRefreshAnimation()
    }

    override fun stopAnimation() {
        animator.stopRefreshAnimation()
    }

    /**
     * Feature property holding a boolean. The iconSize expression in addSymbolLayer reads it as a
     * string to pick marker scale.
     */
    private val PROPERTY_SELECTED: String = "PROPERTY_SELECTED"
    /**
     * Feature property holding the item guid as a string. It ties a feature to its Item and to its
     * marker image id.
     */
    private val PROPERTY_GUID: String = "PROPERTY_GUID"

    val SYMBOL_BASIC_LAYER = "SYMBOL_BASIC"
    val SYMBOL_CONTAINER_LAYER = "SYMBOL_CONTAINER"
    val SYMBOL_MHD_LAYER = "SYMBOL_MHD"
    val SYMBOL_PARKING_LAYER = "SYMBOL_PARKING_LAYER"
    val SYMBOL_CLOSURE_LAYER = "SYMBOL_CLOSURE_LAYER"
    val LINE_LAYER = "LINE_LAYER"


    /**
     * Builds the source id for a layer name, e.g. "SYMBOL_MHD" gives "SYMBOL_MHD_SOURCE_ID".
     * Feature creation, layer setup and refresh all resolve sources through this, so the suffix
     * must stay in step everywhere.
     */
    fun getSourceIdForLayer(layerName: String): String{
        return "${layerName}${"_SOURCE_ID"}"
    }

    /**
     * Builds the layer id, e.g. "LINE_LAYER" gives "LINE_LAYER_LAYER_ID". handleClickIcon queries
     * rendered features by this id.
     */
    fun getLayerIdForLayer(layerName: String): String{
        return "${layerName}${"_LAYER_ID"}"
    }

    /**
     * Prefix of per-item marker image ids. Guid 42 on the MHD layer gives
     * "MAP_MARKER_SYMBOL_MHD_42". The symbol layer's iconImage expression rebuilds the same string
     * from PROPERTY_GUID.
     */
    fun getMapMarkerPrefixForLayer(layerName: String): String{
        return "MAP_MARKER_${layerName}_"
    }

    /**
     * Guid of the selected item, or null when nothing is selected. It lets selection survive a
     * rebuild of the features in refreshSymbolSources.
     */
    private var selectedFeatureGuid: Long? = null

    /**
     * Container marker bitmaps keyed by the MAP_CONTAINER attribute value. Items with the same
     * value share one bitmap.
     */
    val cashedMarkers = HashMap<String, Bitmap>()


    /**
     * Current feature collection per layer name. addFeatureCollectionToSource resets an entry to
     * empty, and refreshSymbolSources replaces it with new data. selectFeature and deselectAll
     * change the features' properties in place.
     */
    private val featureCollections = HashMap<String, FeatureCollection>()

    /**
     * Scoped to this fragment, so each SectionMapFragment gets its own view model instance.
     */
    val mapViewModelNew: MapViewModelNew by lazy {
        ViewModelProviders.of(this).get(MapViewModelNew::class.java)
    }

    /**
     * Reposts the refreshable URLs, then schedules itself again after c.refreshTimeOfMHDItemsMS.
     * The loop therefore runs until onPause removes the callback.
     */
    private val updateMHDTask: Runnable = object : Runnable {
        override fun run() {
            refreshRefreshableData()
            mhdHandler?.postDelayed(this, c.refreshTimeOfMHDItemsMS)
        }
    }

    override fun onPause() {
        // Stops the refresh loop. onResume restarts it with an immediate post.
        mhdHandler?.removeCallbacks(updateMHDTask)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Handler must exist before onResume posts updateMHDTask.
        mhdHandler = Handler(Looper.getMainLooper())
        try {
            arguments?.let {
                // Bundle.getInt returns 0 when SECTION_COLOR is missing. newInstance always writes
                // it.
                val color = it.getInt(SECTION_COLOR)
                sectionColor = color
                // The dark variant is the section color darkened by 12.
                sectionColorDark = ColorsUtils.darken(color, 12)
            }

            arguments?.getString(SECTION_TITLE)?.let {
                sectionTitle = it
            }

            arguments?.let {
                // Bundle.getLong yields 0 when SECTION_GUID was not put, so 0 is posted in that
                // case.
                mapViewModelNew.sectionGuid.postValue(it.getLong(SECTION_GUID))
            }

            // The guid array is copied into an ArrayList before posting, because the view model
            // takes a list.
            if (arguments?.getLongArray(ITEM_GUIDS) != null)
                mapViewModelNew.itemGuids.postValue(
                    arguments?.getLongArray(ITEM_GUIDS)?.toCollection(
                        ArrayList()
                    )
                )

            arguments?.getString(PATH)?.let {
                mapViewModelNew.gpxPath.postValue(it)
            }

            arguments?.getString(MHD_URL)?.let {
                mapViewModelNew.mhdUrl.postValue(it)
            }

            arguments?.getString(CLOSURE_URL)?.let {
                mapViewModelNew.closureUrl.postValue(it)
            }

            arguments?.getString(CUSTOM_URL)?.let {
                mapViewModelNew.customUrl.postValue(it)
            }

            // Registers this fragment so the view model can start and stop the refresh animation.
            mapViewModelNew.refreshIconDelegate = this@SectionMapFragment
        } catch (throwable: Exception) {
        }
    }

    /**
     * Puts the activity in map mode. It wires the back button, shows the toolbar card when
     * c.useOldMapComponent is false or an MHD_URL argument exists, and makes the fragment toolbar
     * the action bar.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle)
        (activity as? MainActivity)?.hideToolbar()

        view!!.findViewById<AppCompatImageButton>(R.id.backButton).setOnClickListener(
            BackClickListener(
                activity
            )
        )
        view!!.findViewById<CardView>(R.id.toolbarCardView).visible(
            !c.useOldMapComponent || arguments?.getString(
                MHD_URL
            )!=null
        )
        // sectionTitle must be set before this runs; the non-null assertion throws otherwise.
        view!!.findViewById<Toolbar>(R.id.fragmentToolbar).setTitle(sectionTitle!!.trim())
        (activity as MainActivity).setSupportActionBar(view!!.findViewById<Toolbar>(R.id.fragmentToolbar))
        // Bottom navigation is turned off while the map is shown.
        activity.handleBottomNavigation(false)
    }

    companion object {
        const val SECTION_COLOR: String = "SECTION_COLOR"
        const val SECTION_TITLE: String = "SECTION_TITLE"
        const val SECTION_GUID: String = "SECTION_GUID"
        const val ITEM_GUIDS: String = "ITEM_GUIDS"
        const val PATH: String = "PATH"
        const val MHD_URL: String = "MHD_URL"
        const val CLOSURE_URL: String = "CLOSURE_URL"
        const val PARKING_URL: String = "PARKING_URL"
        const val SHOW_REFRESH_BUTTON: String = "SHOW_REFRESH_BUTTON"
        const val ZOOM_TO_MY_LOCATION: String = "ZOOM_TO_MY_LOCATION"
        const val CUSTOM_URL: String = "CUSTOM_URL"

        /**
         * Packs the map parameters into the arguments bundle read by onCreate and the refresh
         * methods. itemGuids wins over items, and only the guids of items are stored. A null
         * sectionColor falls back to primaryEtColor. Null optional values are left out of the
         * bundle, so their keys stay absent.
         */
        fun newInstance(
            items: ArrayList<ItemFull>? = null,
            itemGuids: ArrayList<Long>? = null,
            sectionGuid: Long? = null,
            sectionTitle: String,
            sectionColor: Int?,
            path: String? = null,
            mhdUrl: String? = null,
            parkingUrl: String? = null,
            closureUrl: String? = null,
            customUrl: String? = null,
            showRefreshButton: Boolean = false,
            zoomToMyLocation: Boolean = false
        ): SectionMapFragment {
            val f = SectionMapFragment()
            val bundle = Bundle()
            bundle.putInt(SECTION_COLOR, sectionColor ?: appContext.getETColor(R.color.primaryEtColor))
            // Only one source of guids is stored. When both are null, ITEM_GUIDS stays absent and
            // onCreate posts no itemGuids.
            if (itemGuids != null) {

                bundle.putLongArray(ITEM_GUIDS, itemGuids.toLongArray())
            } else if (items != null) {
                val guids = ArrayList<Long>()
                items.forEach {
                    guids.add(it.guid)
                }
                bundle.putLongArray(ITEM_GUIDS, guids.toLongArray())
            }
            if (sectionGuid != null) bundle.putLong(SECTION_GUID, sectionGuid)
            if (path != null) bundle.putString(PATH, path)
            bundle.putString(SECTION_TITLE, sectionTitle)
            // Booleans are always written, so onCreateOptionsMenu and zoomToBounds read an
            // explicit value.
            bundle.putBoolean(SHOW_REFRESH_BUTTON, showRefreshButton)
            if (mhdUrl != null) bundle.putString(MHD_URL, mhdUrl)
            if (parkingUrl != null) bundle.putString(PARKING_URL, parkingUrl)
            if (closureUrl != null) bundle.putString(CLOSURE_URL, closureUrl)
            bundle.putBoolean(ZOOM_TO_MY_LOCATION, zoomToMyLocation)
            if (customUrl != null) bundle.putString(CUSTOM_URL, customUrl)
            f.arguments = bundle
            return f
        }
    }

    override var fullControlDisabled = false

    /**
     * Rebuilds the menu. The refresh item is added only when the animator has a drawable and
     * SHOW_REFRESH_BUTTON is true. Filter changes are observed with the parent fragment as
     * lifecycle owner when there is one.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        filterItem = null
        if (animator.refreshDrawable != null && (arguments?.getBoolean(SHOW_REFRESH_BUTTON) == true)) {
            val refreshTitle = appContext.getString(R.string.refresh)
            createMenuItem(refreshTitle, animator.refreshDrawable) { refreshRefreshableData() }
        }
        mapViewModelNew.filters?.observe(parentFragment ?: this@SectionMapFragment, MenuOptionsObserver(this))
    }

    /**
     * Opens the filter dialog unless one tagged "dialog_filter_mapboxmap" already exists in the
     * child fragment manager. This prevents duplicates on repeated taps.
     */
    fun showFilterDialog() {
        val ft = childFragmentManager.beginTransaction()
        val prev = childFragmentManager.findFragmentByTag("dialog_filter_mapboxmap")
        if (prev != null) {
            return
        }

        val newFragment: SectionMapFilterDialogFragment = SectionMapFilterDialogFragment()
        val lp = WindowManager.LayoutParams()

        newFragment.dialog?.window?.let {
            lp.copyFrom(it.attributes)
            // Width is 60% of the screen, e.g. 1080 px wide gives 648 px.
            lp.width = (resources.displayMetrics.widthPixels * .6).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        newFragment.dialog?.window?.attributes = lp
        newFragment.show(ft, "dialog_filter_mapboxmap")
    }

    /**
     * Scans every collection for the feature whose guid equals selectedFeatureGuid. When nothing
     * is selected, no Long equals null and the result is null.
     */
    fun getSelectedFeature(): Feature? {
        featureCollections.values.forEach {
            it.features()?.forEach {
                val featureGuid=it.getNumberProperty(PROPERTY_GUID).toLong()
                if(selectedFeatureGuid == featureGuid)
                    return@getSelectedFeature it
            }
        }
        return null
    }

    /**
     * Same lookup against the view model's filtered items. It returns the Item behind the
     * selection, or null.
     */
    fun getSelectedItem(): Item? {
       mapViewModelNew.filtredItems?.value?.forEach {
            it.value.forEach {
                val featureGuid = it.guid
                if(selectedFeatureGuid == featureGuid)
                    return@getSelectedItem it
            }
        }
        return null
    }

    /**
     * Called with first == false when the map is set up again. In that case camera, symbols and
     * selection are reapplied from stored state before the null guard. Otherwise it configures UI
     * settings, the bottom sheet, the style switch button and the load listeners. It then sets the
     * first configured style, or the street style, preferring a uri over a style object.
     */
    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        // The loading indicator shows only on a fresh start. zoomToBounds hides it once the camera
        // moves.
        if (savedStateInstance == null) showLoading()
        if (!first) {
            zoomToBounds()
            refreshSymbolSources(true)
            getSelectedFeature()?.let {
                setSelected(it)
            }
        }

        // Everything below needs a context and a map.
        if (context == null || mapBoxMap == null) return
        mapBoxMap?.getStyle { style -> enampleMyLocation() }
        mapBoxMap?.uiSettings?.isRotateGesturesEnabled = false
        mapBoxMap?.uiSettings?.isAttributionEnabled = false
        mapBoxMap?.uiSettings?.isLogoEnabled = false
        hideBottomInfoWindow()
        view!!.findViewById<FloatingActionButton>(R.id.navigationButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Navigation needs a selected item. latitude and longitude are asserted non-null
                // here.
                getSelectedItem()?.let {
                    navigateFromHeretoB(requireActivity(), it.latitude!!.toDouble(), it.longitude!!.toDouble(), sectionTitle)
                }
            }
        })
        val sheetBehavior = BottomSheetBehavior.from(view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout))
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Swiping the sheet away clears the selection. The following refresh pushes the
                // cleared flags so markers shrink back to size 1.0.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    deselectAll()
                    view!!.findViewById<FloatingActionButton>(R.id.navigationButton).visible(false)
                    refreshSymbolSources()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })


        val fabView = view!!.findViewById<FloatingActionButton>(R.id.changeMapButton)
        // Stays disabled until another part of the program enables it; this method never does.
        fabView.isEnabled = false
        fabView.visible(true)
        fabView.setOnClickListener(MapStyleSwitchClickListener(fabView, this))

        view!!.findViewById<MapView>(R.id.mapBoxMapView).addOnDidFailLoadingMapListener(
            MapLoadFailListener
        )
        // StyleLoadedListener receives this fragment when the style finishes loading.
        view!!.findViewById<MapView>(R.id.mapBoxMapView).addOnDidFinishLoadingStyleListener(
            StyleLoadedListener(this)
        )

        val mapStyle = c.mapboxStylesToSwitch.firstOrNull() ?: EtMapboxStyle.street
        if (mapStyle.uri != null) {
            mapBoxMap?.setStyle(
                Style.Builder().fromUri(mapStyle.uri))
        } else if (mapStyle.style != null) {

            mapBoxMap?.setStyle(
                mapStyle.style
            )
        }
    }



    /**
     * Posting instead of waiting one interval makes the first refresh run right away.
     */
    override fun onResume() {
        super.onResume()

        mhdHandler?.post(updateMHDTask)
    }

    /**
     * Reposts every URL argument that exists, in order: closures, custom, MHD, parking. Missing
     * arguments are skipped.
     */
    fun refreshRefreshableData() {
        refreshEditorData()
        refreshCustomData()
        refreshMHDData()
        refreshParkingData()
    }

    /**
     * Reposting the same value still notifies the view model's observers of closureUrl.
     */
    fun refreshEditorData() {
        arguments?.getString(CLOSURE_URL)?.let {
            mapViewModelNew.closureUrl.postValue(it)
        }
    }

    fun refreshCustomData() {
        arguments?.getString(CUSTOM_URL)?.let {
            mapViewModelNew.customUrl.postValue(it)
        }
    }

    fun refreshMHDData() {
        arguments?.getString(MHD_URL)?.let {
            mapViewModelNew.mhdUrl.postValue(it)
        }
    }

    /**
     * Appends one g[guid]=value pair per parking item that has a PARKING attribute. For example,
     * guid 5 with value A and guid 7 with value B give url + "?g[5]=A&g[7]=B&". With no matching
     * items only "?" is appended.
     */
    fun refreshParkingData() {
        arguments?.getString(PARKING_URL)?.let {
            var query = "?"
            mapViewModelNew.parkingItems.value?.forEach {
                // parkingItems entries are cast to ItemFull; an item of another type throws
                // ClassCastException.
                val parkType = (it as ItemFull).attributes.firstOrNull {
                    it.type == AttributeType.PARKING.value
                }
                parkType?.also { _ ->
                    query = "${query}g[${it.guid}]=${parkType.value}&"
                }
            }
            mapViewModelNew.parkingUrl.postValue(it + query)
        }
    }


    /**
     * Rebuilds symbols and the track line, then fits the camera. zoomToBounds must come last
     * because it reads featureCollections and listLngLatPath.
     */
    fun logic() {
        refreshSymbolSources(true)
        refreshLineSources()
        zoomToBounds()
    }

    /**
     * Picks the camera in this order. First the user's location at zoom 13, when
     * ZOOM_TO_MY_LOCATION is set and a last known location exists. Then bounds over all point
     * features plus the track, when there are two or more points. Then the single feature,
     * selected without animation. Otherwise lastMarker at zoom 13. Each branch hides the loading
     * indicator.
     */
    fun zoomToBounds() {
        val zoomBox = LatLngBounds.Builder()
        var cnt = 0

        //setup camera to features
        var lastFeature: Feature? = null
        featureCollections.forEach {
            it.value.features()?.forEach { feature ->
                (feature.geometry() as? Point)?.coordinates()?.also {
                    // GeoJSON coordinates are [longitude, latitude], so index 1 is latitude.
                    zoomBox.include(LatLng(it[1], it[0]))
                    cnt++
                    lastFeature = feature
                }
            }
        }
        // Track points widen the bounds but are not counted in cnt. A track with no point features
        // therefore falls through to the lastMarker branch.
        listLngLatPath?.let {
            zoomBox.includes(it)
        }
        if (arguments?.getBoolean(ZOOM_TO_MY_LOCATION) == true &&
            mapBoxMap?.locationComponent?.isLocationComponentActivated == true
        ) {
            val lastLatLng =
                mapBoxMap?.locationComponent?.lastKnownLocation
            if (lastLatLng != null) {
                val myLoc = LatLng().apply {
                    latitude = lastLatLng.latitude
                    longitude = lastLatLng.longitude
                }

                mapBoxMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        myLoc,13.0
                    )
                )
                hideLoading()
                return
            }
        }

        // Two or more included points make valid bounds. The padding is 100 on each side.
        if (cnt > 1) {

            mapBoxMap?.moveCamera(
                CameraUpdateFactory.newLatLngBounds(zoomBox.build(), 100),
                object : MapboxMap.CancelableCallback {
                    override fun onCancel() {
                        hideLoading()
                    }

                    override fun onFinish() {
                        hideLoading()
                    }
                })


        } else if (cnt == 1){
            lastFeature?.let {
                // Sets only the zoom. setSelected then centers on the feature at that zoom.
                mapBoxMap?.cameraPosition =
                    CameraPosition.Builder().zoom(13.0).build()

                hideLoading()
                setSelected(it, withAnimation = false)
            }
        }else{
            // With no point features, lastMarker is the default location unless
            // refreshSymbolSources stored an item's coordinates.
            mapBoxMap?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    lastMarker,13.0
                ),
                object : MapboxMap.CancelableCallback {
                    override fun onCancel() {
                        hideLoading()
                    }

                    override fun onFinish() {
                        hideLoading()
                    }
                })
        }
    }

    /**
     * Always resets the layer's collection to empty. The source is added to the style only when no
     * source with that id exists. A second call after a style reload therefore clears the stored
     * features but keeps the existing source.
     */
    fun addFeatureCollectionToSource(layerName: String) {
        val symbolLayerIconFeatureList = FeatureCollection.fromFeatures(ArrayList<Feature>())
        featureCollections.put(layerName, symbolLayerIconFeatureList)
        val geoJsonSource = GeoJsonSource(getSourceIdForLayer(layerName), symbolLayerIconFeatureList)
        if (mapBoxMap?.style?.getSource(getSourceIdForLayer(layerName)) == null)
            mapBoxMap?.style?.addSource(geoJsonSource)

    }

    /**
     * Registers the five symbol categories. Their names are used in source, layer and image ids.
     */
    fun setupSymbolSources() {
        addFeatureCollectionToSource(SYMBOL_BASIC_LAYER)
        addFeatureCollectionToSource(SYMBOL_CONTAINER_LAYER)
        addFeatureCollectionToSource(SYMBOL_MHD_LAYER)
        addFeatureCollectionToSource(SYMBOL_PARKING_LAYER)
        addFeatureCollectionToSource(SYMBOL_CLOSURE_LAYER)
    }

    fun setupLineSources() {
        addFeatureCollectionToSource(LINE_LAYER)
    }

    /**
     * Builds a point feature with the guid property and registers the item's basic marker image
     * under the matching image id. The result stays null when lets does not run its block. The
     * image is registered even then.
     */
    fun createBasicFearure(item: Item): Feature? {
        var feature: Feature? = null
        val featureProperties = JsonObject()
        lets(item.longitude, item.latitude) { longitude, latitude ->
            featureProperties.addProperty(PROPERTY_GUID, item.guid.toString())
            feature =
                Feature.fromGeometry(
                    Point.fromLngLat(
                        longitude.toDouble(),
                        latitude.toDouble()
                    ), featureProperties
                )
        }
        val bmp = getBasicMarkerBitmap(item)
        if (bmp != null) {
            mapBoxMap?.style?.addImage(
                "${getMapMarkerPrefixForLayer(SYMBOL_BASIC_LAYER)}${item.guid}",
                bmp
            )
        }
        return feature
    }

    /**
     * Parking variant. The marker shows the first part of a "free/total" PARKING_FREE_SPOTS value.
     */
    fun createParkingFearure(item: ItemFull): Feature? {
        var feature: Feature? = null
        val featureProperties = JsonObject()
        lets(item.longitude, item.latitude) { longitude, latitude ->
            featureProperties.addProperty(PROPERTY_GUID, item.guid.toString())
            feature =
                Feature.fromGeometry(
                    Point.fromLngLat(
                        longitude.toDouble(),
                        latitude.toDouble()
                    ), featureProperties
                )
        }
        val parkingFreeSpotAttr = item.attributes.firstOrNull() {
            it.type == AttributeType.PARKING_FREE_SPOTS.value
        }
        val spots = parkingFreeSpotAttr?.value?.split("/")
        // "12/40" gives the label "12" with the free color, and "0/40" gives the full color. Any
        // other shape gives a "P" marker. A non-numeric first part makes toInt throw
        // NumberFormatException.
        if (spots != null && spots.size == 2) {
            val bmp = getParkingMarkerBitmap(spots[0], spots[0].toInt() > 0)
            if (bmp != null) {
                mapBoxMap?.style?.addImage(
                    "${getMapMarkerPrefixForLayer(SYMBOL_PARKING_LAYER)}${item.guid}",
                    bmp
                )
            }
        } else {
            val bmp = getParkingMarkerBitmap("", null)
            if (bmp != null) {
                mapBoxMap?.style?.addImage(
                    "${getMapMarkerPrefixForLayer(SYMBOL_PARKING_LAYER)}${item.guid}",
                    bmp
                )
            }
        }
        return feature
    }

    /**
     * MHD variant. Its marker comes from getMhdMarkerBitmap, using a title label and an optional
     * direction pin.
     */
    fun createMhdFearure(item: Item): Feature? {
        var feature: Feature? = null
        val featureProperties = JsonObject()
        lets(item.longitude, item.latitude) { longitude, latitude ->
            featureProperties.addProperty(PROPERTY_GUID, item.guid.toString())
            feature =
                Feature.fromGeometry(
                    Point.fromLngLat(
                        longitude.toDouble(),
                        latitude.toDouble()
                    ), featureProperties
                )
        }
        val bmp = getMhdMarkerBitmap(item)
        if (bmp != null) {
            mapBoxMap?.style?.addImage(
                "${getMapMarkerPrefixForLayer(SYMBOL_MHD_LAYER)}${item.guid}",
                bmp
            )
        }
        return feature
    }

    /**
     * Container variant. Callers must only pass items that carry a MAP_CONTAINER attribute,
     * because getContainerMarkerBitmap uses first on it.
     */
    fun createContainerFeature(item: ItemFull): Feature? {
        var feature: Feature? = null
        val featureProperties = JsonObject()
        lets(item.longitude, item.latitude) { longitude, latitude ->
            featureProperties.addProperty(PROPERTY_GUID, item.guid.toString())
            feature =
                Feature.fromGeometry(
                    Point.fromLngLat(
                        longitude.toDouble(),
                        latitude.toDouble()
                    ), featureProperties
                )
        }
        val bmp = getContainerMarkerBitmap(item)
        if (bmp != null) {
            mapBoxMap?.style?.addImage(
                "${getMapMarkerPrefixForLayer(SYMBOL_CONTAINER_LAYER)}${item.guid}",
                bmp
            )
        }
        return feature
    }

    /**
     * Adds the track line layer over LINE_LAYER's source once, with width 5 and a fixed color.
     */
    fun setupLineLayer() {
        val lineLayer =
            LineLayer(getLayerIdForLayer(LINE_LAYER), getSourceIdForLayer(LINE_LAYER)).withProperties(
                PropertyFactory.lineWidth(5f),
                PropertyFactory.lineColor(Color.parseColor("#004677"))
            )
        if( mapBoxMap?.style?.getLayer(getLayerIdForLayer(LINE_LAYER)) == null)
            mapBoxMap?.style?.addLayer(lineLayer)
    }

    /**
     * Adds a symbol layer for the category if absent. Its icon id is the layer prefix plus the
     * feature's guid string, and features flagged PROPERTY_SELECTED as "true" draw at 1.5 instead
     * of 1.0. Overlap is allowed so dense markers stay visible, and the bottom anchor puts the pin
     * tip on the point.
     */
    fun addSymbolLayer(layerName: String) {
        if(mapBoxMap?.style?.getLayer(getLayerIdForLayer(layerName))==null) {
            val symbolLayerIconCache = SymbolLayer(
                getLayerIdForLayer(layerName),
                getSourceIdForLayer(layerName)
            ).withProperties(
                iconImage(
                    Expression.concat(
                        Expression.literal(getMapMarkerPrefixForLayer(layerName)),
                        Expression.get(PROPERTY_GUID)
                    )
                ),
                iconAllowOverlap(true),
                iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                iconSize(
                    Expression.match(
                        Expression.toString(Expression.get(PROPERTY_SELECTED)),
                        Expression.literal(1.0f),
                        Expression.stop("true", 1.5f)
                    )
                )
            )
            mapBoxMap?.style?.addLayer(symbolLayerIconCache)
        }
    }

    fun setUpSymbolLayers() {
        addSymbolLayer(SYMBOL_BASIC_LAYER)
        addSymbolLayer(SYMBOL_CONTAINER_LAYER)
        addSymbolLayer(SYMBOL_MHD_LAYER)
        addSymbolLayer(SYMBOL_PARKING_LAYER)
        addSymbolLayer(SYMBOL_CLOSURE_LAYER)
    }

    /**
     * Reads the GPX file at trackPath and uses the first point list of the first trek with
     * non-empty segments. It rebuilds listLngLatPath and sets the line source. With no usable
     * track the line source gets an empty LineString.
     */
    fun refreshLineSources() {
        val lineSrc = ArrayList<Point>()
        val gpxData = PreparatorUtils.getGpxFile(trackPath)
        val trekPoints =
            gpxData?.treks?.firstOrNull { it.trekSegments?.isNotEmpty() == true }?.trekSegments?.firstOrNull()?.trekPoints?.map { it.latitude to it.longitude }
        listLngLatPath = ArrayList()

        trekPoints?.forEach { latLngPoint ->
            lets(latLngPoint.first, latLngPoint.second) { lat, lng ->
                listLngLatPath?.add(LatLng(lat, lng))
                // LatLng takes (lat, lng) but Point.fromLngLat takes (lng, lat). The two lists
                // hold the same points.
                lineSrc.add(Point.fromLngLat(lng, lat))
            }
        }

        (mapBoxMap?.style?.getSource(getSourceIdForLayer(LINE_LAYER)) as? GeoJsonSource)?.setGeoJson(
            LineString.fromLngLats(
                lineSrc
            )
        )
    }

    /**
     * Fallback camera target for zoomToBounds. refreshSymbolSources overwrites it with each item's
     * coordinates, so the last processed item wins, MHD items being handled last.
     */
    var lastMarker: LatLng = LatLng().apply {
        latitude = c.defaultLocation.lat
        longitude = c.defaultLocation.lng
    }

    /**
     * With newData, rebuilds features for each category from filtredItems and stores them. It then
     * pushes each stored collection to its source whenever that source and collection exist.
     * Without newData it only republishes the stored collections, which is how selection flag
     * changes become visible.
     */
    fun refreshSymbolSources(newData: Boolean = false) {
        val featureList = ArrayList<Feature>()
        val basicFeatureList = ArrayList<Feature>()

        //handle containers
        if (newData) {
            mapViewModelNew.filtredItems?.value?.get(ITEMS_OTHER)?.forEach {
                var addtoList = false
                val item = it as ItemFull
                // ITEMS_OTHER is split. Items with a MAP_CONTAINER attribute go to the container
                // layer, and the rest go to the basic layer.
                item.attributes.firstOrNull() {
                    it.type == AttributeType.MAP_CONTAINER.value
                }?.also {

                    val feature = createContainerFeature(item)
                    if (feature != null) {
                        // Restores the selection on the new feature object, because rebuilt
                        // features start without PROPERTY_SELECTED.
                        if (selectedFeatureGuid == item.guid) setSelectedForRefreshData(feature)
                        featureList.add(feature)
                        addtoList = true
                    }
                }
                if (!addtoList) {
                    val feture = createBasicFearure(it)
                    if (feture != null) {

                        if (selectedFeatureGuid == it.guid) setSelectedForRefreshData(feture)
                        basicFeatureList.add(feture)
                    }
                }

                lets(it.longitude, it.latitude) { longitude, latitude ->
                    lastMarker = LatLng().apply {
                        this.latitude = latitude.toDouble()
                        this.longitude = longitude.toDouble()
                    }
                }
            }
        }

        (mapBoxMap?.style?.getSource(getSourceIdForLayer(SYMBOL_CONTAINER_LAYER)) as? GeoJsonSource)?.also {
            if( featureCollections.get(SYMBOL_CONTAINER_LAYER)!=null) {
                // A stored collection is replaced only when the category list exists. A null list
                // keeps the old features instead of clearing them.
                if (newData && mapViewModelNew.filtredItems?.value?.get(ITEMS_OTHER) != null)
                    featureCollections.apply { put(SYMBOL_CONTAINER_LAYER, FeatureCollection.fromFeatures(featureList)) }
                it.setGeoJson(featureCollections.get(SYMBOL_CONTAINER_LAYER))
            }
        }

        (mapBoxMap?.style?.getSource(getSourceIdForLayer(SYMBOL_BASIC_LAYER)) as? GeoJsonSource)?.also {
            if( featureCollections.get(SYMBOL_BASIC_LAYER)!=null) {
                if (newData && mapViewModelNew.filtredItems?.value?.get(ITEMS_OTHER) != null)
                    featureCollections.apply { put(SYMBOL_BASIC_LAYER, FeatureCollection.fromFeatures(basicFeatureList)) }
                it.setGeoJson(featureCollections.get(SYMBOL_BASIC_LAYER))
            }
        }

        //handle parking
        val parkingFeatureList = ArrayList<Feature>()
        if (newData) {
            mapViewModelNew.filtredItems?.value?.get(ITEMS_PARKING)?.forEach {
                val feature = createParkingFearure(it as ItemFull)
                if (feature != null) {
                    if (selectedFeatureGuid == it.guid) setSelectedForRefreshData(feature)
                    parkingFeatureList.add(feature)
                }

                lets(it.longitude, it.latitude) { longitude, latitude ->
                    lastMarker = LatLng().apply {
                        this.latitude = latitude.toDouble()
                        this.longitude = longitude.toDouble()
                    }
                }
            }
        }

        (mapBoxMap?.style?.getSource(getSourceIdForLayer(SYMBOL_PARKING_LAYER)) as? GeoJsonSource)?.also {
            if( featureCollections.get(SYMBOL_PARKING_LAYER)!=null) {
                if (newData && mapViewModelNew.filtredItems?.value?.get(ITEMS_PARKING) != null)
                    featureCollections.apply { put(SYMBOL_PARKING_LAYER, FeatureCollection.fromFeatures(parkingFeatureList)) }
                it.setGeoJson(featureCollections.get(SYMBOL_PARKING_LAYER))
            }
        }

        //handle mhd
        val mhdFeatureList = ArrayList<Feature>()
        if (newData) {
            mapViewModelNew.filtredItems?.value?.get(ITEMS_MHD)?.forEach {

                val feature = createMhdFearure(it)
                if (feature != null) {
                    if (selectedFeatureGuid == it.guid) setSelectedForRefreshData(feature)
                    mhdFeatureList.add(feature)
                }

                lets(it.longitude, it.latitude) { longitude, latitude ->
                    lastMarker = LatLng().apply {
                        this.latitude = latitude.toDouble()
                        this.longitude = longitude.toDouble()
                    }
                }
            }
        }

        (mapBoxMap?.style?.getSource(getSourceIdForLayer(SYMBOL_MHD_LAYER)) as? GeoJsonSource)?.also {
            if( featureCollections.get(SYMBOL_MHD_LAYER)!=null) {
                if (newData && mapViewModelNew.filtredItems?.value?.get(ITEMS_MHD) != null)
                    featureCollections.apply { put(SYMBOL_MHD_LAYER, FeatureCollection.fromFeatures(mhdFeatureList)) }
                it.setGeoJson(featureCollections.get(SYMBOL_MHD_LAYER))
            }
        }
    }

    /**
     * All taps on the map go through MapClickListener, which is given this fragment.
     */
    fun setupClickListeners() {
        mapBoxMap?.addOnMapClickListener(
            MapClickListener(
                mapBoxMap!!,
                this
            )
        )
    }

    /**
     * Queries every layer in featureCollections at the tap point and selects the top feature of
     * each hit layer. When several layers hit, the last selection wins. A tap that hits nothing
     * clears the selection, hides the sheet and republishes the flags.
     */
    fun handleClickIcon(screenPoint: PointF) {
        var pointClicked = false
        featureCollections.forEach {
            val features = mapBoxMap?.queryRenderedFeatures(screenPoint, getLayerIdForLayer(it.key))
            if (!features.isNullOrEmpty()) {
                val selectedFeature = features[0]
                pointClicked = true
                setSelected(selectedFeature)
            }
        }
        if (!pointClicked) {
            deselectAll()
            hideBottomInfoWindow()
            refreshSymbolSources()
        }
    }

    /**
     * Used during a rebuild. It flags the feature and reopens its detail without moving the camera
     * or republishing, since the caller pushes the sources right after.
     */
    private fun setSelectedForRefreshData(featureForSelection: Feature) {
        featureForSelection.addBooleanProperty(PROPERTY_SELECTED, true)
        showBottomInfoWindow(featureForSelection)
    }

    /**
     * Clears all flags, then flags every feature with the same guid and records it in
     * selectedFeatureGuid. The camera moves at the current zoom, animated or direct. The final
     * refresh pushes the flags so the marker grows.
     */
    private fun setSelected(featureForSelection: Feature, withAnimation: Boolean = true) {
        deselectAll()
        showBottomInfoWindow(featureForSelection)
        selectFeature(featureForSelection)
        if (withAnimation) {
            animateCameraToSelection(featureForSelection, mapBoxMap?.cameraPosition?.zoom)
        } else {
            setCameraPosition(
                convertToLatLng(featureForSelection),
                mapBoxMap?.cameraPosition?.zoom
            )
        }
        refreshSymbolSources()
    }

    /**
     * Removes every child fragment, hides the navigation button and hides the sheet. Hiding the
     * sheet also fires its STATE_HIDDEN callback.
     */
    fun hideBottomInfoWindow() {
        removeFragmentsFromBottomInfoWindow()
        view!!.findViewById<FloatingActionButton>(R.id.navigationButton).visible(false)
        val sheetBehavior = BottomSheetBehavior.from(view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout))
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    override fun onDestroyView() {
        // Clears the info window views before the base view teardown.
        view!!.findViewById<FrameLayout>(R.id.infoWindowFrameLayout).removeAllViews()
        super.onDestroyView()
    }

    /**
     * Removes every child fragment, including a shown filter dialog, because both use
     * childFragmentManager.
     */
    fun removeFragmentsFromBottomInfoWindow() {
        childFragmentManager.fragments.forEach {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Finds the item with the feature's guid in any filtered category and builds its detail
     * fragment. MHD and other items with a MAP_CONTAINER attribute get a ContainerDetailFragment;
     * everything else gets getDetailFragment. When nothing matches, the sheet and button are
     * hidden and all child fragments are removed.
     */
    open fun showBottomInfoWindow(feature: Feature) {
        val guid = feature.getNumberProperty(PROPERTY_GUID)?.toLong()

        var theChosenOneFragment: Fragment? = null
        mapViewModelNew.filtredItems?.value?.keys?.forEach { key ->
            mapViewModelNew.filtredItems?.value?.get(key)?.forEach {
                if (guid != null && it.guid == guid) {
                    if (key == ITEMS_MHD || key == ITEMS_OTHER) {
                        val item = it as? ItemFull
                        val attr = item?.attributes?.firstOrNull() {
                            it.type == AttributeType.MAP_CONTAINER.value
                        }
                        theChosenOneFragment = if (attr != null) {
                            ContainerDetailFragment.newInstance(
                                item.title ?: "",
                                MapUtils.getContainersTypeFromStringValue(attr.value ?: "")
                            )
                        } else getDetailFragment(item)
                    } else if (key == ITEMS_PARKING) theChosenOneFragment =
                        getDetailFragment(it as? ItemFull)
                }
            }
        }
        if (theChosenOneFragment != null) {
            view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).visible(true)
            view!!.findViewById<FloatingActionButton>(R.id.navigationButton).visible(true)

            view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).let {
                it.layoutParams.also {
                    // The sheet height is the map height minus 90.dp, so the top of the map stays
                    // uncovered when the sheet is open.
                    it.height = view!!.findViewById<MapView>(R.id.mapBoxMapView).height - 90.dp
                    view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).layoutParams = it
                }

            }
            val sheetBehavior = BottomSheetBehavior.from(view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout))
            // Only a hidden sheet is collapsed, so an expanded sheet stays expanded when the
            // selection changes.
            if (sheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN)
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            childFragmentManager.beginTransaction().replace(
                R.id.infoWindowFrameLayout,
                theChosenOneFragment!!
            ).addToBackStack(null).commit()

        } else {
            view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).visible(false)
            view!!.findViewById<FloatingActionButton>(R.id.navigationButton).visible(false)

            removeFragmentsFromBottomInfoWindow()
        }
    }

    /**
     * Subclasses can override this to supply another detail screen. The item may be null.
     */
    open fun getDetailFragment(item: ItemFull?): DetailFragment {
        return DetailFragment.newInstance(item, fromMap = true)

    }


    /**
     * Compares guid properties as JSON elements. Matches in any layer get the flag, and the last
     * match sets selectedFeatureGuid.
     */
    private fun selectFeature(featureForSelection: Feature) {
        featureCollections.forEach {
            it.value.features()?.forEach {
                if (it.getProperty(PROPERTY_GUID) == featureForSelection.getProperty(PROPERTY_GUID)) {
                    it.properties()?.addProperty(PROPERTY_SELECTED, true)
                    selectedFeatureGuid = it.getNumberProperty(PROPERTY_GUID).toLong()
                }
            }
        }
    }

    /**
     * Writes false instead of removing the property, so the iconSize match falls to 1.0.
     */
    private fun deselectAll() {
        selectedFeatureGuid = null
        featureCollections.forEach {
            it.value.features()?.forEach {
                it.properties()?.addProperty(PROPERTY_SELECTED, false)
            }
        }
    }

    /**
     * Returns null while detached from an activity. The color comes from item.color when present,
     * otherwise colorPrimary. A value Color.parseColor cannot read makes it throw
     * IllegalArgumentException.
     */
    private fun getBasicMarkerBitmap(item: Item): Bitmap? {
        var bmp: Bitmap? = null
        activity?.also { ac ->
            val icon = item.iconUrl
            var color = appContext.getETColor(R.color.colorPrimary)
            item.color?.let {
                color = Color.parseColor(it)
            }
            bmp = MapUtils.getBasicMarkerBitmap(ac, item, icon, color)
        }
        return bmp
    }

    /**
     * A null enable draws a gray "P" on black. true and false draw the number in the free or full
     * parking color.
     */
    private fun getParkingMarkerBitmap(number: String, enable: Boolean?):
            Bitmap? {
        return activity?.run {
            when {
                enable == null -> MapUtils.getStringBitmap(this, "P", R.color.gray, R.color.black)
                enable -> MapUtils.getStringBitmap(this, number, R.color.freeParkingColor)
                else -> MapUtils.getStringBitmap(this, number, R.color.fullParkingColor)
            }
        }
    }

    /**
     * Without an iconUrl the title is drawn in a color chosen by iconId, with unknown ids getting
     * primaryEtColor. With an iconUrl, its "tint" query parameter sets the color. A BUS_DIRECTION
     * attribute adds a direction pin rotated by its value plus 90, e.g. "0" gives 90 and a null
     * value gives 160.
     */
    private fun getMhdMarkerBitmap(item: Item): Bitmap? {
        var bmp: Bitmap? = null
        activity?.also { ac ->

            if (item.iconUrl.isNullOrBlank()) {
                val color = when (item.iconId) {
                    9000 -> R.color.gray_darker
                    9001 -> R.color.busYellow
                    9002 -> R.color.busRed
                    9003 -> R.color.busBlue
                    else -> R.color.primaryEtColor
                }
                bmp = MapUtils.getStringBitmap(ac, item.title ?: "", color)
            } else {

                val sanitizer = UrlQuerySanitizer()
                sanitizer.setAllowUnregisteredParamaters(true)
                sanitizer.parseUrl(item.iconUrl)
                var color = etColor(R.color.primaryEtColor)
                sanitizer.getValue("tint")?.also {
                    // A tint longer than seven characters is rotated so its last two characters
                    // follow the '#', e.g. "#11223380" becomes "#80112233"; shorter values such as
                    // "#112233" are passed to Color.parseColor unchanged.
                    val hexColor = if (it.length > 7) {
                        "#${it.takeLast(2)}${
                            it.removePrefix("#").dropLast(2)
                        }"
                    } else it
                    color = Color.parseColor(hexColor)
                }
                bmp = MapUtils.getStringBitmapFromColor(ac, item.title ?: "", color)


                (item as? ItemFull)?.extractAttrs(AttributeType.BUS_DIRECTION)?.firstOrNull()?.also {
                    Bitmaps.mergePinDirection(
                        bmp!!,
                        (it.value?.toFloat() ?: 70f) + 90f
                    )?.apply {
                        // bmp is replaced only when merging returns a bitmap; otherwise the plain
                        // label is kept.
                        bmp = this
                    }
                }

            }
        }
        return bmp
    }

    /**
     * The MAP_CONTAINER value, e.g. "A B", is split on spaces into the parts drawn in the marker.
     * A cached bitmap for the same value is returned without redrawing. A null value draws an
     * empty container list and is never cached.
     */
    private fun getContainerMarkerBitmap(item: ItemFull): Bitmap? {
        val containerArray = item.attributes
            .first { it.type == AttributeType.MAP_CONTAINER.value }
            .value?.split(" ")
        val key = item.attributes
            .first { it.type == AttributeType.MAP_CONTAINER.value }

        cashedMarkers[key.value]?.also { return it }
        val bmp = MapUtils.getContainerBitmap(containerArray ?: ArrayList())
        lets(bmp, key.value) { bmp, key ->
            cashedMarkers[key] = bmp
        }
        return bmp
    }

    /**
     * After location permission is granted, the location component is enabled before zooming, so
     * the ZOOM_TO_MY_LOCATION branch can use the last known location.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        enampleMyLocation()
        zoomToBounds()

    }

    /**
     * Accessibility text for the map, formatted with the section title.
     */
    override fun getAccessibilityText(): String =
        getString(R.string.access_map_section, sectionTitle)

}
