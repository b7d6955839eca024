// A plain stand-in for FirebaseUI Auth's ErrorCodes that lets the app's code run. Written here
// because FirebaseUI (Firebase sign-in screens) is not served on Maven Central here.
package com.firebase.ui.auth;

/**
 * Codes of sign-in errors, as in FirebaseUI.
 */
public final class ErrorCodes {

    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
