/*
 * Timer task that runs once typing pauses. It reads saved drop-off coordinates from the activity's
 * location JSON, refocuses the search field and reruns the merchant search with the trimmed search
 * text.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.widget.EditText
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import java.util.TimerTask

class SearchDebounceTask(private val watcher: SearchTextWatcher) : TimerTask() {

    override fun run() {

        // This runs on the Timer's thread, so the focus change below is posted to the UI thread.
        val element = JsonParser().parse(watcher.activity.locationData)
        val obj_data = element.asJsonObject
        val dropOffLat = obj_data.get("drop_off_lat").asString
        val dropOffLong = obj_data.get("drop_off_lng").asString

        //let user input again
        watcher.activity.runOnUiThread {
            watcher.activity.findViewById<EditText>(R.id.edfood_merchants_editText_search).requestFocus()
        }

        // Stored drop-off coordinates are used only when both are non-empty; otherwise the search
        // falls back to the activity's finalLong and finalLat.
        if ((dropOffLat != "" && dropOffLong != "")) {
            // Longitude is passed before latitude, matching initMerchantList's argument order.
            watcher.activity.initMerchantList(watcher.activity.findViewById<EditText>(R.id.edfood_merchants_editText_search).text.toString().trim(), dropOffLong, dropOffLat)
        } else {
            watcher.activity.initMerchantList(watcher.activity.findViewById<EditText>(R.id.edfood_merchants_editText_search).text.toString().trim(), watcher.activity.finalLong, watcher.activity.finalLat)
        }
    }
}
