// A plain stand-in for Firebase's FirebaseException that lets the app's code run. Written here
// because Firebase is not served on Maven Central here.
package com.google.firebase;

/**
 * The base of the errors Firebase calls fail with.
 */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
