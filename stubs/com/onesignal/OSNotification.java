// A plain stand-in for OneSignal's OSNotification that lets the app's code run. Written here because
// OneSignal 3.x (push delivery) is served only for the pre-androidx support library and is not
// rebuilt here.
package com.onesignal;

/**
 * A received push.
 */
public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
