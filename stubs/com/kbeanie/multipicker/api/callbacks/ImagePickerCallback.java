// A working replacement for the ImagePickerCallback of the image picker library
// (com.kbeanie.multipicker). Written here because the only served version (1.1.31) takes a
// support-library Fragment and lacks calls the app makes; only what the app calls is present.
package com.kbeanie.multipicker.api.callbacks;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.List;

/**
 * Told on the main thread what a picker produced.
 */
public interface ImagePickerCallback {

    /**
     * The picked images, copied into the app's own storage, in the order they were picked.
     */
    void onImagesChosen(List<ChosenImage> images);

    /**
     * Nothing could be made of the result; the message says why.
     */
    void onError(String message);
}
