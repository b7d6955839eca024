// A plain stand-in for OneSignal's OSNotificationOpenResult that lets the app's code run. Written
// here because OneSignal 3.x (push delivery) is served only for the pre-androidx support library and
// is not rebuilt here.
package com.onesignal;

/**
 * A push the user opened.
 */
public class OSNotificationOpenResult {
    public OSNotification notification;
}
