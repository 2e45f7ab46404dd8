package com.obvalin.model.earnings;

import com.google.gson.annotations.SerializedName;

/**
 * One day of hourly earnings: the day ("yyyy-MM-dd"), the hours worked and their earning.
 */
public class HourlyEarningData {
    @SerializedName("date")
    private String date;
    /**
     * A double, so part hours such as 1.5 keep their fraction. Absent numbers read as 0.
     */
    @SerializedName("hours")
    private double hours;
    @SerializedName("earning")
    private double earning;

    public String getDate() {
        return date;
    }

    public double getHours() {
        return hours;
    }

    public double getEarning() {
        return earning;
    }
}
