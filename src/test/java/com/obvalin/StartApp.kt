package com.obvalin

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app the way the launcher does, with the stub server running and its agent signed in,
 * and prints what the screen shows: `mvn -q test -Dtest=StartApp`. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {

    @Test
    fun start() {
        // The launcher activity is read from the manifest, so the output follows whichever
        // activity is set as launcher.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume before the screen is read.
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        println("${launcher.simpleName} shows:")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        // Views that are not VISIBLE, INVISIBLE ones included, are skipped along with all their
        // children.
        if (view.visibility != View.VISIBLE) return
        // Only non-empty text is printed, depth first in child order.
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
