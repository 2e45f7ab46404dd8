/*
 * Builds a RecyclerView in code whose adapter reads the EarningsActivity's own lists at every
 * bind, so the fragment keeps no copy of the data. The "hourly" argument picks which list a tab
 * shows. After the screen appends a page, refresh() redraws from those lists. Each scroll first
 * hands this tab's layout manager to the screen and then forwards the scroll, so the screen
 * measures the tab actually being scrolled.
 */
package com.obvalin.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EarningsActivity
import com.obvalin.appdata.Restring
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

import java.util.Locale

/**
 * A tab of the earnings screen: the screen's tasks, or its days of hourly earnings. Its scrolls go
 * to the screen, which loads the next page at the end of the list.
 */
class EarningListFragment : Fragment() {
    /**
     * Stays null until the view is created, so an earlier refresh() does nothing.
     */
    private var list: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws if the fragment is hosted by any other activity.
        val screen = requireActivity() as EarningsActivity
        val layoutManager = LinearLayoutManager(context)
        list = RecyclerView(requireContext()).apply {
            this.layoutManager = layoutManager
            adapter = Rows(screen, requireArguments().getBoolean(HOURLY))
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // This is set on every scroll because each tab has its own layout manager
                    // while the screen keeps just one.
                    screen.setLinearLayoutManager(layoutManager)
                    screen.onScrolled(recyclerView, dx, dy)
                }
            })
        }
        return list!!
    }

    fun refresh() {
        list?.adapter?.notifyDataSetChanged()
    }

    private class Rows(private val screen: EarningsActivity, private val hourly: Boolean) :
            RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The count is read live, so rows follow pages the screen adds, once refresh() is called.
         */
        override fun getItemCount() = if (hourly) screen.hourlyEarningData.size else screen.weekTaskList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_earning, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            val title: String
            val detail: String
            val earning: Double
            if (hourly) {
                val day = screen.hourlyEarningData[position]
                // Turns the stored "yyyy-MM-dd" date into a short weekday, day and month label.
                title = day(day.date)
                detail = Restring.getString(screen, R.string.hours_worked).format(day.hours)
                earning = day.earning
            } else {
                val task = screen.weekTaskList[position]
                // The task_number string is a format pattern that receives the job id.
                title = Restring.getString(screen, R.string.task_number).format(task.jobId)
                detail = day(task.date) + ", " + task.time
                earning = task.earning
            }
            view.findViewById<TextView>(R.id.tvEarningTitle).text = title
            view.findViewById<TextView>(R.id.tvEarningDetail).text = detail
            view.findViewById<TextView>(R.id.tvEarningAmount).text = Utils.convertToTwoDecimal(earning.toString())
        }

        private fun day(date: String) = DateUtils.getInstance().parseDateAs(date, "yyyy-MM-dd", "EEE d MMM", Locale.ENGLISH)
    }

    companion object {
        private const val HOURLY = "hourly"

        /**
         * The flag is kept in the arguments bundle so it survives the system recreating the
         * fragment.
         */
        fun newInstance(hourly: Boolean) = EarningListFragment().apply { arguments = Bundle().apply { putBoolean(HOURLY, hourly) } }
    }
}
