// A plain stand-in for OneSignal's OSNotificationReceivedResult that lets the app's code run.
// Written here because OneSignal 3.x (push delivery) is served only for the pre-androidx support
// library and is not rebuilt here.
package com.onesignal;

/**
 * A push as handed to a {@link NotificationExtenderService} before it is shown.
 */
public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
    public boolean isAppInFocus;
    public boolean restoring;
}
