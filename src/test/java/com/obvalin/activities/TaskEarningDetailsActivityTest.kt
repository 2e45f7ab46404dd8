/*
 * Robolectric tests that open TaskEarningDetailsActivity with different intent extras and check
 * what it shows, what it starts and what it returns. Each test builds a fresh screen with open()
 * and reads its views through the text() and visibility() helpers. One test hands a report in the
 * intent and follows the earning-details click into EarningDetailsActivity. Another hands only
 * fleet info and waits for the report to come from the stub server. The rest cover rating before
 * continuing, a screen opened with no extras, and a taxi task that goes home.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.material.R as MaterialR
import com.google.gson.Gson
import com.obvalin.AppTest
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.utility.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskEarningDetailsActivityTest : AppTest() {

    /**
     * Runs the full setup() lifecycle (create, start, resume) on the given intent and returns the
     * live activity, so each test starts from a freshly shown screen.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(TaskEarningDetailsActivity::class.java, intent).setup().get()

    /**
     * Converts the TextView's CharSequence to a String so assertEquals compares plain text.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun showsTheHandedReportAndListsItsEarning() {
        // The report comes from JSON through Gson, so the keys follow its serialized names: one
        // formula field and an empty customer list.
        val report = Gson().fromJson("""{"total_distance": "4.2 km", "total_duration": "25 min",
            "formula_fields": [{"name": "Base fare", "value": "8.00"}], "customer_formula_fields": []}""", JobEarningsReport::class.java)
        // The report is keyed by JobEarningsReport's class name, and the screen finds it there, as
        // the distance and duration checks show.
        val screen = open(Intent().putExtra(JobEarningsReport::class.java.name, report).putExtra("job_id", "101"))
        assertEquals("You have completed Task 101", screen.text(R.id.tvTaskId))
        assertEquals("4.2 km", screen.text(R.id.tvTotalDistance))
        assertEquals("25 min", screen.text(R.id.tvTotalDuration))
        // When a report is handed in, the pricing link stays hidden. Compare the fetch test, where
        // it becomes visible.
        assertEquals(View.GONE, screen.visibility(R.id.tvShowPricingDetails))

        screen.findViewById<View>(R.id.tvShowEarningDetails).performClick()
        // The click starts EarningDetailsActivity for a result with request code 535. That
        // activity is then built from the same intent to check that the report travelled with it.
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(535, started.requestCode)
        val details = Robolectric.buildActivity(EarningDetailsActivity::class.java, started.intent).setup().get()
        assertEquals("Earning details", details.text(R.id.tvDetailsTitle))
        // Each formula field becomes one list row, formatted as "name: value".
        assertEquals("Base fare: 8.00", details.findViewById<ListView>(R.id.lvFormulaFields).adapter.getItem(0))
    }

    @Test
    fun fetchesTheReportWhenNoneIsHandedAndEarningsAreOn() {
        // Reuses the fleet info already stored in Prefs and passes it under FleetInfo's class
        // name.
        val fleetInfo = Prefs.with(context).getObject("fleet_info", FleetInfo::class.java)
        val screen = open(Intent().putExtra(FleetInfo::class.java.name, fleetInfo).putExtra("job_id", "101"))
        // The report arrives asynchronously. Once the pricing link is visible, distance and
        // duration hold the server's values, which match the first test's.
        waitFor { screen.visibility(R.id.tvShowPricingDetails) == View.VISIBLE }
        assertEquals("4.2 km", screen.text(R.id.tvTotalDistance))
        assertEquals("25 min", screen.text(R.id.tvTotalDuration))
        assertEquals(View.VISIBLE, screen.visibility(R.id.tvShowEarningDetails))
    }

    @Test
    fun asksForARatingThenSendsItAndReturnsIt() {
        // Enables rating and comments and sets change_rating and is_next_task_available. The last
        // two are expected back in the result.
        val screen = open(Intent().putExtra("job_id", "102").putExtra("is_rating_and_comment_enable", true)
                .putExtra("is_admin_task", true).putExtra("change_rating", true).putExtra("is_next_task_available", true))
        screen.findViewById<View>(R.id.btnContinue).performClick()
        // The snackbar is posted rather than shown at once, so the test waits until its text view
        // exists before reading it.
        waitFor { screen.findViewById<TextView>(MaterialR.id.snackbar_text) != null }
        assertEquals("Please rate the customer to continue", screen.text(MaterialR.id.snackbar_text))
        assertFalse(screen.isFinishing)

        screen.findViewById<RatingBar>(R.id.rbUserRating).rating = 4f
        screen.findViewById<View>(R.id.btnContinue).performClick()
        waitFor { screen.isFinishing }
        // The rating of 4 reached the server's record for job 102 before the screen finished.
        assertEquals(4f, server.data.getAsJsonArray("jobs").map { it.asJsonObject }.first { it["job_id"].asString == "102" }["customer_rating"].asFloat)
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(4f, result.getFloatExtra("customer_rating", 0f))
        // is_next_task_available is echoed back to the caller alongside the rating.
        assertTrue(result.getBooleanExtra("is_next_task_available", false))
    }

    @Test
    fun opensWithoutExtrasWithTheRatingFixed() {
        val screen = open(Intent())
        // With no extras, the rating bar is indicator-only, so the user cannot change it.
        assertTrue(screen.findViewById<RatingBar>(R.id.rbUserRating).isIndicator)
    }

    @Test
    fun taxiTaskGoesHomeOnContinue() {
        val screen = open(Intent().putExtra("job_id", "103").putExtra("is_taxi_task", true))
        screen.findViewById<View>(R.id.btnContinue).performClick()
        // A taxi task skips rating. Continue starts HomeActivity, finishes this screen, and
        // takeHomeRefresh() then returns true.
        assertEquals(HomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        assertTrue(AppManager.getInstance().takeHomeRefresh())
    }
}
