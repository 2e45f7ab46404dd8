package com.obvalin.activities

import android.app.Activity
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Answers the save that opens a day blocked when loaded. The caller's copy of the day still says it
 * is blocked, so it is asked to reload.
 */
class MakeAvailableForFullDayCallback(activity: Activity, private val editScheduleActivity: EditScheduleActivity,
                                      showLoading: Boolean, showError: Boolean) :
        ResponseResolver<CommonResponse>(activity, showLoading, showError) {

    override fun success(commonResponse: CommonResponse) {
        // Both flags are set: the schedule changed, and the caller's copy of the day is out of
        // date.
        editScheduleActivity.isAvailabilityChanged = true
        editScheduleActivity.reloadAvailability = true
    }

    /**
     * On failure neither flag is set, so the caller neither reloads nor counts the day as changed.
     */
    override fun failure(error: APIError<*>) {}
}
