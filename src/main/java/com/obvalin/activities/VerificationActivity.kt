package com.obvalin.activities

import android.widget.TextView
import com.obvalin.R
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.UniversalPojo
import com.obvalin.structure.BaseActivity

/**
 * The agent's signup details as the profile screen hands them over: the template's name and each
 * item's label and value.
 */
class VerificationActivity : BaseActivity() {

    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_verification)
        findViewById<TextView>(R.id.tvTemplateName).text = intent.getStringExtra(SignupTemplateData::class.java.name)
        // No items in the intent gives an empty list, so the text is left blank.
        val items = intent.getParcelableArrayListExtra<UniversalPojo>(UniversalPojo::class.java.name).orEmpty()
        findViewById<TextView>(R.id.tvTemplateItems).text = items.joinToString("\n") { "${it.label}: ${it.value}" }
    }
}
