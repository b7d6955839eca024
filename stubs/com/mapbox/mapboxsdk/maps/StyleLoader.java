// Part of the plain stand-in for the Mapbox Maps SDK (see MapboxMap): reads a style document and the
// GeoJSON files it points to, off the main thread, as the SDK does before a style counts as loaded.
// Written here because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

/**
 * Loads http(s)://, asset:// and file:// documents; other URLs (mapbox://) have no document here.
 */
final class StyleLoader {

    interface Callback {
        /** [document] is null when it could not be read; [geoJsonData] maps data URLs to their text. */
        void onLoaded(String document, Map<String, String> geoJsonData);
    }

    private static OkHttpClient client;

    private StyleLoader() {
    }

    /**
     * Reads the document of [uri] and its GeoJSON data on a background thread and hands them to
     * [callback] there; without a readable URL the callback runs at once with nothing.
     */
    static void load(final Context context, final String uri, final Callback callback) {
        if (!isReadable(uri)) {
            callback.onLoaded(null, new HashMap<String, String>());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> data = new HashMap<>();
                String document = read(context, uri);
                if (document != null) {
                    try {
                        JSONObject sources = new JSONObject(document).optJSONObject("sources");
                        if (sources != null) {
                            Iterator<String> ids = sources.keys();
                            while (ids.hasNext()) {
                                Object url = sources.getJSONObject(ids.next()).opt("data");
                                if (url instanceof String && isReadable((String) url) && !data.containsKey(url)) {
                                    String text = read(context, (String) url);
                                    if (text != null) data.put((String) url, text);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // Not a JSON document: the style is loaded without sources.
                    }
                }
                callback.onLoaded(document, data);
            }
        }, "StyleLoader").start();
    }

    private static boolean isReadable(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://")
                || uri.startsWith("asset://") || uri.startsWith("file://"));
    }

    private static String read(Context context, String uri) {
        try {
            if (uri.startsWith("asset://")) {
                return readStream(context.getAssets().open(uri.substring("asset://".length())));
            }
            if (uri.startsWith("file://")) {
                return readStream(new FileInputStream(new File(Uri.parse(uri).getPath())));
            }
            Request request = new Request.Builder().url(uri).build();
            try (Response response = httpClient().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return null;
                return response.body().string();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String readStream(InputStream stream) throws Exception {
        try (InputStream in = stream) {
            return Okio.buffer(Okio.source(in)).readUtf8();
        }
    }

    private static synchronized OkHttpClient httpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
