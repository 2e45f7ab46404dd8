package com.obvalin.activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.metering.PathUploadReceiver
import com.obvalin.structure.BaseActivity

/**
 * A task opened with its job id ("job_id") and the status to move it to ("status", with an
 * optional "reason"). Changing the status first uploads the stored path; the status change is
 * sent once that is done, or kept offline for the next sync when that failed or data is pending.
 */
open class TaskDetailsActivity : BaseActivity() {
    private lateinit var tvTaskStatus: TextView
    private var jobId: String? = null
    /**
     * Stays 0 when the intent carries no status.
     */
    private var status: Int = 0

    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_task_details)
        tvTaskStatus = findViewById(R.id.tvTaskStatus)
        jobId = intent.getStringExtra("job_id")
        status = intent.getIntExtra("status", 0)
        tvTaskStatus.text = getString(R.string.task_title, jobId)
        findViewById<Button>(R.id.btnChangeStatus).setOnClickListener {
            // The stored path is uploaded before any status change, with the reason handed in by
            // the caller.
            PathUploadReceiver.retrievePaths(this, false, intent.getStringExtra("reason"))
        }
    }

    fun performChangeTaskStatus(isLogin: Boolean, reason: String?, isFailure: Boolean) {
        // Nothing is sent on failure. The task is written back to the local store and the change
        // is queued with its reason for the next sync.
        if (isFailure) {
            RealmOperations.getTaskViaId(this, jobId)?.let { RealmOperations.updateRealmDatabase(this, it) }
            RealmOperations.insertPendingAction(this, jobId, status, reason)
            return
        }
        // Null when no position has been accepted; lat and lng are then passed as null.
        val location = appManager.taskLocation
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .add("job_status", status)
                .add("reason", reason)
                .add("lat", location?.latitude)
                .add("lng", location?.longitude)
                .build()
        RestClient.getApiInterface(this).changeTaskStatus(commonParams.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // Only a success changes the title; a failure leaves it as it was.
                tvTaskStatus.text = getString(R.string.task_status_changed, jobId, status)
            }

            override fun failure(error: APIError<*>) {}
        })
    }
}
