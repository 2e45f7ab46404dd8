package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task's status history stored offline, cleared with the task.
 */
public class RealmTaskStatuses extends RealmObject {
    /**
     * Key joining these statuses to their task.
     */
    private String taskId;
}
