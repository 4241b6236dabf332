/*
 * Receives the delivery-details reply as a function callback and switches to the main thread.
 * There it hides the progress indicator, logs the URL, params and raw body, and then passes the
 * unparsed string to the activity's processDeliveryDetails.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class DeliveryDetailsResponseHandler(
    private val activity: EDExpressConfirmBookingActivity,
    private val params: String,
    private val deliveryID: String
) : Function1<String, Unit> {

    override fun invoke(p1: String) {
        // Handle the response on the main thread
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()

            val response = p1

            Timber.d("URL: /api/edexpress/delivery/details")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")

            activity.processDeliveryDetails(response)
        }
    }
}
