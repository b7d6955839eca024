/*
 * Keeps the device's OneSignal tags in step with the notification settings found in
 * c.settingsCategories, and caches the merged tag values in memory. removeAllUnusedTags collects
 * the expected tag keys with default values, fetches the current tags from OneSignal, deletes keys
 * that are not expected and re-sends the merged map. That cached map then backs isNotifChecked and
 * notifCheck, where newer settings are packed four flags per "notifN" tag as a decimal value. The
 * cache is filled only inside the asynchronous tags callback, so until that callback runs, reads
 * return false or null and flag writes send nothing.
 */
package cz.jalmevel.cityguide.utils

import com.onesignal.OneSignal
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.et_kutils.lets
import org.json.JSONException
import org.json.JSONObject

object OneSignalHandler {

    /**
     * Null until the first getTags callback; afterwards it holds every expected tag with either
     * its server value or its default.
     */
    private var subscribedValueSegmentsMap:MutableMap<String, String>? = null

    fun getSubscribedValueSegments(): Map<String, String>? {
        // Callers get null both before the first sync and when no tags are expected at all.
        return if (subscribedValueSegmentsMap.isNullOrEmpty()) null else subscribedValueSegmentsMap
    }

    fun handleOnAppStart() {

        val notifChannels = c.settingsCategories.map.firstOrNull { it.first == "notifikace" }?.second as? Map<String, String>
        val notifChannelsNew = c.settingsCategories.map.firstOrNull { it.first == "notifikace_new" }?.second as? Notifications
        val notifChannelsNew2 = getTasgForNewNotifs()


        if (CityguidePrefs.isFirstLaunch()) {
            if (notifChannels != null || notifChannelsNew != null || notifChannelsNew2 != null) {
                val notifications = mutableMapOf<String, String>()
                if (notifChannels != null) {
                    notifications.putAll(notifChannels)
                }
                if (notifChannelsNew != null) {
                    notifChannelsNew.pushCategoryGroups?.forEach { pushCategoryGroup ->
                        pushCategoryGroup?.pushCategories?.forEach {
                            lets(it?.id, it?.name) { id, name -> notifications.put(id, name) }
                        }
                    }
                }
            }
        }

        // Runs on every start, not only the first, so stale tags are deleted and defaults are
        // re-sent on each launch.
        removeAllUnusedTags()

        getTasgForNewNotifs()

    }



    // Each "notifN" tag stores four notification flags as a decimal number.
    fun isNotifChecked(bitIndex: Int): Boolean {
        // Example: bitIndex 6 gives tag "notif1" and bit 2. A value of "15" becomes "1111", and
        // character 3-2=1 is '1', so the result is true. Bits count from the right end of the
        // binary string.
        val indexx = bitIndex % 4
        val tagIndexx = bitIndex / 4

        return subscribedValueSegmentsMap?.get("notif$tagIndexx")?.toBinary(4)?.getOrNull(3 - indexx) == '1'
    }

    fun notifCheck(bitIndex: Int, value: Boolean) {
        val indexx = bitIndex % 4
        val tagIndexx = bitIndex / 4

        // Nothing is sent when the cache is still null or has no such tag.
        val myIntIndex = subscribedValueSegmentsMap?.get("notif$tagIndexx")
        myIntIndex?.also {
            val oldIntAsBitString = it.toBinary(4)
            // Example: tag value "15", bitIndex 6, value false. "1111" becomes "1011", which is
            // sent as "11".
            val newBitString = oldIntAsBitString.replaceRange(3 - indexx, 4 - indexx, if (value) "1" else "0")
            val newInt = Integer.parseInt(newBitString, 2).toString()
            subscribeStringSegment("notif$tagIndexx", newInt)
        }
    }

    fun getTasgForNewNotifs(): HashMap<String, String?>? {
        val notifChannelsNew2 = c.settingsCategories.map.firstOrNull { it.first == "notifikace_new2" }?.second as? Notifications
        return if (notifChannelsNew2 == null) null
        else {
            // Highest bitIndex across the categories of all groups; an entry with a null bitIndex
            // ranks as -1.
            val maxBitIndex = notifChannelsNew2.pushCategoryGroupsNew?.flatMap { it?.pushCategories ?: emptyList() }?.maxByOrNull { it?.bitIndex ?: -1 }?.bitIndex
            if(maxBitIndex == null) null
            else {
                // This is the number of the last tag, not a count. A max bitIndex of 9 gives 2, so
                // the keys are notif0 to notif2, with null values because only the keys are used.
                val bitsNeeded = (maxBitIndex / 4)
                val map = HashMap<String, String?>()
                for (i in 0..bitsNeeded) map.put("notif$i", null)
                map
            }
        }
    }


    fun removeAllUnusedTags() {
        val notifChannels = c.settingsCategories.map.firstOrNull { it.first == "notifikace" }?.second as? Map<String, String>
        val notifChannelsNew = c.settingsCategories.map.firstOrNull { it.first == "notifikace_new" }?.second as? Notifications
        val notifChannelsNew2 = getTasgForNewNotifs()

        val usedTags = mutableMapOf<String, String>()

        notifChannels?.forEach() { usedTags.put(it.key, "1") }
        notifChannelsNew?.pushCategoryGroups?.forEach { pushCategoryGroup -> pushCategoryGroup?.pushCategories?.forEach { it?.id?.let { usedTags.put(it, "1") } } }
        // "15" turns on all four flags of a packed tag by default; keys from the older settings
        // default to "1".
        notifChannelsNew2?.keys?.forEach { usedTags.put(it, "15") }

        OneSignal.getTags(object: OneSignal.GetTagsHandler {
            override fun tagsAvailable(tags: JSONObject?) {
                val options = mutableMapOf<String, String>()
                if (tags != null) {
                    val keysItr =  tags.keys()
                    try {
                        while (keysItr.hasNext()) {
                            val key: String = keysItr.next()
                            val value: String = tags.getString(key)
                            options.put(key, value)
                        }
                    } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: ClassCastException) {
                    e.printStackTrace()
                }
            }

            // Replaces the cache wholesale, so values set earlier through subscribeStringSegment
            // give way to the server copy and the defaults.
            subscribedValueSegmentsMap = mutableMapOf()
            val unSubscribeSegments = options.filterKeys { !usedTags.keys.contains(it) }
            unSubscribeSegments.forEach { OneSignal.deleteTag(it.key) }
            val subscribedSegments = options.filterKeys { usedTags.keys.contains(it) }
            // usedTags go in first so that server values for the same keys override the defaults;
            // keys found only on the server were deleted above.
            subscribedValueSegmentsMap?.putAll(usedTags)
            subscribedValueSegmentsMap?.putAll(subscribedSegments)
            subscribedValueSegmentsMap?.forEach { OneSignal.sendTag(it.key, it.value) }
        }})
    }



    fun subscribeStringSegment(key: String, value: String) {
        val tags = JSONObject()
        try {
            tags.put(key, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        OneSignal.sendTags(tags)
        // A call made before the first sync still sends the tag but keeps no local copy, because
        // the cache is still null.
        subscribedValueSegmentsMap?.put(key, value)
        println("XXXX sendTags: $key $value")
    }



}
