// A plain stand-in for Firebase Auth's GetTokenResult that lets the app's code run. Written here
// because Firebase is not served on Maven Central here.
package com.google.firebase.auth;

/**
 * The ID token of the signed-in user.
 */
public class GetTokenResult {

    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
