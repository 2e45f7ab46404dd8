package com.obvalin.activities

import android.app.Activity
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Answers the save of a day's slots. An open day stays on screen with its slots drawn as saved. A day
 * saved as blocked, or copied to other dates, asks the caller to reload; a blocked day closes the screen.
 */
class SaveAvailabilityCallback(activity: Activity, private val isDayBlocked: Boolean,
                               private val editScheduleActivity: EditScheduleActivity,
                               showLoading: Boolean, showError: Boolean) :
        ResponseResolver<CommonResponse>(activity, showLoading, showError) {

    override fun success(commonResponse: CommonResponse) {
        editScheduleActivity.apply {
            isAvailabilityChanged = true
            // A blocked day, or dates the slots were copied to, needs a reload. A null copy list
            // counts as no copies.
            if (isDayBlocked || (jsonArrayRepeat?.length() ?: 0) > 0) reloadAvailability = true
            if (isDayBlocked) performBackAction()
            else {
                // The slots were changed in place, so redrawing shows them as saved, and
                // Reset/Save hide.
                editAvailabilityAdapter.notifyDataSetChanged()
                setResetSaveVisibility(false)
            }
        }
    }

    override fun failure(error: APIError<*>) {}
}
