/*
 * Reparses a date string from one pattern into another, both in the US locale. Parsing happens on
 * each asString call, so text that does not match the from pattern throws ParseException there.
 */
package com.ixbedex.ed2eapp.util

import java.text.SimpleDateFormat
import java.util.Locale

class dateFormat(date: String, from: String, to: String) {
    private val datevalue: String = date
    private val fromformat: String = from
    private val toformat: String = to

    fun asString(): String {
        var sdf = SimpleDateFormat(fromformat, Locale.US)
        val outputFormat = SimpleDateFormat(toformat, Locale.US)
        return outputFormat.format(sdf.parse(datevalue))
    }
}
