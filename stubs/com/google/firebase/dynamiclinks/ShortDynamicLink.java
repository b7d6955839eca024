// A plain stand-in for Firebase Dynamic Links' ShortDynamicLink that lets the app's code run.
// Written here because Firebase is not served on Maven Central here.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * A shortened dynamic link.
 */
public interface ShortDynamicLink {

    Uri getShortLink();

    /** How the short link's path is made. */
    @interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }
}
