// A working replacement for the Picker request codes of the image picker library
// (com.kbeanie.multipicker). Written here because the only served version (1.1.31) takes a
// support-library Fragment and lacks calls the app makes; only what the app calls is present.
package com.kbeanie.multipicker.api;

/**
 * Request codes the pickers start their activities with; a fragment's onActivityResult tells the
 * gallery result from the camera result by them.
 */
public final class Picker {

    /** A pick from the gallery (documents, photos apps). */
    public static final int PICK_IMAGE_DEVICE = 7101;

    /** A photo taken with the camera app. */
    public static final int PICK_IMAGE_CAMERA = 7102;

    private Picker() {
    }
}
