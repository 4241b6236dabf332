/*
 * Handles taps on the promo code button by asking the activity for a new delivery estimate for the
 * same route and parcel, passing the promo code field's trimmed text. The route and parcel values
 * are fixed when the listener is built. The user id and promo text are read again on each tap.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

class PromoCodeClickListener(private val activity: EDExpressMainActivity, private val pickUpLocation: String,
                             private val pickUpArea : String, private val pickUpLat: String, private val pickUpLng: String, private val dropOffLocation: String,
                             private val dropOffArea: String, private val dropOffLat: String, private val dropOffLng: String,
                             private val parcelDetailsId: String): OnSingleClickListener() {



    /**
     * Hides the promo status label first, so any earlier status disappears on every tap, even one
     * that sends no request.
     */
    override fun onSingleClick(v: View) {


        var promoCodeStatusLabel = activity.findViewById<TextView>(R.id.edexpress_main_textview_promo_code_status)
        promoCodeStatusLabel.visibility = View.GONE
        var buttonApply = activity.findViewById<Button>(R.id.edexpress_main_button_apply)

        // Only the exact text "Apply" takes this branch; with a blank or spaces-only field, the
        // tap sends nothing.
        if(buttonApply.text.toString().equals("Apply")){
            if (activity.findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).text.toString().trim() != "") {
                activity.initAPIEstimateDelivery(
                    activity.preference.getString("user_id"),
                    pickUpLocation,
                    pickUpArea,
                    pickUpLat,
                    pickUpLng,
                    dropOffLocation,
                    dropOffArea,
                    dropOffLat,
                    dropOffLng,
                    activity.findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).text.toString().trim(),
                    parcelDetailsId
                )

            }
        }else{
            // Any other button text switches the layout to mode 1 before re-requesting with
            // whatever the field holds, even if it is blank.
            activity.setPromoCodeLayout(1)
            activity.initAPIEstimateDelivery(
                activity.preference.getString("user_id"),
                pickUpLocation,
                pickUpArea,
                pickUpLat,
                pickUpLng,
                dropOffLocation,
                dropOffArea,
                dropOffLat,
                dropOffLng,
                activity.findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).text.toString()
                    .trim(),
                parcelDetailsId
            )

        }


    }
}
