/*
 * Shows a seven-day earnings bar chart above a tabbed pager and loads its data a week, or one day,
 * at a time. onCreate reads two feature flags, binds the views and requests the current week
 * through getWeekData. getWeekData sends the start date, paging offset and day count, and hands
 * the reply to a WeekDataCallback. Week arrows, bar taps and page changes each reset shared state
 * (offset, range, barValueList, the task and hourly lists, view tags) before a new request.
 * graphUpdateAccordingToPager draws bars scaled by range and sets the total, while the loading
 * flag holds off overlapping taps and scroll paging.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.obvalin.R
import com.obvalin.adapter.EarningTabAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.model.earnings.WeekReport
import com.obvalin.model.earnings.WeekTask
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.min

/**
 * Implements View.OnClickListener so that one onClick handles the back button, both week arrows
 * and all seven bar containers, which onCreate registers together through
 * Utils.setOnClickListener.
 */
class EarningsActivity : BaseActivity(), View.OnClickListener {

    private lateinit var viewPager: ViewPager
    /**
     * iBack is a view id: onCreate looks up the back button with it and onClick matches it as its
     * first case.
     */
    @IdRes
    private val iBack = R.id.iBack

    /**
     * Weekly hourly total shown in tvTotalEarnings whenever the hourly chart is active; this class
     * only reads it, and being internal it can be assigned from elsewhere in the module.
     */
    internal var week_hourly_earnings = 0.0
    internal var taskWeekEarning = "0.0"
    /**
     * Both flags come from the intent extras and default to false; they pick the bar colors, the
     * data source of page 0 and whether the tabs are shown.
     */
    var isAgentHourlyEarningAddonEnabled = false
    var isTaskEarningsEnable = false
    internal lateinit var tvCurrentWeek: TextView
    internal lateinit var tvCurrentMonth: TextView
    private lateinit var tvTotalEarnings: TextView
    private lateinit var taskEarningHintTV: TextView
    private lateinit var hourlyEarningHintTV: TextView
    /**
     * barValueList holds one value per bar for setValue, which reads indices 0 to 6; barDateList
     * holds tvBarDate0 to tvBarDate6 in that order.
     */
    internal lateinit var barValueList: ArrayList<Double>
    internal lateinit var barDateList: ArrayList<TextView>
    /**
     * Axis step for the chart: getHeight treats 4 × range as the full bar height. Every reload
     * sets it to 0.0, and setRange stores at least 5.
     */
    internal var range = 0.0
    private lateinit var tvPreWeek: ImageView
    private lateinit var tvNextWeek: ImageView

    /**
     * The task and hourly lists are cleared before each new week or day request; setHourlyValue
     * draws its bars from hourlyEarningData.
     */
    internal val weekTaskList = ArrayList<WeekTask>()
    internal val hourlyEarningData = ArrayList<HourlyEarningData>()
    internal var weekReportList: List<WeekReport> = ArrayList()
    private lateinit var vBar0: View
    private lateinit var vBar1: View
    private lateinit var vBar2: View
    private lateinit var vBar3: View
    private lateinit var vBar4: View
    private lateinit var vBar5: View
    private lateinit var vBar6: View
    private lateinit var tvBarDate0: TextView
    private lateinit var tvBarDate1: TextView
    private lateinit var tvBarDate2: TextView
    private lateinit var tvBarDate3: TextView
    private lateinit var tvBarDate4: TextView
    private lateinit var tvBarDate5: TextView
    private lateinit var tvBarDate6: TextView
    private lateinit var tvBarRange1: TextView
    private lateinit var tvBarRange2: TextView
    private lateinit var tvBarRange3: TextView
    private lateinit var tvBarRange4: TextView
    private lateinit var tvBarValue0: TextView
    private lateinit var tvBarValue1: TextView
    private lateinit var tvBarValue2: TextView
    private lateinit var tvBarValue3: TextView
    private lateinit var tvBarValue4: TextView
    private lateinit var tvBarValue5: TextView
    private lateinit var tvBarValue6: TextView

    private lateinit var tvTimeBarValue0: TextView
    private lateinit var tvTimeBarValue1: TextView
    private lateinit var tvTimeBarValue2: TextView
    private lateinit var tvTimeBarValue3: TextView
    private lateinit var tvTimeBarValue4: TextView
    private lateinit var tvTimeBarValue5: TextView
    private lateinit var tvTimeBarValue6: TextView

    private lateinit var vTimeBar0: View
    private lateinit var vTimeBar1: View
    private lateinit var vTimeBar2: View
    private lateinit var vTimeBar3: View
    private lateinit var vTimeBar4: View
    private lateinit var vTimeBar5: View
    private lateinit var vTimeBar6: View

