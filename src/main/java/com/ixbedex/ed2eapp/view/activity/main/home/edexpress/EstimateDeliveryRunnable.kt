/*
 * Turns a delivery-estimate JSON reply into the fee breakdown on the express screen. A Runnable
 * parses seven string fields and records the minimum charge on the activity. It then toggles the
 * minimum-charge, discount and divider rows and fills the fee labels. Row visibility changes go
 * through runOnUiThread, which runs them at once on the UI thread and queues them otherwise.
 * setPromoCodeLayout and the label text assignments run on whichever thread calls run().
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.ixbedex.ed2eapp.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Holds the activity whose views it edits and the raw estimate reply; the discount branch depends
 * on the promo code field's text when run() executes.
 */
class EstimateDeliveryRunnable(private val activity: EDExpressMainActivity, private val estimateData: String) : Runnable{
    override fun run() {

        val parser = JsonParser()
        // The reply must be a JSON object; Gson's get returns null for a missing key, so each
        // asString call below throws if that field is absent.
        val rootObj: JsonObject = parser.parse(estimateData).asJsonObject
        val parcelDeliveryFee: String = rootObj.get("parcel_fee").asString
        val travelFee: String = rootObj.get("travel_fee").asString
        val subtotal: String = rootObj.get("sub_total").asString
        val minimumCharge: String = rootObj.get("minimum_charge").asString
        val discount: String = rootObj.get("discount").asString
        val total: String = rootObj.get("total").asString
        val totalNoDiscount: String = rootObj.get("total_without_discount").asString

        // Commas are stripped before parsing, so "1,250.00" reads as 1250.0; a non-numeric value
        // throws NumberFormatException here.
        Timber.d("SHOW MINIMUM CHARGE LABEL: "+minimumCharge.replace(",","").toDouble())
        // Stored on the activity before any view change, whichever branch follows.
        activity.mMinimumCharge = minimumCharge
        // Any nonzero amount, such as 50.0, shows the minimum-charge row; "0.00" parses to exactly
        // 0.0 and hides it.
        if(minimumCharge.replace(",","").toDouble() != 0.toDouble()){
            // Tag 2030 is the screen's own request to show the minimum-charge row.
            RxBus.publish(RxEvent.EventMainActivity(2030))
            activity.runOnUiThread {
                run {
                    activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).visibility = View.VISIBLE
                    activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).invalidate()
                    activity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
                }
            }
        }else{
            activity.runOnUiThread {
                run {
                    activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).visibility = View.GONE
                    activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).invalidate()
                    activity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
                }
            }
        }

        // Branches on the promo field's current text, not on the reply's discount value: a blank
        // or spaces-only field shows total_without_discount and hides the discount row.
        if(activity.findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).text.toString().trim() == ""){
            activity.runOnUiThread {
                activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_discount).visibility = View.GONE
                activity.findViewById<TextView>(R.id.edexpress_main_textview_total).text = totalNoDiscount
                activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_discount).invalidate()
                activity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
            }
            // Mode 1 goes with a blank promo field and mode 0 with a filled one;
            // PromoCodeClickListener also sets mode 1 before re-requesting when the button does
            // not read "Apply".
            activity.setPromoCodeLayout(1)
        }else{
            activity.runOnUiThread {
                activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_discount).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.edexpress_main_textview_total).text = total
                activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_discount).invalidate()
                activity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
            }
            activity.setPromoCodeLayout(0)
        }

        // The divider shows when at least one optional row is visible, read back from the views
        // rather than from the parsed values.
        if(activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).visibility == View.VISIBLE || activity.findViewById<LinearLayout>(R.id.edexpress_main_layout_discount).visibility == View.VISIBLE){
            activity.runOnUiThread {
                activity.findViewById<View>(R.id.edexpress_main_layout_line_break).visibility =
                    View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
            }
        }else{
            activity.runOnUiThread {
                activity.findViewById<View>(R.id.edexpress_main_layout_line_break).visibility =
                    View.GONE
                activity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
            }
        }

        // Labels get the raw reply strings, commas included; the minimum-charge and discount
        // labels are filled even when their rows are hidden.
        activity.findViewById<TextView>(R.id.edexpress_main_textview_parcel_delivery_fee).text = parcelDeliveryFee
        activity.findViewById<TextView>(R.id.edexpress_main_textview_travel_fee).text = travelFee
        activity.findViewById<TextView>(R.id.edexpress_main_textview_subtotal).text = subtotal
        activity.findViewById<TextView>(R.id.edexpress_main_textview_minimum_charge).text = minimumCharge
        activity.findViewById<TextView>(R.id.edexpress_main_textview_discount).text = discount
        activity.findViewById<View>(R.id.edexpress_main_Layout_payment_details).invalidate()
        activity.findViewById<View>(R.id.edexpress_main_Layout_payment_details).refreshDrawableState()
    }

}
