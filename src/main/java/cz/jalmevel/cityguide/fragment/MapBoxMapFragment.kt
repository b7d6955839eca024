/*
 * Hosts a Mapbox map in an abstract fragment that subclasses finish through initMapbox, which runs
 * each time getMapAsync hands back a map. Every lifecycle event is forwarded to the MapView. The
 * fragment stores the camera zoom on save and reads a zoom from its arguments on create. Location
 * display goes through enableLocationComponent or the EasyPermissions path in enampleMyLocation;
 * both activate the location component and then show the my-location and follow buttons. Camera
 * moves use position and zoom ValueAnimators that share one AnimatorSet, so a new move cancels the
 * running one.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.RC_LOCATION
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Subclasses must implement initMapbox, and may override showBottomInfoWindow and
 * getAccessibilityText.
 */
abstract class MapBoxMapFragment : BaseFragment(), EasyPermissions.PermissionCallbacks {

    var mapBoxMap: MapboxMap? = null
    var rootView: View? = null
    /**
     * Duration in milliseconds of each position and zoom animator; animateCameraToPosition
     * shortens it to 500 ms through its AnimatorSet.
     */
    val CAMERA_ANIMATION_TIME: Long = 1950

    /**
     * Filled in onCreate only when the arguments bundle holds a ZOOM entry; otherwise it stays
     * null.
     */
    var lastZoom: Double? = null
    /**
     * Bundle key for the zoom read from arguments in onCreate and written in onSaveInstanceState,
     * and the feature property name read by the private animateCameraToSelection.
     */
    val ZOOM = "zoom"

