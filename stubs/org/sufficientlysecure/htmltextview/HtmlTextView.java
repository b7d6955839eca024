// A working replacement for HtmlTextView (org.sufficientlysecure html-textview): a TextView that
// shows HTML with clickable links. Written here because that library is not served on Maven Central
// here. Only setHtml(String, ImageGetter), which the app calls, is present.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that renders HTML; links in it open on tap.
 */
public class HtmlTextView extends AppCompatTextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows [html] as styled text. Images are loaded by [imageGetter] (none when null). Trailing
     * blank lines, which Html adds after the last block, are dropped, as HtmlTextView does.
     */
    public void setHtml(@NonNull String html, @Nullable Html.ImageGetter imageGetter) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // No tag handler is passed in this stub, so only tags that Android's Html knows are
            // styled; HtmlTextView passes its own handler for lists, code and tables.
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        } else {
            spanned = Html.fromHtml(html, imageGetter, null);
        }
        setText(removeTrailingWhiteSpace(spanned));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static CharSequence removeTrailingWhiteSpace(CharSequence text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }
}
