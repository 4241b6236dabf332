/*
 * On a single click, publishes code 2013 with the bound data to the RxBus, but only when the
 * quantity captured at construction is at least two.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

class EDFoodCartItemQuantityClickListener(private val foodQuantity: String,
                                          private val data: Any)
    : OnSingleClickListener() {
    override fun onSingleClick(v: View) {
        // The quantity "1" sends nothing and "3" sends the event; text that is not a number makes
        // toInt throw.
        if (foodQuantity.toInt() >= 2){
            RxBus.publish(RxEvent.EventMainActivity(2013, data))
        }
    }
}
