/*
 * Callback for the rider-review lookup; it keeps the customer and order ids so the merchant-review
 * request can follow after parsing.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetRiderReviewLambda(val activity: EDFoodLogDetailsAcivity, val customerId: String, val bookedOrderId: String) : (String?) -> Unit {
    override fun invoke(response: String?) {
        activity.launch(Dispatchers.Main) {
            GetRiderReviewResponseLambda(this@GetRiderReviewLambda, response).invoke()
        }
    }
}
