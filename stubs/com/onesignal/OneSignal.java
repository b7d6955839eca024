// A plain stand-in for the OneSignal 3.x SDK (push delivery) that lets the app's code run: the
// app's handlers are registered and kept; the device (player) id is made once at init and kept in
// OneSignal's own preferences, as the SDK does; tags and the subscription choice are kept locally.
// No push arrives by itself: a test hands one to the registered handler. Written here because
// OneSignal 3.x is served only for the pre-androidx support library and is not rebuilt here.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The OneSignal client. Callbacks (ids, tags) run on the main thread.
 */
public class OneSignal {

    /** How a push is shown while the app is in front. */
    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    /** Told about every push that arrives. */
    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    /** Told when the user opens a push. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /** Told the device id once it is known. */
    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    /** Told the device's tags. */
    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    /** The preferences OneSignal keeps its state in (the app reads the player id from there too). */
    private static final String PREFS_ONESIGNAL = OneSignal.class.getSimpleName();
    private static final String PREFS_GT_PLAYER_ID = "GT_PLAYER_ID";
    private static final String PREFS_TAGS = "ONESIGNAL_TAGS";
    private static final String PREFS_SUBSCRIPTION = "ONESIGNAL_USER_SUBSCRIPTION";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<IdsAvailableHandler> pendingIdsHandlers = new ArrayList<>();

    private static Context appContext;
    private static String userId;
    private static JSONObject tags = new JSONObject();
    private static boolean subscribed = true;
    private static boolean locationShared = true;
    private static Builder initBuilder;

    /**
     * Settings collected before init().
     */
    public static class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribeWhenNotificationsAreDisabled;
        private NotificationReceivedHandler notificationReceivedHandler;
        private NotificationOpenedHandler notificationOpenedHandler;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * Kept but never read in this stub, while OneSignal uses this option to decide how a push
         * shows when the app is in front.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            this.unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            this.notificationReceivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.notificationOpenedHandler = handler;
            return this;
        }

        /** Starts OneSignal with these settings. */
        public void init() {
            OneSignal.init(this);
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * Keeps the handlers, loads the kept state and makes the device id on the first start; waiting
     * idsAvailable handlers are then told it.
     */
    private static synchronized void init(Builder builder) {
        initBuilder = builder;
        appContext = builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        SharedPreferences prefs = prefs();
        userId = prefs.getString(PREFS_GT_PLAYER_ID, null);
        if (userId == null) {
            // In this stub the id is a random UUID made on the device; OneSignal's SDK instead
            // gets the player id from its server when the device first registers.
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_GT_PLAYER_ID, userId).apply();
        }
        try {
            tags = new JSONObject(prefs.getString(PREFS_TAGS, "{}"));
        } catch (JSONException e) {
            tags = new JSONObject();
        }
        subscribed = prefs.getBoolean(PREFS_SUBSCRIPTION, true);
        for (IdsAvailableHandler handler : pendingIdsHandlers) {
            postIds(handler, userId);
        }
        pendingIdsHandlers.clear();
    }

    /** The handler the app registered for arriving pushes (for a test to hand a push to), or null. */
    public static synchronized NotificationReceivedHandler getNotificationReceivedHandler() {
        return initBuilder != null ? initBuilder.notificationReceivedHandler : null;
    }

    /** The handler the app registered for opened pushes (for a test to hand a push to), or null. */
    public static synchronized NotificationOpenedHandler getNotificationOpenedHandler() {
        return initBuilder != null ? initBuilder.notificationOpenedHandler : null;
    }

    public static synchronized void setLocationShared(boolean enable) {
        // Only stored in this stub and never read, whereas OneSignal stops collecting the device's
        // location when this is false.
        locationShared = enable;
    }

    /** Tells [handler] the device id, now if OneSignal was started, otherwise once it is. */
    public static synchronized void idsAvailable(IdsAvailableHandler handler) {
        if (userId != null) {
            postIds(handler, userId);
        } else {
            pendingIdsHandlers.add(handler);
        }
    }

    private static void postIds(final IdsAvailableHandler handler, final String id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The registrationId is always null in this stub; OneSignal passes the device's
                // push token here once it has one.
                handler.idsAvailable(id, null);
            }
        });
    }

    /** Tells [handler] a copy of the device's tags. */
    public static synchronized void getTags(final GetTagsHandler handler) {
        // In this stub the tags come only from what was kept locally; OneSignal fetches them from
        // its server.
        final JSONObject copy = copyOf(tags);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.tagsAvailable(copy);
            }
        });
    }

    public static void sendTag(String key, String value) {
        JSONObject one = new JSONObject();
        try {
            one.put(key, value);
        } catch (JSONException ignored) {
            return;
        }
        sendTags(one);
    }

    /** Sets the given tags; an empty value deletes its tag, as with OneSignal. */
    public static synchronized void sendTags(JSONObject keyValues) {
        if (keyValues == null) return;
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = keyValues.optString(key, "");
            try {
                if (value.isEmpty()) tags.remove(key);
                else tags.put(key, value);
            } catch (JSONException ignored) {
                // A null key cannot come out of a JSONObject.
            }
        }
        saveTags();
    }

    public static synchronized void deleteTag(String key) {
        tags.remove(key);
        saveTags();
    }

    /** Keeps whether the user wants pushes. */
    public static synchronized void setSubscription(boolean enable) {
        subscribed = enable;
        if (appContext != null) prefs().edit().putBoolean(PREFS_SUBSCRIPTION, enable).apply();
    }

    public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(new OSSubscriptionState(userId, subscribed));
    }

    private static void saveTags() {
        if (appContext != null) prefs().edit().putString(PREFS_TAGS, tags.toString()).apply();
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS_ONESIGNAL, Context.MODE_PRIVATE);
    }

    private static JSONObject copyOf(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
