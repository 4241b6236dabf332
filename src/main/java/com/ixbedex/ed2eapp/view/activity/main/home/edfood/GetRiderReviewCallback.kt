package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GetRiderReviewCallback(val activity: EDFoodLogDetailsAcivity, val customer_id: String?, val booked_order_id: String?) : Function1<String?, Unit> {

    override fun invoke(s: String?) {
        // Runs GetRiderReviewResponseLambda with the response string on the main thread, in the
        // activity's coroutine scope.
        activity.launch(Dispatchers.Main) { GetRiderReviewResponseLambda(GetRiderReviewLambda(activity, customer_id!!, booked_order_id!!), s)() }
    }

}
