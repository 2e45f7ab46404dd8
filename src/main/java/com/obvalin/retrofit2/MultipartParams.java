/*
 * Collects the named parts for the multipart endpoints: text values as plain-text bodies and files
 * as octet-stream bodies. build hands over the builder's own map, so a later add on the builder
 * also changes the built params.
 */
package com.obvalin.retrofit2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Multipart fields of a request: text values, and files sent under their own name.
 */
public class MultipartParams {
    private final Map<String, RequestBody> map;

    private MultipartParams(Builder builder) {
        this.map = builder.map;
    }

    public Map<String, RequestBody> getMap() {
        return map;
    }

    public static class Builder {
        private final Map<String, RequestBody> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null) {
                map.put(key, RequestBody.create(value.toString(), MediaType.parse("text/plain")));
            }
            return this;
        }

        public Builder addFile(String key, File file) {
            // Retrofit writes the part header as form-data; name="key". So key pic with file
            // photo.jpg gives name="pic"; filename="photo.jpg".
            map.put(key + "\"; filename=\"" + file.getName(),
                    RequestBody.create(file, MediaType.parse("application/octet-stream")));
            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(this);
        }
    }
}
