// A plain stand-in for OneSignal's OSNotificationPayload that lets the app's code run. Written here
// because OneSignal 3.x (push delivery) is served only for the pre-androidx support library and is not
// rebuilt here.
package com.onesignal;

import org.json.JSONObject;

/**
 * The content of a push: title, body and the sender's additional data.
 */
public class OSNotificationPayload {
    public String notificationID;
    public String title;
    public String body;
    public JSONObject additionalData;
}
