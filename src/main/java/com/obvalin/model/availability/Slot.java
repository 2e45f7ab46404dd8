package com.obvalin.model.availability;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A slot of a day: its start time and its Constants.AvailableStatus code.
 */
public class Slot implements Serializable {
    /**
     * The key keeps the server's spelling; correcting it breaks parsing.
     */
    @SerializedName("slot_timming")
    private String slotTimming;
    @SerializedName("available_status")
    private int availableStatus;

    public String getSlotTimming() {
        return slotTimming;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }

    /**
     * Changes only this copy; nothing here sends it.
     */
    public void setAvailableStatus(int availableStatus) {
        this.availableStatus = availableStatus;
    }
}
