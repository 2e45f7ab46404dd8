/*
 * Reads the JobEarningsReport parcelled under its class name, picks one of its two field lists,
 * and shows one plain list row per field as "name: value".
 */
package com.obvalin.activities

import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.JobEarningsReport
import com.obvalin.structure.BaseActivity

/**
 * Lists how a task's earning ("show_details" "earning") or its price ("pricing") was made up,
 * from the report it is handed.
 */
class EarningDetailsActivity : BaseActivity() {

    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_earning_details)
        val report: JobEarningsReport? = intent.getParcelableExtra(JobEarningsReport::class.java.name)
        // Any other "show_details" value, or none, selects the earning title and fields.
        val isPricing = intent.getStringExtra("show_details") == "pricing"
        findViewById<TextView>(R.id.tvDetailsTitle).text = Restring.getString(this, if (isPricing) R.string.pricing_details else R.string.earning_details)
        // A missing report or a null list gives an empty list rather than a crash.
        val fields = (if (isPricing) report?.customerFormulaFields else report?.formulaFields).orEmpty()
        findViewById<ListView>(R.id.lvFormulaFields).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, fields.map { "${it.name}: ${it.value}" })
    }
}
