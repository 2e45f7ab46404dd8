package com.obvalin.utility;

/**
 * Pictures taken with the camera or picked from the gallery, and image uploads.
 */
public class ImageUtils {

    /**
     * Told of each image of a group as it is uploaded, and once all are.
     */
    public interface MultiImageUploadCallback<T> {
        void allImagesUploaded();

        void imageUploadSuccess(String url, T item);

        void imageUploadError(String error, T item);
    }
}
