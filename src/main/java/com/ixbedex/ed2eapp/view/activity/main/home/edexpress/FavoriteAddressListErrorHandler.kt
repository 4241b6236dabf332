/*
 * On a failed request it stops the progress indicator, logs the throwable, shows the ED118 dialog,
 * swaps the saved-places button row for its label, and then rebinds the edit-text listener with an
 * empty JSON array.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import timber.log.Timber

internal class FavoriteAddressListErrorHandler(val activity: EDExpressSetLocationActivity) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {

        activity.hideProgress()

        Timber.d("RESPONSE (ERROR): %s", throwable)

        activity.showDialog_APIError("", "", true, "ED118", "", "OK")

        val buttonSavedPlacesLabel = activity.findViewById<TextView>(R.id.edexpress_set_location_textview_saved_places)
        buttonSavedPlacesLabel.visibility = View.VISIBLE

        // GONE removes the button row from the layout rather than only hiding it, so the label
        // shown above takes its place.
        val scrollViewSavedPlacesButtons: HorizontalScrollView = activity.findViewById(R.id.edexpress_set_location_scrollview_saved_places_buttons)
        scrollViewSavedPlacesButtons.visibility = View.GONE

        activity.runOnUiThread {
            activity.setEditTextListener("[]")
        }

    }
}
