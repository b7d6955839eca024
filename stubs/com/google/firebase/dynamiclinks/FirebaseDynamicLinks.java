// A plain stand-in for Firebase Dynamic Links that lets the app's code run: builds and shortens links
// locally and reads the deep link of a long dynamic link, or of a short one it made, from an intent.
// Written here because Firebase is not served on Maven Central here.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The dynamic links client.
 */
public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    /** The long links of the short links made, by short link. */
    private final Map<String, Uri> shortened = new HashMap<>();

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) instance = new FirebaseDynamicLinks();
        return instance;
    }

    /**
     * The deep link of the intent's long dynamic link (its "link" parameter); null data when the
     * intent carries none.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        synchronized (this) {
            if (data != null && shortened.containsKey(data.toString())) data = shortened.get(data.toString());
        }
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Tasks.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
    }

    /** [longLink] on its own host under a path of [length] characters, the same for the same link. */
    synchronized Uri shorten(Uri longLink, int length) {
        for (Map.Entry<String, Uri> made : shortened.entrySet()) {
            if (made.getValue().equals(longLink)) return Uri.parse(made.getKey());
        }
        StringBuilder path = new StringBuilder(Integer.toString(shortened.size() + 1, 36));
        while (path.length() < length) path.insert(0, '0');
        Uri shortLink = new Uri.Builder().scheme(longLink.getScheme()).authority(longLink.getAuthority()).path(path.toString()).build();
        shortened.put(shortLink.toString(), longLink);
        return shortLink;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
