/*
 * Wraps a string and returns it unchanged from asString; no formatting is applied.
 */
package com.ixbedex.ed2eapp.util

class commaSeparated(value: String) {
    private val numberFormat: String = value

    fun asString(): String {
        return numberFormat
    }
}
