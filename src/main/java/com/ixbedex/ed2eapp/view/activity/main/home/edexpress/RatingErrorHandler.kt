/*
 * Handles a failed rating-details request by hiding the progress indicator, logging the error and
 * showing an API-error dialog with the fixed code ED118.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.Button
import android.widget.RatingBar

import com.ixbedex.ed2eapp.R

import timber.log.Timber

internal class RatingErrorHandler (val activity: EDExpressDeliveryHistoryActivity) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        activity.hideProgress()
        Timber.d("RESPONSE (ERROR): $throwable")
        activity.showDialog_APIError("","", true, "ED118","", "OK")

        // The screen then returns to the unrated state: the rating bar is hidden and the
        // rate-rider button is shown again.
        activity.runOnUiThread {
            activity.findViewById<RatingBar>(R.id.edexpress_delivery_history_ratingbar_rating).apply {
                visibility = View.GONE
            }

            activity.findViewById<Button>(R.id.edexpress_delivery_history_button_rate_rider).apply {
                visibility = View.VISIBLE
            }
        }
    }
}
