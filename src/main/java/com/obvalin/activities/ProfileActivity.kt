/*
 * Shows and edits the signed-in account's profile. It fills the views from a FleetInfo, switches
 * the account fields between a locked view mode and an edit mode, and sends name, phone, team and
 * optional password changes to the server. init binds the views and sets labels, access rules and
 * subscription rows. render then loads FleetInfo from saved state, intent extras or AppManager
 * and, when teams apply, fetches the team list into a spinner. Pictures come from the camera or
 * gallery through ImageUtils and return through onActivityResult, where they are compressed, shown
 * and uploaded. The shared fleetInfo field is handed back to the caller as the result on exit.
 */
package com.obvalin.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.obvalin.R
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.SubscriptionPlan
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils
import java.io.File
import java.io.IOException

/**
 * Handles its own view clicks and the keyboard action of the retype-password field; both are
 * registered in init.
 */
class ProfileActivity : BaseActivity(), View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * View id looked up in init so the back control gets this activity as its click listener.
     */
    private val iBack = R.id.iBack
    private val iLogout = R.id.iLogout
    private lateinit var imgUserImage: ImageView
    /**
     * Created in initView and used for camera, gallery, file copy and compression of the profile
     * picture. The safe calls in onClick do nothing when it is null, while onActivityResult and
     * compressAndSaveImageBitmap assert it is set.
     */
    private var imageUtils: ImageUtils? = null
    internal lateinit var loadingSpinner: ProgressBar
    private lateinit var tvContactAdmin: TextView
    private lateinit var tvAccountDetails: TextView
    /**
     * Profile being shown. It is set in render, replaced by the 508 result in onActivityResult,
     * saved in onSaveInstanceState and returned to the caller by performBackAction. updateProfile
     * compares the edited fields against it to detect changes.
     */
    internal var fleetInfo: FleetInfo? = null
    /**
     * Set true when a picture upload or profile update request starts. While it is true,
     * performBackAction shows a wait message instead of finishing.
     */
    internal var isProfileUpdating = false
    private lateinit var llNewPassword: LinearLayout
    private lateinit var llRetypePassword: LinearLayout
    internal lateinit var metName: MaterialEditText
    internal lateinit var metPhone: MaterialEditText
    private lateinit var metEmail: MaterialEditText
    private lateinit var metPassword: MaterialEditText
    private lateinit var metNewPassword: MaterialEditText
    private lateinit var metRetypePassword: MaterialEditText
    private lateinit var rlProfileEdit: RelativeLayout
    private lateinit var btnDoneEditing: Button
    private lateinit var llEdit: LinearLayout
    private lateinit var imgRightLockName: ImageView
    private lateinit var imgLeftPassword: ImageView
    private lateinit var imgLeftPhone: ImageView
    private lateinit var imgRightLockPassword: ImageView
    private lateinit var imgLeftUser: ImageView
    private lateinit var imgRightLockPhone: ImageView
    private lateinit var scrollProfile: ScrollView
    private lateinit var rlSignupDetails: RelativeLayout
    private lateinit var tvCancel: TextView
    private lateinit var profileRl: RelativeLayout
    private lateinit var tvLogout: TextView
    /**
     * Keeps onRequestPermissionsResult from stacking a second settings dialog; either dialog
     * button clears it.
     */
    private var isPermissionDialogShowing: Boolean = false
    /**
     * Visibility state of the current password field. Each of the three password fields has its
     * own flag, flipped by its click listener, and performEditAction resets all three to masked.
     */
    private var isPasswordShowing: Boolean = false
    private var isNewPasswordShowing: Boolean = false
    private var isConfirmPasswordShowing: Boolean = false
    private lateinit var imgLeftTeam: ImageView
    private lateinit var llTeams: LinearLayout
    internal lateinit var metTeam: MaterialEditText
    /**
     * Team picker opened by tapping metTeam. Its adapter and selection listener are only set in
     * setTeams once the team list arrives.
     */
    private var spnTeams: Spinner? = null
    private lateinit var imgRightLockTeam: ImageView


    /**
     * Passes R.layout.activity_profile to the base class whatever id is given. initView must run
     * before the other setup calls because they all use the lateinit views it assigns.
     */
    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_profile)
        appManager.logFirebaseEvent("hamburger_profile")
        initView()

        scrollProfile.isSmoothScrollingEnabled = true

        metRetypePassword.setOnEditorActionListener(this)
        // This activity's onClick serves all these views. metTeam is included so a tap opens the
        // spinner, and the retype field's editor action lets the keyboard's Done key save.
        Utils.setOnClickListener(this, findViewById<View>(iBack), tvLogout, btnDoneEditing, profileRl, tvCancel, rlSignupDetails, metTeam, llEdit)

        setPasswordListener()

        setNewPasswordListener()

        setConfirmPasswordListener()
        setFloatingLabelText()
        setStrings()
        // Runs after the label setters, so the access rules decide the final visibility of the
        // picture and edit controls.
        setAccessControl()
        setSubscriptionDetails()
    }

    /**
     * Fills the subscription section only when the fleet has a plan and fleetType equals 2. Each
     * row (validity, task count, name, description) is made visible only when its own value is
     * present; rows with missing data keep their layout state.
     */
    private fun setSubscriptionDetails() {
        var subscriptionPlan: SubscriptionPlan? = null
        if (appManager.fleetInfo != null) {
            subscriptionPlan = appManager.fleetInfo.subscriptionPlan
        }
        if (subscriptionPlan != null && appManager.fleetInfo.fleetType == 2) {
            val tvSubscriptionLabel = findViewById<TextView>(R.id.tvSubscriptionLabel)
            tvSubscriptionLabel.visibility = View.VISIBLE
            tvSubscriptionLabel.text = Restring.getString(this, R.string.subscription_details)

            // Timezone, date format and locale are read once and reused for both plan dates.
            val timezone = Dependencies.getTimeZoneInMinutes()
            val dateFormat = Dependencies.getDateFormat(this)
            val locale = Dependencies.getLocale(this)
            if (!Utils.isEmpty(subscriptionPlan.startDate) && !Utils.isEmpty(subscriptionPlan.endDate)) {
                val etPlanValidity = findViewById<MaterialEditText>(R.id.etPlanValidity)
                findViewById<View>(R.id.llPlanValidity).visibility = View.VISIBLE
                etPlanValidity.setFloatingLabelText(Restring.getString(this, R.string.plan_validity))
                // Equal raw strings are shown as they are, with no timezone conversion or
                // formatting.
                if (subscriptionPlan.startDate == subscriptionPlan.endDate) {
                    etPlanValidity.setText(subscriptionPlan.startDate)
                } else {
                    val startDate = DateUtils.getInstance().convertTimeIntoTimezone(subscriptionPlan.startDate, timezone
                            .toLong(), this)
                    val endDate = DateUtils.getInstance().convertTimeIntoTimezone(subscriptionPlan.endDate, timezone.toLong(), this)
                    val formattedStartDate = DateUtils.getInstance().getFormattedDate(startDate, dateFormat, locale)
                    val formattedEndDate = DateUtils.getInstance().getFormattedDate(endDate, dateFormat, locale)
                    // Different raw values can still format to the same text, for example two
                    // times on one day when the date format has no time part. In that case the
                    // range collapses to a single value.
                    if (formattedStartDate == formattedEndDate) {
                        etPlanValidity.setText(formattedStartDate)
                    } else {
                        // Otherwise both values are joined as "start - end".
                        etPlanValidity.setText("%s - %s".format(formattedStartDate, formattedEndDate))
                    }
                }
            }

            if (subscriptionPlan.tasksCount != null) {
                val etTaskCount = findViewById<MaterialEditText>(R.id.etTaskCount)
                // A count of -1 is shown as the unlimited text; any other number, including 0, is
                // shown as digits.
                if (subscriptionPlan.tasksCount == -1) {
                    etTaskCount.setText(Restring.getString(this, R.string.unlimited))
                } else {
                    etTaskCount.setText(subscriptionPlan.tasksCount.toString())
                }
                var maxTaskCount = Restring.getString(this, R.string.max_number_of_tasks)
                // For English only, the task word in the label is replaced by
                // appManager.callTaskas and the s_word string is appended. Other languages use the
                // translated label unchanged.
                if (appManager.isEnglishLanguage(this)) {
                    maxTaskCount = maxTaskCount.replace(getString(R.string.task_en).toRegex(), appManager.callTaskas(this)) + getString(R.string.s_word)
                }
                etTaskCount.setFloatingLabelText(maxTaskCount)
                findViewById<View>(R.id.llTaskCount).visibility = View.VISIBLE
            }

            if (!Utils.isEmpty(subscriptionPlan.planName)) {
                val etPlanName = findViewById<MaterialEditText>(R.id.etPlanName)
                etPlanName.setText(subscriptionPlan.planName)
                etPlanName.setFloatingLabelText(Restring.getString(this, R.string.plan_name))
                findViewById<View>(R.id.llPlanName).visibility = View.VISIBLE
            }

            if (!Utils.isEmpty(subscriptionPlan.planDescrption)) {
                val etPlanDescription = findViewById<MaterialEditText>(R.id.etPlanDescription)
                etPlanDescription.setText(subscriptionPlan.planDescrption)
                etPlanDescription.setFloatingLabelText(Restring.getString(this, R.string.description))
                findViewById<View>(R.id.llPlanDescription).visibility = View.VISIBLE
            }
        }

    }

    /**
     * Binds every lateinit view field. tvLogout is bound to the R.id.iLogout view, which is also
     * the id that onClick routes to askUserToLogout.
     */
    private fun initView() {
        imageUtils = ImageUtils(this)
        tvCancel = findViewById(R.id.tvCancel)
        rlProfileEdit = findViewById(R.id.rlProfileEdit)
        imgUserImage = findViewById(R.id.profileImg)
        loadingSpinner = findViewById(R.id.loading_spinner)
        tvContactAdmin = findViewById(R.id.tvContactAdmin)
        tvAccountDetails = findViewById(R.id.tvAccountDetails)
        llNewPassword = findViewById(R.id.llNewPassword)
        llRetypePassword = findViewById(R.id.llRetypePassword)
        metName = findViewById(R.id.metName)
        metEmail = findViewById(R.id.metEmail)
        metPassword = findViewById(R.id.metPassword)
        metPhone = findViewById(R.id.metPhone)
        metNewPassword = findViewById(R.id.metNewPassword)
        metRetypePassword = findViewById(R.id.metRetypePassword)
        btnDoneEditing = findViewById(R.id.btnDoneEditing)
        llEdit = findViewById(R.id.llEdit)
        imgRightLockName = findViewById(R.id.imgRightLockUser)
        imgRightLockPassword = findViewById(R.id.imgRightLockPassword)
        imgRightLockPhone = findViewById(R.id.imgRightLockPhone)
        imgLeftPassword = findViewById(R.id.imgLeftPassword)
        imgLeftPhone = findViewById(R.id.imgLeftPhone)
        imgLeftUser = findViewById(R.id.imgLeftUser)
        scrollProfile = findViewById(R.id.scrollProfile)
        rlSignupDetails = findViewById(R.id.rlSignupdetails)
        profileRl = findViewById(R.id.profileRl)
        tvLogout = findViewById(R.id.iLogout)
        llTeams = findViewById(R.id.llTeams)
        metTeam = findViewById(R.id.metTeam)
        spnTeams = findViewById(R.id.spnTeams)
        imgRightLockTeam = findViewById(R.id.imgRightLockTeam)
        imgLeftTeam = findViewById(R.id.imgLeftTeam)
    }

    /**
     * Applies agent rules only when they exist; with no rules, the picture and edit controls keep
     * their layout visibility. Without picture rights, profileRl stops taking clicks and
     * rlProfileEdit is hidden. llEdit, the only way into performEditAction, is shown only with
     * profile-data rights.
     */
    private fun setAccessControl() {
        if (AccessControl.getAgentRules(this) != null) {
            if (!AccessControl.isUpdateProfilePic(this)) {
                profileRl.isClickable = false
                rlProfileEdit.visibility = View.GONE
            }

            llEdit.setVisibility(if (AccessControl.isUpdateProfileData(this)) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Sets the same localized text as both floating label and hint for each account field, and the
     * save label on the done button. performEditAction and performCancelAction later swap the
     * password hint between current_password and password_hint.
     */
    private fun setFloatingLabelText() {
        metName.setFloatingLabelText(Restring.getString(this, R.string.name))
        metPhone.setFloatingLabelText(Restring.getString(this, R.string.phone))
        metEmail.setFloatingLabelText(Restring.getString(this, R.string.email))
        metPassword.setFloatingLabelText(Restring.getString(this, R.string.password_hint))
        metNewPassword.setFloatingLabelText(Restring.getString(this, R.string.new_password))
        metRetypePassword.setFloatingLabelText(Restring.getString(this, R.string.retype_new_password))

        metName.setHint(Restring.getString(this, R.string.name))
        metPhone.setHint(Restring.getString(this, R.string.phone))
        metEmail.setHint(Restring.getString(this, R.string.email))
        metPassword.setHint(Restring.getString(this, R.string.password_hint))
        metNewPassword.setHint(Restring.getString(this, R.string.new_password))
        metRetypePassword.setHint(Restring.getString(this, R.string.retype_new_password))
        btnDoneEditing.text = Restring.getString(this, R.string.save)
    }

    /**
     * Screen texts come from Restring, like every other label in this screen.
     */
    private fun setStrings() {
        findViewById<TextView>(R.id.tvProfileTitle).text = Restring.getString(this, R.string.my_profile)
        findViewById<TextView>(R.id.tvEditLabel).text = Restring.getString(this, R.string.edit)
        tvLogout.text = Restring.getString(this, R.string.logout)
        tvContactAdmin.text = Restring.getString(this, R.string.please_contact_system_administrator_to_update_your_profile_picture)
        tvCancel.text = Restring.getString(this, R.string.cancel)
        findViewById<TextView>(R.id.tvAdditionalInfo).text = Restring.getString(this, R.string.additional_info)
        tvAccountDetails.text = Restring.getString(this, R.string.account_details)
    }

    /**
     * Starts the current password field with no trailing icon, so view mode shows no show/hide
     * icon; performEditAction adds it. Any tap on the field, not only on the icon, flips between
     * masked and plain text and swaps the icon to match.
     */
    private fun setPasswordListener() {
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword)
        metPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isPasswordShowing) {
                    isPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword)
                    metPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    isPasswordShowing = true
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metPassword)
                    metPassword.inputType = InputType.TYPE_CLASS_TEXT
                }
                // Changing the input type moves the caret, so it is put back at the end of the
                // text.
                metPassword.setSelection(metPassword.text!!.length)
            }
        })
    }

    /**
     * Same toggle as setPasswordListener, for the new password field. Its first icon is set by
     * performEditAction.
     */
    private fun setNewPasswordListener() {
        metNewPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isNewPasswordShowing) {
                    isNewPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metNewPassword)
                    metNewPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    isNewPasswordShowing = true
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metNewPassword)
                    metNewPassword.inputType = InputType.TYPE_CLASS_TEXT
                }
                metNewPassword.setSelection(metNewPassword.text!!.length)
            }
        })
    }

    /**
     * Same toggle for the retype field, tracked by isConfirmPasswordShowing.
     */
    private fun setConfirmPasswordListener() {
        metRetypePassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isConfirmPasswordShowing) {
                    isConfirmPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metRetypePassword)
                    metRetypePassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    isConfirmPasswordShowing = true
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metRetypePassword)
                    metRetypePassword.inputType = InputType.TYPE_CLASS_TEXT
                }
                metRetypePassword.setSelection(metRetypePassword.text!!.length)
            }
        })
    }

    /**
     * Picks the FleetInfo source in this order: saved state, then intent extras, then AppManager
     * only when both bundles are null. A bundle without the FleetInfo key yields null, and the
     * method stops with the fields left unfilled.
     */
    override fun render(savedInstanceState: Bundle?) {
        var savedInstanceState = savedInstanceState
        if (savedInstanceState == null) {
            savedInstanceState = intent.extras
        }
        fleetInfo = if (savedInstanceState != null) savedInstanceState.getParcelable<FleetInfo>(FleetInfo::class.java.name) else {
            AppManager.getInstance().fleetInfo
        }
        if (fleetInfo == null) return
        metName.setText(Utils.assign(fleetInfo!!.name))
        metPhone.setText(Utils.assign(fleetInfo!!.phone))
        val email = Utils.assign(fleetInfo!!.email)
        // An empty email shows the email label as its text instead of a blank field.
        metEmail.setText(if (email.isEmpty()) Restring.getString(this, R.string.email) else email)
        val profileImage = Utils.assign(fleetInfo!!.fleet_image)
        // The signup details row appears only when fleet_Signup is 1 and signup is enabled.
        if (fleetInfo!!.fleet_Signup == 1 && Dependencies.isSignupEnabled(this)) {
            rlSignupDetails.visibility = View.VISIBLE
        }
        if (profileImage != null && !profileImage.isEmpty()) {
            PicassoUtils.loadCircularImage(profileImage, imgUserImage, R.mipmap.profile_placeholder)
        }

        //Set teams
        llTeams.setVisibility(if (fleetInfo!!.showTeam()) View.VISIBLE else View.GONE)
        // The team field shows the team currently selected in FleetInfo and stays disabled until
        // performEditAction enables it.
        metTeam.setEnabled(false)
        metTeam.setText(fleetInfo!!.getSelectedTeam(this))

        // The team list is fetched only when teams are shown; setTeams then fills the spinner.
        if (fleetInfo != null && fleetInfo!!.showTeam()) {
            //Get teams
            getTeamAndTagsDetails()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.profileRl -> {
                // With face authentication on and a face profile image already present, the
                // picture cannot be changed here. The contact-admin text is shown and nothing else
                // happens.
                if (fleetInfo?.isFaceAuthenticationEnabled == true && fleetInfo!!.isFaceProfileImageAvailable) {
                    tvContactAdmin.visibility = View.VISIBLE
                    return
                }
                appManager.logFirebaseEvent("open_profile_image_choser_dialog")
                Utils.hideSoftKeyboard(this)
                // With face authentication on but no face image yet, only the camera is offered,
                // with request code 301, which onActivityResult handles. Otherwise ImageUtils
                // picks an image.
                if (fleetInfo?.isFaceAuthenticationEnabled == true) {
                    imageUtils?.cameraRequestCode = 301
                    imageUtils?.startCamera()
                } else {
                    imageUtils?.pickImage()
                }
            }

            R.id.iLogout -> appManager.askUserToLogout(this)

            R.id.iBack -> performBackAction()

            R.id.llEdit -> {
                appManager.logFirebaseEvent("hamburger_profile_edit")
                performEditAction()
            }

            R.id.btnDoneEditing -> updateProfile()

            R.id.tvCancel -> performCancelAction()

            R.id.rlSignupdetails -> signupData()
            R.id.metTeam -> {
                spnTeams?.performClick()
            }
        }
    }

    /**
     * Hides the keyboard so it is not left open when the screen leaves the foreground.
     */
    override fun onPause() {
        Utils.hideSoftKeyboard(this)
        super.onPause()
    }

    /**
     * Switches the account section to edit mode. It shows cancel, the new and retype password
     * fields and the save button, and hides the lock icons and the edit control. Name, phone and
     * current password become editable; email does not. All three password fields are masked with
     * the show icon, their flags are reset to match, and they are cleared, so updateProfile sees
     * them empty unless the user types.
     */
    private fun performEditAction() {
        tvCancel.visibility = View.VISIBLE
        ViewUtils.hide(imgRightLockPhone, imgRightLockPassword, imgRightLockName, imgRightLockTeam, llEdit)
        ViewUtils.show(llNewPassword, llRetypePassword, btnDoneEditing)
        ViewUtils.setFocusableInTouchMode(true, metName, metPhone, metPassword)
        ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword, metNewPassword, metRetypePassword)
        ViewUtils.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, metPassword, metNewPassword, metRetypePassword)
        isPasswordShowing = false
        isConfirmPasswordShowing = false
        isNewPasswordShowing = false
        metName.requestFocus()
        metPassword.setHint(Restring.getString(this, R.string.current_password))
        metPassword.setText("")
        metNewPassword.setText("")
        metRetypePassword.setText("")
        metTeam.setEnabled(true)
        metTeam.setFloatingLabelText(Restring.getString(this, R.string.select_your_team))

        tvAccountDetails.text = Restring.getString(this, R.string.edit_account_details)
        metName.requestFocus()
        Utils.showSoftKeyboard(this, metName)
        setEditIcons()
    }

    /**
     * Reverses performEditAction and restores name and phone from fleetInfo, which drops unsaved
     * edits. In view mode the password field is refilled with the sample_password string.
     * updateProfile also calls this when nothing changed.
     */
    internal fun performCancelAction() {
        ViewUtils.show(llEdit, imgRightLockPhone, imgRightLockPassword, imgRightLockName, imgRightLockTeam)
        ViewUtils.hide(tvCancel, llNewPassword, llRetypePassword, btnDoneEditing)
        ViewUtils.setFocusableInTouchMode(false, metName, metPhone, metPassword)
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword)
        metPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        tvAccountDetails.text = Restring.getString(this, R.string.account_details)
        Utils.hideSoftKeyboard(this)
        setNormalIcons()

        metPassword.setHint(Restring.getString(this, R.string.password_hint))
        metPassword.setText(Restring.getString(this, R.string.sample_password))
        metName.clearFocus()
        metPhone.clearFocus()
        metPassword.clearFocus()
        metTeam.setEnabled(false)
        metTeam.setFloatingLabelText(Restring.getString(this, R.string.team))


        if (fleetInfo != null) {
            metName.setText(fleetInfo!!.name)
            metPhone.setText(fleetInfo!!.phone)
        }

        // Scrolls back to the top after leaving edit mode.
        scrollProfile.smoothScrollTo(0, 0)
    }

    /**
     * Acts only on denials. Each permission is classed: a rationale means denied once, granted
     * means allowed, and neither means denied with don't-ask-again, which sets neverAsk. For
     * example, camera permanently denied and storage granted gives neverAsk true, so the settings
     * dialog opens unless one is already showing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissions.isEmpty()) return
        val allowed = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (allowed) return
        var neverAsk = false
        permissions.forEach {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, it)) {
                Log.e("denied", it)
            } else if (ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED) {
                Log.e("allowed", it)
            } else {
                neverAsk = true
                Log.e("set to never ask again", it)
            }
        }
        if (neverAsk && !isPermissionDialogShowing) {
            // The dialog cannot be cancelled, so closing it needs one of its two buttons, and both
            // clear isPermissionDialogShowing. Settings opens this app's details page in system
            // settings.
            AlertDialog.Builder(this)
                    .setTitle("Permissions Required")
                    .setMessage("You have forcefully denied some of the required permissions for this action. Please open settings, go to permissions and allow them.")
                    .setPositiveButton("Settings") { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", this.packageName, null))
                        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        this.isPermissionDialogShowing = false
                    }
                    .setNegativeButton("Cancel") { _, _ ->
                        this.isPermissionDialogShowing = false
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            // Set after show(), so later results are ignored until a button is pressed.
            isPermissionDialogShowing = true
        }
    }

    /**
     * Stores fleetInfo under its class name, the key render reads back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * While a request is marked in progress, only a wait snackbar is shown. Otherwise fleetInfo
     * goes back to the caller with RESULT_OK under the FleetInfo class name key, and
     * Transition.exit closes the screen.
     */
    private fun performBackAction() {
        if (isProfileUpdating) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_updating_data_text), imgUserImage, 2)
        } else {
            Utils.hideSoftKeyboard(this)
            val intent = Intent()
            val bundle = Bundle()
            bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
            setResult(RESULT_OK, intent.putExtras(bundle))
            Transition.exit(this)
        }
    }

    /**
     * Acts only on RESULT_OK. Code 301 is the camera request set in onClick and goes straight to
     * compressAndSaveImageBitmap. Code 302 first copies the file behind the returned Uri through
     * ImageUtils; if the copy throws IOException, the trace is printed and nothing is uploaded.
     * Code 508 replaces fleetInfo with the one in the result extras.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                301 -> {
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_camera")
                }
                302 -> try {
                    imageUtils!!.copyFileFromUri(data!!.data)
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_gallery")
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                508 -> fleetInfo = data!!.getParcelableExtra(FleetInfo::class.java.name)
            }
        }
    }

    /**
     * A null path from compressImage means the source could not be read, and a snackbar says so.
     * Otherwise the compressed file is shown in the circular avatar at once and then uploaded.
     */
    private fun compressAndSaveImageBitmap() {
        val compressedImagePath = imageUtils!!.compressImage()
        if (compressedImagePath != null) {
            PicassoUtils.loadCircularImage(compressedImagePath, imgUserImage, R.mipmap.profile_placeholder)
            uploadProfilePic(compressedImagePath)
        } else {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById<View>(R.id.rlParent), 0)
        }
    }

    /**
     * Marks the screen busy and shows the spinner, then sends a multipart request with the image
     * file and device data. The timezone is sent with its sign flipped: 330 from
     * getTimeZoneInMinutes is sent as -330. UploadProfilePicCallback gets the path and this
     * activity.
     */
    internal fun uploadProfilePic(userImage: String) {
        isProfileUpdating = true
        loadingSpinner.visibility = View.VISIBLE
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("device_type", Dependencies.getDeviceType(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .addFile("fleet_image", File(userImage))
                .build()

        val service = RestClient.getApiInterface(this)
        service.uploadProfilePic(params.map).enqueue(UploadProfilePicCallback(this, userImage, this, false, false))
    }

    /**
     * Validates the edit form in this order: phone, name, change detection, password rules. Each
     * failed check marks a field and stops, so nothing is sent. On success it sends either a
     * profile-only request or one that also changes the password.
     */
    internal fun updateProfile() {
        Utils.hideSoftKeyboard(this)
        val phoneNumber = Utils.get(metPhone)
        // Keeps only digits and dots, so "+1 (555) 123-4567" becomes "15551234567". The cleaned
        // number is used for validation, comparison and sending.
        val finalPhone = phoneNumber.replace("[^\\d.]".toRegex(), "")
        if (!Utils.isValidPhoneNumber(finalPhone)) {
            Utils.setErrorOn(metPhone, Restring.getString(this, R.string.invalid_phone_number))
            return
        }

        val userName = Utils.get(metName)
        // Utils.isEmpty with the required message checks metName, and the method stops when it
        // returns true.
        if (Utils.isEmpty(metName, Restring.getString(this, R.string.required))) return

        var isPasswordToChange = false
        var currentPassword: String? = null

        var newPassword: String? = null

        // The first part becomes the first name; the second part becomes the last name, or an
        // empty string when there is none.
        val names = Utils.splitViaFirstCharacter(userName, ' ')
        val firstName = names[0]
        val lastName = if (names.size > 1) names[1] else ""

        // Changes are measured against fleetInfo. Because phone uses the cleaned number, adding
        // spaces or dashes to a stored digits-only number does not count as a change.
        val isNameChanged = userName != Utils.assign(fleetInfo?.name)
        val isPhoneChanged = finalPhone != Utils.assign(fleetInfo?.phone)

        // The team counts as changed only when teams are shown and the field text differs from the
        // selected team.
        val isTeamChanged = fleetInfo?.showTeam() == true && fleetInfo!!.getSelectedTeam(this) != metTeam.text.toString()

        // With all three password fields blank and no name, phone or team change, edit mode just
        // ends and no request is sent. If any password field has text, the method stops when
        // Utils.areEmpty returns true for the three fields; otherwise a password change is made.
        if (metPassword.text.toString() == "" && metNewPassword.text.toString() == "" && metRetypePassword.text.toString() == "") {
            if (!isPhoneChanged && !isNameChanged && !isTeamChanged) {
                performCancelAction()
                return
            }
        } else if (Utils.areEmpty(metPassword, metNewPassword, metRetypePassword)) return else {
            //Fields not blank
            isPasswordToChange = true
        }

        if (isPasswordToChange) {
            currentPassword = Utils.get(metPassword)
            newPassword = Utils.get(metNewPassword)
            val retypePassword = Utils.get(metRetypePassword)
            // Rules are checked in order, and every error is shown on the retype field. The
            // trimmed new password must differ from the current one, the new one must be at least
            // 6 characters by untrimmed length, and the trimmed retype must equal the trimmed new
            // one. For example, current "abc123" with new "abc123 " fails the first rule.
            if (newPassword!!.trim { it <= ' ' } == currentPassword) {
                Utils.setErrorOn(metRetypePassword, Restring.getString(this, R.string.use_another_password))
                return
            } else if (newPassword.length < 6) {
                Utils.setErrorOn(metRetypePassword, Restring.getString(this, R.string.password_too_short))
                return
            } else if (retypePassword.trim { it <= ' ' } != newPassword.trim { it <= ' ' }) {
                Utils.setErrorOn(metRetypePassword, Restring.getString(this, R.string.password_not_match))
                return
            }

            appManager.logFirebaseEvent("hamburger_password")
            appManager.logFirebaseEvent("hamburger_retype_password")
        }

        // Set before the request so back presses are held off while it runs.
        isProfileUpdating = true

        if (isNameChanged) appManager.logFirebaseEvent("hamburger_profile_edit_name")
        if (isPhoneChanged) appManager.logFirebaseEvent("hamburger_profile_edit_phone")
        val params: CommonParams
        // currentPassword is non-null only after a password change passed validation, and that
        // selects the builder that adds old_password and new_password; the other fields are the
        // same in both. A team field still showing the select_text label is sent as the
        // R.string.empty text instead.
        if (currentPassword != null) {
            params = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("timezone", -Dependencies.getTimeZoneInMinutes())
                    .add("device_type", Dependencies.getDeviceType(this))
                    .add("device_token", Dependencies.getDeviceToken(this))
                    .add("username", userName)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("phone", finalPhone)
                    .add("old_password", currentPassword)
                    .add("new_password", newPassword)
                    .add("team", if (metTeam.text.toString() == Restring.getString(this, R.string.select_text)) Restring.getString(this, R.string.empty) else metTeam.text)
                    .build()
        } else
            params = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("timezone", -Dependencies.getTimeZoneInMinutes())
                    .add("device_type", Dependencies.getDeviceType(this))
                    .add("device_token", Dependencies.getDeviceToken(this))
                    .add("username", userName)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("phone", finalPhone)
                    .add("team", if (metTeam.text.toString() == Restring.getString(this, R.string.select_text)) Restring.getString(this, R.string.empty) else metTeam.text)
                    .build()

        val service = RestClient.getApiInterface(this)
        // UpdateProfileCallback gets the new name and cleaned phone along with this activity.
        service.editProfile(params.map).enqueue(UpdateProfileCallback(this, userName, finalPhone, this, true, false))
    }

    /**
     * Edit mode uses the regular icons; setNormalIcons restores the light versions for view mode.
     */
    private fun setEditIcons() {
        imgLeftPhone.setImageResource(R.drawable.ic_phone)
        imgLeftUser.setImageResource(R.drawable.ic_user)
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field)
        imgLeftTeam.setImageResource(R.drawable.team_icon)
    }

    private fun setNormalIcons() {
        imgLeftPhone.setImageResource(R.drawable.ic_phone_light)
        imgLeftUser.setImageResource(R.drawable.ic_user_light)
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field_light)
        imgLeftTeam.setImageResource(R.drawable.team_icon_light)
    }

    /**
     * Registered only on metRetypePassword. Done clicks the save button, which runs updateProfile.
     * Returning false leaves the action unconsumed, so the keyboard's default handling still runs.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            btnDoneEditing.performClick()
        }
        return false
    }

    /**
     * Loads this fleet's signup template. When it has items, it opens VerificationActivity for
     * result with code 530, passing fleetInfo with the response's team flag set, the items, the
     * template name, is_editable and a true flag under this class's name. No items shows a no-data
     * snackbar, and failures do nothing here. The row that starts this is made visible only after
     * render has a fleetInfo.
     */
    private fun signupData() {
        val params = CommonParams.Builder()
                .add("fleet_access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", Utils.toInt(fleetInfo!!.fleet_id))
                .add("mobile_device", 1)
                .build()
        val service = RestClient.getApiInterface(this)
        service.viewSignupFleet(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse?) {
                val data = commonResponse!!.toResponseModel(SignupTemplateData::class.java)
                if (data.signup_template_items != null && !data.signup_template_items.isEmpty()) {
                    val bundle = Bundle()
                    fleetInfo!!.setIsTeamenabled(data.isTeamEnabled)
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    bundle.putParcelableArrayList(UniversalPojo::class.java.name, data.signup_template_items)
                    bundle.putString(SignupTemplateData::class.java.name, data.signup_template_name)
                    bundle.putBoolean(ProfileActivity::class.java.name, true)
                    bundle.putBoolean("is_editable", data.isEditable)
                    Transition.transitForResult(this@ProfileActivity, VerificationActivity::class.java, 530, bundle)
                } else Utils.snackBar(this@ProfileActivity, Restring.getString(this@ProfileActivity, R.string.no_data_found), rlSignupDetails, 0)
            }

            override fun failure(error: APIError<*>) {}
        })
    }

    /**
     * Fetches the team list using only the access token and passes the parsed UniversalPojo to
     * setTeams. On failure the spinner is left without an adapter.
     */
    private fun getTeamAndTagsDetails() {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .build()
        val service = RestClient.getApiInterface(this)
        service.getTeamTagsOnSignup(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse?) {
                val data = commonResponse!!.toResponseModel(UniversalPojo::class.java)
                setTeams(data)

            }

            override fun failure(error: APIError<*>) {}
        })
    }

    /**
     * A null team list becomes an empty adapter. Choosing an item copies its text into metTeam.
     */
    private fun setTeams(teamTagData: UniversalPojo) {

        //Set team
        var dropdownList: ArrayList<String?>? = teamTagData.teams
        if (dropdownList == null) dropdownList = ArrayList()
        val spinnerDropDown = ArrayAdapter(this, R.layout.layout_custom_field_drop_down_list_item, dropdownList)
        spnTeams!!.adapter = spinnerDropDown
        spnTeams!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {


            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                metTeam.setText(dropdownList[position])
            }
        }
        // Finds the selected team by trimmed, case-insensitive match. With no match the index
        // stays 0, and because the loop never breaks, the last match wins: selected " alpha" with
        // ["Beta", "Alpha"] gives 1.
        var index = 0
        for (i in dropdownList.indices) {
            if (fleetInfo!!.getSelectedTeam(this).trim { it <= ' ' }.equals(dropdownList[i]!!.trim { it <= ' ' }, ignoreCase = true)) {
                index = i
            }
        }
        // The spinner's selection listener writes the chosen entry into metTeam, so the field text
        // follows this index.
        spnTeams!!.setSelection(index)
    }
}
