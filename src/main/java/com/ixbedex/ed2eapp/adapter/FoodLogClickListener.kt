/*
 * Routes a click on a food log row to one of two RxBus events, chosen by the row's booked status
 * string.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

class FoodLogClickListener(private val bookedStatus: String, private val data: Any)
    : OnSingleClickListener() {
    override fun onSingleClick(v: View) {
        // This is an exact string match, so "6" or "10" sends 1012, while "7" or "06" sends 1014.
        if (bookedStatus == "6" || bookedStatus == "10"){
            RxBus.publish(RxEvent.EventMainActivity(1012, data))
        }else{
            RxBus.publish(RxEvent.EventMainActivity(1014, data))
        }
    }
}
