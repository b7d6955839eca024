// A plain stand-in for OneSignal's OSSubscriptionState that lets the app's code run. Written here
// because OneSignal 3.x (push delivery) is served only for the pre-androidx support library and is not
// rebuilt here.
package com.onesignal;

/**
 * The device's push subscription: its OneSignal user (player) id and the app's subscription choice.
 */
public class OSSubscriptionState {

    private final String userId;
    private final boolean userSubscriptionSetting;

    OSSubscriptionState(String userId, boolean userSubscriptionSetting) {
        this.userId = userId;
        this.userSubscriptionSetting = userSubscriptionSetting;
    }

    /** The device id, or null before OneSignal was started. */
    public String getUserId() {
        return userId;
    }

    public boolean getUserSubscriptionSetting() {
        return userSubscriptionSetting;
    }
}
