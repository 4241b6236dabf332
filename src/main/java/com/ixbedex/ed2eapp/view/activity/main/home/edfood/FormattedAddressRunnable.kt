/*
 * Fills the drop-off field after a geocode match by reading the activity's saved location JSON. If
 * that JSON stores drop-off coordinates, the field shows the stored drop-off name; otherwise it
 * shows the geocoded address. The runnable then focuses the search field and marks a place as
 * selected.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.widget.EditText
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser

class FormattedAddressRunnable(private val handler: GeocodeResponseHandler, private val formattedAddress: String) : Runnable {
    override fun run() {
        // The JSON must contain drop_off_location, drop_off_lat and drop_off_lng as strings, or
        // these reads throw.
        val element = JsonParser().parse(handler.activity.locationData)
        val obj_data = element.asJsonObject
        val dropOffLocation = obj_data.get("drop_off_location").asString
        val dropOffLat = obj_data.get("drop_off_lat").asString
        val dropOffLong = obj_data.get("drop_off_lng").asString
        handler.activity.runOnUiThread {
            // Both coordinates must be non-empty; if either is blank, the geocoded address wins.
            if (dropOffLat != "" && dropOffLong != "") {
                handler.activity.findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff).setText(dropOffLocation)
            } else {
                handler.activity.findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff).setText(formattedAddress)
            }
            handler.activity.findViewById<EditText>(R.id.edfood_merchants_editText_search).requestFocus()
        }
        handler.activity.isSelectPlace = true
    }
}
