/*
 * Handles the JSON text returned by a merchant-code scan on the main dispatcher: it logs the
 * request and response, parses the text leniently, and branches on its "status" field. On
 * "success", the "data" object is passed as a JSON string extra to EDPayInputAmountActivity and
 * this activity finishes. Otherwise an error dialog shows the response's "message" and "title".
 */
package com.ixbedex.ed2eapp.view

import android.content.Intent
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayInputAmountActivity
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.StringReader

class ScanQRLambda(private val activity: EDPayActivity, private val barcode: String): (String)->Unit {
    override fun invoke(it: String) {
        activity.launch(context = Dispatchers.Main) {
            Timber.d("scanQR success %s", it)
            val mTAG = "URL: /api/edpay/offline-merchant/scan"
            Timber.d(mTAG)
            Timber.d("PARAMS: merchant_code: $barcode")
            Timber.d("RESPONSE: $it")
            val reader = JsonReader(StringReader(it))
            // Lenient mode lets the reader accept JSON that strict parsing would reject.
            reader.isLenient = true
            var jelement: JsonElement?
            jelement = JsonParser().parse(reader)
            // Throws if the response does not parse to a JSON object at top level.
            val jobject = jelement!!.asJsonObject
            val jobject_status = jobject.get("status")
            val status: String = jobject_status.getAsString()
            // The match is exact and case-sensitive, so "Success" takes the error branch.
            if(status.equals("success")){
                Timber.d("status %s",status)
                val json: JsonObject = jobject.get("data").asJsonObject
                val intent = Intent(activity, EDPayInputAmountActivity::class.java)
                intent.putExtra("data", json.toString())
                activity.startActivity(intent)
                activity.finish()
            }else{
                val jobject_message = jobject.get("message")
                val message: String = jobject_message.getAsString()
                val jobject_title = jobject.get("title")
                val title: String = jobject_title.getAsString()
                activity.showDialog_APIError("","",true, message, title, "", "OK")
            }
        }
    }
}
