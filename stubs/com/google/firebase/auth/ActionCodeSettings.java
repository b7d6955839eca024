// A plain stand-in for Firebase Auth's ActionCodeSettings that lets the app's code run: keeps how an
// email sign-in link is to be built. Written here because Firebase is not served on Maven Central
// here.
package com.google.firebase.auth;

/**
 * Where an email link leads and which app handles it.
 */
public class ActionCodeSettings {

    private final String url;
    private final boolean handleCodeInApp;
    private final String androidPackageName;
    private final boolean androidInstallApp;
    private final String androidMinimumVersion;

    ActionCodeSettings(Builder builder) {
        this.url = builder.url;
        this.handleCodeInApp = builder.handleCodeInApp;
        this.androidPackageName = builder.androidPackageName;
        this.androidInstallApp = builder.androidInstallApp;
        this.androidMinimumVersion = builder.androidMinimumVersion;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getUrl() {
        return url;
    }

    public boolean canHandleCodeInApp() {
        return handleCodeInApp;
    }

    public String getAndroidPackageName() {
        return androidPackageName;
    }

    public boolean getAndroidInstallApp() {
        return androidInstallApp;
    }

    public String getAndroidMinimumVersion() {
        return androidMinimumVersion;
    }

    public static class Builder {
        private String url;
        private boolean handleCodeInApp;
        private String androidPackageName;
        private boolean androidInstallApp;
        private String androidMinimumVersion;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean status) {
            this.handleCodeInApp = status;
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            this.androidPackageName = packageName;
            this.androidInstallApp = installIfNotAvailable;
            this.androidMinimumVersion = minimumVersion;
            return this;
        }

        /**
         * Builds even with no URL set, unlike Firebase, whose build throws
         * IllegalArgumentException when setUrl was not called.
         */
        public ActionCodeSettings build() {
            return new ActionCodeSettings(this);
        }
    }
}
