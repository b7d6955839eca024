// A working replacement for the ChosenImage of the image picker library (com.kbeanie.multipicker).
// Written here because the only served version (1.1.31) takes a support-library Fragment and lacks
// calls the app makes; only what the app reads is present.
package com.kbeanie.multipicker.api.entity;

/**
 * One picked image: the local copy and a small preview of it.
 */
public class ChosenImage {

    private final String originalPath;
    private final String thumbnailPath;

    public ChosenImage(String originalPath, String thumbnailPath) {
        this.originalPath = originalPath;
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Absolute path of the image's copy in the app's storage (scaled down to the picker's maximum
     * size, if one was set).
     */
    public String getOriginalPath() {
        return originalPath;
    }

    /**
     * Absolute path of a small JPEG preview of the image, next to the copy.
     */
    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
