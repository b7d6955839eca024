// A plain stand-in for Firebase Auth that lets the app's code run: nobody is signed in until a
// test's own call (updateCurrentUser) signs someone in; signOut signs them out. Written here because
// Firebase is not served on Maven Central here, and sign-in needs Google's servers.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The signed-in user of the app, kept for the life of the process.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs [user] in, in place of anyone signed in before. */
    public Task<Void> updateCurrentUser(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * True for an email sign-in link: one whose query (or that of its nested "link" parameter)
     * has mode=signIn and an oobCode.
     */
    public boolean isSignInWithEmailLink(String link) {
        if (link == null) return false;
        android.net.Uri uri = android.net.Uri.parse(link);
        if (isSignInLink(uri)) return true;
        String nested = uri.getQueryParameter("link");
        return nested != null && isSignInLink(android.net.Uri.parse(nested));
    }

    private static boolean isSignInLink(android.net.Uri uri) {
        if (uri == null || !uri.isHierarchical()) return false;
        String code = uri.getQueryParameter("oobCode");
        return "signIn".equals(uri.getQueryParameter("mode")) && code != null && !code.isEmpty();
    }
}
