/*
 * Holds every setting the app reads through c or C, as open properties with defaults, so a flavour
 * subclass can replace any of them. Most are plain values, grouped into servers, data handling,
 * feature switches and look. A few are worked out when read: weatherDefaultLatitude and
 * weatherDefaultLongitude fall back to defaultLocation, and showBottomTabBar always follows
 * dashboard. Sizes such as toolbarSize go through dp when the object is built.
 */
package cz.jalmevel.cityguide.config

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.et_kutils.dp

/**
 * Settings of the app with their defaults. A flavour subclasses it (cz.brarivel.application.Config,
 * found by ConfigManager) and overrides what differs; field names are also the remote config
 * keys (see BaseConfig).
 */
open class Config : BaseConfig() {

    // --- Servers

    /** The content database (preparator XML) imported at start. */
    open var preparatorUrl = "https://app.city.example/control/data/cityguide/output/current/cs/database.xml"
    /** Database URLs offered in the debug menu. */
    open var importDebugUrls: List<String> = listOf(preparatorUrl)
    /** Base of the services (surveys, map styles) clients. */
    open var clientBaseUrl = "https://app.city.example/services/cityguide/"
    /**
     * Java code also reads this through surveysUrlOf.
     */
    open var surveysUrl = "https://app.city.example/services/cityguide/surveys"
    open var departsUrl = "https://app.city.example/services/cityguide/bus_departures"
    open var parkingUrl = "https://app.city.example/services/cityguide/smartparking"
    /** Positions of the public transport vehicles (XML), shown by cityguide://mhdPositions. */
    open var mhdUrl = "https://app.city.example/services/cityguide/mhd_positions"
    /** Promo codes of this device (XML), asked with ?id=<OneSignal id>; blank turns promos off. */
    open var promoUrl = "https://app.city.example/services/cityguide/promo"
    /** Reported defects of this device (XML), asked with ?userId=<OneSignal id>. */
    open var ticketListUrl = "https://app.city.example/services/cityguide/tickets"
    /** Where a new defect report is sent (multipart), and the categories it offers. */
    open var defectsSendUrl = "https://app.city.example/services/cityguide/defects"
    /**
     * DefectsFragment turns this list into a key-to-label map sorted by key, dropping null
     * entries; the defaults list as light, road, waste.
     */
    open var defectCategories = DefectCategories(listOf(DefectCategory("road", "Komunikace"), DefectCategory("light", "Veřejné osvětlení"), DefectCategory("waste", "Odpad")))
    /** Where a submitted event is sent (multipart), and its categories (key to label). */
    open var eventsSendUrl = "https://app.city.example/services/cityguide/sendEvent"
    open var eventCategories: Map<String, String> = mapOf("culture" to "Kultura", "sport" to "Sport")
    open var bookingDaysUrl = "https://app.city.example/services/cityguide/available_days"
    open var bookingTermsUrl = "https://app.city.example/services/cityguide/available_terms"
    open var bookingSendUrl = "https://app.city.example/services/cityguide/reserve"
    open var smsRegisterBaseURL = "https://app.city.example/notification-center/public/api/"
    /** Base of the online editor API. */
    open var editorApiUrl = "https://app.city.example/editor/public/api/"
    /** Editor list (items) shown by cityguide://onlineEditorContentMap without its own url. */
    open var closureUrl = "https://app.city.example/editor/public/api/items?parent_section=closures"
    /** Base of the marketplace API. */
    open var mpItemsBaseUrl = "https://app.city.example/editor/public/api/"
    open var mpItemsSendUrl = "https://app.city.example/editor/public/api/items"
    /** Base of the feelings map API. */
    open var feelingsUrl = "https://app.city.example/feelings/public/api/"
    /** Base of the ratings API. */
    open var ratingUrl = "https://app.city.example/rating/public/api/"
    /** Base of the MPLA (parking card) API and its token, sent as Authorization. */
    open var mplaUrl = "https://app.city.example/mpla/api/"
    /**
     * Blank by default; a flavour sets the token.
     */
    open var mplaToken = ""
    /** Relative links in texts resolve against this root. */
    open var defaultRootUrl = "https://www.city.example/"
    /** Domain of the shared item links (Firebase Dynamic Links) and of the e-mail sign-in link. */
    open var deeplinkUrl = "https://app.city.example/link"
    /** Where a shared link leads on a device without the app. */
    open var deeplinkFallbackUrl = "https://www.city.example/"
    /** iOS bundle id put into shared links. */
    open var iosPackage = "cz.jalmevel.cityguide"
    /** Section URL of the events, listed on the home feed. */
    open var eventsScheme = "cityguide://events"
    /** Key of the OpenWeatherMap API. */
    open var weatherAppId = ""
    /** Place of the weather forecast: the city's default location, unless a city overrides it (with null, no weather widget). */
    open var weatherDefaultLatitude: Double? = null
        get() = field ?: defaultLocation.lat
    /**
     * Example: with the field left null, reading it returns defaultLocation.lng, 14.4378 with the
     * defaults. Setting any number fixes the weather place, and the same holds for the latitude.
     */
    open var weatherDefaultLongitude: Double? = null
        get() = field ?: defaultLocation.lng
    /**
     * Empty by default, like weatherAppId; a flavour sets the key.
     */
    open var mapBoxApiKey = ""
    /**
     * The styles offered by the map style switch, in this order.
     */
    open var mapboxStylesToSwitch: List<EtMapboxStyle> = listOf(EtMapboxStyle.street, EtMapboxStyle.satellite)
    /** Client name sent with a defect report. */
    open var defectClient = ""

