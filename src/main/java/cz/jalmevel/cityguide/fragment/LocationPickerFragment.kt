/*
 * Shows a map with one draggable marker so the user can pick a position and hand it to the parent
 * fragment. newInstance stores lat/lng in the arguments, onCreate copies them into defLat/defLng,
 * and initMapbox centres the camera there and places the marker once the style has loaded. The
 * confirm button from addFab reads the marker's coordinates and passes them to onPicked, which
 * posts them to the parent's view models and callback before this fragment removes itself. If the
 * style has not loaded yet, symbolManager is still null and a tap on the button does nothing.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.Property
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.defects.DefectViewModel
import cz.jalmevel.et_kutils.events.EventViewModel
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETBitmap
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible

class LocationPickerFragment : MapBoxMapFragment() {

    var fab: AppCompatButton? = null
    var symbolManager: SymbolManager? = null
    /**
     * Start values only; onCreate replaces them whenever arguments are present.
     */
    var defLat: Double = c.defaultLocation.lat
    var defLng: Double = c.defaultLocation.lng

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // Hides the parent screen's buttons and shows this screen's own toolbar instead.
        requireView().findViewById<LinearLayoutCompat>(R.id.fabLinearLayout)?.visible(false)
        requireView().findViewById<AppCompatImageButton>(R.id.backButton)?.setOnClickListener {
            // Removes this fragment first and then tells the parent to go back, with no position
            // reported.
            parentFragment?.childFragmentManager?.beginTransaction()?.remove(this)?.commit()
            (parentFragment as? ILocationPickerFragment)?.back()
        }
        requireView().findViewById<CardView>(R.id.toolbarCardView).visible(true)
        // sectionTitle must be set before this runs, or the !! throws.
        requireView().findViewById<Toolbar>(R.id.fragmentToolbar).title = sectionTitle!!.trim()
        (activity as MainActivity).setSupportActionBar(requireView().findViewById(R.id.fragmentToolbar))
        // Hides the bottom navigation while picking.
        activity.handleBottomNavigation(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getDouble returns 0.0 for a missing key and is never null, so these lets run
        // whenever arguments exist; newInstance always writes both keys.
        arguments?.getDouble("lat")?.let { defLat = it }
        arguments?.getDouble("lng")?.let { defLng = it }
    }

    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {

        // Hidden before the style request, since the marker appears only in the style callback.
        hideLoading()

        mapBoxMap?.setStyle("mapbox://styles/mapbox/streets-v11") { style ->
            symbolManager = SymbolManager(requireView().findViewById<MapView>(R.id.mapBoxMapView), mapBoxMap!!, style)

            val center = LatLng(defLat, defLng)

            mapBoxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 15.0))
            // The image must be registered under this id before the symbol below refers to it by
            // the same id.
            style.addImage("iconToRefactor", requireContext().getETBitmap(R.drawable.ic_map_marker))

            symbolManager?.create(SymbolOptions()
                .withDraggable(true)
                .withIconImage("iconToRefactor")
                .withLatLng(center))

            symbolManager?.iconAllowOverlap = true
            // Shifts the icon 4 left and 5 down on screen relative to its coordinate.
            symbolManager?.iconTranslate = arrayOf(-4f, 5f)
            symbolManager?.iconRotationAlignment = Property.ICON_ROTATION_ALIGNMENT_VIEWPORT

            // Rotation is turned off so the map stays north-up.
            mapBoxMap?.uiSettings?.isRotateGesturesEnabled = false

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Skips adding the button when the fragment is no longer attached.
        if (activity == null) return

        addFab(requireContext())
    }

    fun onPicked(position: LatLng?) {
        if (parentFragment != null && position != null) {
            // Only latitude and longitude are set; the provider string is left empty.
            val location = Location("").apply {
                latitude = position.latitude
                longitude = position.longitude
            }

            // Both view models are scoped to the parent fragment, so the parent reads the same
            // instances; postValue delivers the value on the main thread.
            ViewModelProviders.of(requireParentFragment()).get(DefectViewModel::class.java).position.postValue(location)
            ViewModelProviders.of(requireParentFragment()).get(EventViewModel::class.java).position.postValue(location)

            (parentFragment as? ILocationPickerFragment)?.locationPicked(position.latitude, position.longitude)
        }
    }

    fun addFab(context: Context) {
        // Guard so a repeat call does not add a second button.
        if (fab == null) {
            val inflater = LayoutInflater.from(context)
            // Inflated without a parent, so the button has no layout params until addView below
            // gives it CoordinatorLayout ones.
            fab = inflater.inflate(R.layout.layout_fab, null) as AppCompatButton
            fab?.text = "Hotovo"
            val layout = requireView().findViewById<CoordinatorLayout>(R.id.frameLayout)
            layout?.addView(fab)

            // If frameLayout is missing, params stay null and every setting below is skipped.
            val params = fab?.layoutParams as? CoordinatorLayout.LayoutParams
            params?.gravity = Gravity.BOTTOM
            params?.bottomMargin = getDp(32)
            params?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.leftMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.width = ViewGroup.LayoutParams.MATCH_PARENT
            params?.height = getDp(50)
            fab?.layoutParams = params

            fab?.setOnClickListener {
                // Takes the first annotation, which is the single marker created in initMapbox, so
                // the position is wherever the user dragged it.
                val id = symbolManager?.annotations?.valueAt(0)
                id?.let {
                    onPicked(it.latLng)
                    parentFragment?.childFragmentManager?.beginTransaction()?.remove(this)?.commit()
                }
            }

            val color = appContext.getETColor(R.color.colorPrimary)

            // Older versions get a flat colour. Newer ones get a rounded drawable whose 25 dp
            // radius is half of the 50 dp height, which gives fully rounded ends.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                fab?.setBackgroundColor(color)
            }
            else {
                val gd = GradientDrawable().apply {
                    setColor(color)
                    cornerRadius = getDp(25f).toFloat()
                }
                fab?.background = gd
            }

            fab?.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * A null coordinate falls back to the default location, so the arguments always hold both
         * keys.
         */
        fun newInstance(lat: Double?, lng: Double?): LocationPickerFragment {
            return LocationPickerFragment().apply {
                arguments = Bundle().apply {
                    putDouble("lat", lat ?: c.defaultLocation.lat)
                    putDouble("lng", lng ?: c.defaultLocation.lng)
                }
            }
        }
    }
}
