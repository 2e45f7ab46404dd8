/*
 * Robolectric tests of RealmOperations: the local store of tasks and offline changes, and its sync
 * to the stub server. Before each test the store is emptied. Tests build tasks and custom fields
 * from JSON with Gson and record changes through RealmOperations. They then either read the
 * changes back, or run syncPendingTask from a HomeActivity and inspect the jobs the server
 * received. Files written by file() contain their own name, so an uploaded file can be matched by
 * its bytes. syncFromHome waits for the home refresh flag, then idles the main looper 300 ms so
 * the progress dialog can close.
 */
package com.obvalin.database

import android.content.Intent
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obvalin.AppTest
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.model.subtask.RealmSubTasks
import com.obvalin.utility.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RealmOperationsTest : AppTest() {
    /**
     * Fetched through getRealmInstance on every access rather than held in a field.
     */
    private val realm get() = RealmOperations.getRealmInstance(context)

    @Before
    fun clearStore() {
        RealmOperations.clearOfflineData(context)
        // Custom field rows are deleted here as well, so fieldRows() starts empty in every test.
        realm.where(RealmCustomFields::class.java).findAll().deleteAllFromRealm()
    }

    /**
     * Builds a Task with relationship "R". The extra text is inserted before the closing brace, so
     * it must start with a comma. Keys it repeats, such as job_time, take the later value.
     */
    private fun task(id: String, more: String = "") = Gson().fromJson(
            """{"job_id":"$id","job_time":"2026-05-01 10:00:00","pickup_delivery_relationship":"R"$more}""", Task::class.java)

    private fun field(json: String) = Gson().fromJson(json, CustomField::class.java)

    /**
     * Writes the file name as the file's content and returns its path. For example, porch.jpg's
     * stored bytes read back as "porch.jpg".
     */
    private fun file(name: String) = File(context.cacheDir, name).apply { writeText(name) }.path

    /**
     * Returns the server's job object with this job_id. first() throws if no such job exists.
     */
    private fun job(id: String) = server.data.getAsJsonArray("jobs").map { it.asJsonObject }.first { it["job_id"].asString == id }

    private fun fieldRows() = realm.where(RealmCustomFields::class.java).findAll()

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** Syncs from the home screen and waits for its refresh and the dialog's closing. */
    private fun syncFromHome() {
        RealmOperations.syncPendingTask(home(), true, "refresh")
        waitFor { AppManager.getInstance().takeHomeRefresh() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun tasksAreStoredReadAndMarkedPending() {
        // saveTaskInDb stores the list without marking anything pending. updateTaskIfExist changes
        // only tasks already stored, so 107 is never added and nothing becomes pending.
        RealmOperations.saveTaskInDb(context, arrayListOf(task("101"), task("106")), "2026-05-01")
        assertFalse(RealmOperations.isPending(context))
        RealmOperations.updateTaskIfExist(context, task("106", ""","job_status":1"""))
        RealmOperations.updateTaskIfExist(context, task("107"))
        assertFalse(RealmOperations.isPending(context))
        assertNull(RealmOperations.getTaskViaId(context, "107"))

        val changed = task("101", ""","job_status":2""")
        // updateRealmDatabase both replaces the stored task and marks the store as pending. The
        // check compares toString() output.
        RealmOperations.updateRealmDatabase(context, changed)
        assertTrue(RealmOperations.isPending(context))
        assertEquals(changed.toString(), RealmOperations.getTaskViaId(context, "101").toString())
        assertEquals(task("106", ""","job_status":1""").toString(), RealmOperations.getTaskViaId(context, "106").toString())

        // Saving a new list replaces the old one: 101 disappears and the pending mark clears.
        RealmOperations.saveTaskInDb(context, arrayListOf(task("106")), "2026-05-02")
        assertFalse(RealmOperations.isPending(context))
        assertNull(RealmOperations.getTaskViaId(context, "101"))
        RealmOperations.clearOfflineData(context)
        assertNull(RealmOperations.getTaskViaId(context, "106"))
    }

    @Test
    fun imageSignatureAndAudioChangesReachTheServerOnSync() {
        RealmOperations.updateRealmDatabase(context, task("101"))
        // Queues four offline changes for task 101: a captioned image, a signature with id 501, an
        // image deletion and an audio field. A single sync then sends them all.
        RealmOperations.insertImage(context, null, "image_added", "101", file("porch.jpg"), null, "porch")
        RealmOperations.updateSignature(context, "signature_image_updated", "101", file("sign.png"), "501")
        RealmOperations.deleteImage(context, "http://old/photo.png", null, "image_deleted", "101", "502")
        RealmOperations.insertAudio(context, field("""{"label":"Voice note","data_type":"Audio"}"""), "audio_added", "101", file("note.m4a"), null)
        syncFromHome()

        val images = job("101").getAsJsonArray("images").map { it.asJsonObject }
        // After the sync the server holds two images: first the signature, under an
        // acknowledgement_images upload, then the porch image with its caption in extra_fields.
        assertEquals(2, images.size)
        assertEquals("501", images[0]["id"].asString)
        assertTrue(images[0]["image"].asString.startsWith(server.baseUrl() + "files/acknowledgement_images-"))
        assertEquals("porch", images[1]["extra_fields"].asString)
        assertEquals("porch.jpg", String(server.storedFiles[images[1]["image"].asString.substringAfter("/files/")]!!))
        val audio = job("101").getAsJsonArray("custom_field")[0].asJsonObject
        assertEquals("Voice note", audio["custom_field_label"].asString)
        // The audio goes up as a custom field carrying its label and the uploaded file's URL.
        assertEquals("note.m4a", String(server.storedFiles[audio["custom_url"].asString.substringAfter("/files/")]!!))
        // A successful sync removes every custom field row from the store.
        assertTrue(fieldRows().isEmpty())
    }

    @Test
    fun syncPostsPendingTasksWithTheirChangesThenRefreshesHome() {
        // The stored task carries a text field flagged for sync, a table field, and history
        // entries: two with offline ids and one with a plain id.
        RealmOperations.updateRealmDatabase(context, task("101", """,
            "fields":{"custom_field":[
              {"label":"Door","data_type":"Text","show":true,"needs_sync":true,"updated_value":"Left at door"},
              {"label":"Items","data_type":"Table","show":true}]},
            "task_history":[
              {"id":"offline1","type":"text_added","description":"Ring twice"},
              {"id":"offline9","type":"barcode_updated","description":"BC-42"},
              {"id":"77","type":"text_added","description":"Synced before"}]"""))
        // Records status 3 with reason "delivered" as a pending action on 101.
        RealmOperations.insertPendingAction(context, "101", 3, "delivered")
        // Stores one cell of the Items table, row "0" and column "", for task 101.
        RealmOperations.updateSubTask(context, "Items", "101", "2 boxes", "0", "")
        RealmOperations.insertImage(context, field("""{"label":"Photo","data_type":"Image"}"""), "custom_field_image_added", "101", file("box.jpg"), null, "box")
        val home = home()
        RealmOperations.syncPendingTask(home, true, "refresh")
        // The progress dialog is already showing when syncPendingTask returns. The upload runs
        // after this point.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(home.getString(R.string.syncing_in_progress_please_wait_for_while), shadowOf(dialog).message)
        waitFor { AppManager.getInstance().takeHomeRefresh() }
        // The dialog's progress bar reaches 100 before it closes.
        assertEquals(100, (shadowOf(dialog).view as ProgressBar).progress)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(dialog.isShowing)

        val job = job("101")
        assertEquals(3, job["job_status"].asInt)
        assertEquals("delivered", job.getAsJsonArray("statuses")[0].asJsonObject["reason"].asString)
        // Only history entries with an offline id are sent. The text entry becomes a note, the
        // barcode becomes "9" from "offline9", and entry 77 is not sent.
        assertEquals("""[{"data":"Ring twice","type":"text_added"}]""", job["notes"].toString())
        assertEquals("""[{"data":"BC-42","type":"barcode_updated","id":"9"}]""", job["barcode"].toString())
        val table = job.getAsJsonArray("tb_custom_field")[0].asJsonObject
        // The table cell arrives with row 0, an empty column, data "2 boxes" and flag 1.
        assertEquals(listOf("0", "", "2 boxes", "1"), listOf("row", "col", "data", "flag").map { table[it].asString })
        // The destructuring needs exactly two custom_field entries, text then image. The table
        // field goes only to tb_custom_field.
        val (door, photo) = job.getAsJsonArray("custom_field").map { it.asJsonObject }
        assertEquals("Left at door", door["data"].asString)
        assertEquals("box", photo["captions"].asJsonArray[0].asString)
        assertEquals("box.jpg", String(server.storedFiles[photo["custom_url"].asJsonArray[0].asString.substringAfter("/files/")]!!))
        assertFalse(RealmOperations.isPending(context))
        assertNull(RealmOperations.getTaskViaId(context, "101"))
        // After a full sync, the task, its field rows and its sub-task rows are all gone locally.
        assertTrue(fieldRows().isEmpty() && realm.where(RealmSubTasks::class.java).findAll().isEmpty())
    }

    @Test
    fun relatedTasksAreChainedRoutedFirstThenByRelationshipInTimeOrder() {
        // Tasks 2, 3 and 4 share task 3's relationship, with lowercase "r" also matching. 1 and 7
        // are routed. 5 has another relationship, and 6 has job_status 2 and is left out.
        val tasks = arrayListOf(
                task("1", ""","is_routed_task":true,"job_time":"2026-05-01 12:00:00""""),
                task("2", ""","pickup_delivery_relationship":"r","job_type":1,"job_time":"2026-05-01 08:00:00""""),
                task("3", ""","job_time":"2026-05-01 11:00:00""""),
                task("4", ""","job_time":"2026-05-01 09:00:00""""),
                task("5", ""","pickup_delivery_relationship":"S""""),
                task("6", ""","job_status":2"""),
                task("7", ""","is_routed_task":true,"pickup_delivery_relationship":"S""""))
        RealmOperations.saveTaskInDb(context, tasks, "2026-05-01")
        home()
        // Each chain entry is rendered as "id:linked_line_status" for compact comparison.
        fun chain(main: Task) = RealmOperations.getRelatedTask(context, main).map {
            it.job_id + ":" + JSONObject(it.toString()).getInt("linked_line_status")
        }
        // only 0, first 1, last 2, none 3; the agent's fleet does sequential tasks
        assertEquals(listOf("1:0", "4:1", "3:3", "2:2"), chain(tasks[2]))
        // From a routed task, the chain holds only the routed tasks 1 and 7.
        assertEquals(listOf("1:1", "7:2"), chain(tasks[0]))
        val fleetInfo = server.data.getAsJsonArray("agents")[0].asJsonObject["fleet_info"].asJsonObject
        fleetInfo.addProperty("is_sequential_task", false)
        // Saving fleet_info without sequential tasks changes the chain for the same tasks to 2, 3,
        // 4, first to last.
        Prefs.with(context).save("fleet_info", fleetInfo.toString())
        assertEquals(listOf("1:0", "2:1", "3:3", "4:2"), chain(tasks[2]))
    }

    @Test
    fun imagesAndAudioToggleOnTheirDataAndTableCellsKeepOneValue() {
        val photo = field("""{"label":"Photo","data_type":"Image"}""")
        // For an image or audio field, a path not yet stored is added as a row. The same call
        // again removes that row.
        RealmOperations.deleteImage(context, "/p/a.jpg", photo, "image_added", "101", null)
        RealmOperations.deleteAudio(context, "/p/a.m4a", photo, "audio_added", "101", null)
        assertEquals(listOf("/p/a.jpg", "/p/a.m4a"), fieldRows().map { it.data })
        RealmOperations.deleteImage(context, "/p/a.jpg", photo, "image_added", "101", null)
        RealmOperations.deleteAudio(context, "/p/a.m4a", photo, "audio_added", "101", null)
        assertTrue(fieldRows().isEmpty())

        // Each table cell keeps one value per task. "2" replaces "1" in the same cell, while
        // another cell and another task each keep their own value.
        RealmOperations.updateSubTask(context, "Items", "101", "1", "0", "0")
        RealmOperations.updateSubTask(context, "Items", "101", "2", "0", "0")
        RealmOperations.updateSubTask(context, "Items", "101", "3", "0", "1")
        RealmOperations.updateSubTask(context, "Items", "102", "4", "0", "0")
        assertEquals(listOf("2", "3", "4"), realm.where(RealmSubTasks::class.java).findAll().map { it.value })
    }

    @Test
    fun customFieldImagesOfOneLevelAreSentInOneRequest() {
        RealmOperations.updateRealmDatabase(context, task("101"))
        val photos = field("""{"label":"Photos","data_type":"Image"}""")
        val proof = field("""{"label":"Proof","parent_label":"Delivered","child_label":"Yes","conditional_level":1,"data_type":"Image"}""")
        // Photos a and b share a field, and Proof is a conditional child. They are inserted
        // interleaved to check that the grouping ignores insertion order.
        RealmOperations.insertImage(context, photos, "custom_field_image_added", "101", file("a.jpg"), null, "a")
        RealmOperations.insertImage(context, proof, "custom_field_image_added", "101", file("c.jpg"), null, "c")
        RealmOperations.insertImage(context, photos, "custom_field_image_added", "101", file("b.jpg"), null, "b")
        syncFromHome()

        val requests = job("101").getAsJsonArray("custom_field").map { it.asJsonObject }.associateBy { it["custom_field_label"].asString }
        assertEquals(setOf("Photos", "Delivered"), requests.keys)
        // Both Photos images go in one request, captions kept in insertion order.
        assertEquals("""["a","b"]""", requests["Photos"]!!["captions"].toString())
        assertEquals(2, requests["Photos"]!!["custom_url"].asJsonArray.size())
        // The conditional image is sent under its parent label, with child_label "Yes" and
        // item_label "Proof".
        assertEquals(listOf("Yes", "Proof"), listOf("child_label", "item_label").map { requests["Delivered"]!![it].asString })
        assertTrue(fieldRows().isEmpty())
    }

    @Test
    fun syncEndsWhenATaskAnswerHasNoDataOrAGroupImageCannotBeUploaded() {
        RealmOperations.updateRealmDatabase(context, task("101"))
        val photos = field("""{"label":"Photos","data_type":"Image"}""")
        // gone.jpg is never written, so this image's file does not exist.
        RealmOperations.insertImage(context, photos, "custom_field_image_added", "101", File(context.cacheDir, "gone.jpg").path, null, "gone")
        RealmOperations.insertImage(context, photos, "custom_field_image_added", "101", file("b.jpg"), null, "b")
        // update_offline_data now answers ok with no data.
        server.add("update_offline_data") { StubServer.ok(null) }
        syncFromHome()

        // With the missing file and the empty answer, the task stays pending, no custom field
        // reaches the server, and both rows stay in order.
        assertTrue(RealmOperations.isPending(context))
        assertFalse(job("101").has("custom_field"))
        assertEquals(listOf("gone", "b"), fieldRows().map { it.caption })
    }

    @Test
    fun failedTaskStaysPendingAndLogoutWaitsUntilNothingIsPending() {
        val token = Dependencies.getAccessToken(context)
        RealmOperations.updateRealmDatabase(context, task("101"))
        RealmOperations.updateRealmDatabase(context, task("999"))
        val home = home()
        // Task 101 syncs and is removed, but 999 stays and syncingFail is set. Logout then stops
        // short: the token and the server's agent both remain.
        RealmOperations.syncPendingTask(home, true, "logout")
        waitFor { RealmOperations.syncingFail }
        assertNull(RealmOperations.getTaskViaId(context, "101"))
        assertNotNull(RealmOperations.getTaskViaId(context, "999"))
        assertEquals(token, Dependencies.getAccessToken(context))
        assertNotNull(server.agent(token))

        // Re-saving the list clears the pending mark. The second logout clears the token and the
        // server's agent, empties the store and finishes home.
        RealmOperations.saveTaskInDb(context, arrayListOf(task("999")), "2026-05-01")
        RealmOperations.syncPendingTask(home, true, "logout")
        waitFor { Dependencies.getAccessToken(context).isEmpty() }
        assertNull(server.agent(token))
        assertNull(RealmOperations.getTaskViaId(context, "999"))
        assertTrue(home.isFinishing)
    }

    @Test
    fun statusChangeThatCannotBeSentWaitsForTheNextSync() {
        RealmOperations.saveTaskInDb(context, arrayListOf(task("106")), "2026-05-01")
        val intent = Intent(context, TaskDetailsActivity::class.java).putExtra("job_id", "106").putExtra("status", 2)
        val screen = Robolectric.buildActivity(TaskDetailsActivity::class.java, intent).setup().get()
        // The status change does not reach the server, which still shows status 1. It is left
        // pending locally.
        screen.performChangeTaskStatus(false, "no signal", true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, job("106")["job_status"].asInt)
        assertTrue(RealmOperations.isPending(context))

        RealmOperations.syncPendingTask(screen, true, "no signal")
        val status = screen.findViewById<TextView>(R.id.tvTaskStatus)
        waitFor { status.text == "Task 106 is now in status 2" }
        // The next sync sends status 2 with reason "no signal" and clears the pending mark.
        assertEquals("no signal", job("106").getAsJsonArray("statuses")[0].asJsonObject["reason"].asString)
        assertFalse(RealmOperations.isPending(context))
    }
}
