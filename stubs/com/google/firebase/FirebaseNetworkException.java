// A plain stand-in for Firebase's FirebaseNetworkException that lets the app's code run: what the
// stand-ins fail with where Firebase would need Google's servers. Written here because Firebase is
// not served on Maven Central here.
package com.google.firebase;

/**
 * Google's servers could not be reached.
 */
public class FirebaseNetworkException extends FirebaseException {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
