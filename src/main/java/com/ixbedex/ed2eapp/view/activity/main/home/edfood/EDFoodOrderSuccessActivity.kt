/*
 * Shows a finished food order's ID, amount, payment method and rider note, read from the launching
 * intent's extras, and lets the user leave through the track-order button. onCreate sets the
 * layout and then calls initData, which fills the string fields before calling initGUI to copy
 * them into the text views. The button opens MapActivity with the order ID, returns RESULT_OK,
 * publishes an RxBus event and finishes, while the back key-up is swallowed.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.view.activity.main.MapActivity
import com.google.gson.JsonObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

class EDFoodOrderSuccessActivity : BaseActivity() {

    var apiInterface: ApiInterface? = null
    var preference: AppPreference? = null
    var button_track_order: Button? = null

    /**
     * Each order field starts as an empty string, which is also what the screen shows when the
     * activity is started without extras.
     */
    var orderID = ""
    var orderAmount = ""
    var paymentMethod = ""
    var orderDetail = ""
    var noteToRider = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edfood_order_success)
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initData()
    }//onCreate

    //========================================================================================================
    private fun initData() {
        val bundle = intent.extras
        if (bundle == null) {
            orderID = ""
            orderAmount = ""
            paymentMethod = ""
            orderDetail = ""
            noteToRider = ""
        } else {
            // getString yields null for a missing key, and toString turns that into the text
            // "null", so an intent lacking "total" shows null on screen rather than a blank.
            orderID = bundle.getString("booked_id").toString()
            orderAmount = bundle.getString("total").toString()
            paymentMethod = bundle.getString("payment_method").toString()
            noteToRider = bundle.getString("special_notes").toString()
        }

        initGUI()
    }//========================================================================================================

    private fun initGUI() {

        val textView_orderID = findViewById<TextView>(R.id.edfood_order_success_textView_orderID)
        textView_orderID.text = orderID
        val textView_orderAmount = findViewById<TextView>(R.id.edfood_order_success_textView_orderAmount)
        textView_orderAmount.text = orderAmount
        val textView_paymentMethod = findViewById<TextView>(R.id.edfood_order_success_textView_paymentMethod)
        textView_paymentMethod.text = paymentMethod
        val textView_noteToRider = findViewById<TextView>(R.id.edfood_order_success_textView_noteToRider)
        textView_noteToRider.text = noteToRider

        findViewById<Button>(R.id.edfood_order_success_button_track_order).setOnClickListener {
            // The tracking screen receives a JSON string extra named "data", such as
            // {"booked_id":"123"}, carrying this order's ID.
            val data = JsonObject()
            data.addProperty("booked_id", orderID)
            val start_tracking = Intent(this, MapActivity::class.java)
            start_tracking.putExtra("data", data.toString())
            startActivity(start_tracking)
            val returnIntent = Intent()
            // Reports success to the caller with an empty intent before finishing.
            setResult(Activity.RESULT_OK, returnIntent)
            RxBus.publish(RxEvent.EventMainActivity(1015, this))
            finish()
        }
    }//========================================================================================================

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Returning true without calling super consumes the back key-up, so the default back
            // handling in super.onKeyUp never runs for it.
            KeyEvent.KEYCODE_BACK -> return true
            else -> {
            }
        }

        return super.onKeyUp(keyCode, event)
    }

    private fun initPreviousActivity() {}//=============================================================================================

    /**
     * Empty overrides of BaseActivity hooks mean location updates and dialog dismissals are
     * ignored on this screen.
     */
    override fun onUpdateLocation(latitude: String, longitude: String) {

    }//=============================================================================================

    override fun onDialogDismiss(requestTag: String, input_data: String) {
    }//=============================================================================================

    companion object {
        val TAG: String = EDFoodOrderSuccessActivity::class.java.simpleName
    }
}
