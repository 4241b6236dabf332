/*
 * Forwards a single click on a bill log row to the RxBus as an EventMainActivity carrying code
 * 1023 and the row's data.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

class BillLogClickListener(private val data: Any)
    : OnSingleClickListener(){
    override fun onSingleClick(v: View) {
        RxBus.publish(RxEvent.EventMainActivity(1023, data))
    }
}