    // --- Data

    /** Clears every table before an import is stored (the import replaces instead of merging). */
    open var deleteDbBeforeImport = false
    /** Seeds a new database from the asset databases/cityguide.db. */
    open var useAssetsForDb = false
    /** Wipes the database on a version change instead of failing. */
    open var fallbackToDestructiveMigrationOfDB = true
    /** Size (px) asked of googleusercontent images; 0 leaves their URLs alone. */
    open var googleContentRezise = 0
    /** Refresh periods of the vehicle positions and of the departures board. */
    open var refreshTimeOfMHDItemsMS = 30_000L
    /**
     * Both periods are in milliseconds, so 30 000 is 30 s.
     */
    open var refreshTimeOfMHDDepartsMS = 30_000L

    // --- Features

    /** Feelings send with OneSignal instead of Firebase authorization. */
    open var useOnesginalAuth = false
    open var feelingMapsWithPhoto = true
    open var bookingPhoneRequired = false
    /** The dashboard's setting (a city's [Dashboard] turns the tabs on). */
    open val showBottomTabBar get() = dashboard.showBottomTabBar
    open var showFavorite = true
    open var shareEnabled = true
    open var hasCarouselNews = false
    open var showRationgOnDetail = false
    /** Asks before leaving the app for an outside link. */
    open var useLeaveAppDialog = false
    open var allowEditDashboard = false
    open var useOldMapComponent = false
    open var mapLandscapeEnabled = false
    open var hideFilterImage = false
    /**
     * Java code also reads this through firebaseLoginTypesOf.
     */
    open var firebaseLoginTypes: List<FirebaseAuthUtils.LoginTypes>? = null
    /** Rows of the profile: "name", "email", "mpla_rz". */
    open var profileShowTypes: List<String>? = null
    open var settingsCategories = SettingsCategories(listOf("aplikace" to null, "verze" to null))
    open var notifications: Notifications? = null
    /** Pages of the intro shown on first start; null skips the intro. */
    open var onBoardingPages: List<OnBoardingPage>? = null
    /**
     * Latitude 50.0755 and longitude 14.4378; the weather coordinates read these while their own
     * fields stay null.
     */
    open var defaultLocation = DefaultLocation(50.0755, 14.4378, false)

    // --- Look

    open var dashboard = Dashboard()
    open var toolbarType = 1
    /**
     * 56 dp, converted to px through dp() while the object is being constructed.
     */
    open var toolbarSize = dp(56)
    open var bigToolbarOnlyDashboard = false
    open var showToolbarDefaultColor = false
    open var showToolbarLogo = false
    open var computeStatusBarColorDetail = false
    open var iconSet = 1
    /**
     * The sets IconManager searches for an Icon whose setList is null.
     */
    open var iconSetList = listOf("1")
    open var iconBackgroundIconUrl: String? = null
    open var tileBackgroundIconUrl: String? = null
    /** Drawable cut into one piece per dashboard tile; null for none. */
    open var tileBackgroundBitmapRes: Int? = null
    /** Shape the tile backgrounds are masked with. */
    open var tileBackgroundBitmapMaskShape = R.drawable.tile_background_mask
    open var tileBackgroundShadowSize = 0
    /** Place of the unread-count bubble on a tile, as fractions of its width and height. */
    open var bubbleXPercent = 0.8f
    /**
     * Example: with 0.8 and 0.2 on a 200 × 200 px tile, the bubble sits at x 160 px and y 40 px.
     */
    open var bubbleYPercent = 0.2f
    /** Paddings (px) of the icons on the map, of the icon backgrounds and of the icons. */
    open var iconMapInset = listOf(0)
    open var iconBackgroundInset = listOf(0)
    /**
     * Each of these three lists holds a single padding of 0 px by default.
     */
    open var iconInset = listOf(0)
    open var departsLogoRes = R.drawable.icon_idol
    open var departsProviderUrl = ""
    open var firebaseloginLogo = R.drawable.firebase_login

    /**
     * dp to px, for the sizes set in a flavour.
     */
    protected fun dp(value: Int): Int = value.dp

    /**
     * Java-style accessor kept for callers that read it so.
     */
    @JvmName("surveysUrlOf")
    fun getSurveysUrl(): String = surveysUrl

    /**
     * Java-style accessor kept for callers that read it so.
     */
    @JvmName("firebaseLoginTypesOf")
    fun getFirebaseLoginTypes(): List<FirebaseAuthUtils.LoginTypes>? = firebaseLoginTypes
}