    private lateinit var llBar0: LinearLayout
    private lateinit var llBar1: LinearLayout
    private lateinit var llBar2: LinearLayout
    private lateinit var llBar3: LinearLayout
    private lateinit var llBar4: LinearLayout
    private lateinit var llBar5: LinearLayout
    private lateinit var llBar6: LinearLayout

    private lateinit var appBarLayout: AppBarLayout
    /**
     * Bar currently highlighted by a tap, or null when the whole week is shown; its tag is 1 while
     * it is selected.
     */
    private var selectedView: View? = null
    /**
     * Paging offset sent with every request. Each fresh week or day load sets it to 0 first, and a
     * value of -1 stops onScrolled from asking for more.
     */
    internal var offset: Int = 0
    /**
     * Set to true before a request starts; while it is true, bar taps in updateList and paging in
     * onScrolled are ignored. This class only ever sets it to true.
     */
    internal var loading: Boolean = false
    internal lateinit var frameNoTask: FrameLayout
    internal lateinit var layoutEarnings: CoordinatorLayout
    /**
     * Start date of the shown week, in the pattern that getSelectedDate parses; when it is empty,
     * loads fall back to the Monday of today's date from DateUtils.
     */
    internal var currentMondayDate = ""
    /**
     * Day chosen by the last bar tap, as built by getSelectedDate; onScrolled pages with it while
     * numberOfDays is 1.
     */
    private var currentSelectedDate = ""
    internal lateinit var shimmerFrameLayout: ShimmerFrameLayout
    /**
     * 7 for a whole-week request; 1 after a single bar is selected while the week start is known.
     */
    private var numberOfDays = 7
    internal lateinit var adapter: EarningTabAdapter


    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Scroll counters refreshed by onScrolled from linearLayoutManager on each downward scroll.
     */
    private var visibleItemCount: Int = 0

    private var totalItemCount: Int = 0

