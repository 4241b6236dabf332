/*
 * Holds the sender, recipient, route, parcel, promo, note and payment values for one booking. On a
 * click it reads the "user_id" string from the activity's preference store and hands it, with the
 * held values, to the activity's initAPICreateDelivery. No value is checked or converted here, so
 * coordinates and the parcel value stay as strings. All of these values are Strings, so the
 * argument order in the call must match initAPICreateDelivery's parameter order by hand: a swapped
 * pair would still compile.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

class ConfirmBookingClickListener(private val activity: EDExpressConfirmBookingActivity,
                                  private val senderName: String,
                                  private val senderMobileNumber: String,
                                  private val senderLandmark: String,
                                  private val recipientName: String,
                                  private val recipientMobileNumber: String,
                                  private val recipientLandmark: String,
                                  private val pickUpLocation: String,
                                  private val pickUpArea: String,
                                  private val pickUpLat: String,
                                  private val pickUpLng: String,
                                  private val dropOffLocation: String,
                                  private val dropOffArea: String,
                                  private val dropOffLat: String,
                                  private val dropOffLng: String,
                                  private val promoCode: String,
                                  private val parcelDetailsId: String,
                                  private val parcelValue: String,
                                  private val noteToRider: String,
                                  private val paymentMethod: String) : OnSingleClickListener() {
    override fun onSingleClick(v: View) {
        // The id is read at click time, not when the listener is built, so whatever user id is
        // stored at that moment is sent.
        val user = activity.preference.getString("user_id")

        activity.initAPICreateDelivery(user, senderName, senderMobileNumber, senderLandmark, recipientName, recipientMobileNumber, recipientLandmark, pickUpLocation, pickUpArea, pickUpLat, pickUpLng, dropOffLocation, dropOffArea, dropOffLat, dropOffLng, promoCode, parcelDetailsId, parcelValue, noteToRider, paymentMethod)
    }
}
