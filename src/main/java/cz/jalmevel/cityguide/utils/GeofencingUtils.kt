/*
 * Finds the items that carry a geofencing-notification attribute and builds one circular geofence
 * for each from that attribute's JSON value. It then registers all of them in a single request,
 * and their alerts are delivered to GeofenceBroadcastReceiver. planGeofencingNotification drives
 * the flow: it reads DB on the IO dispatcher, calls getGeofence for each item, then calls
 * getGeofencingRequest and getGeofenceIntent. An item whose JSON fails to parse or lacks a needed
 * field gets no geofence, and only parse errors are logged.
 */
package cz.jalmevel.cityguide.utils

import android.app.PendingIntent
import android.content.Intent

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.DebugLogManager
import cz.jalmevel.cityguide.GeofenceBroadcastReceiver
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.lets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import timber.log.Timber

class GeofencingUtils {

    companion object {


        fun planGeofencingNotification() {
            DebugLogManager.log(DebugLogManager.Type.GEOFENCE, "planGeofencingNotification().")
            // runBlocking holds the calling thread until the database reads and the addGeofences
            // call return, but the success and failure listeners fire later, after this method has
            // returned.
            runBlocking {
                withContext(Dispatchers.IO) {
                    with(DB) {

                        // attributeItem holds the id of the owning item, and mapNotNull drops
                        // attributes that have none.
                        val listGuids: List<Long> = attributeDao().getAttributesByType(AttributeType.GEOFEONCING_NOTIFICATION.value)
                            .mapNotNull { it.attributeItem }
                        val items: List<ItemFull>? = itemDao().getListFull(listGuids.toMutableList())

                        // Do the event planning.
                        val geofenceList: ArrayList<Geofence> = ArrayList()
                        items?.forEach { item ->
                            getGeofence(item)?.let {
                                geofenceList.add(it)
                            }
                        }

                        val geofencingClient = GeofencingClient(appContext)
                        // When no item yields a geofence, nothing is registered, and this method
                        // removes no geofences registered earlier.
                        if (geofenceList.isNotEmpty()) {
                            geofencingClient.addGeofences(getGeofencingRequest(geofenceList), getGeofenceIntent())
                                ?.apply {
                                    addOnSuccessListener {
                                        DebugLogManager.log(DebugLogManager.Type.GEOFENCE, "${geofenceList.size} geofences sucessfully registered.")
                                    }
                                    addOnFailureListener {
                                        DebugLogManager.log(DebugLogManager.Type.GEOFENCE, "${geofenceList.size} geofences failed to register.")
                                        it.message?.let { print ->
                                            DebugLogManager.log(DebugLogManager.Type.GEOFENCE, print)
                                        }
                                    }
                                }
                        }

                    }
                }
            }

        }


        fun getGeofence(
            item: ItemFull
        ): Geofence? {

            // Find the geofence notification attribute.
            val attributeGeofenceNotification: Attribute? = item.attributes.firstOrNull { it.type == AttributeType.GEOFEONCING_NOTIFICATION.value }

            // A new Moshi instance and adapter are built on every call, so once per item in the
            // planning loop.
            val moshi: Moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()

            val adapter = moshi.adapter(GeofenceNotif::class.java)

            var geofence: Geofence? = null

            attributeGeofenceNotification?.value?.let { jsonValue ->
                val config: GeofenceNotif? = try {
                    adapter.fromJson(jsonValue)
                } catch (e: Exception) {
                    Timber.e(e)
                    null
                }
                // The center is read as a list with latitude at index 0 and longitude at index 1,
                // and getOrNull gives null for a shorter list. minDelay is passed into the block
                // but is not used by the builder.
                lets(config?.center?.getOrNull(0), config?.center?.getOrNull(1), config?.radius, config?.minDelay) { lnt, lon, rad, minDelay ->
                    try {
                        // The request id is the item's guid as a string, so a triggered geofence
                        // can be traced back to its item. A builder exception is logged and leaves
                        // geofence null.
                        geofence = Geofence.Builder()
                            .setRequestId(item.guid.toString())
                            .setCircularRegion(
                                lnt,
                                lon,
                                rad.toFloat()
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                            .build()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            }

            return geofence
        }

        fun getGeofencingRequest(list: ArrayList<Geofence>): GeofencingRequest {
            return GeofencingRequest.Builder().apply {
                // INITIAL_TRIGGER_ENTER makes a device that is already inside a region receive an
                // enter alert as soon as registration succeeds.
                setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                addGeofences(list)
            }.build()
        }

        fun getGeofenceIntent(): PendingIntent {
            val intent = Intent(appContext, GeofenceBroadcastReceiver::class.java)
            // Request code 0 with the same intent means every call resolves to one shared
            // PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
            return PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

    }

}
