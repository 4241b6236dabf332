/*
 * Holds a rating bar at one star or more by checking the bar given to the constructor, not the
 * callback argument.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import com.iarcuschin.simpleratingbar.SimpleRatingBar

class RateRiderRatingChangeListener(private val ratingBar: SimpleRatingBar) : SimpleRatingBar.OnRatingBarChangeListener {
    override fun onRatingChanged(simpleRatingBar: SimpleRatingBar, rating: Float, fromUser: Boolean) {
        // Keep the rating at one star at least
        if (ratingBar.rating.toDouble() == 0.0) {
            ratingBar.rating = 1.0f
        }
    }
}
