/*
 * Shows the completion screen for a finished task, taking the earnings report, job id and rating
 * flags from the launching intent's extras, or falling back to the shared fleet info when there
 * are no extras. When no report was passed in and earnings are enabled, fetchJobReport loads it
 * from the server and fills distance and duration once it arrives. The earning and pricing links
 * appear only after checkMoneyDetails finds formula fields in the report. Back and Continue both
 * end in performBackAction, which returns the current rating and a next-task flag to the caller.
 * For admin tasks with an editable rating, Continue first uploads the rating, and isRefreshing
 * blocks a second upload while one is running.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class TaskEarningDetailsActivity : BaseActivity(), View.OnClickListener {
    private var jobEarningsReport: JobEarningsReport? = null
    /**
     * Set in onClick just before uploadUserRating and cleared on each of its outcomes (zero
     * rating, success, failure); while it is true, further Continue taps only show a wait message.
     */
    private var isRefreshing: Boolean = false
    /**
     * Read from the extras, so it is 0 when the key is absent; it is shown in the bar only when
     * rating is enabled and the task is an admin task.
     */
    private var customerRating: Float = 0f

    private var isRatingAndCommentEnable: Boolean = false
    private lateinit var rbUserRating: RatingBar
    private var isAdminTask: Boolean = false
    private var isTaxiTask: Boolean = false
    private var jobId: String? = null

    private lateinit var btnContinue: Button
    private lateinit var tvShowEarningDetails: TextView
    private lateinit var tvShowPricingDetails: TextView
    private lateinit var tvTotalDistance: TextView
    private lateinit var tvTotalDuration: TextView
    private lateinit var tvRateCustomer: TextView

    /**
     * Kept as fields so onClick can compare the clicked view's id against them.
     */
    private val iBack = R.id.ivBack
    private val iContinue = R.id.btnContinue
    private val iShowEarningDetails = R.id.tvShowEarningDetails
    private val iShowPricingDetails = R.id.tvShowPricingDetails

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_earnigs_details)
        // Used only to decide whether to fetch the report, so it stays local to onCreate.
        val fleetInfo: FleetInfo?
        val extras = intent.extras
        if (extras != null) {
            jobEarningsReport = extras.getParcelable(JobEarningsReport::class.java.name)
            fleetInfo = extras.getParcelable(FleetInfo::class.java.name)
            isTaxiTask = extras.getBoolean("is_taxi_task")
            jobId = extras.getString("job_id")
            isRatingAndCommentEnable = extras.getBoolean("is_rating_and_comment_enable")
            isAdminTask = extras.getBoolean("is_admin_task")
            customerRating = extras.getFloat("customer_rating")
        } else fleetInfo = AppManager.getInstance().fleetInfo
        findViewById<ScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
        btnContinue = findViewById(iContinue)

        rbUserRating = findViewById(R.id.rbUserRating)
        tvTotalDistance = findViewById(R.id.tvTotalDistance)
        tvTotalDuration = findViewById(R.id.tvTotalDuration)
        tvShowEarningDetails = findViewById(iShowEarningDetails)
        tvShowPricingDetails = findViewById(iShowPricingDetails)
        tvRateCustomer = findViewById(R.id.tvRateCustomer)

        val tvTaskId = findViewById<TextView>(R.id.tvTaskId)
        val tvTaskStatus = findViewById<TextView>(R.id.tvTasksCompleted)
        // English joins the task alias with the word for completed; other languages use one whole
        // string instead of joined parts.
        tvTaskStatus.text = if (appManager.isEnglishLanguage(this))
            "${appManager.callTaskas(this)} ${Restring.getString(this, R.string.completed)}"
        else
            Restring.getString(this, R.string.task_completed)

        // Three cases: a passed-in report fills distance and duration at once; no report with
        // earnings enabled starts an asynchronous fetch; otherwise checkMoneyDetails runs on a
        // null report and reveals no link.
        if (jobEarningsReport != null) {
            val report: JobEarningsReport = jobEarningsReport!!
            tvTotalDistance.text = report.total_distance
            tvTotalDuration.text = report.total_duration
            checkMoneyDetails()
        } else if (fleetInfo != null && fleetInfo.isEarningsEnable) {
            fetchJobReport()
        } else {
            checkMoneyDetails()
        }
        Utils.setOnClickListener(this, findViewById<View>(iBack), btnContinue, tvShowEarningDetails, tvShowPricingDetails)

        tvTaskId.text = if (appManager.isEnglishLanguage(this)) Restring.getString(this, R.string.you_have_completed) + " " + appManager.callTaskas(this) + " " + jobId else Restring.getString(this, R.string.you_have_completed_task) + " " + jobId

        // Only switches the bar and prompt on; it never hides them, so they keep their layout
        // visibility otherwise.
        if (isRatingAndCommentEnable && isAdminTask) {
            rbUserRating.visibility = View.VISIBLE
            rbUserRating.rating = customerRating
            tvRateCustomer.visibility = View.VISIBLE
        }

        // The rating can only be edited when the caller allows changing it
        if (intent.extras?.getBoolean("change_rating") != true) {
            // With change_rating absent or false the bar is read-only and the prompt is hidden,
            // even when the block above made it visible.
            rbUserRating.setIsIndicator(true)
            tvRateCustomer.visibility = View.GONE
        } else {
            rbUserRating.setIsIndicator(false)
        }

        setStrings()
    }

    private fun setStrings() {
        findViewById<TextView>(R.id.tvDistanceLabel).text = Restring.getString(this,R.string.distance_text)
        findViewById<TextView>(R.id.tvDurationLabel).text = Restring.getString(this,R.string.duration)
        tvRateCustomer.text = Restring.getString(this,R.string.rate_the_customer)
        btnContinue.text = Restring.getString(this,R.string.continue_text)
        tvShowEarningDetails.text = Restring.getString(this,R.string.earning_details)
        tvShowPricingDetails.text = Restring.getString(this,R.string.pricing_details)
    }


    /**
     * Only ever makes the links visible and never hides them, so calling it again after a fetch is
     * harmless; a null report changes nothing.
     */
    private fun checkMoneyDetails() {
        val report = jobEarningsReport
        if (report != null) {
            if (report.hasFormulaFields()) {
                tvShowEarningDetails.visibility = View.VISIBLE
            }
            if (report.hasCustomerFormulaFields()) {
                tvShowPricingDetails.visibility = View.VISIBLE

            }
        }

    }

    override fun onBackPressed() {
        performBackAction(false)
    }

    /**
     * The result always carries the bar's current rating. The next-task flag is true only when
     * Continue led here and the caller said a next task exists, so a back press with a next task
     * available still returns false. setResult runs before leaving so the caller receives it.
     */
    private fun performBackAction(isContinueBtnClicked: Boolean) {
        val bundle = Bundle()
        val resultIntent = Intent()
        val isNextTaskAvailable: Boolean
        if (intent.extras != null) {
            isNextTaskAvailable = intent.extras!!.getBoolean("is_next_task_available")
        } else {
            isNextTaskAvailable = false
        }
        val openNextTask = isContinueBtnClicked && isNextTaskAvailable
        bundle.putFloat("customer_rating", rbUserRating.rating)
        bundle.putBoolean("is_next_task_available", openNextTask)
        resultIntent.putExtras(bundle)
        setResult(Activity.RESULT_OK, resultIntent)
        // Taxi tasks go to HomeActivity instead of simply exiting; other tasks pass the negated
        // next-task flag to Transition.exit.
        if (isTaxiTask) {
            Transition.transit(this, HomeActivity::class.java, true)
        } else {
            Transition.exit(this, !openNextTask)
        }
    }

    private fun uploadUserRating() {
        // A rating of zero counts as unrated; isRefreshing is reset so that the next tap can try
        // again.
        if (rbUserRating.rating == 0.0f) {
            Utils.snackBar(this, R.string.please_rate_to_continue)
            isRefreshing = false
            return
        }
        btnContinue.text = Restring.getString(this,R.string.please_wait_text)
        // Locking the bar during the request keeps the value sent equal to the value
        // performBackAction returns later; failure unlocks it.
        rbUserRating.setIsIndicator(true)
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("rating", rbUserRating.rating)
                .add("comment", "")
                .add("job_id", jobId)
                .build()
        RestClient.getApiInterface(this).uploadUserRating(commonParams.getMap()).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {
                Log.e("user rating", "success: ")
                // Leaving with true lets the caller open the next task, but only after the upload
                // succeeds.
                performBackAction(true)
                isRefreshing = false
            }

            override fun failure(error: APIError<*>) {
                isRefreshing = false
                // Restores the label replaced by the wait text, so the user can press Continue
                // again.
                btnContinue.text = Restring.getString(this@TaskEarningDetailsActivity,R.string.continue_text)
                rbUserRating.setIsIndicator(false)

            }
        })

    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == iContinue) {
            // This is the same condition that made the bar editable in onCreate; in every other
            // case home data is refreshed and the screen exits without sending a rating, though
            // the rating is still returned.
            if (isRatingAndCommentEnable && intent.extras != null && intent.extras!!.getBoolean("change_rating") && isAdminTask) {
                if (!isRefreshing) {
                    isRefreshing = true
                    uploadUserRating()
                } else {
                    Utils.snackBar(this, Restring.getString(this,R.string.please_wait_while_updating_data_text), btnContinue, 0)
                }
            } else {
                appManager.refreshHomeData(this,"home_refresh_task_earning_btn_continue", 0)
                performBackAction(true)
            }
        } else if (id == iBack) {
            performBackAction(false)
        } else if (id == iShowEarningDetails) {
            openEarningDetails()
        } else if (id == iShowPricingDetails) {
            openPricingDetails()

        }
    }


    /**
     * Differs from openEarningDetails only in the show_details value and the request code, 536
     * here against 535 there.
     */
    private fun openPricingDetails() {
        val bundle = Bundle()
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("task_id", jobId)
        bundle.putString("show_details", "pricing")
        Transition.transitForResult(this, EarningDetailsActivity::class.java, 536, bundle)
    }


    private fun openEarningDetails() {
        val bundle = Bundle()
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("task_id", jobId)
        bundle.putString("show_details", "earning")
        Transition.transitForResult(this, EarningDetailsActivity::class.java, 535, bundle)
    }

    private fun fetchJobReport() {
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build()
        // On success the server's report replaces the field before checkMoneyDetails runs; on
        // failure the field is still null, so no link is shown.
        RestClient.getApiInterface(this).fetchJobReport(commonParams.getMap()).enqueue(object : ResponseResolver<CommonResponse>(this, false, false) {
            override fun success(commonResponse: CommonResponse) {
                jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport::class.java)
                tvTotalDistance.setText(jobEarningsReport?.total_distance)
                tvTotalDuration.setText(jobEarningsReport?.total_duration)
                checkMoneyDetails()
            }

            override fun failure(error: APIError<*>) {
                checkMoneyDetails()
            }
        })
    }
}
