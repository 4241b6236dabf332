package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Invoked with the raw response body. All handling is passed to processDeliveryDetails on the main
 * dispatcher, since it may touch views.
 */
class DeliveryDetailsResponseHandler(private val activity: EDExpressConfirmBookingActivity, private val params: String, private val deliveryID: String) : (String) -> Unit {
    override fun invoke(response: String) {
        // Handle the response on the main thread
        activity.launch(Dispatchers.Main) {
            activity.processDeliveryDetails(response)
        }
    }
}
