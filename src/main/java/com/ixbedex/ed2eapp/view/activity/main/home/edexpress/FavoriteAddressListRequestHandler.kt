/*
 * Handles the favorite-address list response for EDExpressSetLocationActivity after closing its
 * progress. On status "success" the data array is kept as JSON text in mFavoriteAddressList. Then,
 * on the UI thread, one of the saved-places views is hidden before ShowFavoriteAddressesRunnable
 * lists the addresses. Any other status shows the server's message and title in an error dialog,
 * shows the saved-places label, hides the button row and gives setEditTextListener an empty list.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import timber.log.Timber
import java.io.StringReader

internal class FavoriteAddressListRequestHandler(val activity: EDExpressSetLocationActivity,
                                                val params: String) : (String) -> Unit {
    override fun invoke(response: String) {

        activity.hideProgress()

        Timber.d("URL: %s", "/api/edexpress/favorite/address/list")
        Timber.d("PARAMS: %s", params)
        Timber.d("RESPONSE: %s", response)

        val reader = JsonReader(StringReader(response))
        // Lenient parsing accepts loosely formed JSON, but the root must still be an object or
        // asJsonObject throws.
        reader.isLenient = true
        val element = JsonParser().parse(reader)
        val jsonObject = element.asJsonObject
        val status = jsonObject["status"]

        when {
            status.asString == "success" -> {
                // Kept as text for the activity to read later. The data value below is the same
                // array, taken again from the object.
                activity.mFavoriteAddressList = jsonObject["data"].asJsonArray.toString()
                val data = jsonObject["data"].asJsonArray

                activity.runOnUiThread {

                    // With addresses the label is hidden, and with none the button row is hidden.
                    // The other view keeps its visibility.
                    if (data.size() > 0) {

                        //If there is favorite address, hide Saved Places Label

                        val buttonSavedPlacesLabel = activity.findViewById<TextView>(R.id.edexpress_set_location_textview_saved_places)
                        buttonSavedPlacesLabel.visibility = View.GONE
                    } else {

                        //If there is no favorite address, hide buttons

                        val scrollViewSavedPlacesButtons: HorizontalScrollView = activity.findViewById(R.id.edexpress_set_location_scrollview_saved_places_buttons)
                        scrollViewSavedPlacesButtons.visibility = View.GONE
                    }

                    //Load favorite addresses

                    ShowFavoriteAddressesRunnable(this, data).run()

                }


            }
            else -> {

                val mErrorMsg = jsonObject["message"].asString
                val mErrorTitle = jsonObject["title"].asString


                activity.showDialog_APIError("", "", true, mErrorMsg, mErrorTitle, "", "OK")

                val buttonSavedPlacesLabel = activity.findViewById<TextView>(R.id.edexpress_set_location_textview_saved_places)
                buttonSavedPlacesLabel.visibility = View.VISIBLE

                val scrollViewSavedPlacesButtons: HorizontalScrollView = activity.findViewById(R.id.edexpress_set_location_scrollview_saved_places_buttons)
                scrollViewSavedPlacesButtons.visibility = View.GONE

                activity.runOnUiThread {
                    // An empty JSON array stands for no saved places.
                    activity.setEditTextListener("[]")
                }

            }
        }
    }
}
