package com.obvalin.activities

import android.app.Activity
import android.view.View
import android.view.WindowManager

import com.obvalin.model.earnings.WeeklyJobReport
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils

import java.util.Locale

/**
 * Handles the report that getWeekData asked for (date and numberOfDays): a week's answer fills the
 * bars, dates and axis range; every answer sets the totals, adds its page of tasks and moves offset
 * to the next page (-1 when none remain). Success or failure ends the load.
 */
class WeekDataCallback(activity: Activity, private val date: String, private val numberOfDays: Int,
                       private val updateGraph: Int, private val earningsActivity: EarningsActivity,
                       loading: Boolean, showToastErrorMessage: Boolean) :
        ResponseResolver<CommonResponse>(activity, loading, showToastErrorMessage) {

    override fun success(commonResponse: CommonResponse) {
        val report = commonResponse.toResponseModel(WeeklyJobReport::class.java)
        with(earningsActivity) {
            // The load ends first, so the shimmer stops and touches return before anything is
            // drawn.
            endLoad()
            currentMondayDate = DateUtils.getInstance().getMondayDate(date)
            taskWeekEarning = report.totalEarning.toString()
            week_hourly_earnings = report.totalHourlyEarning
            // Any other numberOfDays leaves the bars, dates and axis range as they were.
            if (numberOfDays == 7) {
                weekReportList = report.weekReport
                barValueList.clear()
                report.weekReport.forEachIndexed { i, day ->
                    barValueList.add(day.earning)
                    // barDateList needs a view for every day the report returns.
                    barDateList[i].text = format(day.date, "EEE d")
                }
                tvCurrentWeek.text = format(report.weekReport.first().date, "d MMM") + " - " + format(report.weekReport.last().date, "d MMM")
                tvCurrentMonth.text = format(report.weekReport.first().date, "MMMM yyyy")
                // The axis fits the highest bar of the series the tabs can show.
                val shown = (if (isTaskEarningsEnable) barValueList else listOf()) +
                        (if (isAgentHourlyEarningAddonEnabled || !isTaskEarningsEnable) report.hourlyEarnings.map { it.earning } else listOf())
                // A quarter of the highest value: a top of 200.0 gives 50.0; no values give 0.0.
                range = (shown.maxOrNull() ?: 0.0) / 4
                setRange(range)
            }
            // Hourly earnings are per day, so only the first page brings them.
            if (offset == 0) hourlyEarningData.addAll(report.hourlyEarnings)
            weekTaskList.addAll(report.tasks)
            // The empty state shows only for a week with no tasks and no hourly earnings.
            val empty = numberOfDays == 7 && weekTaskList.isEmpty() && week_hourly_earnings == 0.0
            layoutEarnings.visibility = if (empty) View.GONE else View.VISIBLE
            frameNoTask.visibility = if (empty) View.VISIBLE else View.GONE
            graphUpdateAccordingToPager(updateGraph)
            // offset moves by the tasks received: offset 20 with 10 tasks gives 30. -1 marks that
            // no pages remain.
            offset = if (report.hasMore()) offset + report.tasks.size else -1
            adapter.refreshData()
        }
    }

    override fun failure(error: APIError<*>) {
        earningsActivity.endLoad()
    }

    private fun EarningsActivity.endLoad() {
        loading = false
        // Clears the flag that makes the window ignore touches.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        shimmerFrameLayout.stopShimmerAnimation()
        shimmerFrameLayout.visibility = View.GONE
    }

    private fun format(day: String, pattern: String) =
            DateUtils.getInstance().parseDateAs(day, "yyyy-MM-dd", pattern, Locale.ENGLISH)
}
