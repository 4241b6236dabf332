/*
 * Turns a checkbox or switch toggle into an RxBus EventMainActivity that carries the bound data,
 * with the event code telling which state the button moved to.
 */
package com.ixbedex.ed2eapp.adapter

import android.widget.CompoundButton

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

class EDFoodAddonCheckedChangeListener(private val data: Any)
    : CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        // A checked button publishes 2010 and an unchecked one publishes 2011.
        if (checked){
            RxBus.publish(RxEvent.EventMainActivity(2010, data))
        }else{
            RxBus.publish(RxEvent.EventMainActivity(2011, data))
        }
    }
}
