package com.obvalin.retrofit2.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * A failed request: the server's message and the data and app id it sent back, or the
 * network error's message.
 */
public class APIError<T> {
    private final String message;
    private final JsonElement data;
    private final String appId;

    public APIError(String message, JsonElement data, String appId) {
        this.message = message;
        this.data = data;
        this.appId = appId;
    }

    public String getMessage() {
        return message;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Null when there is no data, as for every network failure.
     */
    public Object toResponseModel(Class<?> type) {
        return data == null ? null : new Gson().fromJson(data, type);
    }
}
