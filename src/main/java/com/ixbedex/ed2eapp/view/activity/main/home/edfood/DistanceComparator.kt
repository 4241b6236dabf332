package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import com.google.gson.JsonParser
import java.util.Comparator

/**
 * Compares each item's distance_from_customer value numerically, whether it is stored as a number
 * or as a string.
 */
internal class DistanceComparator internal constructor(private val parser: JsonParser) : Comparator<Any> {

    override fun compare(o1: Any, o2: Any): Int {
        val parseO1 = parser.parse(o1.toString())
        val dist1 = parseO1.asJsonObject.get("distance_from_customer").asDouble

        val parseO2 = parser.parse(o2.toString())
        val dist2 = parseO2.asJsonObject.get("distance_from_customer").asDouble

        return dist1.compareTo(dist2)
    }
}
