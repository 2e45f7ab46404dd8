/*
 * Robolectric tests of metering. Meter starts MeteringService, and fixes reach it as broadcasts to
 * FusedLocationReceiverBackgroundHigh. Accepted moves add to total_distance in Prefs and to
 * DatabaseMM rows, which PathUploadReceiver sends to the stub server. Fixes are placed in metres
 * from a fixed start, with real sleeps between them because speed is measured in wall seconds.
 * Location permissions are granted before each test.
 */
package com.obvalin.metering

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.android.gms.location.LocationResult
import com.obvalin.AppTest
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.utility.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeteringTest : AppTest() {
    private val start = doubleArrayOf(28.6100, 77.2000)
    private val db get() = DatabaseMM.getInstance(context)
    /**
     * The server's list of points for the agent with the stored token. uploaded() treats it as
     * possibly null before the first upload.
     */
    private val locations get() = server.agent(Prefs.with(context).getString("access_token", "")).getAsJsonArray("locations")
    /**
     * A missing total_distance reads as -1.
     */
    private val totalDistance get() = Prefs.with(context).getString("total_distance", "-1")!!.toDouble()

    @Before
    fun grantLocation() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Starts metering the way the app does, and runs the service that Meter asks Android to start. */
    private fun startMetering() {
        Meter(context).start()
        val started = shadowOf(context as Application).nextStartedService
        assertEquals(MeteringService::class.java.name, started.component!!.className)
        // Runs the service from the intent that Meter asked Android to start, with flags 0 and
        // start id 1.
        Robolectric.buildService(MeteringService::class.java, started).create().startCommand(0, 1)
    }

    /**
     * Waits (metering measures speed in whole seconds of wall time), then broadcasts a fix the
     * given metres north and east of the start, as the fused provider would.
     */
    private fun fix(north: Double, east: Double = 0.0, afterMillis: Long = 1200, accuracy: Float = 5f) {
        Thread.sleep(afterMillis)
        val location = Location("fused").apply {
            // A degree of latitude counts as 111,195 m. East is scaled by cos(latitude): at 28.61°
            // that is about 0.878, so 300 m east is about 0.00307°.
            latitude = start[0] + north / 111_195.0
            longitude = start[1] + east / (111_195.0 * Math.cos(Math.toRadians(start[0])))
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The fix travels as a LocationResult under the extra key LocationResult uses, so the
        // receiver gets it as Play Services would deliver it.
        context.sendBroadcast(Intent("com.obvalin.location_fused").setClass(context, FusedLocationReceiverBackgroundHigh::class.java)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location))))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until the server holds the points and no stored row is left to upload. */
    private fun uploaded(points: Int) = waitFor { locations?.size() == points && db.currentPathItemsToUpload.isEmpty() }

    /** Asks for an upload, as the app's upload broadcast does. */
    private fun requestUpload() = context.sendBroadcast(Intent("com.mapmeter.UPLOAD_PATH").setClass(context, PathUploadReceiver::class.java))

    @Test
    fun meterStartsAndStopsTheMeteringService() {
        startMetering()
        // Starting metering sets the database state to "on" and tracking to 1.
        assertEquals("on", db.metringState)
        assertEquals(1, Prefs.with(context).getInt("tracking", 0))

        Meter(context).stop()
        assertEquals("off", db.metringState)
        assertEquals("off", Prefs.with(context).getString("meteringstate", ""))
        // The service stop happens only after the looper is idled for 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(MeteringService::class.java.name, shadowOf(context as Application).nextStoppedService.component!!.className)
    }

    @Test
    fun fixesAddUpToTheDistanceAndReachTheServer() {
        startMetering()
        fix(0.0)
        fix(30.0)
        uploaded(1)
        fix(60.0) // within 5 s of the last upload, so it waits for the next one
        requestUpload()
        uploaded(2)
        // -1 marks a started ride with no distance yet; the two 30 m segments are added to it
        assertEquals(59.0, totalDistance, 0.5)
        // The database total is kept equal to the Prefs total.
        assertEquals(totalDistance, db.totalDistance, 0.001)
        // The second point the server holds is the 60 m fix.
        assertEquals(start[0] + 60 / 111_195.0, locations[1].asJsonObject["lat"].asDouble, 1e-7)
    }

    @Test
    fun anInaccurateFirstFixAndSmallMovesAreDropped() {
        startMetering()
        // The 500 m jump with 150 m accuracy is dropped, and so is the 5 m move to 35 m. That
        // leaves -1 + 30 = 29.
        fix(-500.0, accuracy = 150f)
        fix(0.0)
        fix(30.0)
        fix(35.0)
        uploaded(1)
        assertEquals(29.0, totalDistance, 0.5)
    }

    @Test
    fun tooFastAndTooSuddenMovesAreRejected() {
        startMetering()
        fix(0.0)
        fix(85.0)
        // 85 m in one whole second is accepted: -1 + 85 = 84.
        assertEquals(84.0, totalDistance, 0.5)
        fix(180.0) // 95 m/s
        fix(220.0) // from 95 m/s to 40 m/s in a second
        uploaded(1)
        assertEquals(84.0, totalDistance, 0.5)
    }

    @Test
    fun manualTimeRejectsFixesAndForegroundModeStopsMetering() {
        startMetering()
        fix(0.0)
        fix(30.0)
        // With automatic time off, the 60 m fix is rejected and the total stays 29.
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 0)
        fix(60.0)
        assertEquals(29.0, totalDistance, 0.5)

        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 1)
        // In FOREGROUND_MODE the next fix stops tracking and resets total_distance to -1.
        Prefs.with(context).save("location_mode", "FOREGROUND_MODE")
        fix(90.0)
        assertEquals(0, Prefs.with(context).getInt("tracking", 1))
        assertEquals(-1.0, totalDistance, 0.0)
    }

    @Test
    fun aSegmentTravelledAgainIsCountedOnce() {
        startMetering()
        fix(0.0)
        // Moves 0→30, 30→0, 0→30 and 30→60, 2.2 s apart. The repeated 0→30 is not added again: -1
        // + 3 × 30 = 89.
        fix(30.0, afterMillis = 2200)
        fix(0.0, afterMillis = 2200)
        fix(30.0, afterMillis = 2200)
        fix(60.0, afterMillis = 2200)
        uploaded(3)
        assertEquals(89.0, totalDistance, 0.5)
    }

    @Test
    fun aLongOnlineSegmentIsMeasuredByDirectionsAndStoredAsSubSegments() {
        startMetering()
        fix(0.0)
        fix(30.0)
        // A straight line of about 541 m after 6.5 s. The routed 300 m plus 420 m is added
        // instead: -1 + 30 + 720 = 749, and three points reach the server.
        fix(450.0, 300.0, afterMillis = 6500)
        // the route goes 300 m east, then 420 m north, and is stored as those two sub-segments
        uploaded(3)
        assertEquals(749.0, totalDistance, 2.0)
        // The middle point is the route's corner, 300 m east of the start.
        assertEquals(start[1] + 300 / (111_195.0 * Math.cos(Math.toRadians(start[0]))), locations[1].asJsonObject["lng"].asDouble, 1e-5)
    }

    @Test
    fun uploadsAreAcknowledgedOnlyWhenTheServerTakesThem() {
        // Puts one row straight into the database, ending 0.001° north of the start, with no fixes
        // involved.
        db.insertCurrentPathItem(-1, start[0], start[1], start[0] + 0.001, start[1], 111.0, 0, 0, 1L, 0, 5.0, 1, 0, 10.0, 1, 80, 0f)
        var timeAgo: String? = null
        PathUploadReceiver.setLocationUpdateListener(context) { timeAgo = it }
        // Cleared after registering, so only calls made after the upload count.
        timeAgo = null
        val serverUrl = Prefs.with(context).getString("server_url", "")
        // Points the uploads at a stopped stub server, so the request cannot connect.
        Prefs.with(context).save("server_url", StubServer().apply { stop() }.baseUrl())
        PathUploadReceiver.retrievePaths(context, false, null)
        waitFor { !Prefs.with(context).getBoolean("hit_in_progress", true) }
        assertEquals(1, db.currentPathItemsToUpload.size)
        // The failed attempt keeps the row and does not call the listener.
        assertNull(timeAgo)

        Prefs.with(context).save("server_url", serverUrl)
        requestUpload()
        uploaded(1)
        // Once the server takes the path, the row is removed and the listener gets a non-empty
        // time text.
        assertTrue(timeAgo!!.isNotEmpty())
    }

    @Test
    fun aStatusChangeIsSentWhenTheServerRefusesThePath() {
        db.insertCurrentPathItem(-1, start[0], start[1], start[0] + 0.001, start[1], 111.0, 0, 0, 1L, 0, 5.0, 1, 0, 10.0, 1, 80, 0f)
        // The path upload is refused with 400, yet the status change still completes and the row
        // stays stored.
        server.add("update_fleet_location") { StubServer.answer(400, "Bad request", null) }
        val intent = Intent(context, TaskDetailsActivity::class.java).putExtra("job_id", "106").putExtra("status", 2)
        val screen = Robolectric.buildActivity(TaskDetailsActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.btnChangeStatus).performClick()
        waitFor { screen.findViewById<TextView>(R.id.tvTaskStatus).text == "Task 106 is now in status 2" }
        assertEquals(1, db.currentPathItemsToUpload.size)
    }

    @Test
    fun anInvalidTokenEndsTheSession() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        db.insertCurrentPathItem(-1, start[0], start[1], start[0] + 0.001, start[1], 111.0, 0, 0, 1L, 0, 5.0, 1, 0, 10.0, 1, 80, 0f)
        Prefs.with(context).save("access_token", "expired-token")
        PathUploadReceiver.retrievePaths(context, false, null)
        // An expired token ends the session: the token and fleet_info are removed, the row is
        // kept, and HomeActivity is started.
        waitFor { !Prefs.with(context).contains("access_token") }
        assertFalse(Prefs.with(context).contains("fleet_info"))
        assertEquals(1, db.currentPathItemsToUpload.size)
        assertEquals(HomeActivity::class.java.name, shadowOf(context as Application).nextStartedActivity.component!!.className)
    }
}
