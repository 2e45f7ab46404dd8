package com.obvalin.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.obvalin.R
import com.obvalin.activities.EarningsActivity
import com.obvalin.appdata.Restring

/**
 * The earnings screen's tabs: task earnings first when they are on, then hourly earnings with the
 * add-on (or alone when task earnings are off, as the chart then shows hourly values).
 */
class EarningTabAdapter(private val activity: EarningsActivity, private val fragmentManager: FragmentManager,
                        isAgentHourlyEarningAddonEnabled: Boolean, isTaskEarningsEnable: Boolean) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * false is the task tab and true the hourly tab. At least one tab always exists, since hourly
     * shows whenever task earnings are off.
     */
    private val hourlyTabs = listOfNotNull(false.takeIf { isTaskEarningsEnable },
            true.takeIf { isAgentHourlyEarningAddonEnabled || !isTaskEarningsEnable })

    override fun getCount() = hourlyTabs.size

    override fun getItem(position: Int) = EarningListFragment.newInstance(hourlyTabs[position])

    override fun getPageTitle(position: Int): CharSequence =
            Restring.getString(activity, if (hourlyTabs[position]) R.string.hourly_earnings else R.string.task_earnings)

    /** Shows the screen's current lists in every tab. */
    fun refreshData() {
        // Every attached list fragment is refreshed, since the pager keeps more than one tab
        // alive.
        fragmentManager.fragments.forEach { (it as? EarningListFragment)?.refresh() }
    }
}
