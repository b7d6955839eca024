/*
 * Supplies one city build's settings by subclassing the shared Config and overriding its
 * properties with concrete values. Most endpoints are built from one private host string and two
 * bases derived from it. Several properties are initialized from properties declared above them,
 * so their order matters: Kotlin runs property initializers from top to bottom, and moving a
 * dependent line above its source would read an uninitialized value.
 */
package cz.brarivel.application

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.config.EtMapboxStyle
import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils

class Config : cz.jalmevel.cityguide.config.Config() {
    /**
     * Changing this host moves the data, services, notification-center and editor endpoints, but
     * not the booking URLs, defaultRootUrl or map style URLs, which are written out in full.
     */
    private val base = "https://app.city.example"
    val dataBaseUrl = "$base/control/data/brarivel3"
    val servicesBaseUrl = "$base/services/brarivel"

    override var hideFilterImage: Boolean = false
    override var tileBackgroundShadowSize = 0
    override var useOldMapComponent = false
    override var preparatorUrl = "$dataBaseUrl/output/current/cs/database.xml"
    override var iconSet = 2
    override var iconSetList = listOf("thoseg", "00", "2", "1")
    override var smsRegisterBaseURL = "$base/notification-center/public/api/"
    override var editorApiUrl = "$base/editor/public/api/"

    override var surveysUrl = "$servicesBaseUrl/surveys"
    override var clientBaseUrl = "$servicesBaseUrl/"
    override var departsUrl = "$servicesBaseUrl/bus_departures"
    override var parkingUrl = "$servicesBaseUrl/smartparking"
    override var bookingDaysUrl = "https://preparator.vendor.example/services/brarivel/available_days"
    override var bookingTermsUrl = "https://preparator.vendor.example/services/brarivel/available_terms"
    override var bookingSendUrl = "https://preparator.vendor.example/services/brarivel/reserve"
    override var mapLandscapeEnabled = true
    override var hasCarouselNews = true
    override var shareEnabled = false


    /**
     * The first entry is the string preparatorUrl holds when this line runs, so reassigning
     * preparatorUrl later does not change this list.
     */
    override var importDebugUrls = listOf(
        preparatorUrl,
        "$dataBaseUrl/test/output/current/cs/database.xml"
    )

    override var mpItemsBaseUrl = "${editorApiUrl}"
    /**
     * Plain concatenation that relies on the trailing slash in editorApiUrl, giving
     * ".../editor/public/api/items".
     */
    override var mpItemsSendUrl = "${mpItemsBaseUrl}items"
    override var defaultRootUrl = "https://www.city.example/"
    override var defaultLocation = DefaultLocation(50.766165, 15.05387, false)

    override var dashboard = Dashboard(maxPortraitItems = 3, minTextCharacters = 80, maxTextCharacters = 80)
    override var toolbarType: Int = 1
    override var bigToolbarOnlyDashboard: Boolean = true
    override var toolbarSize = dp(160)
    override var showToolbarDefaultColor = true
    override var defectClient = "brarivel"
    override var iconBackgroundIconUrl: String? = "assets://oval_square?tint=dc453a"
    /**
     * Copies the nullable icon URL once at construction, so later changes to iconBackgroundIconUrl
     * do not reach the tile background.
     */
    override var tileBackgroundIconUrl = iconBackgroundIconUrl

    override var departsLogoRes = R.drawable.icon_idol
    override var departsProviderUrl = "www.iidol.cz"

    override var iconMapInset = listOf(dp(1), dp(1), dp(1), dp(1))
    override var iconBackgroundInset = listOf(dp(2))
    override var iconInset = listOf(dp(12))
    /**
     * These style URLs are literals under the "brarivel" data path rather than being derived from
     * dataBaseUrl.
     */
    override var mapboxStylesToSwitch = listOf(
        EtMapboxStyle(null, "https://app.city.example/control/data/brarivel/raw/seznam_normal.json"),
        EtMapboxStyle(null, "https://app.city.example/control/data/brarivel/raw/seznam_photo.json"),
        EtMapboxStyle(null, "https://app.city.example/control/data/brarivel/raw/seznam_turist.json")
    )
    override var firebaseLoginTypes: List<FirebaseAuthUtils.LoginTypes>? = listOf(
        FirebaseAuthUtils.LoginTypes.EMAIL_LINK,
        FirebaseAuthUtils.LoginTypes.GOOGLE,
        FirebaseAuthUtils.LoginTypes.FACEBOOK
    )
    override var profileShowTypes: List<String>? = listOf("name", "email", "mpla_rz")
    override var allowEditDashboard: Boolean = true
    override var firebaseloginLogo = R.drawable.firebase_login
    /**
     * Categories keep their list order: "notifikace" maps topic keys to Czech display labels,
     * while the other three entries carry a null map.
     */
    override var settingsCategories = SettingsCategories(
        listOf(
            "notifikace" to mapOf(
                "aktuality" to "Aktuality",
                "koronavirus" to "Koronavirus",
                "uredni_deska" to "Úřední deska",
                "zpravodaj" to "Zpravodaj",
                "ankety" to "Bezpečnost",
                "akce_brarivel" to "Akce v Liberci",
                "akce_ostatni" to "Akce v okolí",
                "nabidka" to "Nabídka",
                "poptavka" to "Poptávka"
            ),
            "aplikace" to null,
            "debug" to null,
            "verze" to null
        )
    )
}
