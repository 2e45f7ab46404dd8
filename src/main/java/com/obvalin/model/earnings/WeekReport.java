package com.obvalin.model.earnings;

import com.google.gson.annotations.SerializedName;

/**
 * One day of the weekly report: the task earnings of that day ("yyyy-MM-dd").
 */
public class WeekReport {
    @SerializedName("date")
    private String date;
    /**
     * Reads 0 when the key is absent.
     */
    @SerializedName("earning")
    private double earning;

    public String getDate() {
        return date;
    }

    public double getEarning() {
        return earning;
    }
}
