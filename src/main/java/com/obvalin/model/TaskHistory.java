package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a task's history: a note or barcode added, changed or deleted. Entries made
 * offline carry "offline" in their id.
 */
public class TaskHistory {
    @SerializedName("id")
    private String id;
    /**
     * Its prefix is what Task.hasNotes ("text_") and Task.hasBarcode ("barcode_") look for.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("description")
    private String description;
    /**
     * Coordinates stay text as sent; nothing here parses them.
     */
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("creation_datetime")
    private String creation_datetime;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCreation_datetime() {
        return creation_datetime;
    }
}
