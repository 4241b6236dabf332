package com.ixbedex.ed2eapp.view.activity.main

import android.os.Bundle
import android.widget.TextView

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.getOrderStatus
import com.google.gson.JsonParser

/**
 * EDFood order tracking. Shows the order handed over as JSON in the "data" extra: {"booked_id"}
 * from EDFoodOrderSuccessActivity, or the Food log row (booked_id, total, booked_date,
 * booked_status) from MainActivity (tag 1014).
 */
class MapActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        initGUI()
    }

    private fun initGUI() {
        val data = JsonParser().parse(intent.getStringExtra("data") ?: "{}").asJsonObject

        findViewById<TextView>(R.id.activity_map_textview_booked_id).text = data.get("booked_id")?.asString ?: ""
        // A just-placed order carries no status, and reads as Pending.
        findViewById<TextView>(R.id.activity_map_textview_status).text = getOrderStatus(data.get("booked_status")?.asString ?: "").asString()
        findViewById<TextView>(R.id.activity_map_textview_total).text = data.get("total")?.asString ?: ""
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
    }
}
