// A plain stand-in for Firebase Dynamic Links' PendingDynamicLinkData that lets the app's code run.
// Written here because Firebase is not served on Maven Central here.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * The deep link a dynamic link carries.
 */
public class PendingDynamicLinkData {

    private final Uri link;

    public PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
