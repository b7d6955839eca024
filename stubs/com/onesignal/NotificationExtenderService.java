// A plain stand-in for OneSignal's NotificationExtenderService that lets the app's code run. Written
// here because OneSignal 3.x (push delivery) is served only for the pre-androidx support library and
// is not rebuilt here.
package com.onesignal;

import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Lets the app look at a push before it is shown; returning true from onNotificationProcessing
 * hides it. No push is delivered here, so the service has no work of its own: a test hands a push
 * to onNotificationProcessing.
 */
public abstract class NotificationExtenderService extends JobIntentService {

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    /**
     * Empty in this stub; OneSignal's version reads the intent's push and calls
     * onNotificationProcessing.
     */
    @Override
    protected final void onHandleWork(Intent intent) {
    }
}
