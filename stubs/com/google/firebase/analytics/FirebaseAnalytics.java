// A plain stand-in for Firebase Analytics that lets the app's code run: events are reported to
// Google's servers, which are not used here, so logEvent sends nothing. Written here because
// Firebase is not served on Maven Central here.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * The analytics client; it records nothing.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * Ignores the context Firebase Analytics uses to set itself up.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /** Sends nothing. */
    public void logEvent(String name, Bundle params) {
    }
}
