package com.obvalin

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.obvalin.appdata.AppManager
import com.obvalin.metering.DatabaseMM
import com.obvalin.metering.GpsDistanceCalculator
import com.obvalin.utility.Prefs
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Each test starts with fresh app state, the stub server running and the agent of its data
 * signed in.
 */
abstract class AppTest {
    lateinit var server: StubServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        // These static fields are set back to null, so state held by one test never carries over
        // into the next.
        for ((type, field) in listOf(GpsDistanceCalculator::class.java to "instance", GpsDistanceCalculator::class.java to "gpsLocationUpdate",
                DatabaseMM::class.java to "instance", AppManager::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Each test gets a new server, which is stopped after the test.
        server = StubServer()
        // The first agent in the server's data is the one signed in.
        val agent = server.data.getAsJsonArray("agents")[0].asJsonObject
        // The server address is saved before anything starts, so every request goes to the stub.
        Prefs.with(context).save("server_url", server.baseUrl())
        Prefs.with(context).save("access_token", agent["access_token"].asString)
        Prefs.with(context).save("fleet_info", agent["fleet_info"].toString())
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper until the condition holds (for up to ten seconds), while requests and their answers travel. */
    fun waitFor(condition: () -> Boolean) {
        // The loop makes up to 1000 tries with a 10 ms sleep each, about ten seconds.
        repeat(1000) {
            if (condition()) return
            // Idling runs what is posted to the main thread, such as response callbacks. The sleep
            // lets background threads finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // This check after the last idle lets a condition met at the very end still pass.
        check(condition()) { "timed out" }
    }
}
