package com.ixbedex.ed2eapp.model

/**
 * One shake-rewards log row. cashback is the JSON text of the cashback object, or "null".
 */
class Cashback(
    val transaction_id: String?,
    val transaction_booked_id: String?,
    val transaction_no: String?,
    val payment_type: String?,
    val description: String?,
    val created_date: String?,
    val cashback: String?
)
