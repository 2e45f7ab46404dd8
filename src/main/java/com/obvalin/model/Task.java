/*
 * Holds a task from the server as Gson reads it: its status, type, time, routing and linking data,
 * custom fields and history. Small checks answer questions such as whether the task is completed
 * or has custom fields, notes or barcodes, and the two date methods pass jobTime to DateUtils.
 * toString writes the whole object back to JSON, the form kept offline, so any field set here,
 * such as linkedLineStatus, is saved with it.
 */
package com.obvalin.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A task as the server sends it; stored offline as its JSON (toString).
 */
public class Task {
    /**
     * Static, so Gson leaves it out of the JSON; isCompleted compares jobStatus with it.
     */
    private static final int STATUS_COMPLETED = 2;
    @SerializedName("job_id")
    private String job_id;
    @SerializedName("job_status")
    private int jobStatus;
    @SerializedName("job_type")
    private int taskType;
    @SerializedName("job_time")
    private String jobTime;
    @SerializedName("is_routed_task")
    private boolean isRoutedTask;
    @SerializedName("pickup_delivery_relationship")
    private String pickupDeliveryRelationship;
    @SerializedName("linked_line_status")
    private int linkedLineStatus;
    @SerializedName("fields")
    private Fields fields;
    @SerializedName("task_history")
    private ArrayList<TaskHistory> task_history;

    public String getJob_id() {
        return job_id;
    }

    public boolean isRoutedTask() {
        return isRoutedTask;
    }

    public boolean isCompleted() {
        return jobStatus == STATUS_COMPLETED;
    }

    public String getPickupDeliveryRelationship() {
        return pickupDeliveryRelationship;
    }

    /**
     * Where the task stands in its chain of linked tasks (Constants.TASK_LINKING_STATUS).
     */
    public void setLinkedLineStatus(int linkedLineStatus) {
        this.linkedLineStatus = linkedLineStatus;
    }

    public int getTaskType() {
        return taskType;
    }

    /**
     * The task's time (server format) in the fleet's date and time format.
     */
    public String getTimeOfTaskForSorting(Context context) {
        return DateUtils.getInstance().getFormattedDate(jobTime, Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH);
    }

    public String getDateAsString() {
        return DateUtils.getInstance().getFormattedDate(jobTime, "yyyy-MM-dd", Locale.ENGLISH);
    }

    public boolean hasCustomFields() {
        // False when fields or its list is missing or the list is empty; true as soon as the list
        // holds one field.
        return fields != null && fields.custom_field != null && !fields.custom_field.isEmpty();
    }

    public Fields getFields() {
        return fields;
    }

    public boolean hasNotes() {
        return hasHistoryOf("text_");
    }

    public boolean hasBarcode() {
        return hasHistoryOf("barcode_");
    }

    private boolean hasHistoryOf(String typePrefix) {
        if (task_history != null) {
            for (TaskHistory taskHistory : task_history) {
                // Matching is by prefix, so any type starting with text_ counts as a note and any
                // starting with barcode_ as a barcode; the first match ends the scan.
                if (taskHistory.getType().startsWith(typePrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<TaskHistory> getTask_history() {
        return task_history;
    }

    @Override
    public String toString() {
        // A new Gson on each call; every non-static, non-transient field is written, including
        // fields that have no getter.
        return new Gson().toJson(this);
    }

    public static class Fields {
        @SerializedName("custom_field")
        private List<CustomField> custom_field;

        public List<CustomField> getCustom_field() {
            return custom_field;
        }
    }
}
