/*
 * Shows a "searching for rider" dialog on EDExpressConfirmBookingActivity, with an animated rider
 * icon loaded through Glide. The dialog cannot be cancelled, so tapping its outer area or its body
 * is the way out. Either tap closes it, opens EDExpressTrackDeliveryActivity with the delivery id,
 * and finishes the booking screen. The activity's dialogRiderSearch field holds the dialog, and
 * each run replaces any earlier one.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.R

class ShowDialogRiderSearchRunnable(private val activity: EDExpressConfirmBookingActivity, private val deliveryID: String): Runnable {
    override fun run() {
        // Closing the previous dialog keeps only one search dialog attached to the activity.
        if (activity.dialogRiderSearch != null) {
            activity.hideDialog_riderSearch()
        }

        activity.dialogRiderSearch = Dialog(activity, R.style.DialogTheme)

        val dialog = activity.dialogRiderSearch!!

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        if (dialog.window != null) {
            // A transparent window background lets the layout's own shape show.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.setContentView(R.layout.dialog_edexpress_rider_search)

        //get UI Elements
        val outside_layout = dialog.findViewById<LinearLayout>(R.id.dialog_edexpress_rider_search_layout_outside)
        val dialog_layout = dialog.findViewById<LinearLayout>(R.id.dialog_edexpress_rider_search_layout_dialog)

        //this ImageView holds the rider animated icon
        val rider_imageView = dialog.findViewById<ImageView>(R.id.dialog_edexpress_rider_search_imageview_rider)
        //start rider icon animation
        Glide.with(activity.context).load(R.drawable.ic_rider_anim).into(rider_imageView)

        //redirect to Track Delivery page
        outside_layout.setOnClickListener(object: View.OnClickListener {
            // Both layouts use the same steps. The dialog is dismissed before the activity
            // finishes, so its window is not left on a closing activity.
            override fun onClick(view: View?) {
                activity.hideDialog_riderSearch()

                val i = Intent(activity, EDExpressTrackDeliveryActivity::class.java)
                // The tracking screen gets the delivery id under the "booked_id" key.
                i.putExtra("booked_id", deliveryID)
                activity.startActivity(i)
                // Finishing removes the booking screen from the back stack, so back from tracking
                // does not return here. The slide animation applies to this transition.
                activity.finish()
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        dialog_layout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                activity.hideDialog_riderSearch()

                val i = Intent(activity, EDExpressTrackDeliveryActivity::class.java)
                i.putExtra("booked_id", deliveryID)
                activity.startActivity(i)
                activity.finish()
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        // Back and outside taps are disabled, so only the two click handlers above can close the
        // dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        try {
            // A failure to show is only printed as a stack trace, and dialogRiderSearch still
            // refers to the dialog.
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
