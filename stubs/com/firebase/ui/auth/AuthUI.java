// A plain stand-in for FirebaseUI Auth's AuthUI that lets the app's code run: builds the intent of
// the sign-in screen with the providers, theme and logo the app chooses. FirebaseUI's screens are
// not part of this build, so the intent (action SIGN_IN_ACTION, settings as extras) opens nothing by
// itself: a test reads it and hands a result back. Written here because FirebaseUI is not served on
// Maven Central here.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry point of FirebaseUI Auth.
 */
public final class AuthUI {

    /** Action of the sign-in intent. */
    public static final String SIGN_IN_ACTION = "com.firebase.ui.auth.SIGN_IN";
    /** Extras of the sign-in intent. */
    public static final String EXTRA_PROVIDERS = "extra_providers";
    public static final String EXTRA_EMAIL_LINK = "extra_email_link";
    public static final String EXTRA_THEME = "extra_theme";
    public static final String EXTRA_LOGO = "extra_logo";
    public static final String EXTRA_SMART_LOCK = "extra_smart_lock";

    private static AuthUI instance;

    private AuthUI() {
    }

    /**
     * Ignores Firebase apps, whereas FirebaseUI's getInstance ties the instance to the default
     * FirebaseApp.
     */
    public static synchronized AuthUI getInstance() {
        if (instance == null) instance = new AuthUI();
        return instance;
    }

    /** True when the intent's data is an email sign-in link. */
    public static boolean canHandleIntent(Intent intent) {
        if (intent == null || intent.getData() == null) return false;
        return FirebaseAuth.getInstance().isSignInWithEmailLink(intent.getData().toString());
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Builds the sign-in intent.
     */
    public final class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();
        private String emailLink;
        /**
         * Starts at 0 here; FirebaseUI starts from its default theme.
         */
        private int theme;
        private int logo = -1;
        private boolean smartLockEnabled = true;

        /**
         * Takes any list here; FirebaseUI's setAvailableProviders rejects a provider given twice.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        public SignInIntentBuilder setEmailLink(String emailLink) {
            this.emailLink = emailLink;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            this.smartLockEnabled = enabled;
            return this;
        }

        public Intent build() {
            ArrayList<String> providerIds = new ArrayList<>();
            for (IdpConfig config : providers) providerIds.add(config.getProviderId());
            return new Intent(SIGN_IN_ACTION)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, providerIds)
                    .putExtra(EXTRA_EMAIL_LINK, emailLink)
                    .putExtra(EXTRA_THEME, theme)
                    .putExtra(EXTRA_LOGO, logo)
                    .putExtra(EXTRA_SMART_LOCK, smartLockEnabled);
        }
    }

    /**
     * A sign-in method offered on the sign-in screen.
     */
    public static final class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        /** "password", "google.com" or "facebook.com". */
        public String getProviderId() {
            return providerId;
        }

        /** Email sign-in, with a password or by an emailed link. */
        public static final class EmailBuilder {
            private boolean emailLinkSignIn;
            private ActionCodeSettings actionCodeSettings;

            public EmailBuilder enableEmailLinkSignIn() {
                emailLinkSignIn = true;
                return this;
            }

            public EmailBuilder setActionCodeSettings(ActionCodeSettings actionCodeSettings) {
                this.actionCodeSettings = actionCodeSettings;
                return this;
            }

            /**
             * Makes no checks here; FirebaseUI throws when email links are on without action code
             * settings that handle the code in the app.
             */
            public IdpConfig build() {
                return new IdpConfig(emailLinkSignIn ? "emailLink" : "password");
            }
        }

        /** Google sign-in. */
        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        /** Facebook sign-in with the given permissions. */
        public static final class FacebookBuilder {
            private final List<String> permissions = new ArrayList<>();

            public FacebookBuilder setPermissions(List<String> permissions) {
                this.permissions.clear();
                this.permissions.addAll(permissions);
                return this;
            }

            /**
             * The permissions are dropped; FirebaseUI passes them on to the Facebook login.
             */
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }
    }
}
