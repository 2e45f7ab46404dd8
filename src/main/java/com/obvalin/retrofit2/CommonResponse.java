package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server's answer: a status, a message, the data, and the app ids the request carried.
 */
public class CommonResponse {
    @SerializedName("status")
    private int status;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private JsonElement data;
    @SerializedName("app_id")
    private JsonElement appId;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The data as text: a string as it is, anything else as its JSON.
     */
    public String getData() {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        // A number or boolean comes back as its text, e.g. 5 as "5"; an object or array comes back
        // as its JSON.
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    /**
     * A string when the data is a string, else the JSON element.
     */
    public Object getDataObject() {
        // Numbers and booleans stay JSON primitives; only JSON strings become Java strings.
        if (data != null && data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) {
            return data.getAsString();
        }
        return data;
    }

    /**
     * The app ids echoed back: one for each id sent, or a single blank one when none was sent.
     */
    public List<String> getAppId() {
        // A missing or null id gives one blank entry, so callers can read the first entry. A
        // single value "7" gives ["7"].
        if (appId == null || appId.isJsonNull()) {
            return Collections.singletonList("");
        }
        List<String> ids = new ArrayList<>();
        if (appId.isJsonArray()) {
            for (JsonElement id : appId.getAsJsonArray()) {
                ids.add(id.getAsString());
            }
        } else {
            ids.add(appId.getAsString());
        }
        return ids;
    }

    /**
     * Null when there is no data.
     */
    public <T> T toResponseModel(Class<T> type) {
        return new Gson().fromJson(data, type);
    }
}
