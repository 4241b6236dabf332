package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DeliveryDetailsCallback(
    private val activity: EDExpressTrackDeliveryActivity,
    private val params: String,
    private val deliveryId: String
) : Function1<String, Unit> {

    override fun invoke(response: String) {
        // Runs on the main dispatcher, since the response is applied to the tracking screen's
        // views.
        activity.launch(Dispatchers.Main) {
            handleDeliveryDetailsResponse(activity, params, deliveryId, response)
        }
    }
}
