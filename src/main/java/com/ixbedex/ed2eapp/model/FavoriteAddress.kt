package com.ixbedex.ed2eapp.model

/**
 * A saved place; data is its JSON text (alias, address, ...).
 */
class FavoriteAddress(val data: String?)
