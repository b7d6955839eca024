// A plain stand-in for Firebase Auth that lets the app's code run: nobody is signed in until a
// test's own call (updateCurrentUser) signs someone in; signOut signs them out. Written here because
// Firebase is not served on Maven Central here, and sign-in needs Google's servers.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in user of the app, kept for the life of the process.
 */
public class FirebaseAuth {

    /**
     * Told on the main thread right after it is added and after every sign-in and sign-out.
     */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Needs no initialized FirebaseApp here; Firebase's getInstance throws IllegalStateException
     * when the default app is not initialized.
     */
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
        // A null user signs out here, whereas Firebase's updateCurrentUser rejects null with
        // IllegalArgumentException.
        currentUser = user;
        notifyAuthStateListeners();
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
        notifyAuthStateListeners();
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        authStateListeners.add(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(final AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    private void notifyAuthStateListeners() {
        for (final AuthStateListener listener : authStateListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            });
        }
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
