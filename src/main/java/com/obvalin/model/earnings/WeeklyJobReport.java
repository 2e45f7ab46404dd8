package com.obvalin.model.earnings;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The answer of get_weekly_job_report for its days: each day's task and hourly earnings, their
 * totals, one page of the tasks, and whether more pages remain.
 */
public class WeeklyJobReport {
    @SerializedName("week_report")
    private List<WeekReport> weekReport;
    @SerializedName("hourly_earnings")
    private List<HourlyEarningData> hourlyEarnings;
    /**
     * Totals come as sent, not summed from the lists here.
     */
    @SerializedName("total_earning")
    private double totalEarning;
    @SerializedName("total_hourly_earning")
    private double totalHourlyEarning;
    /**
     * Only one page of tasks. When hasMore is true another request gets the rest.
     */
    @SerializedName("tasks")
    private List<WeekTask> tasks;
    @SerializedName("has_more")
    private boolean hasMore;

    public List<WeekReport> getWeekReport() {
        return weekReport;
    }

    public List<HourlyEarningData> getHourlyEarnings() {
        return hourlyEarnings;
    }

    public double getTotalEarning() {
        return totalEarning;
    }

    public double getTotalHourlyEarning() {
        return totalHourlyEarning;
    }

    public List<WeekTask> getTasks() {
        return tasks;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
