/*
 * Refreshes the location search results for the field that the activity's prevPage selects, either
 * drop-off or pick-up. It shows or hides the results layout depending on whether that field is
 * empty, and resets the activity's modelList. It then walks the saved-address JSON array and
 * passes each address whose alias or address contains the typed text to initGoogleLocationSearch,
 * tagged "key_saved_locations". Last, it replaces the activity's timerLoadUnsavedAddress with a
 * fresh Timer that runs the matching drop-off or pick-up timer task 400 ms later. Any other
 * prevPage value leaves everything untouched.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import timber.log.Timber
import java.util.ArrayList
import java.util.Timer

internal class EDExpressSetLocationLoadTask(
    activity: EDExpressSetLocationActivity,
    favoriteAddressData: Any
) : Runnable {
    val activity = activity
    /**
     * The code turns this into text with toString() and parses it, so its string form must be a
     * JSON array of objects that each hold string alias and address members. Each
     * initGoogleLocationSearch call also receives it unchanged.
     */
    val favoriteAddressData = favoriteAddressData

    override fun run() {
        val parser = JsonParser()
        when(activity.prevPage){
            "key_edexpress_page_drop_off"->{
                // This test uses the raw, untrimmed text, so a field holding only spaces keeps the
                // results layout visible.
                if (activity.findViewById<EditText?>(R.id.edexpress_set_location_edittext_dropoff).text.toString() == "") {
                    activity.findViewById<LinearLayout?>(R.id.edexpress_set_location_layout_results).visibility = View.GONE
                }else {
                    activity.findViewById<LinearLayout?>(R.id.edexpress_set_location_layout_results).visibility = View.VISIBLE
                }
                // A new empty list is assigned on every run, so entries from the previous run do
                // not carry over into this one.
                activity.modelList = ArrayList()
                activity.modelList?.clear()
                parser.parse(favoriteAddressData.toString()).asJsonArray?.run {
                    var i = 0
                    while (i < this.size()) {
                        this.get(i).asJsonObject?.run {
                            val alias = this.get("alias").asString.trim()
                            val address = this.get("address").asString.trim()
                            // The alias is tested first and the address only in the else branch,
                            // so an entry that matches on both still triggers one search. Matching
                            // ignores case, so typing "home" matches the alias "Home Office". An
                            // empty or all-space field trims to "", which every string contains,
                            // so in that case every saved address is searched.
                            if (alias.contains(activity.findViewById<EditText?>(R.id.edexpress_set_location_edittext_dropoff).text.toString().trim(),true)) {
                                activity.initGoogleLocationSearch(address,favoriteAddressData, "key_saved_locations")
                            }
                            else if (address.contains(activity.findViewById<EditText?>(R.id.edexpress_set_location_edittext_dropoff).text.toString().trim(),true)) {
                                activity.initGoogleLocationSearch(address,favoriteAddressData,"key_saved_locations")
                            }
                        }
                        i++
                    }
                }
                // The old timer is cancelled before it is replaced, so only the task from the
                // latest run fires, 400 ms later, and earlier pending tasks are dropped.
                activity.timerLoadUnsavedAddress?.cancel()
                activity.timerLoadUnsavedAddress = Timer()
                activity.timerLoadUnsavedAddress?.schedule(DropOffTimerTask(this@EDExpressSetLocationLoadTask),400)
            }

            "key_edexpress_page_pick_up"->{
                // This branch repeats the drop-off steps, but it reads the pick-up field and
                // schedules the pick-up timer task instead.
                if (activity.findViewById<EditText?>(R.id.edexpress_set_location_edittext_pickup).text.toString() == "") {
                    activity.findViewById<LinearLayout?>(R.id.edexpress_set_location_layout_results).visibility = View.GONE
                }else {
                    activity.findViewById<LinearLayout?>(R.id.edexpress_set_location_layout_results).visibility = View.VISIBLE
                }
                activity.modelList = ArrayList()
                activity.modelList?.clear()
                parser.parse(favoriteAddressData.toString()).asJsonArray?.run {
                    var i = 0
                    while (i < this.size()) {
                        this.get(i).asJsonObject?.run {
                            val alias = this.get("alias").asString.trim()
                            val address = this.get("address").asString.trim()

                            if (alias.contains(activity.findViewById<EditText?>(R.id.edexpress_set_location_edittext_pickup).text.toString().trim(),true)) {
                                Timber.d("hasSimilar: $alias | $address | ${activity.findViewById<EditText?>(R.id.edexpress_set_location_edittext_pickup).text.toString().trim()}")
                                activity.initGoogleLocationSearch(address,favoriteAddressData, "key_saved_locations")
                            }
                            else if (address.contains(activity.findViewById<EditText?>(R.id.edexpress_set_location_edittext_pickup).text.toString().trim(),true)) {
                                Timber.d("hasSimilar: $alias | $address | ${activity.findViewById<EditText?>(R.id.edexpress_set_location_edittext_pickup).text.toString().trim()}")
                                activity.initGoogleLocationSearch(address,favoriteAddressData, "key_saved_locations")
                            }
                        }
                        i++
                    }
                }
                activity.timerLoadUnsavedAddress?.cancel()
                activity.timerLoadUnsavedAddress = Timer()
                activity.timerLoadUnsavedAddress?.schedule(PickUpTimerTask(this@EDExpressSetLocationLoadTask),400)
            }
        }
    }
}
