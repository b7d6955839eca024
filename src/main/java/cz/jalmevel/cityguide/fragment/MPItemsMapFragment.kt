/*
 * Shows the view model's filtered items as markers on a Mapbox map, with a bottom sheet that holds
 * the detail fragment of the selected item. Each time a style finishes loading, the fragment adds
 * one GeoJSON source and one symbol layer, and on the first load it observes the loading flag and
 * the filtered items, rebuilding the markers on every change. Selection is kept in
 * selectedFeatureGuid and in a PROPERTY_SELECTED flag on the features stored in
 * featureCollections. The layer's icon size reads that flag, so every selection change must be
 * followed by refreshSymbolSources to push the edited collection to the source. The toolbar,
 * options menu, add button and style-switch button are all driven by the view model's
 * configuration.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.config.EtColor
import cz.jalmevel.cityguide.config.EtMapboxStyle
import cz.jalmevel.cityguide.model.MPActionType
import cz.jalmevel.cityguide.model.MPAuthorizationType
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.utils.EtAnimator
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.MapUtils
import cz.jalmevel.cityguide.viewModel.BaseViewModelFactory
import cz.jalmevel.cityguide.viewModel.MpItemsViewModel
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.navigateFromHeretoB
import cz.jalmevel.et_kutils.visible

/**
 * Fills refresIconDelegate through startAnimation and stopAnimation, and MpItemsViewModelInterface
 * through the view model and fullControlDisabled; MapBoxMapFragment supplies mapBoxMap and calls
 * initMapbox.
 */
