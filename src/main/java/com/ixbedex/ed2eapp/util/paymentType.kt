/*
 * Normalises a payment type to a binary code string.
 */
package com.ixbedex.ed2eapp.util

class  paymentType (value:String){

      private var paymentType:String


    init {
        paymentType = value
    }

    fun asString(): String {
       var value:String

        if(paymentType.equals("EDPAY") || paymentType.equals("0")){
            value = "0"
        }
        else{
            // Anything else, including empty or lowercase "edpay", becomes "1".
            value = "1"
        }

        return  value
    }
}
