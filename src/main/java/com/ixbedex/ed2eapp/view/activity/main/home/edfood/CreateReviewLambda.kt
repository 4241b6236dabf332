/*
 * Callback for the review-submit request: it keeps the activity, rating and review text, and
 * parses the raw response on the main dispatcher.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CreateReviewLambda(val activity: EDFoodLogDetailsAcivity, val rating: String, val review: String) : (String?) -> Unit {
    override fun invoke(response: String?) {
        activity.launch(Dispatchers.Main) {
            CreateReviewResponseLambda(this@CreateReviewLambda, response).invoke()
        }
    }
}
