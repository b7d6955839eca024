// A plain stand-in for OneSignal's OSPermissionSubscriptionState that lets the app's code run.
// Written here because OneSignal 3.x (push delivery) is served only for the pre-androidx support
// library and is not rebuilt here.
package com.onesignal;

/**
 * A snapshot of the device's push state.
 */
public class OSPermissionSubscriptionState {

    private final OSSubscriptionState subscriptionStatus;

    OSPermissionSubscriptionState(OSSubscriptionState subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return subscriptionStatus;
    }
}
