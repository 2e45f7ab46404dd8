package com.obvalin.activities

import android.app.Activity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

/**
 * The answer to a profile edit. On success the sent name, phone and team are kept in the screen's
 * fleetInfo and the shared copy, and the screen leaves edit mode; a refusal is shown and the
 * edit stays open.
 */
class UpdateProfileCallback(activity: Activity, private val userName: String, private val phone: String,
                            private val profileActivity: ProfileActivity, showLoading: Boolean, showError: Boolean)
    : ResponseResolver<CommonResponse>(activity, showLoading, showError) {

    override fun success(commonResponse: CommonResponse?) {
        // The busy flag is cleared whether the edit is accepted or refused.
        profileActivity.isProfileUpdating = false
        // Without a fleetInfo nothing is stored, but edit mode still ends.
        profileActivity.fleetInfo?.let {
            val team = profileActivity.metTeam.text.toString()
            it.name = userName
            it.phone = phone
            // The placeholder text means no team was picked, so an empty team name is kept instead
            // of the placeholder.
            it.setTeamName(if (team == Restring.getString(profileActivity, R.string.select_text)) "" else team)
            AppManager.getInstance().setFleetInfo(profileActivity, it)
        }
        profileActivity.performCancelAction()
    }

    override fun failure(error: APIError<*>) {
        profileActivity.isProfileUpdating = false
        Utils.snackBar(profileActivity, error.message)
    }
}
