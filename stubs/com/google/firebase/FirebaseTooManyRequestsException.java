// A plain stand-in for Firebase's FirebaseTooManyRequestsException that lets the app's code run.
// Written here because Firebase is not served on Maven Central here.
package com.google.firebase;

/**
 * The server refused a request because too many were made.
 */
public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
