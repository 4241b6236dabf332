/*
 * When its Timer fires, reads the trimmed drop-off text and searches for it through
 * initGoogleLocationSearch, with the load task's favoriteAddressData and the
 * "key_unsaved_locations" tag.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.widget.EditText
import com.ixbedex.ed2eapp.R
import java.util.TimerTask

internal class DropOffTimerTask(private val lambda: EDExpressSetLocationLoadTask) : TimerTask() {
    override fun run() {
        val editTextDropoff: EditText = lambda.activity.findViewById(R.id.edexpress_set_location_edittext_dropoff)
        val stringQuery = editTextDropoff.text.toString().trim()

        lambda.activity.initGoogleLocationSearch(stringQuery, lambda.favoriteAddressData, "key_unsaved_locations")
    }
}
