/*
 * On a failed tracking request, hides progress, logs the error, shows API error dialog code ED118
 * and still schedules the next poll, all on the main dispatcher.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class TrackDeliveryErrorCallback(
    private val activity: EDExpressTrackDeliveryActivity
) : Function1<Throwable?, Unit> {

    override fun invoke(e: Throwable?) {
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()
            Timber.d("RESPONSE (ERROR): $e")
            activity.showDialog_APIError("","",true,"ED118","","OK")
            activity.trackRiderAfter10Seconds()
        }
    }
}
