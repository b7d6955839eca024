// A plain stand-in for Firebase Auth's UserProfileChangeRequest that lets the app's code run.
// Written here because Firebase is not served on Maven Central here.
package com.google.firebase.auth;

/**
 * A change of the user's display name.
 */
public class UserProfileChangeRequest {

    private final String displayName;

    UserProfileChangeRequest(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static class Builder {
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName);
        }
    }
}
