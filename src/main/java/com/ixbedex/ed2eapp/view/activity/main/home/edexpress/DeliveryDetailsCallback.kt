package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class DeliveryDetailsCallback(
    private val activity: EDExpressTrackDeliveryActivity,
    private val params: String,
    private val deliveryId: String
) : Function1<String, Unit> {

    override fun invoke(response: String) {
        // Runs on the main dispatcher so hideProgress touches views on the UI thread; the response
        // is only logged.
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()

            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")
        }
    }
}
