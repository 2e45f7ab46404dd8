package com.obvalin.activities

import android.app.Activity
import android.view.View
import com.obvalin.appdata.AppManager
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

/**
 * The answer to a picture upload of the local file userImage. On success the picture's address
 * is kept in the screen's fleetInfo and the shared copy; a refusal is shown.
 */
class UploadProfilePicCallback(activity: Activity, userImage: String, private val profileActivity: ProfileActivity,
                               showLoading: Boolean, showError: Boolean)
    : ResponseResolver<CommonResponse>(activity, showLoading, showError) {

    override fun success(commonResponse: CommonResponse?) {
        // finish runs first on both paths, so the spinner hides and the busy flag clears before
        // the result is handled.
        finish()
        profileActivity.fleetInfo?.let {
            // The response data holds the uploaded picture's address, which replaces the old one.
            it.fleet_image = commonResponse!!.data
            AppManager.getInstance().setFleetInfo(profileActivity, it)
        }
    }

    override fun failure(error: APIError<*>) {
        finish()
        Utils.snackBar(profileActivity, error.message)
    }

    private fun finish() {
        profileActivity.isProfileUpdating = false
        profileActivity.loadingSpinner.visibility = View.GONE
    }
}
