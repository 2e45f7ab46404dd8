package com.obvalin.model.earnings;

import com.google.gson.annotations.SerializedName;

/**
 * A completed task of the report, with its day ("yyyy-MM-dd"), time ("HH:mm") and earning.
 */
public class WeekTask {
    @SerializedName("job_id")
    private String jobId;
    @SerializedName("date")
    private String date;
    /**
     * Day and time come apart; join them to get the moment.
     */
    @SerializedName("time")
    private String time;
    @SerializedName("earning")
    private double earning;

    public String getJobId() {
        return jobId;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public double getEarning() {
        return earning;
    }
}
