/*
 * Starts the home activity through create, start and resume with Robolectric, then checks that its
 * welcome line greets the agent AppTest signs in.
 */
package com.obvalin

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : AppTest() {

    @Test
    fun launcherOpensAndGreetsTheSignedInAgent() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("Hello, Asha Verma", home.findViewById<TextView>(R.id.tvWelcome).text.toString())
    }
}
