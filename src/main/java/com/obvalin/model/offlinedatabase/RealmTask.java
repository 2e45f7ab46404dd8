/*
 * Stores one task offline as a Realm row: its id, its JSON text and a pending flag, with copies of
 * the pickup-delivery relationship and the date kept outside the JSON.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task stored offline as its JSON; pending until it is synced with the server.
 */
public class RealmTask extends RealmObject {
    private String taskId;
    private String task;
    private boolean isPending;
    private String pickupDeliveryRelationship;
    private String date;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * The only getter in this class; the other fields are only written here.
     */
    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public void setPickupDeliveryRelationship(String pickupDeliveryRelationship) {
        this.pickupDeliveryRelationship = pickupDeliveryRelationship;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
