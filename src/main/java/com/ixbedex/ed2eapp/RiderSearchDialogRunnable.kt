/*
 * Shows the searching-for-rider dialog on MainActivity and stores it in dialogRiderSearch, after
 * passing any previous one to hideDialog_riderSearch. The outer area and the dialog panel each get
 * a listener holding this runnable. Both listeners hide the dialog, clear mDeliveryID and open
 * delivery tracking for deliveryID. The rider image is loaded through Glide from a drawable
 * resource.
 */
package com.ixbedex.ed2eapp

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide

class RiderSearchDialogRunnable(
    val activity: MainActivity,
    val deliveryID: String
) : Runnable {

    override fun run() {
        if (activity.dialogRiderSearch != null) {
            activity.hideDialog_riderSearch()
        }

        activity.dialogRiderSearch = Dialog(activity, R.style.DialogTheme)
        activity.dialogRiderSearch?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activity.dialogRiderSearch?.window != null) {
            activity.dialogRiderSearch?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        activity.dialogRiderSearch?.setContentView(R.layout.dialog_edexpress_rider_search)
        val layoutOutside =
            activity.dialogRiderSearch?.findViewById(R.id.dialog_edexpress_rider_search_layout_outside) as LinearLayout
        val layoutDialog =
            activity.dialogRiderSearch?.findViewById(R.id.dialog_edexpress_rider_search_layout_dialog) as LinearLayout
        val imageViewRiderSearch =
            activity.dialogRiderSearch?.findViewById(R.id.dialog_edexpress_rider_search_imageview_rider) as ImageView
        // context!! throws if the activity's context is null at this point.
        Glide.with(activity.context!!)
            .load(R.drawable.ic_rider_anim)
            .into(imageViewRiderSearch)

        // Taps outside the panel land on layoutOutside, so they lead to tracking as well instead
        // of closing the dialog.
        layoutOutside.setOnClickListener(RiderSearchLayoutClickListener(this))
        layoutDialog.setOnClickListener(RiderSearchDialogClickListener(this))

        // Back press does not dismiss it; only the two layout listeners lead out.
        activity.dialogRiderSearch?.setCancelable(false)
        activity.dialogRiderSearch?.setCanceledOnTouchOutside(false)
        try {
            activity.dialogRiderSearch?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
