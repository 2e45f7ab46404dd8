/*
 * Keeps a driver's tasks and offline edits in a local Realm database and later replays them to the
 * server. Edits are stored as RealmTask rows flagged pending, PendingActions status changes,
 * RealmSubTasks table cells and RealmCustomFields media rows. syncPendingTask sends each pending
 * task with its statuses, fields, notes, barcodes and table cells. Only after every task request
 * has answered does sendCustomField send the media rows. Both stages share the static counter and
 * dialog below to drive one progress bar, and refreshTasksFragment ends the run by handing control
 * back to the screen that started it.
 */
package com.obvalin.database;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.DataSyncingDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.ChildItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.offlinedatabase.CustomImageField;
import com.obvalin.model.offlinedatabase.PendingActions;
import com.obvalin.model.offlinedatabase.RealmCustomFields;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.model.offlinedatabase.RealmTaskStatuses;
import com.obvalin.model.subtask.RealmSubTasks;
import com.obvalin.retrofit2.CommonParamJson;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealmOperations {
    private static final String TAG = RealmOperations.class.getName();
    /**
     * Set to false at the start of each sync. For a HomeActivity, refreshTasksFragment then sets
     * it to whether any task is still pending once the sync ends, and a logout is sent only while
     * it is false.
     */
    public static boolean syncingFail = false;
    /**
     * One dialog is shared by both sync stages: showSyncDialog replaces it and each answered
     * request sets its progress, so it has to exist before any network callback arrives.
     */
    private static DataSyncingDialog dataSyncingDialog;
    /**
     * Denominator for the progress bar: pending tasks plus every stored custom field row, counted
     * once by syncPendingTask before any request goes out. Example: 4 pending tasks and 6 rows
     * give 10, so each answer moves the bar 10 percent.
     */
    private static int totalHitCounts = 0;

    /**
     * Returns the default Realm. If getting it throws, Realm is initialised with a configuration
     * that deletes the database whenever a schema migration would be needed, and the call is
     * retried. Returns null if the retry also fails. Callers close the instance they receive.
     */
    public static Realm getRealmInstance(Context context) {
        Realm realmInstance;
        try {
            realmInstance = Realm.getDefaultInstance();
        } catch (Exception e) {
            try {
                Realm.init(context);
                // With deleteRealmIfMigrationNeeded, a schema change wipes all stored offline
                // data, pending rows included, instead of migrating it.
                Realm.setDefaultConfiguration(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());
                realmInstance = Realm.getDefaultInstance();
            } catch (Exception e1) {
                e1.printStackTrace();
                realmInstance = null;
            }
        }
        return realmInstance;
    }

    /**
     * Stores the task as pending so the next syncPendingTask sends it. An existing row keyed by
     * job id gets the new JSON and the flag; otherwise insertTaskInDb creates a row, which is also
     * flagged pending.
     */
    public static void updateRealmDatabase(Context context, Task task) {
        Realm realmInstance = getRealmInstance(context);
        RealmTask realmTask = realmInstance.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findFirst();
        if (realmTask != null) {
            realmInstance.beginTransaction();
            realmTask.setTask(task.toString());
            realmTask.setPending(true);
            realmInstance.commitTransaction();
            realmInstance.close();
        } else {
            // Closed before insertTaskInDb, which opens and closes its own instance.
            realmInstance.close();
            insertTaskInDb(context, task);
        }
    }

    /**
     * Replaces the stored JSON of an existing task row without touching its pending flag. A null
     * task, or a job id with no row, changes nothing. A failed write is rolled back with
     * cancelTransaction.
     */
    public static void updateTaskIfExist(Context context, Task task) {
        if (task == null) {
            return;
        }
        Realm realmInstance = getRealmInstance(context);
        RealmTask realmTask = realmInstance.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findFirst();
        if (realmTask != null) {
            try {
                realmInstance.beginTransaction();
                realmTask.setTask(task.toString());
                realmInstance.commitTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                realmInstance.cancelTransaction();
            }
        }
        realmInstance.close();
    }

    /**
     * Rebuilds a Task from the JSON stored in its row, or returns null when no row has this job
     * id. The Task is built before the instance is closed, because a managed Realm object cannot
     * be read after its Realm is closed.
     */
    public static Task getTaskViaId(Context context, String taskId) {
        Realm realmInstance = getRealmInstance(context);
        RealmTask realmTask = realmInstance.where(RealmTask.class).equalTo("taskId", taskId).findFirst();
        Task storedTask = realmTask == null ? null : new Gson().fromJson(realmTask.getTask(), Task.class);
        realmInstance.close();
        return storedTask;
    }

    /**
     * Loads every stored task, keeps those related to the given task, then orders and tags them
     * for linked display. The rows' JSON strings are gathered into one array and turned into Task
     * objects by a single Gson call, so each stored string has to parse as a JSON object. Returns
     * null when no task is stored. Any exception is logged, and the list is returned as it stood
     * when the exception was thrown; that is null if parsing failed.
     */
    public static ArrayList<Task> getRelatedTask(Context context, Task task) {
        Realm realmInstance = getRealmInstance(context);
        // Read up front because getLinkTaskStatus uses it to decide whether completed tasks are
        // dropped.
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        RealmResults<RealmTask> realmTaskList = realmInstance.where(RealmTask.class).findAll();
        ArrayList<Task> taskList = null;
        if (Utils.isEmpty(realmTaskList)) {
            realmInstance.close();
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (RealmTask realmTask : realmTaskList) {
                jsonArray.put(new JSONObject(realmTask.getTask()));
                Log.i("realm task", "==" + realmTask.getTask());
            }
            jsonObject.put("data", jsonArray);
            Gson gson = new Gson();
            taskList = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<ArrayList<Task>>() {
            }.getType());
            // Filtering runs first so getLinkTaskStatus only groups tasks related to the given
            // one.
            taskList = getParentTaskList(taskList, task);
            taskList = getLinkTaskStatus(context, fleetInfo, taskList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        realmInstance.close();
        return taskList;
    }

    /**
     * Selects incomplete tasks related to mainTask. For a routed main task, every incomplete
     * routed task qualifies. Otherwise a task qualifies when its pickup-delivery relationship
     * equals the main task's, ignoring case, so the main task itself is included when it is not
     * completed. A null or empty input yields an empty list.
     */
    private static ArrayList<Task> getParentTaskList(ArrayList<Task> tasks, Task mainTask) {
        ArrayList<Task> taskList = new ArrayList<>();
        if (tasks != null && !tasks.isEmpty()) {
            if (mainTask.isRoutedTask()) {
                for (Task task : tasks) {
                    if (task.isRoutedTask() && !task.isCompleted()) {
                        taskList.add(task);
                    }
                }
            } else {
                for (Task task : tasks) {
                    if (mainTask.getPickupDeliveryRelationship().equalsIgnoreCase(task.getPickupDeliveryRelationship())
                            && !task.isCompleted()) {
                        taskList.add(task);
                    }
                }
            }
        }
        return taskList;
    }

    /**
     * Splits the tasks into display groups and tags each task with its place in its group.
     * Completed tasks are dropped when the fleet has an active task. Routed tasks form one group
     * placed first; the rest are grouped by pickup-delivery relationship, in the order each
     * relationship first appears. Example: A(r1), B(r2), C(r1) give groups [A, C] and [B]. The
     * input list is emptied along the way and a new list is returned; a null or empty input is
     * returned unchanged.
     */
    private static ArrayList<Task> getLinkTaskStatus(Context context, FleetInfo fleetInfo, ArrayList<Task> taskList) {
        if (taskList != null && !taskList.isEmpty()) {
            if (fleetInfo != null && fleetInfo.isActiveTask()) {
                ArrayList<Task> completedTaskList = new ArrayList<>();
                for (Task task : taskList) {
                    if (task.isCompleted()) {
                        completedTaskList.add(task);
                    }
                }
                if (!completedTaskList.isEmpty()) {
                    taskList.removeAll(completedTaskList);
                }
            }
            ArrayList<Task> tasks = new ArrayList<>();
            ArrayList<List<Task>> linkedList = new ArrayList<>();
            ArrayList<Task> linkStatusTasks = new ArrayList<>();
            for (Task task : taskList) {
                if (task.isRoutedTask()) {
                    tasks.add(task);
                }
            }
            // Routed tasks are removed from the working list by job id, first match only, so the
            // relationship grouping below does not pick them up again.
            if (Utils.hasData(tasks)) {
                for (Task task : tasks) {
                    for (int i = 0; i < taskList.size(); i++) {
                        if (task.getJob_id().equals(taskList.get(i).getJob_id())) {
                            taskList.remove(i);
                            break;
                        }
                    }
                }
            }
            // Each pass takes the first remaining task, collects every remaining task with the
            // same relationship ignoring case, and removes those by job id. The first task matches
            // itself, so every pass shrinks the list and the loop ends.
            while (!taskList.isEmpty()) {
                Task task = taskList.get(0);
                String deliveryRelationship = task.getPickupDeliveryRelationship();
                List<Task> tempLinkedList = new ArrayList<>();
                for (Task linkedTask : taskList) {
                    if (linkedTask.getPickupDeliveryRelationship().equalsIgnoreCase(deliveryRelationship)) {
                        tempLinkedList.add(linkedTask);
                    }
                }
                if (!tempLinkedList.isEmpty()) {
                    linkedList.add(tempLinkedList);
                    if (!tempLinkedList.isEmpty()) {
                        for (Task linkedTask : tempLinkedList) {
                            for (int i = 0; i < taskList.size(); i++) {
                                if (linkedTask.getJob_id().equals(taskList.get(i).getJob_id())) {
                                    taskList.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // When sequential tasks are enabled, each relationship group is reordered by
            // getTimeSortedJobList. The routed group is added afterwards and keeps its stored
            // order.
            if (AppManager.getInstance().getFleetInfo() != null && AppManager.getInstance().getFleetInfo().isSequentialTask()) {
                for (int i = 0; i < linkedList.size(); i++) {
                    linkedList.set(i, getTimeSortedJobList(context, linkedList.get(i)));
                }
            }
            if (!tasks.isEmpty()) {
                // Index 0 puts the routed group ahead of all relationship groups.
                linkedList.add(0, tasks);
            }
            // Tags by position: a one-task group gets ONLY_TASK; otherwise the first task gets
            // FIRST_TASK, the last LAST_TASK and those between NONE. Example: a group of 3 is
            // tagged FIRST_TASK, NONE, LAST_TASK. The groups are flattened in order into the
            // returned list.
            for (List<Task> tempList : linkedList) {
                for (int i = 0; i < tempList.size(); i++) {
                    Task task = tempList.get(i);
                    if (tempList.size() == 1) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                    } else if (i == 0) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                    } else if (i == tempList.size() - 1) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                    } else {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.NONE.status);
                    }
                    linkStatusTasks.add(task);
                }
            }
            return linkStatusTasks;
        }
        return taskList;
    }

    /**
     * Orders one group as all non-delivery tasks followed by all delivery tasks, each part sorted
     * by ascending task time. Times are parsed with the app's date-and-time format in an English
     * locale. When either time fails to parse, the comparator logs the error and reports the pair
     * as equal. Example: pickup 10:00, delivery 09:00 and pickup 08:00 come out as pickup 08:00,
     * pickup 10:00, delivery 09:00.
     */
    private static ArrayList<Task> getTimeSortedJobList(final Context context, List<Task> taskList) {
        final ArrayList<Task> tempdeliveryList = new ArrayList<>();
        final ArrayList<Task> temppickupList = new ArrayList<>();
        final ArrayList<Task> timeSortedList = new ArrayList<>();
        for (Task task : taskList) {
            if (task.getTaskType() == Constants.TaskType.DELIVERY) {
                tempdeliveryList.add(task);
            } else {
                temppickupList.add(task);
            }
        }
        // A single formatter serves both comparators; both sorts run one after the other on the
        // calling thread.
        final SimpleDateFormat format = new SimpleDateFormat(Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH);
        if (!temppickupList.isEmpty()) {
            Collections.sort(temppickupList, (o1, o2) -> {
                try {
                    Date date = format.parse(o1.getTimeOfTaskForSorting(context));
                    Date date1 = format.parse(o2.getTimeOfTaskForSorting(context));
                    return date.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            });
            timeSortedList.addAll(temppickupList);
        }
        if (!tempdeliveryList.isEmpty()) {
            Collections.sort(tempdeliveryList, (o1, o2) -> {
                try {
                    Date date = format.parse(o1.getTimeOfTaskForSorting(context));
                    Date date1 = format.parse(o2.getTimeOfTaskForSorting(context));
                    return date.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            });
            timeSortedList.addAll(tempdeliveryList);
        }
        return timeSortedList;
    }

    /**
     * Creates a task row flagged pending, keyed by job id. The row also carries the relationship
     * and date, which are kept as separate columns next to the JSON.
     */
    private static void insertTaskInDb(Context context, Task task) {
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        try {
            RealmTask realmTask = new RealmTask();
            realmTask.setTask(task.toString());
            realmTask.setPending(true);
            realmTask.setPickupDeliveryRelationship(task.getPickupDeliveryRelationship());
            realmTask.setTaskId(task.getJob_id());
            realmTask.setDate(task.getDateAsString());
            realmInstance.beginTransaction();
            realmInstance.copyToRealm(realmTask);
            realmInstance.commitTransaction();
            realmInstance.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an image row for the next sync. insertId gets a fresh UUID, which is sent as app_id,
     * and the server's own id, if any, is kept in serverInsertId. sendCustomField deletes the row
     * when either id comes back in a response or upload error. A null customField stores a row
     * without labels or conditional level.
     */
    public static void insertImage(Context context, CustomField customField, String type, String jobId, String data, String insertId, String caption) {
        RealmCustomFields realmCustomFields = new RealmCustomFields();
        realmCustomFields.setJobId(Utils.assign(jobId));
        realmCustomFields.setType(type);
        realmCustomFields.setData(data);
        realmCustomFields.setInsertId(UUID.randomUUID().toString());
        realmCustomFields.setServerInsertId(insertId);
        realmCustomFields.setCaption(caption);
        if (customField != null) {
            realmCustomFields.setLabel(customField.getLabel());
            realmCustomFields.setParentLabel(customField.getParentLabel());
            realmCustomFields.setChildLabel(customField.getChildLabel());
            // addConditionalLevel reads the level from customField, not from the row, so setting
            // the row's level only afterwards does not affect it.
            addConditionalLevel(customField, realmCustomFields, realmCustomFields.getInsertId());
            realmCustomFields.setConditionalLevel(customField.getConditionalLevel());
            realmCustomFields.setData_type(customField.getData_type());
        }
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        realmInstance.beginTransaction();
        realmInstance.copyToRealm(realmCustomFields);
        realmInstance.commitTransaction();
        realmInstance.close();
    }

    /**
     * Toggles a queued image. When a row with the same data is still waiting, it is removed, so
     * that image is never sent. Otherwise a new row of the given type is queued for the next sync.
     * Matching uses the data string alone, across all jobs.
     */
    public static void deleteImage(Context context, String data, CustomField customField, String type, String jobId, String insertId) {
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        RealmCustomFields image = realmInstance.where(RealmCustomFields.class).equalTo("data", data).findFirst();
        if (image != null) {
            realmInstance.beginTransaction();
            image.deleteFromRealm();
            realmInstance.commitTransaction();
            realmInstance.close();
        } else {
            // Closed first because insertImage opens its own instance.
            realmInstance.close();
            insertImage(context, customField, type, jobId, data, insertId, "");
        }
    }

    /**
     * Queues an audio row the same way insertImage queues an image: a fresh UUID insertId, the
     * server id kept separately and labels taken from customField when given. No caption is
     * stored.
     */
    public static void insertAudio(Context context, CustomField customField, String type, String jobId, String data, String insertId) {
        RealmCustomFields realmCustomFields = new RealmCustomFields();
        realmCustomFields.setJobId(Utils.assign(jobId));
        realmCustomFields.setType(type);
        realmCustomFields.setData(data);
        realmCustomFields.setInsertId(UUID.randomUUID().toString());
        realmCustomFields.setServerInsertId(insertId);
        if (customField != null) {
            realmCustomFields.setLabel(customField.getLabel());
            realmCustomFields.setParentLabel(customField.getParentLabel());
            realmCustomFields.setChildLabel(customField.getChildLabel());
            addConditionalLevel(customField, realmCustomFields, realmCustomFields.getInsertId());
            realmCustomFields.setConditionalLevel(customField.getConditionalLevel());
            realmCustomFields.setData_type(customField.getData_type());
        }
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        realmInstance.beginTransaction();
        realmInstance.copyToRealm(realmCustomFields);
        realmInstance.commitTransaction();
        realmInstance.close();
    }

    /**
     * The same toggle as deleteImage: a waiting row with the same data is removed, otherwise
     * insertAudio queues a row of the given type.
     */
    public static void deleteAudio(Context context, String data, CustomField customField, String type, String jobId, String insertId) {
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        RealmCustomFields audio = realmInstance.where(RealmCustomFields.class).equalTo("data", data).findFirst();
        if (audio != null) {
            realmInstance.beginTransaction();
            audio.deleteFromRealm();
            realmInstance.commitTransaction();
            realmInstance.close();
        } else {
            realmInstance.close();
            insertAudio(context, customField, type, jobId, data, insertId);
        }
    }

    /**
     * The job's stored row of this signature type is removed before the new signature row is
     * inserted; the job's other rows stay.
     */
    public static void updateSignature(Context context, String type, String jobId, String data, String insertId) {
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        RealmCustomFields realmCustomFields = realmInstance.where(RealmCustomFields.class).equalTo("jobId", jobId).equalTo("type", type).findFirst();
        if (realmCustomFields != null) {
            realmInstance.beginTransaction();
            realmCustomFields.deleteFromRealm();
            realmInstance.commitTransaction();
        }
        realmInstance.close();
        insertImage(context, null, type, jobId, data, insertId, "");
    }

    /**
     * Replaces the stored table cell for this job, label, row and column. Only the first matching
     * row is deleted, then a new row is stored with the current UTC time.
     */
    public static void updateSubTask(Context context, String label, String jobId, String value, String row, String col) {
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        RealmSubTasks realmSubTasks = realmInstance.where(RealmSubTasks.class).equalTo("jobId", jobId).equalTo("label", label).equalTo("row", row).equalTo("col", col).findFirst();
        if (realmSubTasks != null) {
            realmInstance.beginTransaction();
            realmSubTasks.deleteFromRealm();
            realmInstance.commitTransaction();
        }
        realmInstance.close();
        insertSubTask(context, label, jobId, value, row, col);
    }

    private static void insertSubTask(Context context, String label, String jobId, String value, String row, String col) {
        RealmSubTasks realmSubTasks = new RealmSubTasks();
        realmSubTasks.setJobId(Utils.assign(jobId));
        realmSubTasks.setLabel(label);
        realmSubTasks.setValue(value);
        realmSubTasks.setRow(row);
        realmSubTasks.setCol(col);
        // The timestamp is UTC in ISO-8601 form with milliseconds and a literal Z; getTableData
        // sends it as utc_timestamp.
        realmSubTasks.setTimestamp(DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        realmInstance.beginTransaction();
        realmInstance.copyToRealm(realmSubTasks);
        realmInstance.commitTransaction();
        realmInstance.close();
    }

    /**
     * Queues a signature row with a fresh UUID insertId. Unlike insertImage, it stores no server
     * id and no caption.
     */
    public static void insertSignature(Context context, CustomField customField, String type, String jobId, String data) {
        RealmCustomFields realmCustomFields = new RealmCustomFields();
        realmCustomFields.setJobId(Utils.assign(jobId));
        realmCustomFields.setType(type);
        realmCustomFields.setData(data);
        realmCustomFields.setInsertId(UUID.randomUUID().toString());
        if (customField != null) {
            realmCustomFields.setLabel(customField.getLabel());
            realmCustomFields.setParentLabel(customField.getParentLabel());
            realmCustomFields.setChildLabel(customField.getChildLabel());
            addConditionalLevel(customField, realmCustomFields, realmCustomFields.getInsertId());
            realmCustomFields.setConditionalLevel(customField.getConditionalLevel());
            realmCustomFields.setData_type(customField.getData_type());
        }
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        realmInstance.beginTransaction();
        realmInstance.copyToRealm(realmCustomFields);
        realmInstance.commitTransaction();
        realmInstance.close();
    }

    /**
     * Second sync stage: sends every custom field row that has a job id, using the request its
     * type needs. A row is deleted once a response or upload error names its insertId or
     * serverInsertId. Each answer counts once, and when the count reaches the number of rows read
     * here, the instance is closed and refreshTasksFragment ends the sync.
     * custom_field_image_added rows are gathered per job and conditional level and sent as one
     * request after their images upload in turn. With no rows, the bar is set to 100 and the sync
     * ends at once.
     */
    private static void sendCustomField(final Activity context, boolean fromServerSync, String fromAction) {
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        RealmResults<RealmCustomFields> realmCustomFieldsList = realmInstance.where(RealmCustomFields.class).isNotNull("jobId").findAll();
        if (realmCustomFieldsList != null && realmCustomFieldsList.size() > 0) {
            // One-element arrays let the lambdas and anonymous classes below change the counts.
            final int[] size = {realmCustomFieldsList.size()};
            final int[] hitsCount = {0};
            Log.i(TAG, "Total Custom Fields :: " + size[0]);
            // Progress already made by the task stage, since totalHitCounts is the pending-task
            // count plus all stored rows. Example: a total of 10 with 6 rows here gives 4; after 3
            // rows are answered the bar shows (4 + 3) / 10 = 70 percent.
            int nonImagesHitCount = totalHitCounts - size[0];
            class UpdateRealm {
                /**
                 * Counts one answer and deletes the rows it names, inside an asynchronous
                 * transaction. The count rises even when appId is empty, so an answer that names
                 * no row still moves the sync toward its end. A row matches on either insertId or
                 * serverInsertId. If nothing matches and appId ends in ".0", the lookup is retried
                 * without that suffix, e.g. "42.0" becomes "42".
                 */
                void updateRealmCustomField(String appId) {
                    // delete entry from realm database
                    try {
                        // Each call opens its own instance, and whichever completion callback runs
                        // closes it. hitsCount is raised inside the transaction block and read by
                        // the callbacks after the transaction finishes.
                        Realm asyncRealm = RealmOperations.getRealmInstance(context);
                        asyncRealm.executeTransactionAsync(realm -> {
                            hitsCount[0]++;
                            if (Utils.hasData(appId)) {
                                RealmResults<RealmCustomFields> matchingCustomFields = realm.where(RealmCustomFields.class)
                                        .equalTo("insertId", appId)
                                        .or()
                                        .equalTo("serverInsertId", appId)
                                        .findAll();
                                if (matchingCustomFields != null && matchingCustomFields.size() > 0) {
                                    for (RealmCustomFields realmCustomFields : matchingCustomFields) {
                                        realmCustomFields.deleteFromRealm();
                                    }
                                    Log.e(TAG, "Delete 1 Realm :: Exit :: " + appId);
                                } else {
                                    Log.e(TAG, "Not Found 1 Realm :: Exit :: " + appId);
                                    if (appId.endsWith(".0")) {
                                        String modifiedAppId = appId.substring(0, appId.length() - 2);
                                        RealmResults<RealmCustomFields> matchingCustomFieldsWithoutDecimal = realm.where(RealmCustomFields.class)
                                                .equalTo("insertId", modifiedAppId)
                                                .or()
                                                .equalTo("serverInsertId", modifiedAppId)
                                                .findAll();
                                        if (matchingCustomFieldsWithoutDecimal != null && matchingCustomFieldsWithoutDecimal.size() > 0) {
                                            for (RealmCustomFields realmCustomFields : matchingCustomFieldsWithoutDecimal) {
                                                realmCustomFields.deleteFromRealm();
                                            }
                                            Log.e(TAG, "Delete 2 Realm :: Exit :: " + modifiedAppId);
                                        } else {
                                            Log.e(TAG, "Not Found 2 Realm :: Exit :: " + modifiedAppId);
                                        }
                                    }
                                }
                            }
                        }, () -> {
                            // The success and error callbacks do the same work: update the bar,
                            // close the per-call instance and, once every row has been answered,
                            // close the outer instance and end the sync. A failed deletion still
                            // counts, so the sync ends even when that row stays stored.
                            Log.e(TAG, "Realm Success");
                            int progressCount = nonImagesHitCount + hitsCount[0];
                            dataSyncingDialog.setProgress((int) (((double) progressCount / totalHitCounts) * 100));
                            asyncRealm.close();
                            if (hitsCount[0] >= size[0]) {
                                realmInstance.close();
                                refreshTasksFragment(context, fromServerSync, fromAction);
                            }
                        }, error -> {
                            Log.e(TAG, "Realm Error :: " + error.getMessage());
                            int progressCount = nonImagesHitCount + hitsCount[0];
                            dataSyncingDialog.setProgress((int) (((double) progressCount / totalHitCounts) * 100));
                            asyncRealm.close();
                            if (hitsCount[0] >= size[0]) {
                                realmInstance.close();
                                refreshTasksFragment(context, fromServerSync, fromAction);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            UpdateRealm updateRealm = new UpdateRealm();
            // One resolver serves every request of this stage. A response can carry several app
            // ids, as the grouped image request does, and each id counts as one answered row.
            ResponseResolver<CommonResponse> responseResolver = new ResponseResolver<CommonResponse>(context) {

                @Override
                public void success(CommonResponse commonResponse) {
                    try {
                        for (String insertId : commonResponse.getAppId()) {
                            // An empty app id falls back to the response's data when that is a
                            // plain string, and otherwise to the inserted id in its response
                            // model.
                            if (Utils.isEmpty(insertId)) {
                                if (commonResponse.getDataObject() instanceof String) {
                                    insertId = commonResponse.getData();
                                } else {
                                    insertId = commonResponse.toResponseModel(UniversalPojo.class).getInsertedID();
                                }
                            }
                            Log.e(TAG, "Api Success Insert ID :: " + insertId);
                            updateRealm.updateRealmCustomField(insertId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(APIError error) {
                    try {
                        // A failed request still answers its row: the app id in the error is
                        // deleted and counted like a success. If the server reports the job as
                        // removed, its message is shown.
                        UniversalPojo pojo = (UniversalPojo) error.toResponseModel(UniversalPojo.class);
                        String insertId = error.getAppId();
                        Log.e(TAG, "Api Failure Insert ID :: " + insertId);
                        updateRealm.updateRealmCustomField(insertId);
                        if (pojo != null && context != null) {
                            if (pojo.isJobRemoved())
                                Utils.snackBar(context, error.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            HashMap<String, CustomImageField> groupRequests = new HashMap<>();
            HashMap<String, ArrayList<CustomImageField.SavedImageField>> groupImages = new HashMap<>();
            for (int i = 0; i < realmCustomFieldsList.size(); i++) {
                RealmCustomFields realmCustomFields = realmCustomFieldsList.get(i);
                String data = realmCustomFields.getData();
                String jobId = realmCustomFields.getJobId();
                String customFieldLabel = Utils.assign(realmCustomFields.getParentLabel(), realmCustomFields.getLabel());
                String type = realmCustomFields.getType();
                String caption = realmCustomFields.getCaption();
                String childLabel = realmCustomFields.getChildLabel();
                String label = realmCustomFields.getLabel();
                Log.e(TAG, type + " Api Inserted ID :: " + realmCustomFields.getInsertId());
                // One-element array so the upload callbacks can set the params from inside an
                // anonymous class.
                final MultipartParams[] multipartParams = new MultipartParams[1];
                // Each branch picks the storage folder, endpoint and id for one row type. Uploads
                // go first, and the request is sent from the upload callback with the returned
                // URL. On an upload error, the row is answered with its id, so it is deleted and
                // counted.
                switch (type) {
                    // An updated signature refers to the server's existing record by
                    // serverInsertId, and its upload error answers with that id as well.
                    case "signature_image_updated":
                        AppManager.getInstance().updateImage(context, data, "acknowledgement_images", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String imageUrl) {
                                multipartParams[0] = new MultipartParams.Builder()
                                        .add("access_token", Dependencies.getAccessToken(context))
                                        .add("type", type)
                                        .add("text", "")
                                        .add("job_id", jobId)
                                        .add("id", realmCustomFields.getServerInsertId())
                                        .add("image", imageUrl)
                                        .add("lat", LocationUtils.getLATITUDE(context))
                                        .add("lng", LocationUtils.getLONGITUDE(context))
                                        .build();
                                RestClient.getApiInterface(context).updateTaskDetail(multipartParams[0].getMap())
                                        .enqueue(responseResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::" + error);
                                updateRealm.updateRealmCustomField(realmCustomFields.getServerInsertId());
                            }
                        });
                        break;
                    // New images and image signatures go to addTaskDetails, with the local
                    // insertId as app_id and the caption in extra_fields.
                    case "image_added":
                    case "signature_image_added":
                        AppManager.getInstance().updateImage(context, data, "acknowledgement_images", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String imageUrl) {
                                multipartParams[0] = new MultipartParams.Builder()
                                        .add("access_token", Dependencies.getAccessToken(context))
                                        .add("type", type)
                                        .add("job_id", jobId)
                                        .add("extra_fields", caption)
                                        .add("image", imageUrl)
                                        .add("app_id", realmCustomFields.getInsertId())
                                        .add("lat", LocationUtils.getLATITUDE(context))
                                        .add("lng", LocationUtils.getLONGITUDE(context))
                                        .build();
                                RestClient.getApiInterface(context).addTaskDetails(multipartParams[0].getMap())
                                        .enqueue(responseResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::" + error);
                                updateRealm.updateRealmCustomField(realmCustomFields.getInsertId());
                            }
                        });
                        break;
                    // A deletion needs no upload; it names the server's record by serverInsertId.
                    case "image_deleted":
                        CommonParams commonParams = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("type", "image_deleted")
                                .add("job_id", jobId)
                                .add("id", realmCustomFields.getServerInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .build();
                        RestClient.getApiInterface(context).deleteTaskDetail(commonParams.getMap())
                                .enqueue(responseResolver);
                        break;
                    // Documents are uploaded to the task_docs folder and sent with is_doc set to
                    // 1. The field's level parameters are added first by
                    // getParamsAccordingToLevel.
                    case "custom_field_doc_added":
                        AppManager.getInstance().updateImage(context, data, "task_docs", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String imageUrl) {
                                CommonParamJson.Builder paramsBuilder = new CommonParamJson.Builder();
                                paramsBuilder = realmCustomFields.getParamsAccordingToLevel(paramsBuilder, "");
                                CommonParamJson commonParamJson = paramsBuilder.add("access_token", Dependencies.getAccessToken(context))
                                        .add("job_id", jobId)
                                        .add("is_doc", 1)
                                        .add("captions", caption)
                                        .add("app_id", realmCustomFields.getInsertId())
                                        .add("lat", LocationUtils.getLATITUDE(context))
                                        .add("lng", LocationUtils.getLONGITUDE(context))
                                        .add("custom_url", imageUrl)
                                        .build();
                                RestClient.getApiInterface(context).updateCustomFields(commonParamJson.getMap())
                                        .enqueue(responseResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::" + error);
                                updateRealm.updateRealmCustomField(realmCustomFields.getInsertId());
                            }
                        });
                        break;
                    // Audio is uploaded to the task_audios folder and sent as custom_url together
                    // with the level parameters.
                    case "audio_added":
                        AppManager.getInstance().updateImage(context, data, "task_audios", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String imageUrl) {
                                CommonParamJson.Builder paramsBuilder = new CommonParamJson.Builder();
                                paramsBuilder = realmCustomFields.getParamsAccordingToLevel(paramsBuilder, "");
                                CommonParamJson commonParamJson = paramsBuilder.add("access_token", Dependencies.getAccessToken(context))
                                        .add("job_id", jobId)
                                        .add("custom_url", imageUrl)
                                        .add("type", type)
                                        .add("lat", LocationUtils.getLATITUDE(context))
                                        .add("lng", LocationUtils.getLONGITUDE(context))
                                        .add("app_id", realmCustomFields.getInsertId())
                                        .build();
                                RestClient.getApiInterface(context).updateCustomFields(commonParamJson.getMap())
                                        .enqueue(responseResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::" + error);
                                updateRealm.updateRealmCustomField(realmCustomFields.getInsertId());
                            }
                        });
                        break;
                    // No upload here: data is passed to getParamsAccordingToLevel as the field
                    // value, and the type itself is sent as status.
                    case "delete":
                        CommonParamJson.Builder paramsBuilder = new CommonParamJson.Builder();
                        paramsBuilder = realmCustomFields.getParamsAccordingToLevel(paramsBuilder, data);
                        CommonParamJson commonParamJson = paramsBuilder.add("access_token", Dependencies.getAccessToken(context))
                                .add("job_id", jobId)
                                .add("status", type)
                                .add("app_id", realmCustomFields.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .build();
                        RestClient.getApiInterface(context).updateCustomFields(commonParamJson.getMap())
                                .enqueue(responseResolver);
                        break;
                    // A custom field signature is sent as custom_signature with an empty data
                    // value; its upload error answers with serverInsertId.
                    case "custom_field_signature_added":
                        AppManager.getInstance().updateImage(context, data, "acknowledgement_images", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String imageUrl) {
                                CommonParamJson.Builder paramsBuilder = new CommonParamJson.Builder();
                                paramsBuilder = realmCustomFields.getParamsAccordingToLevel(paramsBuilder, "");
                                paramsBuilder.add("access_token", Dependencies.getAccessToken(context))
                                        .add("job_id", jobId)
                                        .add("data", "")
                                        .add("custom_signature", imageUrl)
                                        .add("app_id", realmCustomFields.getInsertId())
                                        .add("lat", LocationUtils.getLATITUDE(context))
                                        .add("lng", LocationUtils.getLONGITUDE(context))
                                        .build();
                                RestClient.getApiInterface(context).updateCustomFields(paramsBuilder.build().getMap())
                                        .enqueue(responseResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::" + error);
                                updateRealm.updateRealmCustomField(realmCustomFields.getServerInsertId());
                            }
                        });
                        break;
                    // Grouped by job id and conditional level, for example key "123_1", collecting
                    // each image with its caption and both ids. The shared parameters are built
                    // once per key, from the first row seen: level parameters, token, job id and
                    // location.
                    case "custom_field_image_added":
                        ArrayList<CustomImageField.SavedImageField> savedImageFields = groupImages.get(jobId + "_" + realmCustomFields.getConditionalLevel());
                        if (savedImageFields == null) {
                            savedImageFields = new ArrayList<>();
                        }
                        savedImageFields.add(new CustomImageField.SavedImageField(data, caption, realmCustomFields.getInsertId(), realmCustomFields.getServerInsertId()));
                        groupImages.put(jobId + "_" + realmCustomFields.getConditionalLevel(), savedImageFields);
                        CustomImageField customImageField = groupRequests.get(jobId + "_" + realmCustomFields.getConditionalLevel());
                        if (customImageField == null) {
                            CommonParamJson.Builder groupParamsBuilder = new CommonParamJson.Builder();
                            customImageField = new CustomImageField(groupParamsBuilder);
                            realmCustomFields.getParamsAccordingToLevel(groupParamsBuilder, "")
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("job_id", jobId)
                                    .add("lat", LocationUtils.getLATITUDE(context))
                                    .add("lng", LocationUtils.getLONGITUDE(context));
                        }
                        groupRequests.put(jobId + "_" + realmCustomFields.getConditionalLevel(), customImageField);
                        break;
                    // Any other type is sent as a multipart file upload that reads data as a local
                    // file path. The request carries the parent-or-own label, the child label and
                    // the item label.
                    default:
                        Log.e(TAG, "Realm conditional level default case >>>>>: " + realmCustomFields.getConditionalLevel());
                        multipartParams[0] = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("custom_field_label", customFieldLabel)
                                .add("job_id", jobId)
                                .addFile("custom_image", new File(data))
                                .add("captions", caption)
                                .add("app_id", realmCustomFields.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .add("child_label", childLabel)
                                .add("item_label", label)
                                .build();
                        RestClient.getApiInterface(context).updateCustomFieldForFile(multipartParams[0].getMap())
                                .enqueue(responseResolver);
                        break;
                }
            }
            // Each group is uploaded from a posted Runnable, so the chains start only after this
            // method returns to the Looper. Images upload one at a time, and each URL, caption and
            // insertId is added to the group's CustomImageField. After the last image, a single
            // request carries the URLs, captions and app ids together.
            for (String key : groupRequests.keySet()) {
                new Handler().post(() -> {
                    uploadMultipleImagesOnAws(context, groupImages.get(key), 0, new ImageUtils.MultiImageUploadCallback<CustomImageField.SavedImageField>() {
                        @Override
                        public void allImagesUploaded() {
                            CustomImageField customImageField = groupRequests.get(key);
                            CommonParamJson commonParamJson = customImageField.getParamsBuilder()
                                    .add("custom_url", customImageField.getImages())
                                    .add("captions", customImageField.getCaptions())
                                    .add("app_id", customImageField.getAppIds())
                                    .build();
                            RestClient.getApiInterface(context).updateCustomFields(commonParamJson.getMap())
                                    .enqueue(responseResolver);
                        }

                        @Override
                        public void imageUploadSuccess(String url, CustomImageField.SavedImageField savedImageField) {
                            CustomImageField customImageField = groupRequests.get(key);
                            customImageField.add(url, savedImageField.getCaption(), savedImageField.getInsertId());
                            groupRequests.put(key, customImageField);
                        }

                        @Override
                        public void imageUploadError(String error, CustomImageField.SavedImageField savedImageField) {
                            Log.e(TAG, "On Upload Error ::" + error);
                            // A failed image stops its group's chain. The final request for that
                            // group is never sent, and only the failed row is deleted. Every row of
                            // the group still counts as answered, the others with an empty id, so
                            // the sync can end; they stay stored for the next sync.
                            for (CustomImageField.SavedImageField groupImage : groupImages.get(key)) {
                                updateRealm.updateRealmCustomField(groupImage == savedImageField ? savedImageField.getServerInsertId() : "");
                            }
                        }
                    });
                });
            }
        } else {
            // Nothing to send, so no callback will close the outer instance; it is closed here.
            realmInstance.close();
            dataSyncingDialog.setProgress(100);
            refreshTasksFragment(context, fromServerSync, fromAction);
        }
    }

    /**
     * Runs on the UI thread. Any earlier dialog is dismissed before a new one is shown, so the
     * static field points at the dialog on screen. The button listener does nothing.
     */
    private static void showSyncDialog(String message, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataSyncingDialog != null) {
                    dataSyncingDialog.dismiss();
                }
                dataSyncingDialog = new DataSyncingDialog.Builder(activity)
                        .message(message)
                        .button(R.string.ok_text)
                        .listener((position, data) -> {
                        })
                        .build();
                dataSyncingDialog.show();
            }
        });
    }

    /**
     * Dismisses the dialog after 300 ms. The Handler binds to the calling thread's Looper, so the
     * caller has to be on a thread that has one.
     */
    private static void dismissSyncDialog() {
        if (dataSyncingDialog != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dataSyncingDialog.dismiss();
                }
            }, 300);
        }
    }

    /**
     * Entry point of a sync. Reads the pending tasks, sets totalHitCounts, then sends one
     * updateOfflineData request per task. Each request carries the task's changed statuses,
     * editable custom fields, offline notes, barcodes and table cells. When every request has
     * answered, by success or failure, sendCustomField starts the media stage. With no pending
     * task the method goes straight to refreshTasksFragment, so stored custom field rows are sent
     * only when at least one task is pending.
     */
    public static void syncPendingTask(Activity activity, boolean fromServerSync, String fromAction) {
        ArrayList<Task> pendingTasks = getPendingTasks(activity);
        syncingFail = false;
        ArrayList<String> jobIdList = new ArrayList<>();
        // GET TOTAL HITS COUNT
        totalHitCounts = getTotalHitCount(activity);
        if (Utils.hasData(pendingTasks)) {
            showSyncDialog(Restring.getString(activity, R.string.syncing_in_progress_please_wait_for_while), activity);
            final int[] size = {pendingTasks.size()};
            final int[] hitsCount = {0};
            for (Task task : pendingTasks) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Built from the task's JSON and its PendingActions and RealmSubTasks rows.
                    // getUpdatableCustomFields also writes the sent values into the in-memory
                    // task's fleet data.
                    jsonObject.put("statuses", getChangedStatusesArray(activity, task.getJob_id()));
                    jsonObject.put("custom_field", getUpdatableCustomFields(task));
                    jsonObject.put("notes", getNotes(task));
                    jsonObject.put("barcode", getBarcodes(task));
                    jsonObject.put("tb_custom_field", getTableData(activity, task));
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("access_token", Dependencies.getAccessToken(activity));
                    requestJson.put("fleet_id", Dependencies.getFleetId(activity));
                    requestJson.put("job_id", task.getJob_id());
                    requestJson.put("data", jsonObject);
                    // The org.json request is reparsed into a Gson JsonObject, the body type
                    // updateOfflineData takes.
                    JsonParser jsonParser = new JsonParser();
                    JsonObject gsonObject = (JsonObject) jsonParser.parse(requestJson.toString());
                    Utils.logRequestBody(gsonObject);
                    RestClient.getApiInterface(activity).updateOfflineData(gsonObject).enqueue(new ResponseResolver<CommonResponse>(activity) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            // The answer counts before anything here can throw, so a missing
                            // response model still lets the custom field stage start.
                            hitsCount[0]++;
                            try {
                                // The flags are cleared on the in-memory task and written back
                                // first. Then the rows of the job id returned by the server are
                                // deleted.
                                updateCustomFieldStatus(activity, task);
                                UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                                deleteTaskFromRealm(activity, pojo.getJobId());
                                jobIdList.add(pojo.getJobId());
                                int progressCount = hitsCount[0];
                                dataSyncingDialog.setProgress((int) (((double) progressCount / totalHitCounts) * 100));
                                // A task the server reports as deleted shows the server's message;
                                // its rows have already been removed like any other.
                                if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                                    Utils.snackBar(activity, commonResponse.getMessage(), 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sits outside the try, so it is reached even after an exception
                            // above.
                            if (hitsCount[0] >= size[0]) {
                                sendCustomField(activity, fromServerSync, fromAction);
                            }
                        }

                        @Override
                        public void failure(APIError error) {
                            // A failed task request keeps its rows for the next sync but still
                            // counts, so the media stage can start.
                            hitsCount[0]++;
                            int progressCount = hitsCount[0];
                            dataSyncingDialog.setProgress((int) (((double) progressCount / totalHitCounts) * 100));
                            if (hitsCount[0] >= size[0]) {
                                sendCustomField(activity, fromServerSync, fromAction);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            refreshTasksFragment(activity, fromServerSync, fromAction);
        }
    }

    /**
     * Marks every top-level custom field, and conditional children at any depth, as needing
     * neither sync nor update, then writes the task back if its row exists. A task without custom
     * fields is left untouched.
     */
    private static void updateCustomFieldStatus(Activity activity, Task task) {
        if (task.hasCustomFields()) {
            for (CustomField customField : task.getFields().getCustom_field()) {
                customField.setNeedsSync(false);
                customField.setNeedsUpdate(false);
                if (customField.getData_type().equals("Conditional-Dropdown") || customField.getData_type().equals("Conditional-Checkbox")) {
                    updateConditionalStatus(customField);
                }
            }
            updateTaskIfExist(activity, task);
        }
    }

    /**
     * Clears the same two flags on every item of every child item, recursing into nested
     * conditional dropdowns and checkboxes.
     */
    private static void updateConditionalStatus(CustomField customField) {
        if (Utils.hasData(customField.getChildItemList())) {
            for (int i = 0; i < customField.getChildItemList().size(); i++) {
                ChildItem childItem = customField.getChildItemList().get(i);
                ArrayList<CustomField> items = childItem.getItems();
                for (CustomField field : items) {
                    field.setNeedsUpdate(false);
                    field.setNeedsSync(false);
                    if (field.getData_type().equals("Conditional-Dropdown") || field.getData_type().equals("Conditional-Checkbox")) {
                        updateConditionalStatus(field);
                    }
                }
            }
        }
    }

    /**
     * Returns the tasks whose row is flagged pending, parsed from their stored JSON in one Gson
     * call. Returns null when none is pending or when any step throws.
     */
    private static ArrayList<Task> getPendingTasks(Activity activity) {
        try {
            Realm realmInstance = RealmOperations.getRealmInstance(activity);
            RealmResults<RealmTask> pendingTasks = realmInstance.where(RealmTask.class)
                    .equalTo("isPending", true)
                    .findAll();
            if (pendingTasks != null && pendingTasks.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (RealmTask realmTask : pendingTasks) {
                    jsonArray.put(new JSONObject(realmTask.getTask()));
                }
                realmInstance.close();
                jsonObject.put("data", jsonArray);
                Gson gson = new Gson();
                return gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<ArrayList<Task>>() {
                }.getType());
            }
            realmInstance.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one entry per queued status change for the job, skipping actions whose intended
     * status is NONE. Each entry carries status, location, timestamp and reason.
     */
    private static JSONArray getChangedStatusesArray(Context context, String jobId) {
        JSONArray jsonArray = new JSONArray();
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        RealmResults<PendingActions> realmActions = realmInstance.where(PendingActions.class)
                .equalTo("jobId", jobId)
                .findAll();
        if (realmActions != null && realmActions.size() > 0) {
            for (int i = 0; i < realmActions.size(); i++) {
                PendingActions actions = realmActions.get(i);
                try {
                    if (actions.getIntendedStatus() != Constants.TaskStatus.NONE.value) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("job_status", actions.getIntendedStatus());
                        jsonObject.put("latitude", actions.getLatitude());
                        jsonObject.put("longitude", actions.getLongitude());
                        jsonObject.put("utc_timestamp", actions.getTimeStamp());
                        jsonObject.put("reason", actions.getReason());
                        jsonArray.put(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        realmInstance.close();
        return jsonArray;
    }

    /**
     * Collects the top-level custom field values to send, skipping Audio, Image, Document and
     * DocumentWithExpiry fields. A field is sent when it is shown and needs sync, or when the task
     * is completed and the field needs an update. The value is chosen by Utils.assign from the
     * updated value, fleet data and stored data, and is written back as fleet data on the
     * in-memory task. Conditional fields then add their children.
     */
    private static JSONArray getUpdatableCustomFields(Task task) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (task.hasCustomFields()) {
                for (CustomField customField : task.getFields().getCustom_field()) {
                    Log.i("need Sync", "" + customField.isNeedsSync());
                    if (Utils.isOrEqualTo(customField.getData_type(), "Audio", "Image", "Document", "DocumentWithExpiry")) {
                        continue;
                    }
                    // Example: a shown field with needsSync false and needsUpdate true is sent
                    // only when the task is completed.
                    if (customField.isShow() && (customField.isNeedsSync() || (task.isCompleted() && customField.needsUpdate()))) {
                        String data = Utils.assign(customField.getUpdatedValue(), Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()));
                        jsonObject.put("data", data);
                        jsonObject.put("utc_timestamp", customField.getUpdatedTimestamp());
                        customField.setFleet_data(data);
                        jsonArray.put(jsonObject);
                    }
                    // Conditional fields are walked for children even when their own value is not
                    // sent.
                    if (customField.getData_type().equals("Conditional-Dropdown") || customField.getData_type().equals("Conditional-Checkbox")) {
                        getUpdatableConditionalFields(customField, task, jsonArray);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Adds the child fields of a conditional field at any depth, using the same send rule as
     * top-level fields. A parent without fleet data contributes none of its children.
     */
    private static void getUpdatableConditionalFields(CustomField customField, Task task, JSONArray jsonArray) {
        if (Utils.hasData(customField.getFleet_data())) {
            for (int i = 0; i < customField.getChildItemList().size(); i++) {
                ChildItem childItem = customField.getChildItemList().get(i);
                ArrayList<CustomField> items = childItem.getItems();
                for (CustomField field : items) {
                    if (Utils.isOrEqualTo(field.getData_type(), "Audio", "Image", "Document", "DocumentWithExpiry")) {
                        continue;
                    }
                    if (field.isShow() && (field.isNeedsSync() || (task.isCompleted() && field.needsUpdate()))) {
                        JSONObject jsonObject = new JSONObject();
                        String data = Utils.assign(field.getUpdatedValue(), Utils.assign(field.getFleet_data(), field.getData()));
                        if (!Utils.isEmpty(data)) {
                            // Boolean text in any case is made lowercase, e.g. "TRUE" becomes
                            // "true"; other values pass through unchanged.
                            if (data.equalsIgnoreCase("true")) {
                                data = "true";
                            } else if (data.equalsIgnoreCase("false")) {
                                data = "false";
                            }
                        }
                        // getParamsAccordingToLevel fills the label keys and data for the child's
                        // level into the entry.
                        field.getParamsAccordingToLevel(jsonObject, data);
                        try {
                            jsonObject.put("utc_timestamp", field.getUpdatedTimestamp());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The child's own timestamp is sent first. Afterwards it takes the
                        // parent's timestamp, and the sent value becomes its fleet data with
                        // needsUpdate cleared.
                        field.setUpdatedTimestamp(customField.getUpdatedTimestamp());
                        field.setFleet_data(data);
                        field.setNeedsUpdate(false);
                        jsonArray.put(jsonObject);
                    }
                    if (field.getData_type().equals("Conditional-Dropdown") || field.getData_type().equals("Conditional-Checkbox")) {
                        getUpdatableConditionalFields(field, task, jsonArray);
                    }
                }
            }
        }
    }

    /**
     * Ends a sync by dismissing the dialog and handing the outcome to the screen that started it.
     * On HomeActivity, syncingFail records whether any task is still pending: a "logout" action
     * logs out only when none is, and any other action refreshes the home data. TaxiActivity and
     * TaskDetailsActivity receive the pending state on their UI thread to continue their status
     * change. fromAction has to be non-null for the HomeActivity path.
     */
    private static void refreshTasksFragment(final Activity activity, boolean fromServerSync, String fromAction) {
        dismissSyncDialog();
        if (activity instanceof HomeActivity) {
            syncingFail = isPending(activity);
            if (fromAction.equalsIgnoreCase("logout")) {
                if (!syncingFail)
                    performLogoutAction(activity);
            } else {
                AppManager.getInstance().refreshHomeData(activity, "home_refresh_realm_sync", 0);
            }
        } else if (activity instanceof TaxiActivity) {
            TaxiActivity taxiActivity = (TaxiActivity) activity;
            taxiActivity.runOnUiThread(
                    () -> taxiActivity.performChangeTaskStatus(fromServerSync, fromAction, isPending(activity))
            );
        } else if (activity instanceof TaskDetailsActivity) {
            TaskDetailsActivity taskDetailsActivity = (TaskDetailsActivity) activity;
            taskDetailsActivity.runOnUiThread(
                    () -> taskDetailsActivity.performChangeTaskStatus(fromServerSync, fromAction, isPending(activity))
            );
        }
    }

    /**
     * Sends the logout request and ends the local session only on success; on failure the session
     * is left as it is.
     */
    private static void performLogoutAction(Activity activity) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build();
        RestClient.getApiInterface(activity).fleetLogout(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        AppManager.getInstance().invalidateSession(activity, false);
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * True when any task row is flagged pending. Any exception also reports true, so a check that
     * cannot read the database blocks logout rather than allowing it.
     */
    public static boolean isPending(Context context) {
        try {
            Realm realmInstance = RealmOperations.getRealmInstance(context);
            RealmTask realmTask = realmInstance.where(RealmTask.class).equalTo("isPending", true).findFirst();
            Log.i("Pending", "==" + realmTask);
            boolean pending = realmTask != null;
            realmInstance.close();
            return pending;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Deletes the task row together with its table cells, queued status actions and status rows,
     * in one transaction. The finally block commits whatever was deleted before an exception. For
     * a job id with no task row, deleteFromRealm throws first and the exception is caught, so
     * nothing is removed.
     */
    private static void deleteTaskFromRealm(Context context, String jobId) {
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        try {
            realmInstance.beginTransaction();
            RealmTask realmTask = realmInstance.where(RealmTask.class).equalTo("taskId", jobId).findFirst();
            realmTask.deleteFromRealm();
            RealmResults<RealmSubTasks> realmSubTasksList = realmInstance.where(RealmSubTasks.class).equalTo("jobId", jobId).findAll();
            realmSubTasksList.deleteAllFromRealm();
            RealmResults<PendingActions> realmPendingActions = realmInstance.where(PendingActions.class).equalTo("jobId", jobId).findAll();
            realmPendingActions.deleteAllFromRealm();
            RealmResults<RealmTaskStatuses> realmTaskStatuses = realmInstance.where(RealmTaskStatuses.class).equalTo("taskId", jobId).findAll();
            realmTaskStatuses.deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realmInstance.commitTransaction();
            realmInstance.close();
        }
    }

    /**
     * Sends only note history entries whose id contains "offline". An added note sends a null id.
     * An update or delete sends the id with "offline" removed, e.g. "offline57" becomes "57".
     */
    private static JSONArray getNotes(Task task) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (task.hasNotes()) {
                ArrayList<TaskHistory> taskHistories = task.getTask_history();
                for (int i = 0; i < taskHistories.size(); i++) {
                    TaskHistory taskHistory = taskHistories.get(i);
                    if (taskHistory.getType().equals("text_added") || taskHistory.getType().equals("text_updated") || taskHistory.getType().equals("text_deleted")) {
                        if (taskHistory.getId().contains("offline")) {
                            String modifiedId = (taskHistory.getType().equals("text_added")) ? null : taskHistory.getId().replaceAll("offline", "");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("latitude", taskHistory.getLatitude());
                            jsonObject.put("longitude", taskHistory.getLongitude());
                            jsonObject.put("utc_timestamp", taskHistory.getCreation_datetime());
                            jsonObject.put("data", taskHistory.getDescription());
                            jsonObject.put("type", taskHistory.getType());
                            jsonObject.put("id", modifiedId);
                            jsonArray.put(jsonObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Uses the same selection as getNotes, for barcode entries: ids containing "offline" only, a
     * null id for barcode_added, and otherwise the id with "offline" removed.
     */
    private static JSONArray getBarcodes(Task task) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (task.hasBarcode()) {
                ArrayList<TaskHistory> taskHistories = task.getTask_history();
                for (int i = 0; i < taskHistories.size(); i++) {
                    TaskHistory taskHistory = taskHistories.get(i);
                    if (taskHistory.getType().equals("barcode_added") || taskHistory.getType().equals("barcode_updated") || taskHistory.getType().equals("barcode_deleted")) {
                        if (taskHistory.getId().contains("offline")) {
                            String modifiedId = (taskHistory.getType().equals("barcode_added")) ? null : taskHistory.getId().replaceAll("offline", "");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("latitude", taskHistory.getLatitude());
                            jsonObject.put("longitude", taskHistory.getLongitude());
                            jsonObject.put("utc_timestamp", taskHistory.getCreation_datetime());
                            jsonObject.put("data", taskHistory.getDescription());
                            jsonObject.put("type", taskHistory.getType());
                            jsonObject.put("id", modifiedId);
                            jsonArray.put(jsonObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * For each shown Table field, sends every stored cell for that job and label, with row,
     * column, value and timestamp. A cell with an empty column gets flag 1. An instance is opened
     * and closed for each table field.
     */
    private static JSONArray getTableData(Context context, Task task) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (task.hasCustomFields()) {
                for (CustomField customField : task.getFields().getCustom_field()) {
                    if (customField.isShow() && customField.getData_type().equalsIgnoreCase("Table")) {
                        Realm realmInstance = RealmOperations.getRealmInstance(context);
                        RealmResults<RealmSubTasks> realmSubTaskList = realmInstance.where(RealmSubTasks.class).equalTo("jobId", task.getJob_id()).equalTo("label", customField.getLabel()).findAll();
                        if (realmSubTaskList != null) {
                            for (RealmSubTasks realmSubTasks : realmSubTaskList) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("row", realmSubTasks.getRow());
                                jsonObject.put("col", realmSubTasks.getCol());
                                jsonObject.put("custom_field_label", realmSubTasks.getLabel());
                                jsonObject.put("data", realmSubTasks.getValue());
                                jsonObject.put("utc_timestamp", realmSubTasks.getTimestamp());
                                if (realmSubTasks.getCol().equalsIgnoreCase("")) {
                                    jsonObject.put("flag", 1);
                                }
                                jsonArray.put(jsonObject);
                            }
                        }
                        realmInstance.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Queues a status change with the current UTC time and the last location held in
     * LocationUtils' static fields. getChangedStatusesArray sends it, and deleteTaskFromRealm
     * removes it once the task is synced.
     */
    public static void insertPendingAction(Context context, String jobId, int taskStatus, String reason) {
        PendingActions pendingActions = new PendingActions();
        pendingActions.setJobId(Utils.assign(jobId));
        pendingActions.setIntendedStatus(taskStatus);
        pendingActions.setReason(reason);
        pendingActions.setTimeStamp(DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        pendingActions.setLatitude(Double.toString(LocationUtils.LATITUDE));
        pendingActions.setLongitude(Double.toString(LocationUtils.LONGITUDE));
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        realmInstance.beginTransaction();
        realmInstance.copyToRealm(pendingActions);
        realmInstance.commitTransaction();
        realmInstance.close();
    }

    /**
     * Replaces every stored task row with the given list. All rows, pending ones included, are
     * deleted first in one transaction, which the finally block commits. A null list leaves the
     * table empty. The new rows get the given date and no pending flag is set. Each task is
     * written in its own transaction, so a failure skips only that task.
     */
    public static void saveTaskInDb(final Context context, final ArrayList<Task> taskList, final String date) {
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        try {
            realmInstance.beginTransaction();
            realmInstance.where(RealmTask.class).findAll().deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realmInstance.commitTransaction();
            realmInstance.close();
        }
        if (taskList == null) return;
        realmInstance = RealmOperations.getRealmInstance(context);
        for (Task task : taskList) {
            RealmTask realmTask = new RealmTask();
            realmTask.setTask(task.toString());
            realmTask.setTaskId(task.getJob_id());
            realmTask.setDate(date);
            realmTask.setPickupDeliveryRelationship(task.getPickupDeliveryRelationship());
            try {
                realmInstance.beginTransaction();
                realmInstance.copyToRealm(realmTask);
                realmInstance.commitTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        realmInstance.close();
    }

    /**
     * Empties the task, table cell, pending action and status tables in one transaction. Custom
     * field rows are kept.
     */
    public static void clearOfflineData(Context context) {
        Realm realmInstance = RealmOperations.getRealmInstance(context);
        try {
            realmInstance.beginTransaction();
            realmInstance.where(RealmTask.class).findAll().deleteAllFromRealm();
            RealmResults<RealmSubTasks> realmSubTasksList = realmInstance.where(RealmSubTasks.class).findAll();
            realmSubTasksList.deleteAllFromRealm();
            RealmResults<PendingActions> realmPendingActions = realmInstance.where(PendingActions.class).findAll();
            realmPendingActions.deleteAllFromRealm();
            RealmResults<RealmTaskStatuses> realmTaskStatuses = realmInstance.where(RealmTaskStatuses.class).findAll();
            realmTaskStatuses.deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realmInstance.commitTransaction();
            realmInstance.close();
        }
    }

    /**
     * All custom field rows, with or without a job id, plus the pending tasks. getPendingTasks
     * runs twice: once for the null check and once for the size.
     */
    private static int getTotalHitCount(Activity activity) {
        Realm realmInstance = getRealmInstance(activity);
        RealmResults<RealmCustomFields> realmCustomFieldsList = realmInstance.where(RealmCustomFields.class).findAll();
        int customFieldCount = realmCustomFieldsList != null ? realmCustomFieldsList.size() : 0;
        realmInstance.close();
        return customFieldCount + (getPendingTasks(activity) != null ? getPendingTasks(activity).size() : 0);
    }

    /**
     * Attaches a parent record to the row according to the field's conditional level. A
     * Conditional-Checkbox or Conditional-Dropdown above level 0 is counted one level lower. At
     * level 1 the parent is built from the field's own labels, at level 2 from its parent field's
     * labels, and at other levels nothing is attached. Example: a Conditional-Dropdown at level 2
     * counts as level 1 and uses its own labels. The parent takes the row's insertId.
     */
    private static void addConditionalLevel(CustomField customField, RealmCustomFields realmCustomFields, String appId) {
        int conditionalLevel;
        if (customField.getConditionalLevel() > 0 && (customField.getData_type().equalsIgnoreCase("Conditional-Checkbox")
                || customField.getData_type().equalsIgnoreCase("Conditional-Dropdown"))) {
            conditionalLevel = customField.getConditionalLevel() - 1;
        } else {
            conditionalLevel = customField.getConditionalLevel();
        }
        switch (conditionalLevel) {
            case 1:
                RealmCustomFields parentFromField = new RealmCustomFields();
                parentFromField.setParentLabel(customField.getParentLabel());
                parentFromField.setChildLabel(customField.getChildLabel());
                parentFromField.setLabel(customField.getLabel());
                parentFromField.setConditionalLevel(customField.getConditionalLevel());
                parentFromField.setInsertId(appId);
                realmCustomFields.setParentCustomField(parentFromField);
                break;
            case 2:
                RealmCustomFields parentFromParentField = new RealmCustomFields();
                parentFromParentField.setParentLabel(customField.getParentCustomField().getParentLabel());
                parentFromParentField.setChildLabel(customField.getParentCustomField().getChildLabel());
                parentFromParentField.setLabel(customField.getParentCustomField().getLabel());
                parentFromParentField.setConditionalLevel(customField.getParentCustomField().getConditionalLevel());
                parentFromParentField.setInsertId(appId);
                realmCustomFields.setParentCustomField(parentFromParentField);
                break;
        }
    }

    /**
     * Uploads a group's images one after another, starting at position, by recursing from each
     * upload callback. Every success is reported, and after the last one allImagesUploaded fires.
     * An error reports that image and stops the chain. The list must hold an image at position.
     */
    private static void uploadMultipleImagesOnAws(Activity activity, ArrayList<CustomImageField.SavedImageField> urls,
                                                  int position, ImageUtils.MultiImageUploadCallback<CustomImageField.SavedImageField> multiImageUploadCallback) {
        CustomImageField.SavedImageField savedImageField = urls.get(position);
        AppManager.getInstance().updateImage(activity, savedImageField.getImagePath(), "task_images",
                new AWSUploadListener() {
                    @Override
                    public void onUploaded(String imageUrl) {
                        multiImageUploadCallback.imageUploadSuccess(imageUrl, savedImageField);
                        if (position < urls.size() - 1) {
                            uploadMultipleImagesOnAws(activity, urls, position + 1, multiImageUploadCallback);
                        } else {
                            multiImageUploadCallback.allImagesUploaded();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        multiImageUploadCallback.imageUploadError(error, savedImageField);
                    }
                }
        );
    }

    interface myInterface {
        void run();
    }
}
