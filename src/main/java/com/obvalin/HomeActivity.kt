/*
 * Shows one welcome line built from the stored agent. It is drawn when the screen is rendered. On
 * resume it is drawn again only if AppManager has a pending home refresh.
 */
package com.obvalin

import android.os.Bundle
import android.widget.TextView
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity

/**
 * The launcher screen: it greets the signed-in agent, or says that nobody is signed in.
 */
class HomeActivity : BaseActivity() {
    private lateinit var tvWelcome: TextView

    /**
     * Ignores its argument and always passes this screen's own layout to the base init before
     * looking up the text view.
     */
    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_home)
        tvWelcome = findViewById(R.id.tvWelcome)
    }

    override fun render(savedInstanceState: Bundle?) {
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // takeHomeRefresh clears the request, so each refreshHomeData call redraws here at most
        // once.
        if (appManager.takeHomeRefresh()) refresh()
    }

    fun refresh() {
        val fleetInfo = appManager.fleetInfo
        tvWelcome.text = if (fleetInfo == null) Restring.getString(this, R.string.signed_out)
        else getString(R.string.welcome_agent, fleetInfo.name)
    }
}
