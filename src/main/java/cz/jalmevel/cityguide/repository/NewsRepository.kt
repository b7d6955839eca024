/*
 * Saves news items to the local database under the news section, blocking the caller while the DAO
 * work runs on the IO dispatcher. The JSON overload maps named fields onto a new Item, inserts it,
 * then inserts one Attribute per item_attributes element linked by the item's guid.
 */
package cz.jalmevel.cityguide.repository

import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.toDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NewsRepository {

    /**
     * If getNewsSection returns null, the item is still inserted, with a null itemSection.
     */
    fun addNewsItem(item: Item) {
        runBlocking {
            withContext(Dispatchers.IO) {
                val newsSection = DB.sectionDao().getNewsSection()
                item.itemSection = newsSection?.guid
                DB.itemDao().insert(item)
            }
        }
    }

    fun addNewsItem(jsonItem: JSONObject) {
        runBlocking {
            withContext(Dispatchers.IO) {
                val newsSection = DB.sectionDao().getNewsSection()

                val item = Item()
                // optLong returns 0 when id is missing or not numeric.
                item.guid = jsonItem.optLong("id")

                item.itemSection = newsSection?.guid
                item.iconUrl = jsonItem.optString("icon_url")
                item.releaseDate = jsonItem.optString("release_date")?.toDate(FormatterUtils.FMT_D_M_YYYY_HH_MM_SS)
                item.title = jsonItem.optString("title")
                item.text = jsonItem.optString("description")
                item.subtitle = jsonItem.optString("subtitle")
                item.thumbnailUrl = jsonItem.optJSONObject("thumbnail")?.optString("url")
                item.itemSection = newsSection?.guid

                DB.itemDao().insert(item)

                // Attributes are inserted after the item so each can point at item.guid; a missing
                // array inserts none, and a non-object element gives null type and value and guid
                // -1.
                jsonItem.optJSONArray("item_attributes")?.apply {
                    for (i in 0 until length()) {
                        val attribute = Attribute()
                        attribute.attributeItem = item.guid
                        attribute.type = (get(i) as? JSONObject)?.optInt("attribute_type")
                        attribute.value = (get(i) as? JSONObject)?.optString("value")
                        attribute.guid = (get(i) as? JSONObject)?.optLong("id") ?: -1

                        DB.attributeDao().insert(attribute)
                    }
                }
            }
        }
    }
}
