package com.ixbedex.ed2eapp.util

/**
 * Today's weekday name in English, e.g. "Monday", as the merchants' operating hours name it.
 */
class getCurrentDay {
    fun asString(): String {
        return KMPDate("EEEE").asString()
    }
}
