// A working replacement for html-textview's HtmlAssetsImageGetter: loads <img> sources from the
// app's assets. Written here because org.sufficientlysecure html-textview is not served on Maven
// Central here.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves an image source such as "images/logo.png" (or "file:///android_asset/images/logo.png")
 * to a drawable from the assets folder, at its own size. A missing asset gives null, so Html shows
 * its placeholder.
 */
public class HtmlAssetsImageGetter implements Html.ImageGetter {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Context context;

    public HtmlAssetsImageGetter(Context context) {
        this.context = context;
    }

    public HtmlAssetsImageGetter(TextView textView) {
        this.context = textView.getContext();
    }

    @Override
    public Drawable getDrawable(String source) {
        if (source == null) return null;
        String path = source.startsWith(ASSET_PREFIX) ? source.substring(ASSET_PREFIX.length()) : source;
        try (InputStream inputStream = context.getAssets().open(path)) {
            Drawable d = Drawable.createFromStream(inputStream, null);
            if (d == null) return null;
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        } catch (IOException e) {
            Log.e("HtmlTextView", "source could not be found: " + source);
            return null;
        }
    }
}
