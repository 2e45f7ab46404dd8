/*
 * Exercises the day-schedule editor. open builds a Day of 48 half-hour slots from JSON with Gson
 * and passes it as a serializable extra. The tests then tap slot cells, the availability switch,
 * save, reset and repeat. They compare the slot colours shown with what the stub server stores for
 * agent-token-7 and with what the activity returns. Statuses 0, 1 and 2 map to the available,
 * unavailable and busy colours.
 */
package com.obvalin.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obvalin.AppTest
import com.obvalin.R
import com.obvalin.model.availability.Day
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditScheduleActivityTest : AppTest() {
    /**
     * 10 March 2026 is a Tuesday, which is why the repeat dialog offers the other six days.
     */
    private val tuesday = "2026-03-10T00:00:00.000Z"
    /**
     * Slot 20 is the "10:00" slot.
     */
    private val busySlot = 20
    private lateinit var activity: EditScheduleActivity

    /** Half-hour slots: unavailable until 08:00 (all day when blocked), then available; one busy slot when asked. */
    private fun loaded(blocked: Boolean, busy: Boolean) =
            List(48) { if (busy && it == busySlot) 2 else if (blocked || it < 16) 1 else 0 }

    private fun open(blocked: Boolean = false, busy: Boolean = false) {
        val slots = JsonArray()
        loaded(blocked, busy).forEachIndexed { i, status ->
            slots.add(JsonObject().apply {
                // This turns a slot index into a time, so slot 31 is 15 hours and a half, "15:30".
                addProperty("slot_timming", "%02d:%02d".format(i / 2, i % 2 * 30))
                addProperty("available_status", status)
            })
        }
        // The JsonArray prints as JSON inside the template, so Gson reads the slots straight into
        // the Day.
        val day = Gson().fromJson("""{"local_date_time":"$tuesday","is_day_blocked":$blocked,"slots":$slots}""", Day::class.java)
        val intent = Intent(context, EditScheduleActivity::class.java).putExtra(Day::class.java.name, day)
        activity = Robolectric.buildActivity(EditScheduleActivity::class.java, intent).setup().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** Runs the main looper past the next frame, so lists are laid out. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Idles first so the list is laid out. The !! fails for any position without a bound view
     * holder.
     */
    private fun cell(position: Int): View {
        idle()
        return view<RecyclerView>(R.id.availability_recycler_view).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Each slot's background must be a ColorDrawable, or the cast throws.
     */
    private fun shownColors() = List(view<RecyclerView>(R.id.availability_recycler_view).adapter!!.itemCount) {
        (cell(it).findViewById<View>(R.id.vSlot).background as ColorDrawable).color
    }

    private fun colorsOf(statuses: List<Int>) = statuses.map {
        ContextCompat.getColor(context, listOf(R.color.slot_available, R.color.slot_unavailable, R.color.slot_busy)[it])
    }

    /** The statuses the server holds for the date, or null. */
    private fun stored(date: String) = server.agent("agent-token-7").getAsJsonObject("availability")
            ?.getAsJsonArray(date)?.map { it.asJsonObject["available_status"].asInt }

    /**
     * Leaves through the toolbar's left icon. The intent returned is null when the screen set no
     * result.
     */
    private fun result(): Intent? {
        view<View>(R.id.ivToolbarLeft).performClick()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).resultIntent
    }

    private fun answerDialog(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun editedSlotsAreSavedAndTheChangedDayReturned() {
        open(busy = true)
        assertEquals("10 Mar 2026", view<TextView>(R.id.tvTitle).text.toString())
        // The untouched day shows unavailable until 08:00, available after that, and busy at slot
        // 20.
        assertEquals(colorsOf(loaded(false, true)), shownColors())
        cell(0).performClick()
        cell(30).performClick()
        // Tapping the busy slot changes nothing, and it stays 2 in what is saved.
        cell(busySlot).performClick()
        assertEquals(ContextCompat.getColor(context, R.color.slot_unavailable_selected), shownColors()[0])
        assertEquals(ContextCompat.getColor(context, R.color.slot_available_selected), shownColors()[30])
        assertEquals(View.VISIBLE, view<View>(R.id.llSaveReset).visibility)

        view<View>(R.id.btnSave).performClick()
        waitFor { view<View>(R.id.llSaveReset).visibility == View.GONE }
        // Slot 0 flips from unavailable to available, and slot 30 flips the other way.
        val saved = loaded(false, true).toMutableList().apply { this[0] = 0; this[30] = 1 }
        // The server holds 47 statuses without the busy slot, so the comparison drops slot 20.
        assertEquals(saved.filterIndexed { i, _ -> i != busySlot }, stored(tuesday))
        assertEquals(colorsOf(saved), shownColors())

        val data = result()!!
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(saved, (data.getSerializableExtra(Day::class.java.name) as Day).getSlots().map { it.availableStatus })
        // The default of true means the activity must put false explicitly.
        assertFalse(data.getBooleanExtra("reload_availability", true))
    }

    @Test
    fun switchingOffADayWithBusySlotsAsksFirst() {
        open(busy = true)
        val switch = view<SwitchCompat>(R.id.switchAvailablity)
        switch.performClick()
        assertEquals("You are marking this day unavailable, but you have a few accepted Tasks pending!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Declining leaves the switch on and sends nothing.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(switch.isChecked)
        assertNull(stored(tuesday))

        switch.performClick()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { activity.isFinishing }
        // Accepting finishes the screen with all 47 sent slots unavailable.
        assertEquals(List(47) { 1 }, stored(tuesday))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("reload_availability", false))
    }

    @Test
    fun aDayBlockedWhenLoadedIsMadeAvailableAtOnceWhenSwitchedOn() {
        open(blocked = true, busy = true)
        assertEquals(View.VISIBLE, view<View>(R.id.rlOverlay).visibility)
        assertEquals("Unavailable", view<TextView>(R.id.tvFullDayAvailability).text.toString())

        // Switching a blocked day on saves at once, with no save button. Every sent slot becomes
        // available, and the busy slot keeps its colour.
        view<SwitchCompat>(R.id.switchAvailablity).performClick()
        assertEquals(View.GONE, view<View>(R.id.rlOverlay).visibility)
        waitFor { activity.isAvailabilityChanged }
        assertEquals(List(47) { 0 }, stored(tuesday))
        assertEquals(colorsOf(loaded(false, true).map { if (it == 2) 2 else 0 }), shownColors())
        assertTrue(result()!!.getBooleanExtra("reload_availability", false))
    }

    @Test
    fun resetRestoresTheLoadedSlots() {
        open()
        cell(0).performClick()
        cell(30).performClick()
        view<View>(R.id.btnReset).performClick()
        assertEquals(colorsOf(loaded(false, false)), shownColors())
        assertEquals(View.GONE, view<View>(R.id.llSaveReset).visibility)
        // Reset leaves nothing to return, so no result intent is set.
        assertNull(result())
    }

    @Test
    fun repeatCopiesTheDayToThePickedDatesEveryWeek() {
        open()
        cell(30).performClick()
        view<View>(R.id.rlRepeat).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(listOf("Monday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"),
                List(dialog.listView.adapter.count) { dialog.listView.adapter.getItem(it).toString() })
        // Positions 1 and 3 are Wednesday and Friday in the list checked above.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.listView.performItemClick(null, 3, 3)
        (shadowOf(dialog).view as CheckBox).isChecked = true
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Repeat every week on Wednesday, Friday", view<TextView>(R.id.tvRepeat).text.toString())

        view<View>(R.id.btnSave).performClick()
        waitFor { activity.isAvailabilityChanged }
        val saved = stored(tuesday)
        // Wednesday 11 and Friday 13 get the same statuses as Tuesday. Thursday 12 was not picked
        // and stays empty.
        assertEquals(saved, stored("2026-03-11T00:00:00.000Z"))
        assertEquals(saved, stored("2026-03-13T00:00:00.000Z"))
        assertNull(stored("2026-03-12T00:00:00.000Z"))
        assertEquals(setOf("WEDNESDAY", "FRIDAY"), server.agent("agent-token-7").getAsJsonObject("weekly_availability").keySet())
        assertTrue(result()!!.getBooleanExtra("reload_availability", false))
    }
}