class MPItemsMapFragment :MapBoxMapFragment(), refresIconDelegate,
    MpItemsViewModelInterface {
    /**
     * Scoped to this fragment through ViewModelProvider(this, …), so the factory builds the view
     * model once and later calls return the same instance; it is first touched in onCreate.
     */
    override val mpItemsViewModel by lazy {
        ViewModelProvider(this, BaseViewModelFactory { MpItemsViewModel() }).get(MpItemsViewModel::class.java)
    }

    override var fullControlDisabled =  false


    /**
     * Add button created by addFab and kept so that repeated basicConf emissions reuse it while it
     * is still attached to the current view's frameLayout.
     */
    var fab: FloatingActionButton? = null

    /**
     * Supplies the refresh menu drawable; its animation follows the view model's loading flag
     * through startAnimation and stopAnimation.
     */
    val animator = EtAnimator(R.drawable.icon_refresh_anim_2)
    var filterItem: MenuItem? = null
    /**
     * Keyed by layer name, and holds the last collection pushed to each GeoJSON source. Selection
     * flags are edited in place here, and zoomToBounds reads it. Only SYMBOL_BASIC_LAYER is ever
     * stored.
     */
    private val featureCollections = HashMap<String, FeatureCollection>()

    /**
     * Camera target used by zoomToBounds when no feature has coordinates; it starts from
     * defaultLocation and is overwritten during each data rebuild in refreshSymbolSources.
     */
    var lastMarker = LatLng().apply {
        latitude = c.defaultLocation.lat
        longitude = c.defaultLocation.lng
    }

    /**
     * Read by the layer's iconSize match: the string "true" draws the marker at 1.5, and any other
     * value, including an absent one, draws it at 1.0.
     */
    private val PROPERTY_SELECTED = "PROPERTY_SELECTED"
    /**
     * Item id stored as a string; it is part of the icon image id and is how a feature is matched
     * to an item after rebuilds.
     */
    private val PROPERTY_GUID = "PROPERTY_GUID"

    /**
     * Set once the first style load has registered the LiveData observers, so later style loads
     * (map switches) only refresh the source instead of observing again.
     */
    var zoomed = false

    /**
     * Base name from which the source id, the layer id and the marker image prefix are derived.
     */
    val SYMBOL_BASIC_LAYER= "SYMBOL_BASIC"
    /**
     * Extra points added to the zoomToBounds box; they widen the box but do not count toward the
     * feature count that picks the camera branch.
     */
    var listLngLatPath: ArrayList<LatLng>? = null

    /**
     * Id of the selected item, or null. It outlives source rebuilds, so refreshSymbolSources can
     * re-flag the matching feature after new Feature objects replace the old ones.
     */
    private var selectedFeatureGuid: Long? = null

    val cashedMarkers = HashMap<String, Bitmap>()

    override fun startAnimation() {
        animator.startRefreshAnimation()
    }
    override fun stopAnimation() {
        animator.stopRefreshAnimation()
    }

    /**
     * Posts the slug name and custom URL from the arguments again, so their observers receive a
     * fresh emission; a missing argument posts nothing, and postValue delivers later on the main
     * thread.
     */
    fun refreshItemData(){
        arguments?.getString(SLUGNAME)?.let{ mpItemsViewModel.slugname.postValue(it) }
        arguments?.getString(ITEMS_URL)?.let{mpItemsViewModel.customUrl.postValue(it)}
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    fun refreshRefreshableData() {
        refreshItemData()
    }

    /**
     * Installs the fragment's own toolbar, inside toolbarCardView, as the support action bar, so
     * the items from onCreateOptionsMenu appear there; the cast requires the host to be
     * MainActivity, and bottom navigation is hidden while this screen shows.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(
            sectionColor, arguments?.getString(TITLE)?: sectionTitle, true)
        (activity as? MainActivity)?.hideToolbar()

        requireView().findViewById<AppCompatImageButton>(R.id.backButton).setOnClickListener {
            activity.onBackPressed()
        }
        val cardView = requireView().findViewById<CardView>(R.id.toolbarCardView)
        cardView.visible(true)
        val toolbar = requireView().findViewById<Toolbar>(R.id.fragmentToolbar)
        // Falls back to sectionTitle when no TITLE argument was given; surrounding whitespace is
        // trimmed.
        toolbar.title = (arguments?.getString(TITLE)?: sectionTitle).trim()
        (activity as MainActivity).setSupportActionBar(requireView().findViewById(R.id.fragmentToolbar))
        activity.handleBottomNavigation(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initial load request, the same posts as refreshItemData, made before the view exists so
        // the data can arrive while the map is set up.
        arguments?.getString(SLUGNAME)?.let{ mpItemsViewModel.slugname.postValue(it) }
        arguments?.getString(ITEMS_URL)?.let{mpItemsViewModel.customUrl.postValue(it) }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        filterItem = null

        // Uses the parent fragment's lifecycle when nested, otherwise this one's; any emission
        // that offers an ADD action calls addFab, which reuses a button that is still attached.
        mpItemsViewModel.basicConf.observe(parentFragment?: this, Observer { basicConf ->

            val addAction = basicConf?.actionsAvailable?.firstOrNull {
                it?.actionType == MPActionType.ADD
            }

            addAction?.let {
                addFab(requireContext())
            }

        })

        // Each filterConf emission rebuilds the menu: clearMenu first so items don't pile up, then
        // a filter item and a refresh item. If the filter drawable can't be built, the whole
        // update is skipped and the previous items stay.
        mpItemsViewModel.filterConf.observe(parentFragment?: this, Observer {filterConf ->
            getAppContext()?.let { ctx ->
                val filterIcon = getETDrawable(ctx,
                    R.drawable.filter_outline, getETColor (getAppContext(), R.color.black))
                filterIcon?: return@Observer
                clearMenu()

                // Because of the safe calls, a null filterConf or null categories gives null,
                // which also passes this test; only a non-null empty list leaves out the filter
                // item.
                if (filterConf?.categories?.isNullOrEmpty() != true){
                    createMenuItem(getAppContext().getString(R.string.refresh), filterIcon) {
                        showFilterDialog()
                    }
                }

                animator.refreshDrawable?.let {
                    createMenuItem(getAppContext().getString(R.string.refresh), animator.refreshDrawable) {
                        refreshRefreshableData()
                    }
                }

            }

        })


    }

    /**
     * Once location permission is granted, turns on the location display and reframes the camera.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        enampleMyLocation()
        zoomToBounds()
    }

    /**
     * Rebuilds from the latest items and then frames them; the order matters because zoomToBounds
     * reads the collection that the refresh has just replaced.
     */
    fun logic(){
        refreshSymbolSources(true)
        zoomToBounds()
    }

    /**
     * On a repeat call, first reframes, rebuilds and restores the selected feature from
     * selectedFeatureGuid. Then, on every call with a context and a map, it configures UI
     * settings, the bottom sheet, the buttons and the style listeners, and finally sets the
     * initial style, whose load triggers onDidFinishLoadingStyle.
     */
    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        if (!first) {
            zoomToBounds()
            refreshSymbolSources(true)
            getSelectedFeature()?.let {
                setSelected(it)
            }
        }

        context?.let {
            mapBoxMap?: return
            mapBoxMap?.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    // Map is set up and the style has loaded. Now you can add data or make other map adjustments
                    enampleMyLocation()
                }
            })
            mapBoxMap?.uiSettings?.isRotateGesturesEnabled = false
            mapBoxMap?.uiSettings?.isAttributionEnabled = false
            mapBoxMap?.uiSettings?.isLogoEnabled = false

            // The sheet starts hidden, so nothing is shown before a marker is tapped.
            hideBottomInfoWindow()

            // Hiding the sheet, by swipe or through hideBottomInfoWindow, clears the selection,
            // and the refresh without new data pushes the cleared flags so the enlarged marker
            // shrinks back.
            BottomSheetBehavior.from(requireView().findViewById(R.id.bottomSheetFrameLayout)).apply {
                addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        when (newState) {
                            BottomSheetBehavior.STATE_HIDDEN -> {
                                deselectAll()
                                val navButton = requireView().findViewById<FloatingActionButton>(R.id.navigationButton)
                                navButton.visible(false)
                                refreshSymbolSources()
                            }
                        }
                    }
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                })
            }

            requireView().findViewById<FloatingActionButton>(R.id.navigationButton)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Uses the item whose id matches selectedFeatureGuid; does nothing when
                        // nothing is selected or the item lacks a latitude or a longitude, and
                        // passes sectionTitle as the label.
                        getSelectedItem()?.let { mpItem ->

                            val lat = mpItem.location?.latitude
                            lat?: return
                            val lng = mpItem.location?.longitude
                            lng?: return

                            navigateFromHeretoB(
                                requireActivity(),
                                lat, lng, sectionTitle
                            )
                        }
                    }
                })

            // Cycles through mapboxStylesToSwitch. It finds the entry whose style or uri equals
            // the current style URI and sets the next one, wrapping with modulo; with 3 entries
            // and the current one at index 2, (2+1)%3 picks index 0. The button stays disabled
            // until onDidFinishLoadingStyle re-enables it.
            val changeMapButton =
                requireView().findViewById<FloatingActionButton>(R.id.changeMapButton).also {
                    it.isEnabled = false
                    it.visible(true)
                    it.setOnClickListener(object : View.OnClickListener {

                        override fun onClick(view: View) {
                            var actualPos = -1
                            val style = mapBoxMap?.style
                            val actualStyleUri = style?.uri

                            // The loop does not stop early, so if several entries match, the last
                            // match sets actualPos.
                            c.mapboxStylesToSwitch.forEachIndexed { pos, mapboxStyle ->
                                if (mapboxStyle.style == actualStyleUri || actualStyleUri == mapboxStyle.uri) {
                                    actualPos = pos
                                }
                            }

                            if (actualPos > -1) {
                                val nextPos = (actualPos + 1) % c.mapboxStylesToSwitch.size
                                val nextStyle = c.mapboxStylesToSwitch[nextPos]
                                nextStyle.uri?.let {
                                    mapBoxMap?.setStyle(Style.Builder().fromUri(it))
                                }
                                nextStyle.style?.let {
                                    mapBoxMap?.setStyle(it)
                                }
                            }
                            it.isEnabled = false
                        }
                    })
                }

            requireView().findViewById<MapView>(R.id.mapBoxMapView)?.addOnDidFailLoadingMapListener {
                println("xxxxx addOnDidFailLoadingMapListener")
            }

            // Runs after every style load, including switches. A new style carries none of the
            // custom sources, layers or images, so the source and layer are added again here; both
            // add functions skip ids that already exist.
            requireView().findViewById<MapView>(R.id.mapBoxMapView)
                ?.addOnDidFinishLoadingStyleListener(object : MapView.OnDidFinishLoadingStyleListener {

                    override fun onDidFinishLoadingStyle() {
                        // The source must exist before the layer that reads from it is added.
                        setupSymbolSources()
                        setUpSymbolLayers()
                        setupClickListeners()
                        if (!zoomed) {
                            mpItemsViewModel.loading?.observe(parentFragment ?: this@MPItemsMapFragment,
                                Observer {
                                    if (it) {
                                        startAnimation()
                                    } else {
                                        stopAnimation()
                                    }
                                })

                            // On each new list, if any shouldZoomeMap value is true and the list
                            // is non-empty, the markers are rebuilt and framed, and then every
                            // flag is reset to false so later emissions only rebuild without
                            // moving the camera. An empty list or no true flag only rebuilds.
                            mpItemsViewModel.filteredItems?.observe(parentFragment ?: this@MPItemsMapFragment,
                                Observer {
                                    mpItemsViewModel.shouldZoomeMap?.values?.firstOrNull { it }?.run {
                                        if (!it.isNullOrEmpty()) {
                                            logic()
                                            mpItemsViewModel.shouldZoomeMap?.forEach { (t, u) ->
                                                mpItemsViewModel.shouldZoomeMap?.put(t, false)
                                            }
                                        } else {
                                            refreshSymbolSources(true)
                                        }
                                    }?: run {
                                        refreshSymbolSources(true)
                                    }
                                })
                            // Later style loads take the else branch, which only repopulates the
                            // fresh source and marker images.
                            zoomed = true
                        } else {
                            refreshSymbolSources(true)
                        }
                        changeMapButton.isEnabled = true
                    }
                })

            // Initial style is the first list entry, or EtMapboxStyle.street when the list is
            // empty; a uri is preferred over a style, and the load fires the listener above.
            val mapStyle = c.mapboxStylesToSwitch.firstOrNull() ?:EtMapboxStyle.street
            if (mapStyle.uri != null) {
                mapBoxMap?.setStyle(Style.Builder().fromUri(mapStyle.uri))
            } else if (mapStyle.style != null) {
                mapBoxMap?.setStyle(mapStyle.style)
            } else {
            }
        }
    }

    /**
     * Linear scan of the filtered items for the id in selectedFeatureGuid; returns null when
     * nothing is selected or the item has been filtered out.
     */
    fun getSelectedItem(): MPItem? {

        mpItemsViewModel.filteredItems.value?.forEach { mpItem ->
            if (selectedFeatureGuid == mpItem.id) {
                return mpItem
            }
        }
        return null
    }

    fun setUpSymbolLayers(){
        addSymbolLayer(SYMBOL_BASIC_LAYER)
    }

    /**
     * Returns early if the layer id already exists in the current style. Otherwise the layer draws
     * the source of the same name, so for layer SYMBOL_BASIC and guid 42 the image looked up is
     * MAP_MARKER_SYMBOL_BASIC_42, the name createBasicFeature registers. Bottom anchoring puts the
     * pin's tip on the point.
     */
    fun addSymbolLayer(layerName: String) {
        val x =  (mapBoxMap?.style?.getLayer(getLayerIdForLayer(layerName)))
        if (x != null) {
            return
        }
        // icon image id is the layer's marker prefix followed by the feature GUID
        val symbolContainerLayer = SymbolLayer(getLayerIdForLayer(layerName), getSourceIdForLayer(layerName))
            .withProperties(
                iconImage(
                    Expression.concat(
                        Expression.literal(getMapMarkerPrefixForLayer(layerName)),
                        Expression.get(PROPERTY_GUID)
                    )
                ),
                iconAllowOverlap(true),
                iconAnchor("bottom"),
                iconSize(
                    Expression.match(
                        Expression.toString(Expression.get(PROPERTY_SELECTED)),
                        Expression.literal(1.0f),
                        Expression.stop("true", 1.5f)
                    )
                )
            )
        mapBoxMap?.getStyle()?.addLayer(symbolContainerLayer)
    }

    /**
     * Converts the tapped LatLng to screen pixels for queryRenderedFeatures, and returns true so
     * the tap counts as handled.
     */
    fun setupClickListeners(){
        mapBoxMap?.let { mapBoxMap ->
            mapBoxMap.addOnMapClickListener(object :  MapboxMap.OnMapClickListener{
                override fun onMapClick(point: LatLng): Boolean {
                    val screenPoint = mapBoxMap.projection.toScreenLocation(point);
                    handleClickIcon(screenPoint)
                    return true;
                }
            })
        }
    }

    /**
     * For SYMBOL_BASIC the three helpers give SYMBOL_BASIC_SOURCE_ID, SYMBOL_BASIC_LAYER_ID and
     * MAP_MARKER_SYMBOL_BASIC_; the source, the layer and the images only connect through these
     * derived ids.
     */
    fun getSourceIdForLayer(layerName: String): String {
        return "${layerName}_SOURCE_ID"
    }

    fun getLayerIdForLayer(layerName: String): String {
        return "${layerName}_LAYER_ID"
    }

    fun getMapMarkerPrefixForLayer(layerName: String): String {
        return "MAP_MARKER_${layerName}_"
    }

    fun setupSymbolSources(){
        addFeatureCollectionToSource(SYMBOL_BASIC_LAYER)
    }

    /**
     * Resets the stored collection to empty on every call, including after a style switch, and
     * adds the source only when the style lacks it; the collection stays empty until
     * refreshSymbolSources(true) fills it.
     */
    fun addFeatureCollectionToSource(layerName: String){
        val featureCollection = FeatureCollection.fromFeatures(ArrayList())
        featureCollections.put(layerName, featureCollection)
        val source = GeoJsonSource(getSourceIdForLayer(layerName), featureCollection)
        if (mapBoxMap?.style?.getSource(getSourceIdForLayer(layerName)) == null) {
            mapBoxMap?.style?.addSource(source)
        }
    }

    /**
     * With newData, builds features from filteredItems, registers marker images, re-flags the
     * selected id and moves lastMarker. Without it, re-sends the stored collection so in-place
     * PROPERTY_SELECTED edits become visible. If filteredItems has no value, the stored collection
     * is kept. Does nothing without the source in the style or a stored collection.
     */
    fun refreshSymbolSources(newData: Boolean = false){
        val basicContainer = ArrayList<Feature>()

        if (newData) {
            mpItemsViewModel.filteredItems.value?.forEach { mpItem ->
                createBasicFeature(mpItem)?.let {
                    // The rebuilt features carry no selection flag, so the selected id is marked
                    // again here, which also reopens its detail sheet.
                    if (selectedFeatureGuid == mpItem.id ) {
                        setSelectedForRefreshData(it)
                    }
                    basicContainer.add(it)
                }
                val lat = mpItem.location?.latitude
                val lng = mpItem.location?.longitude

                lets(lng, lat) { lng, lat ->
                    lastMarker = LatLng(lat, lng)
                }

            }
        }

        (mapBoxMap?.style?.getSource(getSourceIdForLayer(SYMBOL_BASIC_LAYER)) as? GeoJsonSource)?.let{ geoJsonSource->
            featureCollections.get(SYMBOL_BASIC_LAYER)?.let {
                if (newData && mpItemsViewModel.filteredItems.value != null) {
                    featureCollections.put(SYMBOL_BASIC_LAYER, FeatureCollection.fromFeatures(basicContainer))
                }
                geoJsonSource.setGeoJson(featureCollections.get(SYMBOL_BASIC_LAYER))
            }
        }

    }

    /**
     * Flags the feature and opens its sheet without moving the camera, unlike setSelected, because
     * it runs inside a rebuild.
     */
    private fun setSelectedForRefreshData(feature: Feature) {
        feature.addBooleanProperty(PROPERTY_SELECTED, true)
        showBottomInfoWindow(feature)
    }

    /**
     * Returns null for items without both coordinates, yet their marker image is still registered;
     * the image name is the layer prefix followed by item.id, the same id written to
     * PROPERTY_GUID.
     */
    fun createBasicFeature(item: MPItem): Feature? {
        var feature: Feature? = null
        val props = JsonObject()

        item.location?.longitude?.let { lng ->
            item.location?.latitude?.let { lat ->
                props.addProperty(PROPERTY_GUID, item.id.toString())
                feature = Feature.fromGeometry(
                    Point.fromLngLat(lng, lat),
                    props
                )
            }

        }

        getBasicMarkerBitmap(item)?.let {
            mapBoxMap?.style?.addImage("${getMapMarkerPrefixForLayer(SYMBOL_BASIC_LAYER)}${item.id}", it)
        }

        return feature
    }


    /**
     * Returns null while the fragment has no activity. The color defaults to colorPrimary and is
     * replaced by item.color through EtColor.fromRgb when the item has one.
     */
    private fun getBasicMarkerBitmap(item: MPItem): Bitmap? {
        var bmp: Bitmap? = null
        activity?.let { act ->
            val icon = item?.iconUrl

            val color = getETColor(getAppContext(), R.color.colorPrimary).let {
                item?.color?.let {
                    EtColor.fromRgb(it).color
                } ?: it
            }
            bmp = MapUtils.getBasicMarkerBitmap(act, item, icon, color)

        }
        return bmp
    }


    
    /**
     * Counts every point feature in the stored collections. With more than one, it fits their
     * bounds with 100 px padding; with exactly one, it sets zoom 13 and selects that feature
     * without animation, which centres it; with none, it moves to lastMarker at zoom 13. Every
     * branch ends with hideLoading.
     */
    fun zoomToBounds(){
        val zoomBox = LatLngBounds.Builder()
        var onlyOneFeature: Feature? = null
        var cnt = 0
        featureCollections.entries.forEach {
            it.value.features()?.forEach {feature ->
                (feature.geometry() as? Point)?.run {
                    this.coordinates()?.let { cords ->
                        zoomBox.include(LatLng(cords[1], cords[0]))
                        cnt++
                        onlyOneFeature = feature
                    }

                }
            }

        }

        if (listLngLatPath != null) {
            zoomBox.includes(listLngLatPath!!)
        }
        // Bounds are built only from two or more points, which LatLngBounds needs; path points
        // alone never reach this branch.
        if (cnt > 1) {
            mapBoxMap?.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    zoomBox.build(),
                    100
                ), object : MapboxMap.CancelableCallback {
                    override fun onFinish() {
                        hideLoading()
                    }

                    override fun onCancel() {
                        hideLoading()
                    }
                }
            )
        } else if (cnt == 1) {
            onlyOneFeature?.let {
                // This position sets only the zoom; the target comes from setSelected below, which
                // moves the camera to the feature's coordinates.
                mapBoxMap?.cameraPosition = CameraPosition.Builder()
                    .zoom(13.0).let {
                        it.build()
                    }
                hideLoading()
                setSelected(it, false)
            }

        } else {
            mapBoxMap?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(lastMarker, 13.0), object : MapboxMap.CancelableCallback{
                override fun onFinish() {
                    hideLoading()
                }
                override fun onCancel() {
                    hideLoading()
                }
            })
        }
    }

    /**
     * Returns if a dialog with this tag already exists, so repeated taps don't stack dialogs; show
     * commits the transaction opened here, and isCancelable false leaves closing to the dialog's
     * own controls.
     */
    fun showFilterDialog(){
        childFragmentManager.beginTransaction().apply {
            val prev = childFragmentManager.findFragmentByTag("dialog_mp_filter")
            prev?.run {
                return
            }
            val newFragment = MPFilterDialogFragment.newInstance()

            val lp = WindowManager.LayoutParams()
            newFragment.dialog?.window?.run {
                lp.copyFrom(attributes)
                lp.width = (this@MPItemsMapFragment.resources.displayMetrics.widthPixels * 0.6).toInt()
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            }

            newFragment.dialog?.window?.setAttributes(lp)
            newFragment.isCancelable=false
            newFragment.show(this, "dialog_mp_filter")
        }
    }

    /**
     * Clears every flag and the id, opens the sheet, flags the match (which sets the id), then
     * moves the camera while keeping the current zoom. The final refresh is what makes the flag
     * edits visible on the map.
     */
    private fun setSelected(feature: Feature, withAnimation: Boolean = true) {
        deselectAll()
        showBottomInfoWindow(feature)
        selectFeature(feature)
        if (withAnimation) {
            animateCameraToSelection(feature, mapBoxMap?.cameraPosition?.zoom)
        } else {
            setCameraPosition(convertToLatLng(feature), mapBoxMap?.cameraPosition?.zoom)
        }
        refreshSymbolSources()
    }

    /**
     * Compares PROPERTY_GUID values across all collections and edits the stored feature's
     * properties in place; the string id is read back as a number and converted to Long.
     */
    private fun selectFeature(feature: Feature) {
        featureCollections.entries.forEach {
            it.value.features()?.forEach {f ->
                if (f.getProperty(PROPERTY_GUID) == feature.getProperty(PROPERTY_GUID)) {
                    f?.properties()?.addProperty(PROPERTY_SELECTED, true)
                    selectedFeatureGuid = f.getNumberProperty(PROPERTY_GUID).toLong()
                }
            }
        }
    }

    /**
     * Only edits the stored features in memory; callers must refresh the source afterwards.
     */
    private fun deselectAll() {
        selectedFeatureGuid = null
        featureCollections.entries.forEach {
            it.value.features()?.forEach {feature ->
                feature?.properties()?.addProperty(PROPERTY_SELECTED, false)
            }
        }
    }

    /**
     * Returns the stored feature whose id equals selectedFeatureGuid, or null when nothing is
     * selected or the feature is no longer stored.
     */
    fun getSelectedFeature(): Feature? {
        featureCollections.entries.forEach {


            it.value.features()?.forEach {feature ->
                val feasFeatureGuid = feature.getNumberProperty(PROPERTY_GUID).toLong()
                if (selectedFeatureGuid == feasFeatureGuid) {
                    return feature
                }
            }
        }

        return null
    }



    /**
     * Queries each layer at the tapped pixel and selects the first rendered hit. A tap that hits
     * no marker clears the selection, hides the sheet and pushes the cleared flags.
     */
    fun handleClickIcon(screenPoint: PointF) {

        var menuItemFound = false
        featureCollections?.let {
            it.entries.forEach { entry ->
                val features = mapBoxMap?.queryRenderedFeatures(
                    screenPoint,
                    getLayerIdForLayer(entry.key)
                )
                if (!features.isNullOrEmpty()) {
                    val feature: Feature? = features[0]
                    feature?.run {
                        setSelected(this)
                    }
                    menuItemFound = true
                }
            }
        }

        if (!menuItemFound){
            deselectAll()
            hideBottomInfoWindow()

            refreshSymbolSources()
        }
    }

    /**
     * Finds the item by id, builds its detail fragment with the current configurations, and sizes
     * the sheet to the map height minus 90 dp (a 1600 px map at density 2 gives 1600 − 180 = 1420
     * px). A hidden sheet becomes collapsed, and an expanded one stays expanded.
     */
    fun showBottomInfoWindow(feature: Feature){
        var theChosenOneFragment: Fragment? = null
        val guid = feature.getNumberProperty(PROPERTY_GUID)?.toLong()
        mpItemsViewModel.filteredItems.value?.first{it.id == guid }?.let{ item ->
            theChosenOneFragment = MpItemDetailFragment.newInstance(item, mpItemsViewModel.basicConf.value, mpItemsViewModel.filterConf.value,false)
        }

        theChosenOneFragment?.let {
            requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).visible(true)
            requireView().findViewById<FloatingActionButton>(R.id.navigationButton).visible(true)
            val lp = requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).layoutParams
            lp.height = requireView().findViewById<MapView>(R.id.mapBoxMapView).height - getDp(90)
            requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).layoutParams = lp
            BottomSheetBehavior.from(requireView().findViewById(R.id.bottomSheetFrameLayout)).apply {
                if (this.state == BottomSheetBehavior.STATE_HIDDEN) {
                    this.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
            childFragmentManager.beginTransaction().replace(R.id.infoWindowFrameLayout, it).addToBackStack(null).commit()
        } ?: run {
            requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).visible(false)
            requireView().findViewById<FloatingActionButton>(R.id.navigationButton).visible(false)
            removeFragmentsFromBottomInfoWindow()
        }
    }

    /**
     * Setting STATE_HIDDEN fires the sheet callback from initMapbox when the state changes, which
     * deselects and refreshes the markers.
     */
    fun hideBottomInfoWindow(){
        removeFragmentsFromBottomInfoWindow()
        requireView().findViewById<FloatingActionButton>(R.id.navigationButton).visible(false)
        BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)).apply {
            this.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Clears the info window container while the view still exists, before the base class tears
     * the view down.
     */
    override fun onDestroyView() {
        requireView().findViewById<FrameLayout>(R.id.infoWindowFrameLayout).removeAllViews()

        super.onDestroyView()
    }

    /**
     * Removes every fragment held by childFragmentManager, each in its own committed transaction.
     */
    fun removeFragmentsFromBottomInfoWindow() {
        childFragmentManager.fragments.forEach {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * A button left over from an earlier view is dropped and a new one is inflated into
     * frameLayout at bottom-right with 16 dp margins. On click, an ADD action marked
     * LOGIN_REQUIRED goes through FirebaseAuthUtils.showLoginOrDoFunc with createItem, and
     * otherwise createItem runs at once.
     */
    fun addFab(context: Context) {
        if (fab?.parent != requireView().findViewById<CoordinatorLayout>(R.id.frameLayout)) {
            fab = null
        }

        if (fab == null) {
            fab = (LayoutInflater.from(context).inflate(R.layout.layout_fab_add, null) as? FloatingActionButton)

            requireView().findViewById<CoordinatorLayout>(R.id.frameLayout)?.addView(fab)

            val layoutParams = (fab?.layoutParams as? CoordinatorLayout.LayoutParams)?.also {
                it.gravity = Gravity.BOTTOM or Gravity.RIGHT
                it.bottomMargin = getDp(16)
                it.rightMargin = DisplayUtils.dpToPx(16f).toInt()
                it.leftMargin = DisplayUtils.dpToPx(16f).toInt()
                it.width= ViewGroup.LayoutParams.WRAP_CONTENT
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            fab?.layoutParams = layoutParams

            fab?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    val addAction = mpItemsViewModel?.basicConf?.value?.actionsAvailable?.
                    first{  it?.actionType == MPActionType.ADD }
                    if (addAction?.authorizationType == MPAuthorizationType.LOGIN_REQUIRED) {
                        FirebaseAuthUtils.showLoginOrDoFunc(context, ::createItem, navigator)
                    } else {
                        createItem()
                    }
                    fab?.visibility= View.VISIBLE
                }
            })
        }
    }

    /**
     * Navigates only once filterConf has a value; missing SLUGNAME or TITLE arguments are passed
     * as empty strings.
     */
    fun createItem(){
        mpItemsViewModel.filterConf?.value?.let{ filterConf->
            navigator?.navigate(MpItemCreateFragment.newInstance(filterConf, arguments?.getString(
                SLUGNAME)?: "", arguments?.getString(TITLE)?: "", mpItemsViewModel.basicConf?.value) as BaseFragment)
        }
    }

    companion object {
        const val SLUGNAME = "SLUGNAME"
        const val TITLE = "TITLE"
        const val ITEMS_URL= "ITEMS_URL"


        /**
         * TITLE and ITEMS_URL are stored only when given, so reads of a missing TITLE fall back to
         * sectionTitle and a missing URL is never posted.
         */
        fun newInstance(slugName: String?, title: String? = null, itemsUrl: String? = null) = MPItemsMapFragment().apply {
            arguments = Bundle().apply {
                this.putString(SLUGNAME, slugName)
                title?.let { this.putString(TITLE, it) }
                itemsUrl?.let { this.putString(ITEMS_URL, it) }
            }
        }

    }
}
