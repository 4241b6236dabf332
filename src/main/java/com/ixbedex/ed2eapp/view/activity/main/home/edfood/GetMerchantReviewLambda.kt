/*
 * Callback for the merchant-review lookup that hands the raw response to its parser on the main
 * dispatcher.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetMerchantReviewLambda(val activity: EDFoodLogDetailsAcivity) : (String?) -> Unit {

    override fun invoke(response: String?) {
        activity.launch(Dispatchers.Main) {
            GetMerchantReviewResponseLambda(this@GetMerchantReviewLambda, response).invoke()
        }
    }
}
