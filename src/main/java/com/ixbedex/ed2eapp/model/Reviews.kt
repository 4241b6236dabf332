package com.ixbedex.ed2eapp.model

/**
 * One review of a restaurant; rating is a number as text.
 */
class Reviews(val customer: String?, val rating: String?, val review_date: String?, val review: String?)
