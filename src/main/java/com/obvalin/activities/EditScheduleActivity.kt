/*
 * Lets the user edit one day's time-slot availability. The Day comes in the launching intent, and
 * a snapshot of it is kept in Prefs for Reset. Its slots feed an EditAvailabilityAdapter list that
 * scrolls in step with an hours list. A full-day switch blocks or unblocks the day and covers the
 * slots with an overlay while off, and a repeat dialog collects extra dates and a weekly flag.
 * Save turns the edited slots into a JSON array and posts it with the repeat data through
 * setDayAvailability. Switching a day that arrived blocked back on posts an all-available day at
 * once.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.EditAvailabilityAdapter
import com.obvalin.adapter.HourViewAdapterForEdit
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.ScrollViewForCalender
import com.obvalin.customview.ScrollViewForHoursView
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.RepeatAvailabilityDialog
import com.obvalin.model.availability.Day
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class EditScheduleActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * View ids are kept as vals so onClick can match them in its when branches; iSetRepeat is also
     * used to look up rlRepeat.
     */
    private val iBack = R.id.ivToolbarLeft
    private val iReset = R.id.btnReset
    private val iSave = R.id.btnSave
    private val iSetRepeat = R.id.rlRepeat

    /**
     * The Reset/Save bar, assigned in init and dereferenced with !! in setResetSaveVisibility.
     */
    private var llResetSave: LinearLayout? = null
    private lateinit var rlOverlay: RelativeLayout
    private lateinit var rlRepeat: RelativeLayout
    private lateinit var btnReset: Button
    private lateinit var btnSave: Button
    private lateinit var tvTitle: TextView
    internal lateinit var tvMarkAvailable: TextView
    internal lateinit var imgPointingArrow: ImageView
    internal lateinit var tvConfirmUnAvailable: TextView
    private lateinit var tvFullDayAvailability: TextView
    internal lateinit var switchAvailability: SwitchCompat
    private lateinit var tvRepeat: TextView
    private lateinit var scrollViewForCalender: ScrollViewForCalender
    private lateinit var hoursScrollView: ScrollViewForHoursView
    internal lateinit var day: Day
    /**
     * Null means not yet worked out; onCheckedChanged fills it on its first call and reuses it
     * after that.
     */
    internal var isBusyOnThatDay: Boolean? = null
    /**
     * Built on the first repeat tap and then reused, so its selections survive reopening until
     * Reset clears it.
     */
    private var repeatDialog: RepeatAvailabilityDialog? = null
    /**
     * Repeat dates as objects with a local_date_time key; null means none, and null is then what
     * both save requests send as copy_to_date_json.
     */
    internal var jsonArrayRepeat: JSONArray? = null
    /**
     * Weekly flag from the repeat dialog, 0 until its positive action sets it; both save requests
     * send it.
     */
    private var everyWeekStatus: Int = 0
    /**
     * When true, performBackAction hands the Day and reloadAvailability back to the caller.
     */
    internal var isAvailabilityChanged: Boolean = false
    internal var reloadAvailability: Boolean = false

    private lateinit var recyclerView: RecyclerView
    internal lateinit var editAvailabilityAdapter: EditAvailabilityAdapter

    override fun init(layoutResourceId: Int) {
        // The layout passed to super is always activity_edit_schedule. recyclerView must be found
        // before setData, which gives it its adapter, and btnReset and btnSave must be found
        // before setStrings, which sets their text.
        super.init(R.layout.activity_edit_schedule)
        tvTitle = findViewById(R.id.tvTitle)
        switchAvailability = findViewById(R.id.switchAvailablity)
        rlOverlay = findViewById(R.id.rlOverlay)
        rlOverlay.setOnClickListener(this)
        tvFullDayAvailability = findViewById(R.id.tvFullDayAvailability)
        tvConfirmUnAvailable = findViewById(R.id.tvConfirmUnAvailable)
        tvMarkAvailable = findViewById(R.id.tvMarkAvailable)
        imgPointingArrow = findViewById(R.id.imgPointingArrow)

        val dpSize: Float = resources.displayMetrics.density

        // Both lists share the same fixed height so they scroll in step
        recyclerView = findViewById(R.id.availability_recycler_view)
        // Height is 720*6 dp converted to pixels and rounded by adding 0.5 before truncation: at
        // density 2.0 that is 8640.5, giving 8640 px.
        recyclerView.layoutParams.height = (720 * 6 * dpSize + 0.5f).toInt()
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)

        val hourViewAdapterForEdit = HourViewAdapterForEdit(this)
        val hourRecyclerView = findViewById<RecyclerView>(R.id.hour_recycler_view)
        hourRecyclerView.layoutParams.height = (720 * 6 * dpSize + 0.5f).toInt()
        hourRecyclerView.setHasFixedSize(true)
        hourRecyclerView.isNestedScrollingEnabled = false
        hourRecyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        hourRecyclerView.adapter = hourViewAdapterForEdit

        llResetSave = findViewById(R.id.llSaveReset)
        rlRepeat = findViewById(iSetRepeat)
        tvRepeat = findViewById(R.id.tvRepeat)
        btnReset = findViewById(iReset)
        btnSave = findViewById(iSave)
        // All four views route to onClick, which tells them apart by id.
        Utils.setOnClickListener(this, btnSave, btnReset, findViewById(iBack), rlRepeat)
        setData()
        setupScrollingSystem()
        setStrings()
    }

    private fun setStrings() {
        findViewById<TextView>(R.id.tvMessage).text = Restring.getString(this, R.string.tap_to_edit_availability)
        findViewById<TextView>(R.id.tvAvailableLabel).text = Restring.getString(this, R.string.available)
        findViewById<TextView>(R.id.tvUnavailableLabel).text = Restring.getString(this, R.string.unavailable)
        findViewById<TextView>(R.id.tvBusyLabel).text = Restring.getString(this, R.string.busy)
        findViewById<TextView>(R.id.tvRepeat).text = Restring.getString(this, R.string.repeat_this_day_on)
        findViewById<TextView>(R.id.tvMarkAvailable).text = Restring.getString(this, R.string.mark_available_to_change)
        findViewById<TextView>(R.id.tvConfirmUnAvailable).text = Restring.getString(this, R.string.confirm_unavailable)
        btnReset.text = Restring.getString(this, R.string.reset_text)
        btnSave.text = Restring.getString(this, R.string.save)
    }

    private fun setData() {
        // The same Day is saved under current_day_slots so Reset can rebuild the slots as they
        // were on entry, even after the slot objects in day have been changed.
        day = intent.getSerializableExtra(Day::class.java.name) as Day
        Prefs.with(this).save("current_day_slots", day)

        val dateUtils = DateUtils.getInstance()
        // The stored timestamp is reformatted into the user's date format and locale for the
        // title.
        tvTitle.text = Utils.assign(dateUtils.parseDateAs(day.getDateTime(),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Dependencies.getDateFormat(this),
                Dependencies.getLocale(this)))
        editAvailabilityAdapter = EditAvailabilityAdapter(this, day.getSlots())
        recyclerView.adapter = editAvailabilityAdapter
        // A blocked day opens with the switch off, a grey track, the overlay over the slots, the
        // mark-available hint shown and repeat hidden.
        if (day.isDayBlocked) {
            tvMarkAvailable.visibility = VISIBLE
            imgPointingArrow.visibility = VISIBLE
            tvConfirmUnAvailable.visibility = GONE
            tvFullDayAvailability.text = Restring.getString(this, R.string.unavailable)
            rlOverlay.visibility = VISIBLE
            switchAvailability.isChecked = false
            switchAvailability.trackDrawable.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
            rlRepeat.visibility = GONE
        } else {
            tvFullDayAvailability.text = Restring.getString(this, R.string.available)
        }
        // The listener is attached last so that setting isChecked above does not run
        // onCheckedChanged during setup.
        switchAvailability.setOnCheckedChangeListener(this)
    }

    private fun setupScrollingSystem() {
        scrollViewForCalender = findViewById(R.id.scrollViewForCalander)
        hoursScrollView = findViewById(R.id.hoursScrollView)

        // Each view copies the other's scroll position. View.scrollTo does nothing when the
        // position is unchanged, so the echo from the other view stops after one round.
        scrollViewForCalender.setOnScrollChangedListener { _, l, t, _, _ -> hoursScrollView.scrollTo(l, t) }
        hoursScrollView.setOnScrollChangedListener(object : ScrollViewForHoursView.OnScrollChangedListener {
            override fun onScrollChanged(who: ScrollView?, l: Int, t: Int, oldl: Int, oldt: Int) {
                scrollViewForCalender.scrollTo(l, t)
            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            iBack -> performBackAction()

            iReset -> {
                // Slots come from the Prefs snapshot taken in setData, not from day, whose slot
                // objects may already have been changed by a save.
                val currentDay = Prefs.with(this).getObject("current_day_slots", Day::class.java)
                editAvailabilityAdapter.reset(currentDay.getSlots())
                setResetSaveVisibility(false)
                // Turning the switch on here runs onCheckedChanged. That hides the overlay and,
                // for a day that arrived blocked, also posts an all-available day.
                if (!switchAvailability.isChecked) switchAvailability.isChecked = true
                jsonArrayRepeat = null
                // Dropping the dialog makes the next repeat tap build a fresh one with no earlier
                // selection.
                repeatDialog = null
                tvRepeat.text = Restring.getString(this, R.string.repeat_this_day_on)
                AppManager.getInstance().logFirebaseEvent("sched_available_reset")
            }

            iSave -> {
                AppManager.getInstance().logFirebaseEvent("sched_available_save")
                performSaveAction()
            }

            iSetRepeat -> {
                if (repeatDialog == null) {
                    repeatDialog = RepeatAvailabilityDialog.Builder(this)
                            .setCalendar(day.getDateTime())
                            .listener(object : RepeatAvailabilityDialog.Listener {
                                override fun performPositiveAction(purpose: Int, backpack: Bundle) {
                                    backpack.apply {
                                        everyWeekStatus = getInt("every_week_status")
                                        jsonArrayRepeat = getRepeatJsonArray(getStringArrayList("repeat_json"))
                                        val repeatCount = jsonArrayRepeat!!.length()
                                        // The bar is shown only when at least one repeat date was
                                        // picked. Picking none restores the default label but
                                        // leaves the bar as it was.
                                        tvRepeat.text = if (repeatCount > 0) getString("repeat_availability_text")
                                        else Restring.getString(this@EditScheduleActivity, R.string.repeat_this_day_on)
                                        if (repeatCount > 0) setResetSaveVisibility(true)
                                    }
                                }
                            }).build()
                }
                repeatDialog!!.show()
                AppManager.getInstance().logFirebaseEvent("sched_repeat_on")
            }
        }
    }

    /**
     * Wraps each date string in its own object, so a list of strings a and b becomes
     * [{"local_date_time":"a"},{"local_date_time":"b"}]. If a put throws, only that entry is left
     * out.
     */
    private fun getRepeatJsonArray(alRepeat: ArrayList<String>?): JSONArray {
        val jsonArrayRepeat = JSONArray()
        for (repeat in alRepeat!!) {
            val jsonObjectRepeat = JSONObject()
            try {
                jsonObjectRepeat.put("local_date_time", repeat)
                jsonArrayRepeat.put(jsonObjectRepeat)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return jsonArrayRepeat
    }

    /**
     * Builds one entry per non-busy slot. The SELECTED statuses are turned into their opposites:
     * AVAILABLE_SELECTED becomes UNAVAILABLE, UNAVAILABLE_SELECTED becomes AVAILABLE, and any
     * other status stays. The new status is written into day's own slot objects before the request
     * is sent, even for a blocked day.
     */
    private fun performSaveAction() {
        val jsonArray = JSONArray()
        val isDayBlocked = !switchAvailability.isChecked
        for (slot in day.getSlots()) {
            if (slot.availableStatus != Constants.AvailableStatus.BUSY.status) {
                val jsonObject = JSONObject()
                try {
                    val status = slot.availableStatus
                    if (Constants.AvailableStatus.getStatusByCode(status) == Constants.AvailableStatus.AVAILABLE_SELECTED) {
                        slot.availableStatus = Constants.AvailableStatus.UNAVAILABLE.status
                    } else if (Constants.AvailableStatus.getStatusByCode(status) == Constants.AvailableStatus.UNAVAILABLE_SELECTED) {
                        slot.availableStatus = Constants.AvailableStatus.AVAILABLE.status
                    }
                    jsonObject.put("slot_timming", slot.slotTimming)
                    // A blocked day sends UNAVAILABLE for every slot, whatever the slot's own status.
                    jsonObject.put("available_status",
                            if (isDayBlocked) Constants.AvailableStatus.UNAVAILABLE.status else slot.availableStatus)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                jsonArray.put(jsonObject)
            }
        }
        // A blocked day is not copied to other dates, so the repeat list is dropped here;
        // everyWeekStatus is still sent.
        if (isDayBlocked) jsonArrayRepeat = null
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", day.getDateTime())
                .add("calendar_information_json", jsonArray)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus)
                .build()
        val callSaveDetails = RestClient.getApiInterface(this)
                .setDayAvailability(commonParams.map)
        callSaveDetails.enqueue(SaveAvailabilityCallback(this, isDayBlocked, this, true, true))
    }

    internal fun performBackAction() {
        // When the flag is false no result is set, so the caller gets Activity's default canceled
        // result.
        if (isAvailabilityChanged) {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putSerializable(Day::class.java.name, day)
            bundle.putBoolean("reload_availability", reloadAvailability)
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
        }
        Transition.exit(this)
    }

    /**
     * System back takes the same path as the toolbar back button, so the result is set either way.
     */
    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * True shows the Reset/Save bar and false hides it; edits, Reset, the repeat choice and switch
     * changes all go through here.
     */
    fun setResetSaveVisibility(isChanged: Boolean) {
        if (isChanged) llResetSave!!.visibility = VISIBLE else llResetSave!!.visibility = GONE
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if (isChecked)
            // Green track when on, separator colour when off, matching the blocked look set in
            // setData.
            switchAvailability.trackDrawable.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        else
            switchAvailability.trackDrawable.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)

        // Checked once per screen whether any slot of the day is already busy
        if (isBusyOnThatDay == null) {
            // Example: for statuses AVAILABLE, BUSY, UNAVAILABLE the value is false after the
            // first slot and true at the second, where the loop stops. Because the result is
            // cached, later toggles do not look for busy slots again.
            for (slot in day.getSlots()) {
                isBusyOnThatDay = false
                if (slot.availableStatus == Constants.AvailableStatus.getStatus(Constants.AvailableStatus.BUSY)) {
                    isBusyOnThatDay = true
                    break
                }
            }
        }
        tvFullDayAvailability.text = Restring.getString(this, if (isChecked) R.string.available else R.string.unavailable)
        // Switching off a day with busy slots only opens the confirm dialog, and the overlay and
        // bar are left as they were. The && reads isBusyOnThatDay only when the switch is off.
        if (!isChecked && isBusyOnThatDay!!) showMessage()
        else {
            rlOverlay.visibility = if (isChecked) GONE else VISIBLE
            tvConfirmUnAvailable.visibility = VISIBLE
            tvMarkAvailable.visibility = GONE
            imgPointingArrow.visibility = GONE

            // Switching off shows the bar so the blocked day can be saved; switching on hides it
            // and shows repeat again.
            setResetSaveVisibility(!isChecked)
            rlRepeat.visibility = if (isChecked) VISIBLE else GONE
            // Only a day that was blocked when loaded is saved at once on switch-on. Every slot but
            // the busy ones is made available without waiting for Save.
            if (day.isDayBlocked && isChecked)
                makeAvailableForFullDay()
        }
    }

    private fun showMessage() {
        // For English the message is built from several strings plus callTaskas, with the
        // pending_tasks part lower-cased in the app language's locale. Other languages use one
        // fixed message.
        val dataMessage: String = if (appManager.isEnglishLanguage(this))
            "${Restring.getString(this, R.string.unavailable_text)} ${Restring.getString(this, R.string.but_you_do_have_few_accepted)} ${appManager.callTaskas(this)}${Restring.getString(this, R.string.s_word)} ${Restring.getString(this, R.string.pending_tasks).toLowerCase(Locale(AppManager.getInstance().getLanguage(this)))}!"
        else Restring.getString(this, R.string.busy_error_message)

        OptionsDialog.Builder(this)
                .message(dataMessage)
                .positiveButton(R.string.ok_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    // OK saves while the switch is still off, so performSaveAction sends every
                    // non-busy slot as UNAVAILABLE.
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) = performSaveAction()
                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        // Cancel turns the switch back on, which runs onCheckedChanged again with
                        // isChecked true.
                        switchAvailability.isChecked = true
                    }
                }).build().show()
    }

    private fun makeAvailableForFullDay() {
        val jsonArray = JSONArray()
        for (slot in day.getSlots()) {
            // Busy slots are kept as they are and never sent, as in performSaveAction.
            if (slot.availableStatus == Constants.AvailableStatus.BUSY.status) continue
            val jsonObject = JSONObject()
            try {
                jsonObject.put("slot_timming", slot.slotTimming)
                // AVAILABLE is written into `day` itself, so the adapter reset below shows these
                // slots with that status.
                slot.availableStatus = Constants.AvailableStatus.AVAILABLE.status
                jsonObject.put("available_status", Constants.AvailableStatus.AVAILABLE.status)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            jsonArray.put(jsonObject)
        }
        editAvailabilityAdapter.reset(day.getSlots())
        // Sends the same fields as performSaveAction, including whatever repeat dates and weekly
        // flag are held at this point.
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", day.getDateTime())
                .add("calendar_information_json", jsonArray)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus)
                .build()
        val callSaveAvailability = RestClient.getApiInterface(this)
                .setDayAvailability(commonParams.map)
        callSaveAvailability.enqueue(MakeAvailableForFullDayCallback(this, this, true, true))
    }

    /**
     * Left empty; all setup happens in init.
     */
    override fun render(savedInstanceState: Bundle?) {}
}
