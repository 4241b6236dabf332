package com.ixbedex.ed2eapp.model

/**
 * One announcement as the announcement lists show it.
 */
data class Announcement(
    val id: String?,
    val title: String?,
    val content: String?,
    @get:JvmName("getEvent_date") val eventDate: String?,
    val expiryDate: String?,
    val image: String?,
    val dateCreated: String?,
    val annStatus: String?
)
