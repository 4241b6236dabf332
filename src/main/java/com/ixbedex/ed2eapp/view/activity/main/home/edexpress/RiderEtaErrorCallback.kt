/*
 * On a failed distance request, logs the error and still shows the rider-found dialog, with "N/A"
 * as the time.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import timber.log.Timber

internal class RiderEtaErrorCallback(
    private val outer: RiderFoundEtaRequest
) : Function1<Throwable?, Unit> {

    override fun invoke(e: Throwable?) {
        Timber.d("RESPONSE (ERROR): $e")
        outer.activity.showDialog_riderFound("",outer.riderRating, outer.riderName, outer.vehicleDetails, "N/A", outer.deliveryId)
    }
}
