/*
 * Callback for the order-details request; it keeps the booked id for a possible follow-up review
 * lookup and parses on the main dispatcher.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetOrderDetailsLambda(val activity: EDFoodLogDetailsAcivity, val bookedId: String) : (String?) -> Unit {
    override fun invoke(response: String?) {
        activity.launch(Dispatchers.Main) {
            GetOrderDetailsResponseLambda(this@GetOrderDetailsLambda, response).invoke()
        }
    }
}
