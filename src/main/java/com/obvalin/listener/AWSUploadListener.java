package com.obvalin.listener;

/**
 * Told the address of a file once the server stores it, or why it could not.
 */
public interface AWSUploadListener {
    /**
     * onUploaded receives the stored file's address; onError receives a message, not an exception.
     */
    void onUploaded(String imageUrl);

    void onError(String error);
}
