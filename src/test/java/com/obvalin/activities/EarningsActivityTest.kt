/*
 * Drives the earnings screen against the stub server. Each test writes job or hourly records,
 * placed by how many days they lie before today. It then opens the activity with its task and
 * hourly flags and waits in settle until loading ends and the bars have animated. Helpers read the
 * seven day bars, the four axis labels, the total and the rows of the ViewPager's list fragments.
 * The tests check these across week arrows, day taps, paging and tab switches.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obvalin.AppTest
import com.obvalin.R
import com.obvalin.utility.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EarningsActivityTest : AppTest() {
    /**
     * This is the Monday of the current Monday-to-Sunday week, so on a Sunday it lies six days
     * back.
     */
    private val monday = LocalDate.now().with(DayOfWeek.MONDAY)
    private lateinit var screen: EarningsActivity

    /** The stored jobs and hourly records are replaced by the test's own. */
    @Before
    fun clearEarnings() {
        server.data.add("jobs", JsonArray())
        server.data.add("hourly", JsonArray())
    }

    /**
     * Days are sent as a count back from today, so future days go negative: Monday plus three,
     * seen on a Monday, is -3. Extra fields are stored as JSON strings, so status 2 becomes "2".
     */
    private fun record(kind: String, day: LocalDate, earning: Double, vararg fields: Pair<String, Any>) {
        val record = JsonObject()
        record.addProperty("fleet_id", 7)
        record.addProperty("days_ago", ChronoUnit.DAYS.between(day, LocalDate.now()))
        record.addProperty("earning", earning)
        for ((name, value) in fields) record.addProperty(name, value.toString())
        server.data.getAsJsonArray(kind).add(record)
    }

    /**
     * The time is the id modulo 24 as an hour, so job 101 gets "05:00". Status 2 is the default,
     * and the first test expects status 1 jobs to be left out.
     */
    private fun job(id: Int, day: LocalDate, earning: Double, status: Int = 2) =
            record("jobs", day, earning, "job_id" to id, "time" to "%02d:00".format(id % 24), "job_status" to status)

    private fun open(task: Boolean = true, hourly: Boolean = false) {
        val intent = Intent(context, EarningsActivity::class.java)
                .putExtra("isTaskEarningsEnable", task).putExtra("isAgentHourlyEarningAddonEnabled", hourly)
        screen = Robolectric.buildActivity(EarningsActivity::class.java, intent).setup().get()
        settle()
    }

    /** Waits for the screen's load to end, then lets the bars grow. */
    private fun settle() {
        waitFor { !screen.loading && text(R.id.tvTotalEarnings).isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The window must accept touches again once the load is done, so no test taps a screen
        // still flagged untouchable.
        assertEquals(0, screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private fun view(id: Int) = screen.findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun tap(id: Int) {
        view(id).performClick()
        settle()
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". The page's
     * root view is its RecyclerView, and !! fails if the tab was never created.
     */
    private fun list(tab: Int) = screen.supportFragmentManager
            .findFragmentByTag("android:switcher:${R.id.viewPager}:$tab")!!.view as RecyclerView

    /**
     * Idles first so pending layout runs. Only rows attached to the RecyclerView are read, which
     * is why the paging test counts adapter items instead.
     */
    private fun rows(tab: Int = 0) = list(tab).let { rv ->
        shadowOf(Looper.getMainLooper()).idle()
        (0 until rv.childCount).map { (rv.getChildAt(it).findViewById<TextView>(R.id.tvEarningTitle)).text.toString() }
    }

    /**
     * There is one label per weekday, Monday first. A hidden label reads as an empty string, so
     * days without earnings show "".
     */
    private fun barValues() = listOf(R.id.tvBarValue0, R.id.tvBarValue1, R.id.tvBarValue2, R.id.tvBarValue3,
            R.id.tvBarValue4, R.id.tvBarValue5, R.id.tvBarValue6).map { if (view(it).visibility == View.VISIBLE) text(it) else "" }

    private fun ranges() = listOf(R.id.tvBarRange1, R.id.tvBarRange2, R.id.tvBarRange3, R.id.tvBarRange4).map { text(it) }

    /**
     * For example, a Monday of 9 Mar gives "9 Mar - 15 Mar".
     */
    private fun week(day: LocalDate) = day.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)) + " - " +
            day.plusDays(6).format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))

    @Test
    fun showsThisWeeksBarsAndTotalAndAnswersOkOnBack() {
        // Monday's 20 and 10 make the 30.0 bar, and Thursday's 60 is the tallest. The status 1
        // job's 99 and last Sunday's 7 are excluded, so the total is 30 + 60 = 90.
        job(101, monday, 20.0)
        job(102, monday, 10.0)
        job(103, monday.plusDays(3), 60.0)
        job(104, monday.plusDays(3), 99.0, status = 1)
        job(105, monday.minusDays(1), 7.0)
        open()

        assertEquals(View.GONE, view(R.id.shimmer_view_container).visibility)
        assertEquals(View.VISIBLE, view(R.id.coordinator_layout_earnings).visibility)
        assertEquals(View.GONE, view(R.id.tabLayout).visibility)
        assertEquals(week(monday), text(R.id.tvCurrentWeek))
        assertEquals("Mon " + monday.dayOfMonth, text(R.id.tvBarDate0))
        assertEquals(listOf("30.0", "", "", "60.0", "", "", ""), barValues())
        // The largest day, 60, sets four axis steps of 15. The full bar is 147dp, so Monday's 30
        // gets half of it, 73.5dp.
        assertEquals(listOf("15", "30", "45", "60"), ranges())
        assertEquals(Utils.dpToPx(context, 147f), view(R.id.vBar3).height)
        assertEquals(Utils.dpToPx(context, 73.5f), view(R.id.vBar0).height)
        assertEquals("90.00", text(R.id.tvTotalEarnings))
        assertEquals(listOf("Task #101", "Task #102", "Task #103"), rows())

        view(R.id.iBack).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun weekArrowsLoadThePreviousAndNextWeek() {
        job(101, monday, 12.0)
        job(102, monday.minusDays(7), 8.0)
        job(103, monday.minusDays(1), 4.0)
        open()

        // The previous week holds job 102 on its Monday and job 103 on its Sunday, so its total is
        // 8 + 4 = 12.
        tap(R.id.tvPreWeek)
        assertEquals(week(monday.minusDays(7)), text(R.id.tvCurrentWeek))
        assertEquals(listOf("8.0", "", "", "", "", "", "4.0"), barValues())
        assertEquals("12.00", text(R.id.tvTotalEarnings))
        assertEquals(listOf("Task #102", "Task #103"), rows())

        tap(R.id.tvNextWeek)
        assertEquals(week(monday), text(R.id.tvCurrentWeek))
        assertEquals("12.00", text(R.id.tvTotalEarnings))
        assertEquals(listOf("Task #101"), rows())

        // A week with no jobs swaps the earnings layout for the empty frame, but the week label
        // still moves on.
        tap(R.id.tvNextWeek)
        assertEquals(View.VISIBLE, view(R.id.frameNoTask).visibility)
        assertEquals(View.GONE, view(R.id.coordinator_layout_earnings).visibility)
        assertEquals(week(monday.plusDays(7)), text(R.id.tvCurrentWeek))
    }

    @Test
    fun tappingADayShowsThatDayAndTappingItAgainTheWeek() {
        job(101, monday, 5.0)
        job(102, monday.plusDays(2), 7.0)
        job(103, monday.plusDays(2), 3.0)
        open()

        // Wednesday's bar narrows the rows and the total to 7 + 3 = 10, while the bars keep
        // showing the whole week.
        tap(R.id.llBar2)
        assertEquals(listOf("Task #102", "Task #103"), rows())
        assertEquals("10.00", text(R.id.tvTotalEarnings))
        assertEquals(listOf("5.0", "", "10.0", "", "", "", ""), barValues())

        tap(R.id.llBar2)
        assertEquals(listOf("Task #101", "Task #102", "Task #103"), rows())
        assertEquals("15.00", text(R.id.tvTotalEarnings))
    }

    @Test
    fun scrollingToTheEndLoadsPagesUntilNoneRemain() {
        // Fourteen jobs of 1.0 each are spread over the week by id modulo 7, so job 101 falls on
        // Thursday.
        for (id in 101..114) job(id, monday.plusDays((id % 7).toLong()), 1.0)
        open(hourly = true)

        val seen = mutableListOf<Int>()
        repeat(3) {
            seen.add(list(0).adapter!!.itemCount)
            // switching tabs keeps the paging where it was
            (view(R.id.tabLayout) as TabLayout).apply { getTabAt(1)!!.select(); getTabAt(0)!!.select() }
            list(0).scrollBy(0, 5000)
            settle()
        }
        // The count is read before each scroll, and each scroll to the end loads one more page: 6,
        // then 12, then the last 2 for 14.
        assertEquals(listOf(6, 12, 14), seen)
        assertEquals("14.00", text(R.id.tvTotalEarnings))

        // With no pages left, the end of the list asks for nothing: a job added now does not appear.
        job(115, monday, 1.0)
        // Scrolling up first lets the next scroll down reach the list's end again.
        list(0).scrollBy(0, -5000)
        list(0).scrollBy(0, 5000)
        settle()
        assertEquals(14, list(0).adapter!!.itemCount)
    }

    @Test
    fun smallEarningsKeepTheAxisAtFiveAStep() {
        job(101, monday.plusDays(1), 8.0)
        open()
        assertEquals(listOf("5", "10", "15", "20"), ranges())
        // the bar is drawn against the same axis: 8 of its 20
        assertEquals(Utils.dpToPx(context, 147f * 8 / 20), view(R.id.vBar1).layoutParams.height)
    }

    @Test
    fun tabsShowTaskAndHourlyEarnings() {
        job(101, monday, 10.0)
        // Hours are stored as strings such as "4.0". On the hourly tab, Monday earns 40 and Friday
        // earns 30.
        record("hourly", monday, 40.0, "hours" to 4.0)
        record("hourly", monday.plusDays(4), 30.0, "hours" to 3.0)
        open(hourly = true)

        val tabs = view(R.id.tabLayout) as TabLayout
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(listOf("Task earnings", "Hourly earnings"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf("10.0", "", "", "", "", "", ""), barValues())
        // The task tab's axis runs to 40, the hourly tab's largest day, not to the task tab's own
        // 10.
        assertEquals(listOf("10", "20", "30", "40"), ranges())
        assertEquals("10.00", text(R.id.tvTotalEarnings))

        tabs.getTabAt(1)!!.select()
        settle()
        assertEquals(listOf("40.0", "", "", "", "30.0", "", ""), barValues())
        assertEquals("70.00", text(R.id.tvTotalEarnings))
        // The hourly list has seven rows, one per weekday, even though only two days hold records.
        // The first row's title is the date in "Mon d MMM" form.
        assertEquals(7, list(1).adapter!!.itemCount)
        assertEquals("Mon " + monday.dayOfMonth + " " + monday.format(DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH)), rows(1)[0])

        tabs.getTabAt(0)!!.select()
        settle()
        assertEquals(listOf("10.0", "", "", "", "", "", ""), barValues())
        assertEquals("10.00", text(R.id.tvTotalEarnings))
    }
}
