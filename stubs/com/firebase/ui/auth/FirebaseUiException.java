// A plain stand-in for FirebaseUI Auth's FirebaseUiException that lets the app's code run. Written
// here because FirebaseUI (Firebase sign-in screens) is not served on Maven Central here.
package com.firebase.ui.auth;

/**
 * A sign-in error with one of the {@link ErrorCodes}.
 */
public class FirebaseUiException extends Exception {

    private final int errorCode;

    public FirebaseUiException(int code, String message) {
        super(message);
        this.errorCode = code;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
