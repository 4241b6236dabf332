/*
 * Maps a numeric order status code string to a display label.
 */
package com.ixbedex.ed2eapp.util

class getOrderStatus(status: String) {

    var orderStatus: String

    init {
        this.orderStatus = status
    }

    fun asString(): String {

       var orderStatusString:String

        if(orderStatus.equals("6")){
            orderStatusString = "Delivered"
        }
        else if(orderStatus.equals("10")){
            orderStatusString = "Cancelled"
        }
        else{
            // Every other code, even empty or "06", yields Pending.
            orderStatusString = "Pending"
        }

        return orderStatusString
    }
}
