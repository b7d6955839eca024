/*
 * Keeps the app's small persistent state (timestamps, counters, flags, favourites, filters,
 * notification history, survey answers and registration data) in two lazily created
 * SharedPreferences stores. Everything is reached through companion-object functions and
 * properties, so callers need no instance. Simple values map straight to one key. Most collections
 * and objects are turned into JSON strings by TypeConvertors on write and parsed again on each
 * read, so every add or remove reads, changes and rewrites the whole value. Survey data lives in
 * its own store, apart from everything else.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences
import androidx.core.content.edit
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.preparator.UserInfo
import java.util.Date
import java.util.TreeMap
import java.util.TreeSet

/**
 * Holds no instance state; every member lives in the companion object.
 */
class CityguidePrefs {

    companion object {
        /**
         * Key names for the main store; renaming a string orphans any values already saved under
         * the old name.
         */
        private const val LAST_UPDATED_TIME = "LAST_UPDATED_TIME"
        private const val LAST_MESSAGE_RELEASE_TIME = "LAST_MESSAGE_RELEASE_TIME"
        private const val NEW_MESSAGES_COUNT = "NEW_MESSAGES_COUNT"
        private const val LAST_LAUNCHED_TIME = "LAST_LAUNCHED_TIME"
        private const val LAST_VERSION = "LAST_VERSION"
        private const val FIREBASE_AUTH_TOKEN = "FIREBASE_AUTH_TOKEN"
        private const val TUTORIAL_SHOWED = "TUTORIAL_SHOWED"
        private const val NOTIFICATION_SHOWN = "NOTIFICATION_SHOWN"
        private const val LOCALIZED_NOTIF = "LOCALIZED_NOTIF"
        private const val FAVORITE_GUIDS = "FAVORITE_GUIDS"
        private const val USER_INFO = "USER_INFO"
        private const val NEW_EVENTS_FILTER = "NEW_EVENTS_FILTER"
        private const val SMS_REGISTRATION_USER = "SMS_REGISTRATION_USER"
        private const val SMS_CODE = "SMS_CODE"
        private const val MPLA_RZ = "MPLA_RZ"
        private const val MPLA_CARD = "MPLA_CARD"
        private const val MPLA_HANDLE_ID = "MPLA_HANDLE_ID"
        private const val ITEM_NOTIFIED_PREFIX = "ITEM_NOTIFIED_"
        private const val UPDATE_LAST_PLANNED = "UPDATE_LAST_PLANNED"
        private const val SECTION_SHOW_DATE = "SECTION_SHOW_DATE"
        private const val SURVEY = "SURVEY"
        private const val SENDED_SURVEY = "SENDED_SURVEY"
        private const val OPENED_ITEMS = "OPENED_ITEMS"
        private const val DEBUG_XML_URLS = "DEBUG_XML_URLS"
        private const val INCOMPLETE_DEFECTS = "INCOMPLETE_DEFECTS"
        @Deprecated(message = "presunuto do defectsUtils")
        private const val DEFECT_THUMBNAIL_PREFIX = "DEFECT_THUMBNAIL_"
        private const val DASHBOARD_MAP = "DASHBOARD_MAP"

        /**
         * Created on first use by createPrefs(); every accessor below except the four survey
         * functions uses this store.
         */
        private val prefs by lazy {
            createPrefs()
        }
        /**
         * Separate store used only by getSurveyForGuid, addSurvayForGuid, isSurveySent and
         * addSendedSurvayForGuid.
         */
        private val prefsSurvey by lazy {
            createPrefsSurvey()
        }

        /**
         * Returns the epoch date (time 0) when no update has been saved yet; getLastUpdateTime
         * gives the same value as raw milliseconds.
         */
        fun getLastUpdateDate(): Date {
            return Date(prefs.getLong(LAST_UPDATED_TIME, 0))
        }

        fun getLastUpdateTime(): Long {
            return prefs.getLong(LAST_UPDATED_TIME, 0)
        }

        /**
         * Defaults to the current moment; androidx edit {} applies the change asynchronously.
         */
        fun saveLastUpdateTime(date: Date = Date()) {
            prefs.edit {
                putLong(LAST_UPDATED_TIME, date.time)
            }
        }

        fun getLastMessageReleaseDate(): Date {
            return Date(prefs.getLong(LAST_MESSAGE_RELEASE_TIME, 0))
        }

        /**
         * A null date is stored as 0, which reads back as the epoch in getLastMessageReleaseDate.
         */
        fun saveLastMessageReleaseDate(date: Date? = Date()) {
            prefs.edit {
                putLong(LAST_MESSAGE_RELEASE_TIME, date?.time ?: 0L)
            }
        }


        fun getNewMessagesCount(): Int {
            return prefs.getInt(NEW_MESSAGES_COUNT, 0)
        }

        fun saveNewMessagesCount(count: Int) {
            prefs.edit {
                putInt(NEW_MESSAGES_COUNT, count)
            }
        }

        fun clearNewMessagesCount() {
            saveNewMessagesCount(0)
        }

        /**
         * True until saveLastLaunched has written a non-zero time; a launch saved as Date(0) would
         * still count as first.
         */
        fun isFirstLaunch(): Boolean {
            return getLastLaunched() == 0L
        }

        fun getLastLaunched(): Long {
            return prefs.getLong(LAST_LAUNCHED_TIME, 0)
        }

        fun saveLastLaunched(date: Date = Date()) {
            prefs.edit {
                putLong(LAST_LAUNCHED_TIME, date.time)
            }
        }

        fun setTutorialShown() {
            prefs.edit {
                putBoolean(TUTORIAL_SHOWED, true)
            }
        }

        fun getTutorialShown(): Boolean {
            return prefs.getBoolean(TUTORIAL_SHOWED, false)
        }

        /**
         * The JvmName keeps this property's generated getter from clashing on the JVM with the
         * explicit getTutorialShown method.
         */
        val tutorialShown: Boolean
            @JvmName("tutorialShownValue") get() = getTutorialShown()

        fun setFirebaseAuthToken(token: String) {
            prefs.edit().apply {
                putString(FIREBASE_AUTH_TOKEN, token)
                apply()
            }
        }

        /**
         * Both a missing key and a stored null come back as an empty string.
         */
        fun getFirebaseAuthToken(): String {
            return prefs.getString(FIREBASE_AUTH_TOKEN, "") ?: ""
        }

        /**
         * Assigning null stores an empty string, so the getter never actually yields null despite
         * the nullable type.
         */
        var firebaseAuthToken: String?
            @JvmName("firebaseAuthTokenValue") get() = getFirebaseAuthToken()
            @JvmName("firebaseAuthTokenUpdate") set(value) = setFirebaseAuthToken(value ?: "")

        /**
         * Always stores 1, whatever version is running; afterwards getLastVersion returns 1
         * instead of null.
         */
        fun setLastVersion(){
            prefs.edit().apply {
                putInt(LAST_VERSION, 1)
                apply()
            }
        }

        /**
         * -1 marks "never saved" and maps to null, so a stored -1 would also read as null.
         */
        fun getLastVersion(): Int? {
            val lastVersion = prefs.getInt(LAST_VERSION, -1)
            return if (lastVersion == -1) null else lastVersion
        }

        val lastVersion: Int?
            @JvmName("lastVersionValue") get() = getLastVersion()

        /**
         * Linear search over a list parsed fresh from JSON; null when nothing is stored or the
         * guid is absent.
         */
        fun getNotificationShown(guid: Long): GeonotifTime? {
            return getNotificationSownList()?.find {
                it.guid == guid
            }
        }

        /**
         * Parses the whole stored JSON on every call and copies it into a new ArrayList, so
         * changing the result does not touch storage.
         */
        fun getNotificationSownList(): ArrayList<GeonotifTime>? {
            return TypeConvertors().geonotifTimeFromJson(prefs.getString(NOTIFICATION_SHOWN, ""))?.toCollection(ArrayList())
        }

        /**
         * Upsert: an existing entry for guid gets its shownTime refreshed to now, otherwise a new
         * entry is appended, and then the whole list is re-serialized. If serialization yields
         * null, nothing is written and the update is lost.
         */
        fun addNotificationShown(guid: Long) {
            var list = getNotificationSownList()
            if (list == null) {
                list = arrayListOf()
            }
            val notifTime = list.find {
                it.guid == guid
            }

            if (notifTime != null) {
                notifTime.shownTime = Date().time
            } else {
                list.add(GeonotifTime(guid, Date().time))
            }

            val newJson = TypeConvertors().geonotifTimeToJson(list)
            if (newJson != null) {
                prefs.edit { putString(NOTIFICATION_SHOWN, newJson) }
            }

        }

        /**
         * Copies into a HashSet first, because the set from getStringSet must not be modified in
         * place; writing the copy back lets the store see the change.
         */
        fun addLocalizedNotif(name: String) {
            val list = getLocalizedNotif().toHashSet()
            list.add(name)
            prefs.edit { putStringSet(LOCALIZED_NOTIF, list) }
        }

        fun removeLocalizedNotif(name: String) {
            val list = getLocalizedNotif().toHashSet()
            list.remove(name)
            prefs.edit { putStringSet(LOCALIZED_NOTIF, list) }
        }

        /**
         * Absent key gives an empty set.
         */
        fun getLocalizedNotif(): Set<String> {
            return prefs.getStringSet(LOCALIZED_NOTIF, HashSet()) ?: setOf()
        }

        /**
         * Stored as a string set of decimal guids and converted to Long on read. Each read builds
         * a new HashSet, so changes persist only when assigned back through the setter.
         */
        var favoriteItems: HashSet<Long>
            get() {
                val set = HashSet<Long>()
                for (sGuid in prefs.getStringSet(FAVORITE_GUIDS, HashSet()).orEmpty()) {
                    set.add(sGuid.toLong())
                }
                return set
            }
            set(value) = prefs.edit {
                val set = HashSet<String>()
                for (l in value) {
                    set.add(l.toString())
                }
                putStringSet(FAVORITE_GUIDS, set)
            }

        /**
         * Removing from the getter's fresh set does nothing until it is assigned back to
         * favoriteItems.
         */
        fun removeFavoriteItem(guid: Long) {
            val favorites = favoriteItems
            favorites.remove(guid)
            favoriteItems = favorites
        }

        fun addFavoriteItem(guid: Long) {
            val favorites = favoriteItems
            favorites.add(guid)
            favoriteItems = favorites
        }

        /**
         * JvmName separates this Java-facing accessor from the property's own generated
         * getFavoriteItems.
         */
        @JvmName("favoriteItems")
        fun getFavoriteItems(): HashSet<Long> = favoriteItems

        var userInfo: UserInfo?
            get() = TypeConvertors().userInfoFromJson(prefs.getString(USER_INFO, null))
            set(value) = prefs.edit { putString(USER_INFO, TypeConvertors().userInfoToJson(value)) }

        /**
         * Inserts only when key is absent, so an existing key keeps its old values; call
         * removeNewEventsFilter first to replace them. A missing stored map starts as an empty
         * TreeMap.
         */
        fun addNewEventsFilter(key: String, values: Set<String>) {
            var events = newEventsFilter
            if (events == null) events = TreeMap()
            if (!events.containsKey(key)) {
                events[key] = values
            }
            newEventsFilter = events
        }

        fun removeNewEventsFilter(key: String) {
            var events = newEventsFilter
            if (events == null) events = TreeMap()
            events.remove(key)
            newEventsFilter = events
        }

        /**
         * Setting null passes null to putString, which removes the key, so the getter then parses
         * null.
         */
        var newEventsFilter: TreeMap<String, Set<String>>?
            get() = TypeConvertors().mapSSetSFromJson(prefs.getString(NEW_EVENTS_FILTER, null))
            set(tm) {
                prefs.edit {
                    putString(NEW_EVENTS_FILTER, tm?.let { TypeConvertors().mapSSetSToJson(it) })
                }
            }

        @JvmName("newEventsFilter")
        fun getNewEventsFilter(): TreeMap<String, Set<String>>? = newEventsFilter

        var userForSMS: SMSRegistrationResp.User?
            get() = TypeConvertors().sMSUserFromJson(prefs.getString(SMS_REGISTRATION_USER, null))
            set(user) {
                val json = TypeConvertors().sMSUserToJson(user)
                prefs.edit {
                    putString(SMS_REGISTRATION_USER, json)
                }
            }

        var SMSCode: String?
            get() = prefs.getString(SMS_CODE, null)
            set(code) {
                prefs.edit {
                    putString(SMS_CODE, code)
                }
            }

        var mplaRz: String?
            get() = prefs.getString(MPLA_RZ, null)
            set(code) {
                prefs.edit {
                    putString(MPLA_RZ, code)
                }
            }

        /**
         * Card JSON goes through cipherEncrypt with a fixed key argument before storage and
         * through cipherDecrypt with the same argument before parsing on read; a missing value
         * reads as whatever mplaCardFromJson returns for null.
         */
        var mplaCard: MplaCard?
            get() {
                val json = prefs.getString(MPLA_CARD, null)?.let {
                    it.cipherDecrypt("YOUR_16_CHAR_KEY")
                }
                return TypeConvertors().mplaCardFromJson(json)
            }
            set(card) {
                val json = TypeConvertors().mplaCardToJson(card)?.let {
                    it.cipherEncrypt("YOUR_16_CHAR_KEY")
                }
                prefs.edit {
                    putString(MPLA_CARD, json)
                }
            }

        var mplaHandleId: String?
            get() = prefs.getString(MPLA_HANDLE_ID, null)
            set(card) {
                prefs.edit {
                    putString(MPLA_HANDLE_ID, card)
                }
            }

        /**
         * JvmName keeps this from clashing with the property's generated setMplaHandleId.
         */
        @JvmName("mplaHandleId")
        fun setMplaHandleId(value: String?) {
            mplaHandleId = value
        }

        /**
         * Key is prefix + "_" + guid, so guid 42 gives "ITEM_NOTIFIED__42";
         * setItemNotificationShowed must build it the same way. A stored 0 or absent key maps to
         * null.
         */
        fun getItemNotificationShowed(item: Item): Long? {
            val datetime = prefs.getLong(ITEM_NOTIFIED_PREFIX + "_" + item.guid, 0)
            return if (datetime == 0L) null else datetime
        }

        fun setItemNotificationShowed(item: Item) {
            prefs.edit {
                putLong(ITEM_NOTIFIED_PREFIX + "_" + item.guid, Date().time)
            }
        }

        fun getLastPlannedUpdate(): Long {
            return prefs.getLong(UPDATE_LAST_PLANNED, 0)
        }

        fun setLastPlannedUpdate() {
            prefs.edit {
                putLong(UPDATE_LAST_PLANNED, Date().time)
            }
        }

        /**
         * One key per section, for example id 7 gives "SECTION_SHOW_DATE_7"; getItemCountShowDate
         * returns the epoch for sections never stored.
         */
        fun setItemCountShowDate(sectionItemId: Long) {
            prefs.edit {
                putLong(SECTION_SHOW_DATE + "_" + sectionItemId, Date().time)
            }
        }

        fun getItemCountShowDate(sectionItemId: Long): Date {
            return Date(prefs.getLong(SECTION_SHOW_DATE + "_" + sectionItemId, 0))
        }

        fun getSurveyForGuid(guid: Long): TreeMap<String, String>? {
            val s = prefsSurvey.getString(SURVEY + "_" + guid, null)
            return TypeConvertors().mapSSFromJson(s)
        }

        /**
         * Merges one answer into the guid's map, overwriting any earlier answer to the same
         * question; nothing is written if serialization returns null.
         */
        fun addSurvayForGuid(guid: Long, question: String, answer: String) {
            val s = prefsSurvey.getString(SURVEY + "_" + guid, null)
            var surveyMap = TypeConvertors().mapSSFromJson(s)
            if (surveyMap == null) surveyMap = TreeMap()
            surveyMap[question] = answer

            TypeConvertors().mapSSToJson(surveyMap)?.let {
                prefsSurvey.edit {
                    putString(SURVEY + "_" + guid, it)
                }
            }
        }


        /**
         * Sent guids are kept as strings in a single JSON set, hence the toString before lookup;
         * no stored value means not sent.
         */
        fun isSurveySent(guid: Long): Boolean {
            val s = prefsSurvey.getString(SENDED_SURVEY, null)
            if (s != null) {
                var sendedSurvay = TypeConvertors().longSetFromJson(s)
                if (sendedSurvay == null) sendedSurvay = TreeSet()
                return sendedSurvay.contains(guid.toString())
            } else {
                return false
            }
        }

        /**
         * Adding a guid already present leaves the set unchanged.
         */
        fun addSendedSurvayForGuid(guid: Long) {
            val s = prefsSurvey.getString(SENDED_SURVEY, null)
            var sendedSurvay = TypeConvertors().longSetFromJson(s)
            if (sendedSurvay == null) sendedSurvay = TreeSet()
            sendedSurvay.add(guid.toString())

            TypeConvertors().longSetToJson(sendedSurvay)?.let {
                prefsSurvey.edit {
                    putString(SENDED_SURVEY, it)
                }
            }
        }

        /**
         * Uses the same string-set JSON format as the sent-survey list, but in the main store; a
         * null guid always counts as not opened.
         */
        fun isItemOpened(guid: Long?): Boolean {
            if (guid == null) return false
            val s = prefs.getString(OPENED_ITEMS, null)
            return if (s != null) {
                var surveyMap = TypeConvertors().longSetFromJson(s)
                if (surveyMap == null) surveyMap = TreeSet()
                surveyMap.contains(guid.toString())
            } else false
        }

        /**
         * Unlike the survey writers, a null result from longSetToJson is still written, which
         * removes the key.
         */
        fun itemOpened(guid: Long) {
            val s = prefs.getString(OPENED_ITEMS, null)

            var surveyMap = TypeConvertors().longSetFromJson(s)
            if (surveyMap == null) surveyMap = TreeSet()

            surveyMap.add(guid.toString())
            val listAfter: String? = TypeConvertors().longSetToJson(surveyMap)

            prefs.edit { putString(OPENED_ITEMS, listAfter) }
        }

        /**
         * Key has no extra underscore, for example guid 42 gives "DEFECT_THUMBNAIL_42".
         */
        @Deprecated("presunuto do defectsUtils")
        fun getThumbnailForDefect(guid: Long) = prefs.getString(DEFECT_THUMBNAIL_PREFIX + guid, null)

        @Deprecated("presunuto do defectsUtils")
        fun saveThumbnailForDefect(guid: Long, thumbnailPath: String) {
            prefs.edit {
                putString(DEFECT_THUMBNAIL_PREFIX + guid, thumbnailPath)
            }
        }

        /**
         * Newest URL goes first; entries are joined with ";;", so a URL that contains ";;" comes
         * back as several entries.
         */
        fun addTestXmlUrl(xmlUrl: String) {
            val list = getTestXmlUrls().toMutableList()
            list.add(0, xmlUrl)
            val str = list.joinToString(";;")
            prefs.edit {
                putString(DEBUG_XML_URLS, str)
            }
        }
        /**
         * Absent key gives an empty list.
         */
        fun getTestXmlUrls(): List<String> {
            prefs.getString(DEBUG_XML_URLS, null)?.let {
                return it.split(";;")
            }
            return listOf()
        }

        val testXmlUrls: List<String>
            @JvmName("testXmlUrlsValue") get() = getTestXmlUrls()

        /**
         * commit() inside edit {} writes synchronously, and edit then calls apply on the same
         * editor after the block.
         */
        fun saveDashboardMap(map: Map<Long, Int>) {
            val str = TypeConvertors().dashboardMapToJson(map)
            prefs.edit { putString(DASHBOARD_MAP, str).commit() }
        }

        /**
         * A null parse result becomes a new empty mutable map.
         */
        fun loadDashboardMap(): Map<Long, Int> {
            val str = prefs.getString(DASHBOARD_MAP, "")
            val map = TypeConvertors().dashboardMapFromJson(str)
            return map ?: mutableMapOf()
        }
    }

}
