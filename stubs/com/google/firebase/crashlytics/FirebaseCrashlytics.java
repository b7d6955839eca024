// A plain stand-in for Firebase Crashlytics that lets the app's code run: crash reports go to
// Google's servers, which are not used here. Written here because Firebase is not served on Maven
// Central here.
package com.google.firebase.crashlytics;

/**
 * The crash reporter; it reports nothing.
 */
public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }
}
