// A plain stand-in for FirebaseUI Auth's IdpResponse that lets the app's code run: the outcome of a
// sign-in screen, carried in its result intent. Written here because FirebaseUI (Firebase sign-in
// screens) is not served on Maven Central here.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

/**
 * The result of the sign-in flow. A test hands one back as the activity result with
 * {@code IdpResponse.from(error).toIntent()}.
 */
public class IdpResponse implements Serializable {

    private static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    /**
     * Keeps only the error; FirebaseUI's response also holds the user and token.
     */
    private final FirebaseUiException exception;

    private IdpResponse(FirebaseUiException exception) {
        this.exception = exception;
    }

    /** The response carried by a sign-in result intent, or null (the user backed out). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) return null;
        // Read as a Serializable extra here; FirebaseUI passes the response as a Parcelable.
        Object response = resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE);
        return response instanceof IdpResponse ? (IdpResponse) response : null;
    }

    /** A failed response; an error that is not a FirebaseUiException counts as UNKNOWN_ERROR. */
    public static IdpResponse from(Exception e) {
        if (e instanceof FirebaseUiException) return new IdpResponse((FirebaseUiException) e);
        return new IdpResponse(new FirebaseUiException(ErrorCodes.UNKNOWN_ERROR, e.getMessage()));
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, this);
    }

    /** The error of a failed sign-in, or null. */
    public FirebaseUiException getError() {
        return exception;
    }
}
