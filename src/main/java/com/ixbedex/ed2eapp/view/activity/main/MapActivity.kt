/*
 * Tracks one EDFood order on screen. initGUI fills the booked id, status and total from the "data"
 * extra, then initAPIGetOrderDetails requests the order's details and setData overwrites those
 * views from the reply. initGUI must run first, because it sets bookedId, which the request sends.
 * A bus subscription repeats the request whenever the tracking-reload tag arrives, and onDestroy
 * disposes of it.
 */
package com.ixbedex.ed2eapp.view.activity.main

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.commaSeparated
import com.ixbedex.ed2eapp.util.getOrderStatus
import com.ixbedex.ed2eapp.util.tag_reload_tracking_data
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import io.reactivex.disposables.Disposable

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * EDFood order tracking for the order handed over as JSON in the "data" extra: {"booked_id"}
 * from EDFoodOrderSuccessActivity, or the Food log row (booked_id, total, booked_date,
 * booked_status) from MainActivity (tag 1014). It shows that row, then reads the order's details
 * when it opens and again on each push (tag 2019), so its status, total and rider follow the order.
 */
class MapActivity : BaseActivity() {

    lateinit var apiInterface : ApiInterface
    lateinit var preference : AppPreference

    private var disposable: Disposable? = null
    private var bookedId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initGUI()
        initAPIGetOrderDetails()
    }

    private fun initGUI() {
        // A missing extra parses as an empty object, so bookedId, status and total all start
        // empty.
        val data = JsonParser().parse(intent.getStringExtra("data") ?: "{}").asJsonObject
        bookedId = data.get("booked_id")?.asString ?: ""

        findViewById<TextView>(R.id.activity_map_textview_booked_id).text = bookedId
        // A just-placed order carries no status, and reads as Pending.
        findViewById<TextView>(R.id.activity_map_textview_status).text = getOrderStatus(data.get("booked_status")?.asString ?: "").asString()
        // The total from the extra is shown exactly as received. setData later regroups it with
        // commas.
        findViewById<TextView>(R.id.activity_map_textview_total).text = data.get("total")?.asString ?: ""

        // Each matching event starts a new request with its own progress indicator.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe { event ->
            if (event.tag == tag_reload_tracking_data) {
                initAPIGetOrderDetails()
            }
        }
    }

    private fun initAPIGetOrderDetails() {
        showProgress()
        // The body is a single "booked_id:<id>" pair. The success branch parses the reply and
        // passes it to setData on the UI thread, because setData changes views.
        apiInterface.parseAPI(
            preference.getString("access_code"),
            "${preference.getString("key_base_url")}/api/customer/history/details",
            "booked_id:$bookedId",
            { response ->
                val jsonObj = JsonParser().parse(response).asJsonObject
                runOnUiThread { setData(jsonObj) }
            },
            { throwable ->
                Timber.d("RESPONSE (ERROR): $throwable")
                hideProgress()
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    private fun setData(jsonObj: JsonObject) {
        hideProgress()
        // Any status other than "success" shows the reply's own message and title, and the views
        // keep their current values.
        if (jsonObj["status"].asString != "success") {
            showDialog_APIError("", "", true, jsonObj["message"].asString, jsonObj["title"].asString, "", "OK")
            return
        }
        // As on the Food log details, the last group of "booked" is the order.
        val order = jsonObj["booked"].asJsonArray.last().asJsonObject
        findViewById<TextView>(R.id.activity_map_textview_booked_id).text = order["booked_id"].asString
        findViewById<TextView>(R.id.activity_map_textview_status).text = getOrderStatus(order["booked_status"].asString).asString()
        // Commas are stripped before commaSeparated regroups the value, e.g. "1,250" becomes
        // "1250" before formatting.
        findViewById<TextView>(R.id.activity_map_textview_total).text = commaSeparated(order["food_total"].asJsonObject["total"].asString.replace(",", "")).asString()

        val riderDispatch = order["rider_dispatch_details"]
        val noRider = findViewById<TextView>(R.id.activity_map_textview_no_rider)
        val rider = findViewById<TextView>(R.id.activity_map_textview_rider)
        // A missing entry, or one that is not an object, such as JSON null, shows the no-rider
        // label and hides the rider line.
        if (riderDispatch == null || !riderDispatch.isJsonObject) {
            noRider.visibility = View.VISIBLE
            rider.visibility = View.GONE
        } else {
            val riderInfo = riderDispatch.asJsonObject["rider_info"].asJsonObject
            // The rider line reads as first name, last name, then " - " and the plate number.
            rider.text = riderInfo["first_name"].asString + " " + riderInfo["last_name"].asString + " - " + riderInfo["plate_no"].asString
            noRider.visibility = View.GONE
            rider.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops push events from starting detail requests after the screen is gone.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
    }
}