    private var pastVisibleItems: Int = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earnings)
        // The flags are read before initId, because initId hands both to EarningTabAdapter and
        // decides tab visibility from them.
        if (intent.extras != null) {
            isAgentHourlyEarningAddonEnabled = intent.extras!!.getBoolean("isAgentHourlyEarningAddonEnabled", false)
            isTaskEarningsEnable = intent.extras!!.getBoolean("isTaskEarningsEnable", false)
        }
        val backButton = findViewById<LinearLayout>(iBack)
        // initId binds every lateinit view, so it has to come before initBarUi, setViewTags and
        // clearHeight, which touch those views; calling any of them first throws
        // UninitializedPropertyAccessException.
        initId()
        initBarUi()
        setViewTags()
        frameNoTask = findViewById(R.id.frameNoTask)
        val tvMsgNoData = findViewById<TextView>(R.id.tvNoTaskMessage)
        tvMsgNoData.text = Restring.getString(this, R.string.no_earnings_message)
        // The shimmer placeholder stays visible and the chart area hidden until data arrives;
        // clearHeight makes every bar start from zero height.
        shimmerFrameLayout.visibility = View.VISIBLE
        layoutEarnings.visibility = View.GONE
        clearHeight()
        numberOfDays = 7
        val dateValue = DateUtils.getInstance().getMondayDate(DateUtils.getInstance().todaysDate)
        // First load: the current week from its Monday, with offset still 0 and the graph redrawn
        // (updateGraph 1).
        getWeekData(dateValue, numberOfDays, 1)

        setStrings()
        Utils.setOnClickListener(this, backButton, tvPreWeek, tvNextWeek, llBar0, llBar1, llBar2, llBar3, llBar4, llBar5, llBar6)
    }

    /**
     * Fills three labels with strings looked up through Restring for these resource ids.
     */
    private fun setStrings() {
        findViewById<TextView>(R.id.headerTV).text = Restring.getString(this,R.string.earnings)
        findViewById<TextView>(R.id.tvTotalPayout).text = Restring.getString(this,R.string.total_payout)
        findViewById<TextView>(R.id.txv_msg_no_data_available).text = Restring.getString(this,R.string.all_clear)
    }

    /**
     * Binds every view, collects the seven date labels into barDateList and sets up the pager and
     * tabs. It runs once from onCreate, after the intent flags are read.
     */
    private fun initId() {
        barDateList = ArrayList()
        barValueList = ArrayList()
        layoutEarnings = findViewById(R.id.coordinator_layout_earnings)
        vBar0 = findViewById(R.id.vBar0)
        vBar1 = findViewById(R.id.vBar1)
        vBar2 = findViewById(R.id.vBar2)
        vBar3 = findViewById(R.id.vBar3)
        vBar4 = findViewById(R.id.vBar4)
        vBar5 = findViewById(R.id.vBar5)
        vBar6 = findViewById(R.id.vBar6)
        appBarLayout = findViewById(R.id.app_bar)
        llBar0 = findViewById(R.id.llBar0)
        llBar1 = findViewById(R.id.llBar1)
        llBar2 = findViewById(R.id.llBar2)
        llBar3 = findViewById(R.id.llBar3)
        llBar4 = findViewById(R.id.llBar4)
        llBar5 = findViewById(R.id.llBar5)
        llBar6 = findViewById(R.id.llBar6)
        tvCurrentMonth = findViewById(R.id.tvCurrentMonth)
        tvBarDate0 = findViewById(R.id.tvBarDate0)
        tvBarDate1 = findViewById(R.id.tvBarDate1)
        tvBarDate2 = findViewById(R.id.tvBarDate2)
        tvBarDate3 = findViewById(R.id.tvBarDate3)
        tvBarDate4 = findViewById(R.id.tvBarDate4)
        tvBarDate5 = findViewById(R.id.tvBarDate5)
        tvBarDate6 = findViewById(R.id.tvBarDate6)
        barDateList.add(tvBarDate0)
        barDateList.add(tvBarDate1)
        barDateList.add(tvBarDate2)
        barDateList.add(tvBarDate3)
        barDateList.add(tvBarDate4)
        barDateList.add(tvBarDate5)
        barDateList.add(tvBarDate6)

        tvBarValue0 = findViewById(R.id.tvBarValue0)
        tvBarValue1 = findViewById(R.id.tvBarValue1)
        tvBarValue2 = findViewById(R.id.tvBarValue2)
        tvBarValue3 = findViewById(R.id.tvBarValue3)
        tvBarValue4 = findViewById(R.id.tvBarValue4)
        tvBarValue5 = findViewById(R.id.tvBarValue5)
        tvBarValue6 = findViewById(R.id.tvBarValue6)

        tvBarRange1 = findViewById(R.id.tvBarRange1)
        tvBarRange2 = findViewById(R.id.tvBarRange2)
        tvBarRange3 = findViewById(R.id.tvBarRange3)
        tvBarRange4 = findViewById(R.id.tvBarRange4)

        tvPreWeek = findViewById(R.id.tvPreWeek)
        tvCurrentWeek = findViewById(R.id.tvCurrentWeek)
        tvNextWeek = findViewById(R.id.tvNextWeek)
        tvTotalEarnings = findViewById(R.id.tvTotalEarnings)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)

        tvTimeBarValue0=findViewById(R.id.tvTimeBarValue0)
        tvTimeBarValue1=findViewById(R.id.tvTimeBarValue1)
        tvTimeBarValue2=findViewById(R.id.tvTimeBarValue2)
        tvTimeBarValue3=findViewById(R.id.tvTimeBarValue3)
        tvTimeBarValue4=findViewById(R.id.tvTimeBarValue4)
        tvTimeBarValue5=findViewById(R.id.tvTimeBarValue5)
        tvTimeBarValue6=findViewById(R.id.tvTimeBarValue6)

        vTimeBar0=findViewById(R.id.vTimeBar0)
        vTimeBar1=findViewById(R.id.vTimeBar1)
        vTimeBar2=findViewById(R.id.vTimeBar2)
        vTimeBar3=findViewById(R.id.vTimeBar3)
        vTimeBar4=findViewById(R.id.vTimeBar4)
        vTimeBar5=findViewById(R.id.vTimeBar5)
        vTimeBar6=findViewById(R.id.vTimeBar6)
        taskEarningHintTV=findViewById(R.id.taskEarningHintTV)
        hourlyEarningHintTV=findViewById(R.id.hourlyEarningHintTV)
        val linHourlyEarningHint=findViewById<LinearLayout>(R.id.hourlyEarningHintLL)



        viewPager = findViewById(R.id.viewPager)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)

        // The adapter receives both flags, so they must already be set from the intent extras.
        adapter = EarningTabAdapter(this, supportFragmentManager, isAgentHourlyEarningAddonEnabled, isTaskEarningsEnable)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {


            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // On every page change the bars are cleared and recolored for the new page; with a bar
            // selected, resetBar drops the selection and reloads the whole week.
            override fun onPageSelected(position: Int) {
                barUIUpdate()
                // Copied to a local so that the null check smart-casts the mutable property.
                val selectedView = selectedView
                if (selectedView != null) {
                    resetBar(selectedView)
                } else {
                    // With no bar selected, offset is set to 0 only so that
                    // graphUpdateAccordingToPager refreshes the total. The paging offset is then
                    // put back, so onScrolled goes on loading the remaining pages.
                    val pagingOffset = offset
                    offset = 0
                    graphUpdateAccordingToPager(1)
                    offset = pagingOffset
                }

            }
        })
        tabLayout.setupWithViewPager(viewPager)

        // The tabs and the hourly hint are hidden when either flag is false, so they show only
        // when both are enabled.
        if (!isAgentHourlyEarningAddonEnabled) {
            tabLayout.visibility = View.GONE
            linHourlyEarningHint.visibility=View.GONE
        }
        if (!isTaskEarningsEnable) {
            tabLayout.visibility = View.GONE
            linHourlyEarningHint.visibility=View.GONE
        }
    }

    /**
     * Recolors all seven bars for the current page, zeroes their heights and hides their value
     * labels, leaving the time bars and date colors alone. Page 0 uses status_bar_color only when
     * task earnings are enabled; every other case uses hourly_earning_color.
     */
    private fun barUIUpdate() {
        val index = viewPager.currentItem

        val barUnselected: Int
        if (index == 0 && isTaskEarningsEnable) {
            barUnselected = ContextCompat.getColor(this, R.color.status_bar_color)
        } else {
            barUnselected = ContextCompat.getColor(this, R.color.hourly_earning_color)
        }

        vBar0.setBackgroundColor(barUnselected)
        vBar1.setBackgroundColor(barUnselected)
        vBar2.setBackgroundColor(barUnselected)
        vBar3.setBackgroundColor(barUnselected)
        vBar4.setBackgroundColor(barUnselected)
        vBar5.setBackgroundColor(barUnselected)
        vBar6.setBackgroundColor(barUnselected)
        clearHeight()
        tvBarValue0.visibility = View.INVISIBLE
        tvBarValue1.visibility = View.INVISIBLE
        tvBarValue2.visibility = View.INVISIBLE
        tvBarValue3.visibility = View.INVISIBLE
        tvBarValue4.visibility = View.INVISIBLE
        tvBarValue5.visibility = View.INVISIBLE
        tvBarValue6.visibility = View.INVISIBLE
    }

    /**
     * Restores the unselected look: bars colored for the current page as in barUIUpdate, time bars
     * in hourly_earning_color and date labels in black_50, then restarts the shimmer. It runs on
     * create and before every full-week reload, so it undoes any highlight from setBarUI and
     * onSelectBar.
     */
    private fun initBarUi() {

        val timeBarColor = ContextCompat.getColor(this, R.color.hourly_earning_color)

        val textUnselected = ContextCompat.getColor(this, R.color.black_50)

        val index = viewPager.currentItem

        val barUnselected: Int
        if (index == 0 && isTaskEarningsEnable) {
            barUnselected = ContextCompat.getColor(this, R.color.status_bar_color)
        } else {
            barUnselected = ContextCompat.getColor(this, R.color.hourly_earning_color)
        }

        vBar0.setBackgroundColor(barUnselected)
        vBar1.setBackgroundColor(barUnselected)
        vBar2.setBackgroundColor(barUnselected)
        vBar3.setBackgroundColor(barUnselected)
        vBar4.setBackgroundColor(barUnselected)
        vBar5.setBackgroundColor(barUnselected)
        vBar6.setBackgroundColor(barUnselected)

        vTimeBar0.setBackgroundColor(timeBarColor)
        vTimeBar1.setBackgroundColor(timeBarColor)
        vTimeBar2.setBackgroundColor(timeBarColor)
        vTimeBar3.setBackgroundColor(timeBarColor)
        vTimeBar4.setBackgroundColor(timeBarColor)
        vTimeBar5.setBackgroundColor(timeBarColor)
        vTimeBar6.setBackgroundColor(timeBarColor)

        tvBarDate0.setTextColor(textUnselected)
        tvBarDate1.setTextColor(textUnselected)
        tvBarDate2.setTextColor(textUnselected)
        tvBarDate3.setTextColor(textUnselected)
        tvBarDate4.setTextColor(textUnselected)
        tvBarDate5.setTextColor(textUnselected)
        tvBarDate6.setTextColor(textUnselected)

        // The shimmer loops without pause: a one-second pass with infinite restarts and a faint
        // base alpha of 0.1.
        shimmerFrameLayout.setAutoStart(false)
        shimmerFrameLayout.setDuration(1000)
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout.baseAlpha = 0.1f
        shimmerFrameLayout.startShimmerAnimation()
    }

    /**
     * vBar tags hold selection state (0 means unselected; updateList sets 1 on the tapped bar).
     * llBar tags are day indexes 0 to 6 that onSelectBar adds to the week start, so they must
     * follow the bar order.
     */
    private fun setViewTags() {

        vBar0.tag = 0
        vBar1.tag = 0
        vBar2.tag = 0
        vBar3.tag = 0
        vBar4.tag = 0
        vBar5.tag = 0
        vBar6.tag = 0

        llBar0.tag = 0
        llBar1.tag = 1
        llBar2.tag = 2
        llBar3.tag = 3
        llBar4.tag = 4
        llBar5.tag = 5
        llBar6.tag = 6
    }

    override fun onClick(v: View) {

        when (v.id) {

            iBack -> performBackAction()

            // Previous week: all per-week state (offset, tags, bar values, range, heights, both
            // lists) is reset and the shimmer shown before the request, so nothing from the old
            // week is drawn against the new one.
            R.id.tvPreWeek -> {
                loading = true
                offset = 0
                setViewTags()
                barValueList.clear()
                range = 0.0
                clearHeight()
                numberOfDays = 7
                initBarUi()
                appBarLayout.setExpanded(true)
                weekTaskList.clear()
                hourlyEarningData.clear()
                layoutEarnings.visibility = View.GONE
                frameNoTask.visibility = View.GONE
                shimmerFrameLayout.visibility = View.VISIBLE
                // With no known week start, it steps back from the Monday of today's date instead.
                if (currentMondayDate.isNotEmpty()) {
                    getWeekData(DateUtils.getInstance().getPreSevenDate(currentMondayDate), numberOfDays, 1)
                } else {
                    getWeekData(DateUtils.getInstance().getPreSevenDate(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().todaysDate)), numberOfDays, 1)
                }
            }

            // Next week: the same resets as the previous-week case, with the start date taken from
            // getPostSevenDate.
            R.id.tvNextWeek -> {
                offset = 0
                setViewTags()
                numberOfDays = 7
                loading = true
                barValueList.clear()
                range = 0.0
                appBarLayout.setExpanded(true)
                initBarUi()
                clearHeight()
                weekTaskList.clear()
                hourlyEarningData.clear()
                frameNoTask.visibility = View.GONE
                layoutEarnings.visibility = View.GONE
                shimmerFrameLayout.visibility = View.VISIBLE

                if (currentMondayDate.isNotEmpty()) {
                    getWeekData(DateUtils.getInstance().getPostSevenDate(currentMondayDate), numberOfDays, 1)
                } else {
                    getWeekData(DateUtils.getInstance().getPostSevenDate(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().todaysDate)), numberOfDays, 1)
                }

            }
            // Each bar container forwards to its bar view, whose tag holds the selection state.
            R.id.llBar0 -> updateList(vBar0)

            R.id.llBar1 -> updateList(vBar1)

            R.id.llBar2 -> updateList(vBar2)

            R.id.llBar3 -> updateList(vBar3)

            R.id.llBar4 -> updateList(vBar4)

            R.id.llBar5 -> updateList(vBar5)

            R.id.llBar6 -> updateList(vBar6)

        }
    }


    /**
     * Sends start_date, offset and num_of_days along with the access token, and hands the reply to
     * a WeekDataCallback built with the same date, day count and updateGraph value. offset is read
     * from the field at call time, so callers reset it first. updateGraph is 1 for week loads and
     * resets, and 0 for bar selections and paging.
     */
    private fun getWeekData(date: String,numberOfDays:Int, updateGraph: Int) {
        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(this))
        builder.add("start_date", date)
        builder.add("offset", offset)
        builder.add("num_of_days", numberOfDays)

        val apiInterface = RestClient.getApiInterface(this)

        apiInterface.getWeeklyJobReport(builder.build().map).enqueue(WeekDataCallback(this,date, numberOfDays,updateGraph, this,loading = false,showToastErrorMessage = true))
    }

    /**
     * On page 0 the chart shows task values when task earnings are enabled and hourly values
     * otherwise, and the total changes only while offset is 0. Any other page always shows hourly
     * bars and the hourly total. With updateGraph 0 the bars stay as they are and only the total
     * may change.
     */
    internal fun graphUpdateAccordingToPager(updateGraph: Int) {
        if (viewPager.currentItem == 0) {
            if (updateGraph == 1)
                if (isTaskEarningsEnable) {
                    setValue(barValueList)
                } else {
                    setHourlyValue(hourlyEarningData)
                }
            if (offset == 0) {
                if (isTaskEarningsEnable) {
                    // The parsed task total is reformatted to two decimals by
                    // Utils.convertToTwoDecimal.
                    tvTotalEarnings.text = Utils.convertToTwoDecimal(taskWeekEarning.toDouble().toString())
                } else {
                    tvTotalEarnings.text = Utils.convertToTwoDecimal(week_hourly_earnings.toString())
                }
            }
        } else {
            if (updateGraph == 1)
                setHourlyValue(hourlyEarningData)
            tvTotalEarnings.text = Utils.convertToTwoDecimal(week_hourly_earnings.toString())
        }
    }

    /**
     * Zeroes the height of all fourteen bars. Changing layoutParams.height alone does not request
     * a layout, so each view's params are assigned back to it to make the change take effect.
     */
    private fun clearHeight() {
        vBar0.layoutParams.height = 0
        vBar1.layoutParams.height = 0
        vBar2.layoutParams.height = 0
        vBar3.layoutParams.height = 0
        vBar4.layoutParams.height = 0
        vBar5.layoutParams.height = 0
        vBar6.layoutParams.height = 0

        vBar0.layoutParams = vBar0.layoutParams
        vBar1.layoutParams = vBar1.layoutParams
        vBar2.layoutParams = vBar2.layoutParams
        vBar3.layoutParams = vBar3.layoutParams
        vBar4.layoutParams = vBar4.layoutParams
        vBar5.layoutParams = vBar5.layoutParams
        vBar6.layoutParams = vBar6.layoutParams

        vTimeBar0.layoutParams.height = 0
        vTimeBar1.layoutParams.height = 0
        vTimeBar2.layoutParams.height = 0
        vTimeBar3.layoutParams.height = 0
        vTimeBar4.layoutParams.height = 0
        vTimeBar5.layoutParams.height = 0
        vTimeBar6.layoutParams.height = 0

        vTimeBar0.layoutParams = vTimeBar0.layoutParams
        vTimeBar1.layoutParams = vTimeBar1.layoutParams
        vTimeBar2.layoutParams = vTimeBar2.layoutParams
        vTimeBar3.layoutParams = vTimeBar3.layoutParams
        vTimeBar4.layoutParams = vTimeBar4.layoutParams
        vTimeBar5.layoutParams = vTimeBar5.layoutParams
        vTimeBar6.layoutParams = vTimeBar6.layoutParams
    }

    private fun updateList(view: View) {

        // Does nothing while a request is in progress, so a second tap cannot start an overlapping
        // load.
        if (!loading) {
            loading = true
            // A tag of 0 means the bar is unselected. Tapping it selects that day and sets the tag
            // to 1 (the bar selected before goes back to 0), and tapping it again resets the chart
            // to the whole week.
            if ((view.tag as Int) == 0) {
                // setBarUI starts the single-day request; the previous selection, if any, goes
                // back to tag 0 so it can be selected again later.
                setBarUI(view)
                selectedView?.tag = 0
                view.tag = 1
                selectedView = view
            } else {
                resetBar(view)
            }
        }
    }

    /**
     * Returns to the whole-week view: it clears the selection and bar state, blocks touches, and
     * reloads the current week (or today's week) for seven days with updateGraph 1.
     */
    private fun resetBar(view: View) {
        selectedView = null
        offset = 0
        loading = true
        barValueList.clear()
        range = 0.0
        clearHeight()
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches while the reload runs; this
        // class never clears it.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        view.tag = 0
        numberOfDays = 7
        initBarUi()
        weekTaskList.clear()
        hourlyEarningData.clear()
        adapter.refreshData()
        if (currentMondayDate.isNotEmpty())
            getWeekData(currentMondayDate, numberOfDays, 1)
        else
            getWeekData(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().todaysDate), numberOfDays, 1)
    }

    /**
     * Greys out every bar and time bar with bar_graph_unselected_color and resets the date label
     * colors; onSelectBar then highlights the tapped bar and requests its day.
     */
    private fun setBarUI(view: View) {
        loading = true
        @ColorInt val barUnselected = ContextCompat.getColor(this, R.color.bar_graph_unselected_color)
        @ColorInt val textUnselected = ContextCompat.getColor(this, R.color.black_50)

        vBar0.setBackgroundColor(barUnselected)
        vBar1.setBackgroundColor(barUnselected)
        vBar2.setBackgroundColor(barUnselected)
        vBar3.setBackgroundColor(barUnselected)
        vBar4.setBackgroundColor(barUnselected)
        vBar5.setBackgroundColor(barUnselected)
        vBar6.setBackgroundColor(barUnselected)

        vTimeBar0.setBackgroundColor(barUnselected)
        vTimeBar1.setBackgroundColor(barUnselected)
        vTimeBar2.setBackgroundColor(barUnselected)
        vTimeBar3.setBackgroundColor(barUnselected)
        vTimeBar4.setBackgroundColor(barUnselected)
        vTimeBar5.setBackgroundColor(barUnselected)
        vTimeBar6.setBackgroundColor(barUnselected)


        tvBarDate0.setTextColor(textUnselected)
        tvBarDate1.setTextColor(textUnselected)
        tvBarDate2.setTextColor(textUnselected)
        tvBarDate3.setTextColor(textUnselected)
        tvBarDate4.setTextColor(textUnselected)
        tvBarDate5.setTextColor(textUnselected)
        tvBarDate6.setTextColor(textUnselected)

        onSelectBar(view)

    }

    /**
     * Highlights the tapped bar, its time bar and its date label, then requests data for that
     * single day.
     */
    private fun onSelectBar(view: View) {

        val timeBarColor = ContextCompat.getColor(this, R.color.hourly_earning_color)

        val barSelected: Int
        if (viewPager.currentItem == 0 && isTaskEarningsEnable) {
            barSelected = ContextCompat.getColor(this, R.color.status_bar_color)
        } else {
            barSelected = ContextCompat.getColor(this, R.color.hourly_earning_color)
        }

        view.setBackgroundColor(barSelected)

        // Finds the matching time bar by position. The tapped bar's grandparent must be a
        // LinearLayout whose second child is a LinearLayout holding the time bar as its second
        // child. Any other nesting breaks these casts with a ClassCastException.
        val linearLayout = (view.parent.parent as LinearLayout).getChildAt(1) as LinearLayout
        val timeBar = linearLayout.getChildAt(1)

        timeBar.setBackgroundColor(timeBarColor)

        // The date label is the second child of the bar's great-grandparent, the container whose
        // tag is the day index.
        val tvTitle = (view.parent.parent.parent as LinearLayout).getChildAt(1) as TextView
        tvTitle.setTextColor(barSelected)
        offset = 0
        adapter.refreshData()
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        weekTaskList.clear()
        hourlyEarningData.clear()
        // With a known week start only the tapped day is fetched; a tag of 3 makes getSelectedDate
        // add three days to currentMondayDate. Without one, the whole current week is fetched
        // instead.
        if (currentMondayDate.isNotEmpty()) {
            numberOfDays = 1
            getWeekData(getSelectedDate(currentMondayDate, ((view.parent.parent.parent as LinearLayout).tag as Int)), numberOfDays, 0)
        } else {
            numberOfDays = 7
            getWeekData(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().todaysDate), numberOfDays, 0)
        }


    }

    /**
     * Returns RESULT_OK to the caller, then hands the exit to Transition.exit; the system back
     * button goes through the same path.
     */
    private fun performBackAction() {
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }


    /**
     * Reads indices 0 to 6 without a size check, so barValue must hold at least seven entries, in
     * the order of vBar0 to vBar6.
     */
    private fun setValue(barValue: ArrayList<Double>) {
        animate(barValue[0], vBar0, tvBarValue0)
        animate(barValue[1], vBar1, tvBarValue1)
        animate(barValue[2], vBar2, tvBarValue2)
        animate(barValue[3], vBar3, tvBarValue3)
        animate(barValue[4], vBar4, tvBarValue4)
        animate(barValue[5], vBar5, tvBarValue5)
        animate(barValue[6], vBar6, tvBarValue6)
    }

    private fun setHourlyValue(barValue: ArrayList<HourlyEarningData>) {
        // An empty list leaves the bars as they are; otherwise indices 0 to 6 are read, so a
        // non-empty list needs seven entries.
        if (barValue.size == 0)
            return
        animate(barValue[0].earning, vBar0, tvBarValue0)
        animate(barValue[1].earning, vBar1, tvBarValue1)
        animate(barValue[2].earning, vBar2, tvBarValue2)
        animate(barValue[3].earning, vBar3, tvBarValue3)
        animate(barValue[4].earning, vBar4, tvBarValue4)
        animate(barValue[5].earning, vBar5, tvBarValue5)
        animate(barValue[6].earning, vBar6, tvBarValue6)
    }


    /**
     * Shows the value label only for non-zero amounts, then animates the bar from 0 to its scaled
     * height, capped at 147 dp in pixels, after a 200 ms delay and over 500 ms. Every frame goes
     * to a BarUpdateListener made for barView.
     */
    private fun animate(targetValue: Double, barView: View, barValue: TextView) {
        if (targetValue == 0.0) {
            barValue.visibility = View.INVISIBLE
        } else {
            barValue.visibility = View.VISIBLE
            barValue.text = targetValue.toString()
        }

        val height = getHeight(targetValue)
        // Example: with range 10, an earning of 60 scales to 220.5 dp, which the cap cuts back to
        // 147 dp.
        val animation = ValueAnimator.ofInt(0, min(height, Utils.dpToPx(this, 147f)))
        animation.addUpdateListener(BarUpdateListener(barView))
        animation.startDelay = 200
        animation.duration = 500
        animation.start()
    }

    private fun animate(targetValue: Double, barView1: View, barValue1: TextView, barView2: View, barValue2: TextView) {
        if (targetValue == 0.0) {
            barView1.visibility = View.GONE
            barValue1.visibility = View.GONE
            barValue2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            barView2.layoutParams.width = Utils.dpToPx(this, 25f)
            barView2.layoutParams = barView2.layoutParams

        } else {
            barView1.visibility = View.VISIBLE
            barValue1.visibility = View.VISIBLE
            if (!isAgentHourlyEarningAddonEnabled)
                barValue1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            barValue1.text = targetValue.toString()

            barView2.layoutParams.width = Utils.dpToPx(this, 7f)
            barView2.layoutParams = barView2.layoutParams

        }


        val height = getHeight(targetValue)

        val animation = ValueAnimator.ofInt(0, min(height, Utils.dpToPx(this, 147f)))
        animation.addUpdateListener(BarUpdateListener(barView1))
        animation.startDelay = 200
        animation.duration = 500
        animation.start()

    }

    // Named apart from the range property's own setter, which has the same JVM signature.
    @JvmName("setRangeLabels")
    internal fun setRange(range: Double) {
        // Values below 5 are raised to 5. For example, 3.7 becomes 5 and the labels read 5, 10, 15
        // and 20; 12.6 stays, so the labels read 12, 24, 36 and 48 while getHeight scales against
        // 50.4.
        var r = range
        if (r < 5) {
            r = 5.0
        }
        // getHeight scales by the same floored range. The labels use it truncated but getHeight
        // uses the double, so the bars and the axis labels can differ slightly.
        this.range = r
        tvBarRange1.text = r.toInt().toString()
        tvBarRange2.text = (r.toInt() * 2).toString()
        tvBarRange3.text = (r.toInt() * 3).toString()
        tvBarRange4.text = (r.toInt() * 4).toString()
    }

    /**
     * Maps an earning onto 147 dp for 4 × range and returns pixels; zero or negative earnings give
     * height 0. Example: range 10 and earning 20 give 20 × 100 / 40 = 50 percent, and 50 × 147 /
     * 100 = 73.5 dp.
     */
    private fun getHeight(earning: Double): Int {
        var height = 0
        if (earning > 0) {
            height = Utils.dpToPx(this, ((earning * 100.0 / (4 * range)) * 147 / 100).toFloat())
        }
        return height
    }


    /**
     * Parses date with the pattern yyyy-MM-dd hh:mm aa in English, adds value days and formats it
     * back in the same pattern, so the time part is kept. If parsing fails, the result is today's
     * date from DateUtils. The result is also stored in currentSelectedDate for onScrolled.
     */
    private fun getSelectedDate(date: String, value: Int): String {
        var result = DateUtils.getInstance().todaysDate
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH)
            val d = sdf.parse(date)
            val cal = Calendar.getInstance()
            cal.time = d
            cal.add(Calendar.DATE, value)
            result = sdf.format(cal.time)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        currentSelectedDate = result
        return result
    }


    /**
     * Must be called before the first downward scroll reaches onScrolled, which reads this
     * lateinit manager.
     */
    fun setLinearLayoutManager(linearLayoutManager: LinearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager
    }

    // Loads the next page once the list is scrolled to its end
    fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        Log.v("...", "Last Item Wow !")
        // Only downward scrolls are checked. Example: 5 visible rows starting at position 15 of 20
        // give 5 + 15 >= 20, so the next page is requested.
        if (dy > 0) {
            visibleItemCount = linearLayoutManager.childCount
            totalItemCount = linearLayoutManager.itemCount
            pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition()

            if (!loading) {
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    if (offset != -1) {
                        loading = true
                        adapter.refreshData()
                        // After a bar selection the next page is for that day (numberOfDays 1);
                        // otherwise it is for the whole shown week. Both use updateGraph 0, so the
                        // bars are not redrawn.
                        if (numberOfDays == 1 && currentSelectedDate.isNotEmpty()) {
                            getWeekData(currentSelectedDate, numberOfDays, 0)
                        } else {
                            getWeekData(currentMondayDate, numberOfDays, 0)
                        }

                    }

                }
            }
        }
    }


}
