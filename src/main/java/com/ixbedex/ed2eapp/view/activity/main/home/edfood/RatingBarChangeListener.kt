package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import com.iarcuschin.simpleratingbar.SimpleRatingBar

/**
 * Pushes the bar back to one star whenever it is cleared to zero.
 */
internal class RatingBarChangeListener(private val simpleratingbar_rating: SimpleRatingBar) : SimpleRatingBar.OnRatingBarChangeListener {

    // A rating of zero is not allowed; fall back to one star
    override fun onRatingChanged(simpleRatingBar: SimpleRatingBar?, v: Float, b: Boolean) {
        // Checks the bar's current value, not the callback argument v.
        if (simpleratingbar_rating.rating == 0.toFloat()) {
            simpleratingbar_rating.rating = 1.toFloat()
        }
    }
}
