/*
 * Sorts items whose toString is a JSON object by their distance_from_customer string converted to
 * Double, parsing both items afresh on every comparison; a missing or non-numeric field throws.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import com.google.gson.JsonParser

class updateListComparator<T>(private val parser: JsonParser) : Comparator<T> {

    // Orders by "distance_from_customer", compared as numbers, in descending order
    override fun compare(left: T, right: T): Int {
        val jsonElement_r = parser.parse(right.toString())
        val c_r = jsonElement_r.asJsonObject["distance_from_customer"].asString

        val jsonElement_l = parser.parse(left.toString())
        val c_l = jsonElement_l.asJsonObject["distance_from_customer"].asString

        return c_r.toDouble().compareTo(c_l.toDouble())
    }
}
