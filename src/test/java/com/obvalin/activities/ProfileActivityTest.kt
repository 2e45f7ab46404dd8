/*
 * Tests the profile screen against the stub server. open hands the screen the FleetInfo stored in
 * preferences as a parcelable extra and waits until the team list has loaded into the spinner.
 * Tests switch to editing, type into fields and save. They then check the agent's fleet_info on
 * the server, the field errors set before any request, and the FleetInfo returned on back. Further
 * cases cover the password rules, a save with no changes, team picking, picture upload, missing
 * fleet data and the subscription block.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvalin.AppTest
import com.obvalin.R
import com.obvalin.model.FleetInfo
import com.obvalin.utility.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest : AppTest() {
    /**
     * This is read afresh from the server data on each access. The object is live, so writing to
     * it changes what the server holds.
     */
    private val fleetInfo get() = server.data.getAsJsonArray("agents")[0].asJsonObject.getAsJsonObject("fleet_info")
    private lateinit var activity: ProfileActivity

    /** Opens the screen the way the app does, with the stored agent, and waits for the team list. */
    private fun open() {
        val agent = Prefs.with(context).getObject("fleet_info", FleetInfo::class.java)
        val intent = Intent(context, ProfileActivity::class.java).putExtra(FleetInfo::class.java.name, agent)
        activity = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        // A non-null spinner adapter marks the end of the team request.
        waitFor { view<Spinner>(R.id.spnTeams).adapter != null }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    /**
     * Null when the field shows no error.
     */
    private fun error(id: Int) = view<EditText>(id).error?.toString()

    private fun save() = view<View>(R.id.btnDoneEditing).performClick()

    /**
     * The done button shows only while editing, so its visibility stands for edit mode.
     */
    private fun isEditing() = view<View>(R.id.btnDoneEditing).visibility == View.VISIBLE

    /** Goes back and returns the FleetInfo the screen answers with. */
    private fun back(): FleetInfo {
        view<View>(R.id.iBack).performClick()
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The !! fails when the result carries no FleetInfo under its class name.
        return result.resultIntent.getParcelableExtra(FleetInfo::class.java.name)!!
    }

    @Test
    fun editedNameAndPhoneAreSavedAndReturned() {
        open()
        assertEquals("Asha Verma", view<EditText>(R.id.metName).text.toString())
        assertEquals("asha.verma@example.com", view<EditText>(R.id.metEmail).text.toString())
        view<View>(R.id.llEdit).performClick()
        type(R.id.metName, "Asha Rao")
        type(R.id.metPhone, "+91 98765-43211")
        save()
        waitFor { !isEditing() }

        assertEquals("Asha Rao", fleetInfo["name"].asString)
        // Non-digits are dropped: "+91 98765-43211" loses the plus, space and dash and becomes
        // "919876543211".
        assertEquals("919876543211", fleetInfo["phone"].asString)
        assertEquals("919876543211", view<EditText>(R.id.metPhone).text.toString())
        val returned = back()
        assertEquals("Asha Rao", returned.name)
        assertEquals("919876543211", returned.phone)
    }

    @Test
    fun badPhoneOrEmptyNameIsRefusedBeforeSending() {
        open()
        view<View>(R.id.llEdit).performClick()
        type(R.id.metPhone, "12-ab")
        save()
        assertEquals("Invalid phone number", error(R.id.metPhone))

        type(R.id.metPhone, "9876500000")
        // A name of just a space counts as empty.
        type(R.id.metName, " ")
        save()
        assertEquals("Required", error(R.id.metName))
        assertTrue(isEditing())
        // The stored phone is unchanged, so neither refused save reached the server.
        assertEquals("9876543210", fleetInfo["phone"].asString)
    }

    @Test
    fun passwordRules() {
        open()
        view<View>(R.id.llEdit).performClick()
        fun change(current: String, new: String, retype: String) {
            type(R.id.metPassword, current)
            type(R.id.metNewPassword, new)
            type(R.id.metRetypePassword, retype)
            save()
        }
        // A trailing space doesn't make the new password differ from "secret123".
        change("secret123", "secret123 ", "secret123 ")
        assertEquals("The new password must differ from the current one", error(R.id.metRetypePassword))
        // Five characters is one short of the minimum of six.
        change("secret123", "abc12", "abc12")
        assertEquals("The password must have at least 6 characters", error(R.id.metRetypePassword))
        change("secret123", "abc123", "abc124")
        assertEquals("The passwords do not match", error(R.id.metRetypePassword))
        change("secret123", "", "")
        assertEquals("Required", error(R.id.metNewPassword))

        // A wrong current password passes the local checks, so the server refuses it and the
        // message appears in a snackbar.
        change("wrong-one", "abc123", "abc123")
        waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("The current password is wrong", view<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertTrue(isEditing())
        // The agent object is live server data, so the check after the last change sees its new
        // password.
        val agent = server.data.getAsJsonArray("agents")[0].asJsonObject
        assertEquals("secret123", agent["password"].asString)

        change("secret123", "abc123", "abc123")
        waitFor { !isEditing() }
        assertEquals("abc123", agent["password"].asString)
    }

    @Test
    fun savingWithNothingChangedSendsNothing() {
        open()
        // The newest dialog is the one shown while the teams loaded. If it is still the newest
        // after saving, no request opened a progress dialog.
        val teamsDialog = ShadowDialog.getLatestDialog()
        view<View>(R.id.llEdit).performClick()
        save()
        assertFalse(isEditing())
        assertSame("no request went out with its progress dialog", teamsDialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun pickedTeamIsSaved() {
        open()
        val team = view<EditText>(R.id.metTeam)
        assertEquals("North", team.text.toString())
        view<View>(R.id.llEdit).performClick()
        // Tapping the team field opens a list dialog whose item 1 is South.
        team.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitFor { team.text.toString() == "South" }
        save()
        waitFor { !isEditing() }
        assertEquals("South", fleetInfo["team_name"].asString)
        assertEquals("South", back().getSelectedTeam(context))
    }

    @Test
    fun pickedPictureIsUploadedAndShown() {
        open()
        view<View>(R.id.profileRl).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals(302, pick.requestCode)

        val picture = File(context.cacheDir, "gallery.jpg")
        // Writes a 64 by 48 JPEG into the cache and hands its file URI back as the picker's
        // result.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        assertEquals(View.VISIBLE, view<View>(R.id.loading_spinner).visibility)
        waitFor { view<View>(R.id.loading_spinner).visibility == View.GONE }

        val url = fleetInfo["fleet_image"].asString
        // The server keys stored files by the part of the URL after "/files/". The first two bytes
        // of the stored file are then checked.
        val stored = server.storedFiles[url.substringAfterLast("/files/")]!!
        assertEquals(0xFF.toByte(), stored[0])
        assertEquals(0xD8.toByte(), stored[1])
        // Each check first runs the looper for 200 ms, repeating until the image view holds a
        // decoded bitmap.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            view<ImageView>(R.id.profileImg).drawable is BitmapDrawable
        }
        assertEquals(url, back().fleet_image)
    }

    @Test
    fun withoutFleetDataThePictureAndTheDetailsCanStillBeChanged() {
        // With no stored fleet data, the screen opens without an extra.
        Prefs.with(context).remove("fleet_info")
        activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        view<View>(R.id.profileRl).performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        view<View>(R.id.llEdit).performClick()
        type(R.id.metName, "Asha Rao")
        type(R.id.metPhone, "9876543211")
        save()
        waitFor { !isEditing() }
        assertEquals("Asha Rao", fleetInfo["name"].asString)
    }

    @Test
    fun subscriptionDetailsShowOnlyForFleetType2() {
        open()
        assertEquals(View.VISIBLE, view<View>(R.id.tvSubscriptionLabel).visibility)
        assertEquals("Courier Plus", view<EditText>(R.id.etPlanName).text.toString())
        assertEquals("Unlimited", view<EditText>(R.id.etTaskCount).text.toString())
        assertEquals("Unlimited deliveries in one city", view<EditText>(R.id.etPlanDescription).text.toString())
        assertTrue(view<EditText>(R.id.etPlanValidity).text.contains(" - "))

        // Changes fleet_type on the server's object and saves it as the stored fleet data, because
        // open reads the agent from preferences.
        fleetInfo.addProperty("fleet_type", 1)
        Prefs.with(context).save("fleet_info", fleetInfo.toString())
        open()
        for (id in listOf(R.id.tvSubscriptionLabel, R.id.llPlanName, R.id.llPlanValidity, R.id.llTaskCount, R.id.llPlanDescription)) {
            assertEquals(View.GONE, view<View>(id).visibility)
        }
    }
}
