// A working replacement for the gallery ImagePicker of the image picker library
// (com.kbeanie.multipicker). Written here because the only served version (1.1.31) takes a
// support-library Fragment and lacks calls the app makes; only what the app calls is present.
package com.kbeanie.multipicker.api;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.core.ImagePickerImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks an image from the device (gallery, photos or files app) for a fragment. The fragment
 * passes the result with request code {@link Picker#PICK_IMAGE_DEVICE} to {@link #submit}.
 */
public class ImagePicker extends ImagePickerImpl {

    public ImagePicker(Fragment fragment) {
        super(fragment);
    }

    /**
     * Opens the system's chooser of an image.
     */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(intent, Picker.PICK_IMAGE_DEVICE);
    }

    /**
     * Copies each returned image (one in data, or several in its clip data) into the app's storage.
     */
    @Override
    protected List<File> collect(Context context, Intent data) throws IOException {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data != null ? data.getClipData() : null;
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) throw new IOException("No image was picked");

        List<File> files = new ArrayList<>();
        for (Uri uri : uris) {
            files.add(copy(context, uri));
        }
        return files;
    }
}
