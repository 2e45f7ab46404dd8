/*
 * Collects the custom-field images that go out in one request: a shared request builder plus three
 * lists that add fills together. The entries at the same index in images, captions and app ids
 * describe the same image, in the order add was called. SavedImageField is a fixed record of one
 * stored image with its local and server ids.
 */
package com.obvalin.model.offlinedatabase;

import com.obvalin.retrofit2.CommonParamJson;

import java.util.ArrayList;

/**
 * A group of custom-field images sent in one request: the request's fields and, in upload order,
 * each image's address, caption and app id.
 */
public class CustomImageField {
    /**
     * Set once in the constructor; the same builder is handed back to whoever sends the request.
     */
    private final CommonParamJson.Builder paramsBuilder;
    private final ArrayList<String> images = new ArrayList<>();
    private final ArrayList<String> captions = new ArrayList<>();
    private final ArrayList<String> appIds = new ArrayList<>();

    public CustomImageField(CommonParamJson.Builder paramsBuilder) {
        this.paramsBuilder = paramsBuilder;
    }

    public CommonParamJson.Builder getParamsBuilder() {
        return paramsBuilder;
    }

    /**
     * Appending to all three lists in one call keeps them the same length. The getters hand out
     * the lists themselves, so adding through them would break that match.
     */
    public void add(String url, String caption, String insertId) {
        images.add(url);
        captions.add(caption);
        appIds.add(insertId);
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<String> getCaptions() {
        return captions;
    }

    public ArrayList<String> getAppIds() {
        return appIds;
    }

    /**
     * One stored image of a group, still to be uploaded.
     */
    public static class SavedImageField {
        private final String imagePath;
        private final String caption;
        private final String insertId;
        private final String serverInsertId;

        public SavedImageField(String imagePath, String caption, String insertId, String serverInsertId) {
            this.imagePath = imagePath;
            this.caption = caption;
            this.insertId = insertId;
            this.serverInsertId = serverInsertId;
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getCaption() {
            return caption;
        }

        public String getInsertId() {
            return insertId;
        }

        public String getServerInsertId() {
            return serverInsertId;
        }
    }
}
