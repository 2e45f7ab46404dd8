/*
 * Holds the plan details that Gson reads from the server answer; every field is read-only here.
 */
package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

/**
 * The fleet's subscription plan. A task count of -1 means no limit.
 */
public class SubscriptionPlan {
    @SerializedName("start_date")
    private String startDate;
    @SerializedName("end_date")
    private String endDate;
    /**
     * Boxed, so a missing tasks_count stays null instead of 0; callers must check for null before
     * unboxing.
     */
    @SerializedName("tasks_count")
    private Integer tasksCount;
    @SerializedName("plan_name")
    private String planName;
    @SerializedName("plan_description")
    private String planDescrption;

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Integer getTasksCount() {
        return tasksCount;
    }

    public String getPlanName() {
        return planName;
    }

    public String getPlanDescrption() {
        return planDescrption;
    }
}