    /**
     * True unless getMapAsync delivers a map object different from the one already held.
     */
    var isMapBoxMapSame = true

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.hideToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked with containsKey because getDouble returns 0.0 for a missing key, which would
        // look like a real zoom.
        if(arguments?.containsKey(ZOOM) == true) {
            lastZoom = arguments?.getDouble(ZOOM)
        }
    }

    /**
     * Called from the getMapAsync callback. first is true only when no map was held before, and
     * savedStateInstance is the bundle given to onViewCreated, null on a fresh start.
     */
    abstract fun initMapbox(first: Boolean, savedStateInstance: Bundle?)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Lets the activity rotate while this map is shown; onDestroyView locks it back to
        // portrait.
        if (c.mapLandscapeEnabled) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        rootView = inflater.inflate(R.layout.fragment_mapbox_map, container, false)


        return rootView
    }

    var animationHandler: Handler? = null
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CoordinatorLayout>(R.id.frameLayout)?.contentDescription =
            getAccessibilityText()

        // The MapView gets its own onCreate with the saved bundle before getMapAsync and before
        // the lifecycle calls forwarded below.
        requireView().findViewById<MapView>(R.id.mapBoxMapView)?.onCreate(savedInstanceState)

        requireView().findViewById<MapView>(R.id.mapBoxMapView)?.getMapAsync {
            val first = mapBoxMap == null
            // Example: no map held yet gives true; the same instance again gives true; a new
            // instance replacing an old one gives false.
            isMapBoxMapSame = !(mapBoxMap != it && mapBoxMap != null)
            mapBoxMap = it
            initMapbox(first, savedInstanceState)
        }

        // Only a restored fragment hides the loading overlay here.
        if (savedInstanceState != null) {
            hideLoading()
        }
    }

    /**
     * Shows the my-location button and wires it to zoomToMyLocation, which pans only when a last
     * known location exists.
     */
    fun userLocationFAB() {
        visible(requireView().findViewById<FloatingActionButton>(R.id.myLocationButton), true)

        requireView().findViewById<FloatingActionButton>(R.id.myLocationButton).setOnClickListener {

            zoomToMyLocation()
        }
    }


    /**
     * Shows the follow button and makes it toggle GPS tracking. Button colors change in the
     * tracking listener rather than the click handler, so they also follow mode changes made
     * elsewhere. The listener is registered only if mapBoxMap is already set.
     */
    fun userFollowFAB() {

        requireView().findViewById<FloatingActionButton>(R.id.followButton)?.let {
            visible(it, true)
        }

        requireView().findViewById<FloatingActionButton>(R.id.followButton)?.setOnClickListener {
            // Any mode other than NONE, including other tracking modes, switches tracking off.
            if (mapBoxMap?.locationComponent?.cameraMode == CameraMode.NONE) {
                mapBoxMap?.locationComponent?.cameraMode = CameraMode.TRACKING_GPS
            } else {
                mapBoxMap?.locationComponent?.cameraMode = CameraMode.NONE
            }
        }

        mapBoxMap?.locationComponent?.addOnCameraTrackingChangedListener(object :
            OnCameraTrackingChangedListener {
            override fun onCameraTrackingDismissed() {}

            override fun onCameraTrackingChanged(currentMode: Int) {
                // NONE gives a black icon on white and turns the map back to north; any tracking
                // mode gives a white icon on the primary color.
                if (currentMode == CameraMode.NONE) {
                    requireView().findViewById<FloatingActionButton>(R.id.followButton)?.setColorFilter(
                        getETColor(appContext, R.color.black))

                    requireView().findViewById<FloatingActionButton>(R.id.followButton)?.backgroundTintList =
                        ColorStateList.valueOf(getETColor(appContext, R.color.white))

                    mapBoxMap?.resetNorth()

                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.followButton)?.setColorFilter(
                        getETColor(appContext, R.color.white))

                    requireView().findViewById<FloatingActionButton>(R.id.followButton)?.backgroundTintList =
                        ColorStateList.valueOf(
                            getETColor(
                                appContext,
                                R.color.colorPrimary
                            )
                        )

                }

            }
        })
    }

    /**
     * Returns at once when no activity is attached. With location permission, it activates the
     * component on the given style with tracking off and compass rendering, then shows both
     * buttons; without it, it asks through PermissionsManager.
     */
    fun enableLocationComponent(style: Style) {

        if (activity == null) return

        // Check if permissions are enabled and if not request
        if (PermissionsManager.areLocationPermissionsGranted(activity)) {
            // Get an instance of the component
            val locationComponent = mapBoxMap?.locationComponent

            locationComponent?.activateLocationComponent(
                LocationComponentActivationOptions.builder(requireActivity(), style)
                    .build()
            )
            locationComponent?.isLocationComponentEnabled = true
            locationComponent?.cameraMode = CameraMode.NONE
            locationComponent?.renderMode = RenderMode.COMPASS

            userLocationFAB()
            userFollowFAB()

        } else {
            val permissionsManager = PermissionsManager(object : PermissionsListener {
                override fun onExplanationNeeded(permissionsToExplain: List<String>) {
                }

                override fun onPermissionResult(granted: Boolean) {
                    if (granted) {
                        // The request code -1 and the empty list are passed only because
                        // onPermissionsGranted ignores both. That call leads to enampleMyLocation,
                        // which checks fine location again before activating.
                        onPermissionsGranted(-1, mutableListOf())
                    }
                }
            })
            permissionsManager.requestLocationPermissions(activity)
        }
    }

    /**
     * The height is set before the visibility: 200 dp when showBig is true, 90 dp otherwise.
     */
    open fun showBottomInfoWindow(show: Boolean, showBig: Boolean = true) {
        if (showBig) {
            requireView().findViewById<FrameLayout>(R.id.infoWindowFrameLayout)?.layoutParams?.height =
                getDp(200)
        } else {
            requireView().findViewById<FrameLayout>(R.id.infoWindowFrameLayout)?.layoutParams?.height =
                getDp(90)
        }
        requireView().findViewById<FrameLayout>(R.id.infoWindowFrameLayout)?.let {
            visible(it, show)
        }

    }

    /**
     * Reflects only the View visibility, not the height chosen in showBottomInfoWindow.
     */
    fun isBottomInfoWindowVisible(): Boolean {
        return requireView().findViewById<FrameLayout>(R.id.infoWindowFrameLayout).visibility == View.VISIBLE
    }

    /**
     * Each lifecycle callback is forwarded to the MapView. On the way up the fragment's super runs
     * first; on the way down the MapView is told first.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(R.id.mapBoxMapView).onStart()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapBoxMapView)?.onResume()
    }

    override fun onPause() {
        requireView().findViewById<MapView>(R.id.mapBoxMapView)?.onPause()
        super.onPause()
    }

    override fun onStop() {
        requireView().findViewById<MapView>(R.id.mapBoxMapView)?.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        requireView().findViewById<MapView>(R.id.mapBoxMapView)?.onLowMemory()
        super.onLowMemory()
    }

    /**
     * The MapView is destroyed with the fragment's view. Orientation is then locked to portrait
     * whatever the landscape flag was.
     */
    override fun onDestroyView() {
        requireView().findViewById<MapView>(R.id.mapBoxMapView)?.onDestroy()
        super.onDestroyView()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * The zoom is written under ZOOM only when a map and camera position exist. view? is used
     * because this can run when no view exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (mapBoxMap?.cameraPosition?.zoom != null)
            outState.putDouble(ZOOM, mapBoxMap?.cameraPosition?.zoom!!)
        view?.findViewById<MapView>(R.id.mapBoxMapView)?.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * The feature geometry must be a Point; any other geometry makes the cast throw. GeoJSON
     * points store longitude first, while LatLng takes latitude first.
     */
    fun convertToLatLng(feature: Feature): LatLng {
        val symbolPoint: Point = feature.geometry() as Point
        return LatLng(symbolPoint.latitude(), symbolPoint.longitude())
    }

    /**
     * Shared by both animated camera moves so that a new one can cancel the one still running.
     */
    var animatorSet: AnimatorSet? = null

    /**
     * Uses the SDK camera animation rather than animatorSet, and keeps the current zoom because
     * newLatLng sets only the target.
     */
    fun zoomToMyLocation() {
        val location = mapBoxMap?.locationComponent?.lastKnownLocation

        if (location != null) {
            mapBoxMap?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(location)))
        }

    }

    /**
     * A null zoom or a missing camera position does nothing. Position and zoom run together for
     * 1950 ms each with the fast-out-slow-in curve, and each frame calls moveCamera.
     */
    fun animateCameraToSelection(feature: Feature, newZoom: Double?) {
        if (newZoom == null) return

        val zoom = newZoom

        val cameraPosition = mapBoxMap?.cameraPosition ?: return
        if (animatorSet != null) {
            animatorSet?.cancel()
        }

        animatorSet = AnimatorSet()
        animatorSet?.playTogether(
            createLatLngAnimator(cameraPosition.target, convertToLatLng(feature)),
            createZoomAnimator(cameraPosition.zoom, zoom)
        )

        animatorSet?.start()
    }

    /**
     * Jumps without animation; a null zoom leaves the camera unchanged.
     */
    fun setCameraPosition(latLng: LatLng, newZoom: Double?) {
        if (newZoom == null) return

        val zoom = newZoom

        mapBoxMap?.cameraPosition = CameraPosition.Builder()
            .zoom(zoom)
            .target(latLng)
            .build()
    }

    /**
     * Set true when animateCameraToPosition starts, and set back to false about 50 ms after its
     * set ends.
     */
    var animationRunning: Boolean = false

    fun animateCameraToPosition(latLng: LatLng, newZoom: Double?) {
        if (newZoom == null) return

        val zoom = newZoom

        val cameraPosition = mapBoxMap?.cameraPosition ?: return

        if (animatorSet != null) {
            animatorSet?.cancel()
        }

        animationRunning = true

        animatorSet = AnimatorSet()
        animatorSet?.playTogether(
            createLatLngAnimator(cameraPosition.target, latLng),
            createZoomAnimator(cameraPosition.zoom, zoom)
        )

        // setDuration on the set overrides the 1950 ms of both child animators, so this move lasts
        // 500 ms.
        animatorSet?.setDuration(500)

        animatorSet?.start()


        animatorSet?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {

            }

            override fun onAnimationEnd(p0: Animator) {
                animationHandler?.removeCallbacks { }

                // Stays flagged as running for a short moment after the animation ends
                animationRunning = Handler().postDelayed({
                    animationRunning = false
                }, 50)


            }

            override fun onAnimationCancel(p0: Animator) {

            }

            override fun onAnimationStart(p0: Animator) {

            }
        })


    }

    /**
     * ofFloat needs Float, so both zooms are narrowed, and each frame's value is widened back for
     * zoomTo. Example: from 12.0 to 15.0, an interpolated fraction of 0.5 gives 13.5.
     */
    private fun createZoomAnimator(currentZoom: Double, targetZoom: Double): Animator {
        val zoomAnimator =
            ValueAnimator.ofFloat(currentZoom.toFloat(), targetZoom.toFloat())
        zoomAnimator.duration = CAMERA_ANIMATION_TIME
        zoomAnimator.interpolator = FastOutSlowInInterpolator()
        zoomAnimator.addUpdateListener {
            mapBoxMap?.moveCamera(CameraUpdateFactory.zoomTo((it.animatedValue as Float).toDouble()))
        }
        return zoomAnimator
    }

    /**
     * LatLngEvaluator mixes the two positions, so the target moves in a straight line in latitude
     * and longitude degrees.
     */
    private fun createLatLngAnimator(
        currentPosition: LatLng,
        targetPosition: LatLng
    ): Animator {
        val latLngAnimator = ValueAnimator.ofObject(
            LatLngEvaluator(),
            currentPosition,
            targetPosition
        )


        latLngAnimator.duration = CAMERA_ANIMATION_TIME
        latLngAnimator.interpolator = FastOutSlowInInterpolator()
        latLngAnimator.addUpdateListener { animation: ValueAnimator ->
            mapBoxMap?.moveCamera(CameraUpdateFactory.newLatLng(animation.animatedValue as LatLng))
        }
        return latLngAnimator
    }

    /**
     * Takes the zoom from the feature's number property named by ZOOM, so the feature must carry
     * that property.
     */
    private fun animateCameraToSelection(feature: Feature) {
        animateCameraToSelection(feature, feature.getNumberProperty(ZOOM).toDouble())
    }

    /**
     * Interpolates each coordinate linearly. Example: from (50.0, 14.0) to (50.2, 14.4) at
     * fraction 0.5 gives (50.1, 14.2).
     */
    class LatLngEvaluator : TypeEvaluator<LatLng> {

        /**
         * One LatLng is overwritten on every call, so each result holds only until the next frame;
         * the update listener hands it straight to moveCamera.
         */
        private val latLng = LatLng()
        override fun evaluate(
            fraction: Float,
            startValue: LatLng,
            endValue: LatLng
        ): LatLng {
            latLng.latitude = startValue.latitude + (endValue.latitude - startValue.latitude) * fraction
            latLng.longitude =
                startValue.longitude + (endValue.longitude - startValue.longitude) * fraction
            return latLng
        }
    }

    /**
     * Renders a view, which need not be on screen, into a bitmap at the view's own natural size.
     */
    object SymbolGenerator {
        internal fun generate(view: View): Bitmap {
            // UNSPECIFIED with size 0 lets the view choose its own size in both directions.
            val measureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(measureSpec, measureSpec)

            val measuredWidth = view.measuredWidth
            val measuredHeight = view.measuredHeight

            // Layout must come before draw so the view and its children have bounds to draw into.
            view.layout(0, 0, measuredWidth, measuredHeight)

            // A view measuring zero in either direction makes createBitmap throw.
            val bitmap = Bitmap.createBitmap(
                measuredWidth,
                measuredHeight,
                Bitmap.Config.ARGB_8888
            )
            // Cleared to transparent so that any area the view leaves undrawn stays see-through.
            bitmap.eraseColor(Color.TRANSPARENT)

            val canvas = Canvas(bitmap)
            view.draw(canvas)
            return bitmap
        }
    }


    fun showLoading() {
        visible(requireView().findViewById<LinearLayout>(R.id.progressLayout), true)
    }

    fun hideLoading() {
        visible(requireView().findViewById<LinearLayout>(R.id.progressLayout), false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions reads the result, calls onPermissionsGranted or onPermissionsDenied,
        // then runs any @AfterPermissionGranted method whose code matches.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Any granted result leads back into enampleMyLocation, whatever the request code.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        enampleMyLocation()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * EasyPermissions calls this again once request RC_LOCATION is granted.
     */
    @AfterPermissionGranted(RC_LOCATION)
    fun enampleMyLocation() {
        val perms = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // Only fine location is checked and requested. mapBoxMap and its style must be set here,
        // because style!! throws otherwise. The steps after activation match
        // enableLocationComponent.
        if (EasyPermissions.hasPermissions(appContext, *perms)) {
            // Have permission, do the thing!

            val options: LocationComponentOptions =
                LocationComponentOptions.builder(requireContext())
                    .build()

            val locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(requireContext(), mapBoxMap?.style!!)
                    .locationComponentOptions(options)
                    .build()

            mapBoxMap?.locationComponent?.activateLocationComponent(
                locationComponentActivationOptions
            )
            mapBoxMap?.locationComponent?.isLocationComponentEnabled = true

            mapBoxMap?.locationComponent?.cameraMode = CameraMode.NONE

            mapBoxMap?.locationComponent?.renderMode = RenderMode.COMPASS


            userLocationFAB()
            userFollowFAB()

        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(
                this,
                appContext.getString(R.string.location_req_perm),
                RC_LOCATION,
                *perms
            )
        }
    }

    /**
     * Used as the content description of the map's CoordinatorLayout in onViewCreated.
     */
    open fun getAccessibilityText(): String {
        return getString(R.string.access_map_default)
    }
}
