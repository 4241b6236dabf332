/*
 * Formats the current time with a US-locale pattern given at construction; each asString call
 * reads a fresh time.
 */
package com.ixbedex.ed2eapp.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class KMPDate(formatString: String) {
    private val dateFormat: SimpleDateFormat = SimpleDateFormat(formatString, Locale.US)

    fun asString(): String {
        return dateFormat.format(Date())
    }
}
