/*
 * Converts model objects, string maps and string sets to and from JSON text through one shared
 * Moshi instance that binds Kotlin classes by reflection. Each method asks moshi for an adapter
 * for its type on every call and passes the value through it, so the moshi field is the only state
 * the methods share and no call order is required. Every method with a nullable argument returns
 * null for null, and some also turn blank text or empty collections into null, so such values come
 * back as null after a round trip. Map and set decoders copy results into TreeMap or TreeSet, and
 * no method catches parse errors.
 */
package cz.jalmevel.cityguide

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import cz.jalmevel.cityguide.model.FilterGroup
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.model.MplaError
import cz.jalmevel.cityguide.preparator.EtError
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.preparator.UserInfo
import cz.jalmevel.cityguide.utils.GeonotifTime
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.cityguide.utils.SMSInfo

import java.io.IOException
import java.util.TreeMap
import java.util.TreeSet

class TypeConvertors {
    /**
     * Shared by every method here; KotlinJsonAdapterFactory lets Moshi read and write Kotlin
     * classes by reflection over their properties. Because it is a var, replacing it changes the
     * adapters all later calls use.
     */
    var moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * A null card gives null; otherwise the card is written through the adapter looked up on this
     * call.
     */
    fun mplaCardToJson(card: MplaCard?): String? {
        if (card != null) {
            val type =
                Types.newParameterizedType(MplaCard::class.java, String::class.java, Int::class.javaObjectType)
            val jsonAdapter: JsonAdapter<MplaCard>? = moshi.adapter(type)
            return jsonAdapter?.toJson(card)
        } else {
            return null
        }
    }

    /**
     * A null argument gives null, and the JSON literal null also yields null, but malformed text
     * throws from fromJson instead of returning null.
     */
    fun mplaCardFromJson(str: String?): MplaCard? {
        if (str != null) {
            val type =
                Types.newParameterizedType(MplaCard::class.java, String::class.java, Int::class.javaObjectType)
            val jsonAdapter: JsonAdapter<MplaCard>? = moshi.adapter(type)
            return jsonAdapter?.fromJson(str)
        } else {
            return null
        }
    }

