/*
 * On a single click of the rating dialog's submit button, closes the dialog and collects the
 * customer, order, rider and restaurant ids along with the star value and the trimmed comment. It
 * passes them all to the activity's createReview.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import android.widget.EditText
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import kotlin.jvm.internal.Ref

internal class RatingSubmitListener(private val owner: RatingDialogRunnable, private val riderId: Ref.ObjectRef<String>, private val resId: String, private val simpleratingbar_rating: SimpleRatingBar, private val edittext_review: EditText) : OnSingleClickListener() {

    override fun onSingleClick(view: View) {
        owner.activity.hideDialog_rating()
        val customerId = owner.activity.preference.getString("user_id")
        val orderId = owner.activity.bookedId
        val rider_id: String? = riderId.element as String
        val resId = this.resId.toString()
        val type = owner.type
        // The rating is sent as its float string, so 4 stars gives "4.0".
        val rating = simpleratingbar_rating.rating.toString()
        val comment = edittext_review.text.toString().trim()
        owner.activity.createReview(customerId!!, orderId!!, rider_id!!, resId, type, rating, comment)
    }
}
