/*
 * Keeps a dialog's rating bar at one star or more by resetting it whenever a change reports a
 * value below one.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import com.ixbedex.ed2eapp.R
import com.iarcuschin.simpleratingbar.SimpleRatingBar

internal class DialogRatingBarListener(private val dialogView: View) : SimpleRatingBar.OnRatingBarChangeListener {

    // Ratings below one star are raised to one
    override fun onRatingChanged(simpleRatingBar: SimpleRatingBar?, v: Float, b: Boolean) {
        if (v < 1) {
            // The bar is looked up in dialogView by id rather than taken from the callback
            // argument; for example, 0.5 becomes 1.
            val simpleRatingBar = dialogView.findViewById<SimpleRatingBar>(R.id.dialog_rating_review_ratingbar)
            simpleRatingBar.rating = 1f
        }
    }
}
