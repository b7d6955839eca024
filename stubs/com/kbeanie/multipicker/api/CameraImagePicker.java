// A working replacement for the CameraImagePicker of the image picker library
// (com.kbeanie.multipicker). Written here because the only served version (1.1.31) takes a
// support-library Fragment and lacks calls the app makes; only what the app calls is present.
package com.kbeanie.multipicker.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.core.ImagePickerImpl;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Takes a photo with the camera app for a fragment. The camera writes into a file of the app's
 * storage, shared through the app's FileProvider; the fragment passes the result with request
 * code {@link Picker#PICK_IMAGE_CAMERA} to {@link #submit}.
 */
public class CameraImagePicker extends ImagePickerImpl {

    /** The FileProvider declared in the app's manifest (its paths cover files and cache). */
    private static final String AUTHORITY = "cz.jalmevel.et_kutils.fileprovider";

    private String outputPath;

    public CameraImagePicker(Fragment fragment) {
        super(fragment);
    }

    /**
     * Starts the camera app and returns the path the photo will be written to. Keep it: a picker
     * made again after the fragment was recreated needs it ({@link #reinitialize}).
     */
    public String pickImage() {
        Context context = fragment.requireContext();
        File file = new File(directory(context), "camera_" + System.currentTimeMillis() + ".jpg");
        outputPath = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(intent, Picker.PICK_IMAGE_CAMERA);
        return outputPath;
    }

    /**
     * Points this picker at the file an earlier picker asked the camera to write.
     */
    public void reinitialize(String path) {
        outputPath = path;
    }

    /**
     * The written photo; a camera app that put the photo elsewhere and returned its uri has it
     * copied instead.
     */
    @Override
    protected List<File> collect(Context context, Intent data) throws IOException {
        if (outputPath != null && new File(outputPath).length() > 0) {
            return Collections.singletonList(new File(outputPath));
        }
        if (data != null && data.getData() != null) {
            return Collections.singletonList(copy(context, data.getData()));
        }
        throw new IOException("The camera returned no photo");
    }
}
