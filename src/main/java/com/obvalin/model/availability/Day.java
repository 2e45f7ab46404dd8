package com.obvalin.model.availability;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One day of the agent's availability: its date (ISO, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), whether the
 * whole day is blocked, and its slots.
 */
public class Day implements Serializable {
    @SerializedName("local_date_time")
    private String dateTime;
    @SerializedName("is_day_blocked")
    private boolean isDayBlocked;
    /**
     * Null when the answer has no slots key.
     */
    @SerializedName("slots")
    private List<Slot> slots;

    public String getDateTime() {
        return dateTime;
    }

    public boolean isDayBlocked() {
        return isDayBlocked;
    }

    public List<Slot> getSlots() {
        return slots;
    }
}