    /**
     * Reads a JSON object of string values into a TreeMap, so iteration follows sorted keys:
     * {"b":"2","a":"1"} comes back iterating a, then b.
     */
    fun mapSSFromJson(str: String?): TreeMap<String, String>? {
        if (str != null) {
            val type = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                String::class.java
            )
            val jsonAdapter: JsonAdapter<Map<String, String>>? = moshi.adapter(type)
            // map is null when the text is the JSON literal null; the result is then an empty
            // TreeMap, so only a null argument makes this method return null.
            val map = jsonAdapter?.fromJson(str)
            val result = TreeMap<String, String>()
            map?.let {
                for ((k, v) in it) {
                    result[k] = v
                }
            }
            return result
        } else {
            return null
        }
    }

    /**
     * Writes the map as a JSON object whose names appear in the TreeMap's sorted key order.
     */
    fun mapSSToJson(hm: TreeMap<String, String>): String? {
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            String::class.java
        )
        val jsonAdapter: JsonAdapter<Map<String, String>>? = moshi.adapter(type)
        return jsonAdapter?.toJson(hm)
    }

    /**
     * Same flow as mapSSFromJson, but with string-set values; only the outer map is re-sorted, and
     * each inner set is stored as Moshi built it.
     */
    fun mapSSetSFromJson(str: String?): TreeMap<String, Set<String>>? {
        if (str != null) {
            val type = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Set::class.java,
                String::class.java
            )
            val jsonAdapter: JsonAdapter<Map<String, Set<String>>>? = moshi.adapter(type)
            val map = jsonAdapter?.fromJson(str)
            val result = TreeMap<String, Set<String>>()
            map?.let {
                for ((k, v) in it) {
                    result[k] = v
                }
            }
            return result
        } else {
            return null
        }
    }

    fun mapSSetSToJson(hm: TreeMap<String, Set<String>>): String? {
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Set::class.java,
            String::class.java
        )
        val jsonAdapter: JsonAdapter<Map<String, Set<String>>>? = moshi.adapter(type)
        return jsonAdapter?.toJson(hm)
    }

    /**
     * Reads a JSON array of strings into a TreeSet, which drops duplicates and orders by string
     * comparison: ["9","10","9"] becomes a set iterating "10", then "9".
     */
    fun longSetFromJson(setStr: String?): TreeSet<String>? {
        if (setStr != null) {
            val type = Types.newParameterizedType(Set::class.java, String::class.java)
            val jsonAdapter: JsonAdapter<Set<String>>? = moshi.adapter(type)
            val list = jsonAdapter?.fromJson(setStr)
            val result = TreeSet<String>()
            list?.let {
                for (long in it) {
                    result.add(long)
                }
            }
            return result
        } else {
            return null
        }
    }

    /**
     * Writes the set as a JSON array in its sorted order.
     */
    fun longSetToJson(list: TreeSet<String>): String? {
        val type = Types.newParameterizedType(Set::class.java, String::class.java)
        val jsonAdapter: JsonAdapter<Set<String>>? = moshi.adapter(type)
        return jsonAdapter?.toJson(list)
    }

    /**
     * A null group gives null; otherwise the whole group is serialized by the reflective adapter.
     */
    fun filterGroupToJson(filterGroup: FilterGroup?): String? {
        if (filterGroup != null) {
            val type = Types.newParameterizedType(FilterGroup::class.java)
            val jsonAdapter: JsonAdapter<FilterGroup>? = moshi.adapter(type)
            return jsonAdapter?.toJson(filterGroup)
        } else {
            return null
        }
    }

    @Throws(IOException::class)
    fun filterGroupFromJson(str: String?): FilterGroup? {
        if (str != null) {
            val type = Types.newParameterizedType(FilterGroup::class.java)
            val jsonAdapter: JsonAdapter<FilterGroup>? = moshi.adapter(type)
            return jsonAdapter?.fromJson(str)
        } else {
            return null
        }
    }

    /**
     * Decodes an error body; a null argument returns null without touching Moshi, and parse errors
     * propagate.
     */
    fun errorFromJson(str: String?): EtError? {
        if (str != null) {
            val type = Types.newParameterizedType(EtError::class.java, String::class.java)
            val jsonAdapter: JsonAdapter<EtError>? = moshi.adapter(type)
            return jsonAdapter?.fromJson(str)
        } else {
            return null
        }
    }

    /**
     * Same pattern as errorFromJson for MplaError.
     */
    fun mplaErrorFromJson(str: String?): MplaError? {
        if (str != null) {
            val type = Types.newParameterizedType(MplaError::class.java, String::class.java)
            val jsonAdapter: JsonAdapter<MplaError>? = moshi.adapter(type)
            return jsonAdapter?.fromJson(str)
        } else {
            return null
        }
    }

    /**
     * An empty list is treated like null and gives null rather than "[]", so an empty list comes
     * back as null after a round trip.
     */
    fun geonotifTimeToJson(list: List<GeonotifTime>?): String? {
        if (list != null && !list.isEmpty()) {
            val type =
                Types.newParameterizedType(
                    List::class.java,
                    GeonotifTime::class.java,
                    Long::class.javaObjectType,
                    Long::class.javaObjectType
                )
            val jsonAdapter: JsonAdapter<List<GeonotifTime>>? = moshi.adapter(type)
            return jsonAdapter?.toJson(list)
        } else {
            return null
        }
    }

    fun geonotifTimeFromJson(str: String?): List<GeonotifTime>? {
        if (str != null) {
            // Blank text returns null before it reaches the parser, which pairs with
            // geonotifTimeToJson never writing an empty array.
            if (str.isBlank()) {
                return null
            }
            val type =
                Types.newParameterizedType(
                    List::class.java,
                    GeonotifTime::class.java,
                    Long::class.javaObjectType,
                    Long::class.javaObjectType
                )
            val jsonAdapter: JsonAdapter<List<GeonotifTime>>? = moshi.adapter(type)
            return jsonAdapter?.fromJson(str)
        } else {
            return null
        }
    }

    /**
     * Uses the class adapter for UserInfo directly, which is non-null, so no safe call is needed;
     * a null argument gives null.
     */
    fun userInfoFromJson(str: String?): UserInfo? {
        if (str != null) {
            val jsonAdapter: JsonAdapter<UserInfo> = moshi.adapter(UserInfo::class.java)
            return jsonAdapter.fromJson(str)
        } else {
            return null
        }
    }

    fun userInfoToJson(userInfo: UserInfo?): String? {
        if (userInfo != null) {
            val jsonAdapter: JsonAdapter<UserInfo> = moshi.adapter(UserInfo::class.java)
            return jsonAdapter.toJson(userInfo)
        } else {
            return null
        }
    }

    /**
     * An empty map gives null instead of "{}". JSON names are strings, so Long keys are written as
     * digits: mapOf(5L to 3) becomes {"5":3}.
     */
    fun dashboardMapToJson(map: Map<Long, Int>): String? {
        if (map.isEmpty()) {
            return null
        } else {
            val type =
                Types.newParameterizedType(Map::class.java, Long::class.javaObjectType, Int::class.javaObjectType)
            val jsonAdapter: JsonAdapter<Map<Long, Int>>? = moshi.adapter(type)
            return jsonAdapter?.toJson(map)
        }
    }

    fun dashboardMapFromJson(str: String?): Map<Long, Int>? {
        // Null, empty or whitespace-only text gives null without parsing.
        if (str == null || str.trim() == "") {
            return null
        } else {
            val type =
                Types.newParameterizedType(Map::class.java, Long::class.javaObjectType, Int::class.javaObjectType)
            val jsonAdapter: JsonAdapter<Map<Long, Int>>? = moshi.adapter(type)
            // Names are read back as Long keys; the JSON literal null yields null.
            val map = jsonAdapter?.fromJson(str)
            val result = mutableMapOf<Long, Int>()
            map?.let {
                for ((k, v) in it) {
                    result[k] = v
                }
            }
            return map
        }
    }

    /**
     * A null user gives null; otherwise it is written with the User class adapter.
     */
    fun sMSUserToJson(user: SMSRegistrationResp.User?): String? {
        if (user == null) {
            return null
        } else {
            val jsonAdapter = moshi.adapter(SMSRegistrationResp.User::class.java)
            return jsonAdapter?.toJson(user)
        }
    }

    fun sMSUserFromJson(str: String?): SMSRegistrationResp.User? {
        // Null or blank text gives null, so a user that sMSUserToJson stored as null reads back as
        // null.
        if (str == null || str.isBlank()) {
            return null
        } else {
            val jsonAdapter = moshi.adapter(SMSRegistrationResp.User::class.java)
            return jsonAdapter?.fromJson(str)
        }
    }

    fun paymentFromJson(jsonString: String?): PaymentInfo? {
        // Null or blank text gives null; otherwise PaymentInfo is parsed, and parse errors
        // propagate.
        if (jsonString == null || jsonString.isBlank()) {
            return null
        } else {
            val jsonAdapter = moshi.adapter(PaymentInfo::class.java)
            return jsonAdapter?.fromJson(jsonString)
        }
    }

    @Throws(IOException::class)
    fun smsFromJson(jsonString: String?): SMSInfo? {
        if (jsonString == null || jsonString.isBlank()) {
            return null
        } else {
            val jsonAdapter = moshi.adapter(SMSInfo::class.java)
            return jsonAdapter?.fromJson(jsonString)
        }
    }
}
