// A plain stand-in for Firebase Auth's FirebaseUser that lets the app's code run: a signed-in
// account whose profile changes are kept locally. Written here because Firebase is not served on
// Maven Central here.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * An account. A test makes one and signs it in with {@link FirebaseAuth#updateCurrentUser}. Its
 * calls complete at once (their listeners run on the main thread): reload keeps the account as it
 * is, updateProfile keeps the new name, and the verification email is taken as sent.
 */
public class FirebaseUser {

    private final String uid;
    private final String email;
    private final Uri photoUrl;
    private final boolean emailVerified;
    private String displayName;

    public FirebaseUser(String uid, String email, String displayName, Uri photoUrl, boolean emailVerified) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    /** The user's ID token; this stand-in issues the uid as the token. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(uid));
    }

    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }

    /** Keeps the requested display name. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // Takes the request's name as it is and ignores any photo, whereas Firebase changes only
        // the fields the request sets.
        displayName = request.getDisplayName();
        return Tasks.forResult(null);
    }
}
