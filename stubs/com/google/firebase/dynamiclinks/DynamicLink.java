// A plain stand-in for Firebase Dynamic Links' DynamicLink and its builder that lets the app's code
// run: builds the long link locally, in the query form Firebase uses, and shortens it locally
// (FirebaseDynamicLinks keeps what each short link stands for). Written here because Firebase is not
// served on Maven Central here.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A dynamic link: the domain prefix with the deep link and its parameters in the query.
 */
public final class DynamicLink {

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Collects the parts of a link.
     */
    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private Uri longLink;
        private IosParameters iosParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        /** The long link: prefix?link=…&ibi=…&st=…&sd=…&si=… (empty parts left out). */
        public DynamicLink buildDynamicLink() {
            Uri.Builder builder = Uri.parse(domainUriPrefix != null ? domainUriPrefix : "").buildUpon();
            if (link != null) builder.appendQueryParameter("link", link.toString());
            if (iosParameters != null && iosParameters.bundleId != null) {
                builder.appendQueryParameter("ibi", iosParameters.bundleId);
            }
            if (socialMetaTagParameters != null) {
                appendIfSet(builder, "st", socialMetaTagParameters.title);
                appendIfSet(builder, "sd", socialMetaTagParameters.description);
                if (socialMetaTagParameters.imageUrl != null) {
                    builder.appendQueryParameter("si", socialMetaTagParameters.imageUrl.toString());
                }
            }
            return new DynamicLink(builder.build());
        }

        /** The long link (the one set, or the one built from the parts) shortened on its own host. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            final Uri shortLink = FirebaseDynamicLinks.getInstance()
                    .shorten(longLink != null ? longLink : buildDynamicLink().getUri(), suffix == ShortDynamicLink.Suffix.SHORT ? 4 : 17);
            return Tasks.forResult(() -> shortLink);
        }

        private static void appendIfSet(Uri.Builder builder, String name, String value) {
            if (value != null && !value.isEmpty()) builder.appendQueryParameter(name, value);
        }
    }

    /** The Android app that opens the link (this app). */
    public static final class AndroidParameters {
        AndroidParameters() {
        }

        public static final class Builder {
            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    /** The iOS app that opens the link. */
    public static final class IosParameters {
        final String bundleId;

        IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static final class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }

    /** The title, description and image of the link's preview. */
    public static final class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
