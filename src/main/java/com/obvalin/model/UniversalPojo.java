/*
 * Gathers the fields of several server answers in one Gson model; each answer fills the keys it
 * has, and the rest stay null or false. It extends JsonParcelable, so it crosses screens as its
 * JSON through CREATOR.
 */
package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The data of the server's general answers; each answer fills the fields it has.
 */
public class UniversalPojo extends JsonParcelable {
    @SerializedName("teams")
    private ArrayList<String> teams;
    @SerializedName("inserted_id")
    private String insertedID;
    /**
     * False both when the server says so and when the key is absent.
     */
    @SerializedName("is_job_removed")
    private boolean isJobRemoved;
    @SerializedName("job_id")
    private String jobId;
    @SerializedName("label")
    private String label;
    @SerializedName("value")
    private String value;

    public ArrayList<String> getTeams() {
        return teams;
    }

    public String getInsertedID() {
        return insertedID;
    }

    public boolean isJobRemoved() {
        return isJobRemoved;
    }

    public String getJobId() {
        return jobId;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public static final Creator<UniversalPojo> CREATOR = creator(UniversalPojo.class);
}
