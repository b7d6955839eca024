// A working replacement for chrisbanes' PhotoView: an ImageView that shows the whole picture
// centred. Written here because com.github.chrisbanes PhotoView is not served on Maven Central here.
// The app only sets its picture (through Glide) and its transition name.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows its picture scaled to fit and centred, as PhotoView does before any zoom.
 */
public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        // Touch does not zoom or pan here, unlike in PhotoView.
        setScaleType(ScaleType.FIT_CENTER);
    }
}
