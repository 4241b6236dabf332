package com.ixbedex.ed2eapp.model

/**
 * One location search result; result is its JSON text.
 */
class SearchLocation(val result: String?)
