/*
 * Holds a caller-supplied date string and returns it unchanged.
 */
package com.ixbedex.ed2eapp.util

class  getLocalTimeStamp(date:String){

    private  val datevalue:String

    init {
        datevalue = date
    }

    fun asString():String{

        return datevalue
    }
}
