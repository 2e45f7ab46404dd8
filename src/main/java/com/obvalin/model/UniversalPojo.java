package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The data of the server's general answers; each answer fills the fields it has.
 */
public class UniversalPojo implements Parcelable {
    @SerializedName("teams")
    private ArrayList<String> teams;
    @SerializedName("inserted_id")
    private String insertedID;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<UniversalPojo> CREATOR = new Creator<UniversalPojo>() {
        @Override
        public UniversalPojo createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), UniversalPojo.class);
        }

        @Override
        public UniversalPojo[] newArray(int size) {
            return new UniversalPojo[size];
        }
    };
}
