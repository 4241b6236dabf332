/*
 * Failure callback for the delivery estimate request, typed as a function over a nullable
 * Throwable so it can be passed wherever a failure lambda is expected. It stops the progress
 * indicator, shows an error dialog with a fixed code and resets the promo code layout. It then
 * hides the promo code, payment and recipient-warning sections and blocks booking.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.ixbedex.ed2eapp.R

import timber.log.Timber

/**
 * Handles a failed delivery estimate request: shows an error dialog
 * and hides the promo code and payment details.
 */
internal class EstimateDeliveryErrorHandler(val mainActivity:EDExpressMainActivity) : (Throwable?) -> Unit {
    /**
     * A null fail is tolerated here, since it is only interpolated into the log line.
     */
    override fun invoke(fail: Throwable?) {
        mainActivity.hideProgress()
        Timber.d("RESPONSE (ERROR): $fail")
        mainActivity.showDialog_APIError("", "", true, "ED118", "", "OK")
        mainActivity.setPromoCodeLayout(1)

        // The view edits go through runOnUiThread, so they reach the views on the main thread
        // whichever thread invokes this callback.
        mainActivity.runOnUiThread(Runnable {
            mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_promo_code).visibility =
                View.GONE
            mainActivity.findViewById<View>(R.id.edexpress_main_Layout_payment_details).visibility =
                View.GONE
            mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_layout_recipient_info_warning).visibility =
                View.GONE
            // Booking is blocked by disabling the button, and its text is recolored at the same
            // time.
            mainActivity.findViewById<Button>(R.id.edexpress_main_button_book).isEnabled = false
            mainActivity.findViewById<Button>(R.id.edexpress_main_button_book).setTextColor(
                mainActivity.resources.getColor(R.color.pureWhiteColor)
            )
        })
    }
}
