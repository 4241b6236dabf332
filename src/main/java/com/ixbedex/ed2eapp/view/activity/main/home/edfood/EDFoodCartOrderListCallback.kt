/*
 * Handles the cart order-list reply by parsing it leniently. A "fail" status either closes the
 * cart or shows an error dialog. Any other status renders the fee and total fields on the main
 * dispatcher and stores the whole reply as the activity's cart. It then rebuilds the activity's
 * item list, attaching each order's matching add-ons, before calling updateList.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.StringReader

class EDFoodCartOrderListCallback(private val activity: EDFoodCartActivity) : (String) -> Unit  {
    override fun invoke(p1: String) {
        // The progress indicator is hidden before parsing, so it is hidden on every path,
        // including a fail reply.
        activity.hideProgress()
        val jsonReader = JsonReader(StringReader(p1))
        jsonReader.setLenient(true)
        val parser = JsonParser()
        val element: JsonElement = parser.parse(jsonReader)
        val jsonObj = element.asJsonObject

        // A missing "status" becomes "", which takes the render path rather than the fail path.
        val status = if(jsonObj.get("status") == null ) "" else jsonObj.get("status").asString
        if (status == "fail") {
            val message = jsonObj.get("message").asString
            val title = jsonObj.get("title").asString
            // Only this exact message text closes the activity, so an empty cart exits rather than
            // showing a dialog.
            if (message == "No data available.")
                activity.finish()
            else {
                activity.showDialog_APIError("", "", true, message, title ,"", "OK")
            }
        } else {
            activity.launch(Dispatchers.Main) {
                showOrders(jsonObj)
            }
        }
    }

    private fun showOrders(jsonObj: JsonObject) {
        activity.cart = jsonObj

        val subTotal = jsonObj.get("sub_total").asString;
        val containerFee = jsonObj.get("container_fee").asString;
        val deliveryFee = jsonObj.get("delivery_fee").asString;
        val serviceFeePercent = jsonObj.get("service_fee_percentage").asString;
        val serviceFee = jsonObj.get("service_fee").asString;
        val vatPercent = jsonObj.get("vat").asString;
        val vat = jsonObj.get("vat_amount").asString;
        val restaurantInfo = jsonObj.get("resto_info").asJsonObject
        val restaurantAddress = restaurantInfo.get("restaurant_address").asString;
        val restaurantName = restaurantInfo.get("restaurant_name").asString;
        val totalAmount = jsonObj.get("total").asString;

        activity.findViewById<TextView>(R.id.actvity_edfood_cart_subtotal).text = subTotal
        activity.findViewById<TextView>(R.id.actvity_edfood_cart_container_fee).text = containerFee
        activity.findViewById<TextView>(R.id.actvity_edfood_cart_delivery_fee).text = deliveryFee
        // The service-fee label gets a "%" appended after formatting, but the VAT label below does
        // not.
        activity.findViewById<TextView>(R.id.actvity_edfood_cart_service_fee_percentage).text = (activity.getString(R.string.label_service_fee, serviceFeePercent) + "%")
        activity.findViewById<TextView>(R.id.actvity_edfood_cart_service_fee).text = serviceFee
        activity.findViewById<TextView>(R.id.actvity_edfood_cart_vat_percentage).text = activity.getString(R.string.label_vat, vatPercent)
        activity.findViewById<TextView>(R.id.actvity_edfood_cart_vat).text = vat
        activity.findViewById<TextView>(R.id.activity_food_cart_textview_merchant_address).text = restaurantAddress
        activity.findViewById<TextView>(R.id.activity_food_cart_textview_total_amount).text = totalAmount

        // The list is cleared before rebuilding, so each reply replaces the items rather than
        // adding to them.
        activity.arraylist.clear()

        val order = jsonObj.get("order").asJsonArray
        // "food_addons" is an array of arrays, which the inner loops walk two levels deep.
        val food_addons = jsonObj.get("food_addons").asJsonArray

        for (j in 0 until order.size()){
            val obj = order[j].asJsonObject
            val orderId = obj.get("order_id").asInt;

            // Each order gets a fresh array, so add-ons are never shared between orders.
            var add_ons = JsonArray()

            // collect the add-ons that belong to this order item
            for (i in 0 until food_addons.size()) {
                val food_addon = food_addons[i].asJsonArray
                for (k in 0 until food_addon.size()) {
                    // An entry that is not an object, or whose order_list_id cannot be read as an
                    // int, is logged and skipped instead of stopping the loop.
                    try {
                        val food_addon_obj = food_addon[k].asJsonObject
                        val add_id = food_addon_obj.get("order_list_id").asInt

                        Timber.d("orderID " + orderId + " add_id " + add_id )
                        if (orderId==add_id) {
                            add_ons.add(food_addon_obj)
                        }
                    } catch (e: Exception) {
                        Timber.d("orderID Exception " + e   )
                    }
                }
            }

            // The order object is changed in place, and any "food_addons" it already had is
            // replaced by the matched list.
            obj.add("food_addons", add_ons)
            val foodQuantity = obj.get("food_quantity").asInt
            activity.arraylist.add(obj)
        }

        // Called only after the list is fully rebuilt, so the adapter sees the complete set of
        // orders.
        activity.updateList()
    }

}
