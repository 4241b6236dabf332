/*
 * Handles the voucher-validation reply for the food cart. It parses the JSON once, then on the
 * main dispatcher updates the voucher status label, the fee fields and the total, and records the
 * promo on the activity. A success stores the discount, promo name and promo id and enables reset;
 * a failure resets them to "0", "" and "". The total is rebuilt from the fee labels already on
 * screen, so those labels must hold numeric text when this runs.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.util.commaSeparated
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ValidateVoucherResponseHandler(private val activity: EDFoodCartActivity) : (String?) -> Unit {
  override fun invoke(response: String?) {
    activity.hideProgress()
    // Lenient mode lets Gson accept loosely formed JSON that strict parsing would reject.
    val json = JsonReader(StringReader(response)).apply { isLenient = true }
    val jsonTree = JsonParser().parse(json)
    val jsonObj = jsonTree.asJsonObject

    activity.launch(Dispatchers.Main) {
      activity.findViewById<TextView>(R.id.activity_food_cart_textview_voucher_status).visibility = View.VISIBLE
      if (jsonObj["status"].asString == "success") {
        activity.isVoucherCodeValid = true

        val data = jsonObj["data"].asJsonObject
        val promoId = data["promo_id"].asString
        val promoName = data["promo_name"].asString
        val voucherDiscount = data["discount_value"].asString
        try {
          activity.findViewById<TextView>(R.id.activity_food_cart_textview_voucher_status).setTextColor(activity.resources.getColor(R.color.greenColor))
        } catch (exx: Exception) {
        }
        activity.findViewById<TextView>(R.id.activity_food_cart_textview_voucher_status).text = "(" + promoName + ") less discount - " + commaSeparated(voucherDiscount).asString()

        // Both flags are read as integers, and only the value 1 zeroes the matching fee label.
        val isFreeContainer = data["free_container"].asInt
        val isFreeDelivery = data["free_delivery"].asInt
        val totalPurchasedWithDiscount = data["total_purchased_with_discount"].asString.replace(",", "").toDouble()

        if (isFreeContainer == 1) {
          activity.findViewById<TextView>(R.id.actvity_edfood_cart_container_fee).text = "0.00"
        }

        if (isFreeDelivery == 1) {
          activity.findViewById<TextView>(R.id.actvity_edfood_cart_delivery_fee).text = "0.00"
        }

        // Free fees are zeroed before this sum, so they add nothing, and commas are stripped so
        // text like 1,020.00 parses. For example, 250.00 discounted purchase plus 20.00 container,
        // 0.00 delivery, 12.00 VAT and 5.00 service fee gives 287.00.
        var totalOrderAmount = totalPurchasedWithDiscount + (activity.findViewById<TextView>(R.id.actvity_edfood_cart_container_fee).text.toString().replace(",", "").toDouble()
            + activity.findViewById<TextView>(R.id.actvity_edfood_cart_delivery_fee).text.toString().replace(",", "").toDouble()
            + activity.findViewById<TextView>(R.id.actvity_edfood_cart_vat).text.toString().replace(",", "").toDouble()
            + activity.findViewById<TextView>(R.id.actvity_edfood_cart_service_fee).text.toString().replace(",", "").toDouble())

        // The US-locale pattern always shows two decimals with comma grouping, so 1234.5 displays
        // as 1,234.50.
        val formatter = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("###,##0.00")

        activity.findViewById<TextView>(R.id.activity_food_cart_textview_total_amount).text = formatter.format(totalOrderAmount)

        activity.mDiscount = voucherDiscount
        activity.mDiscountName = promoName
        activity.mPromoId = promoId
        activity.enableReset(true)

      } else {
        activity.isVoucherCodeValid = false
        activity.mDiscount = "0"
        activity.mDiscountName = ""
        activity.mPromoId = ""
        val failedMsg = jsonObj["title"].asString
        try {
          activity.findViewById<TextView>(R.id.activity_food_cart_textview_voucher_status).setTextColor(activity.resources.getColor(R.color.ed2e_red))
        } catch (exx: Exception) {
        }
        activity.findViewById<TextView>(R.id.activity_food_cart_textview_voucher_status).text = failedMsg

      }
    }
  }
}
