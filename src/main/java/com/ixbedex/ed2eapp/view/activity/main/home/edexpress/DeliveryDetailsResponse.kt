/*
 * Fills the express delivery history screen from the JSON returned by the delivery details call.
 * The raw response is parsed leniently into a Gson tree. On a "success" status, the "data" object
 * is read field by field into the activity's rider, sender, recipient, parcel, fee, promo and
 * dispute views, with each optional section shown or hidden. For delivered bookings it then asks
 * the activity to fetch the rating. Any other status sends the server's message and title to the
 * activity's error dialog instead.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.util.getLocalTimeStamp
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import java.text.DecimalFormat
import java.util.Locale
import timber.log.Timber

/**
 * Writes straight into the activity's views, so Android requires it to run on the main thread.
 * PARAMS is only logged, edExpress_id is only passed on to the rating request, and RESPONSE is the
 * text that gets parsed.
 */
internal fun handleDeliveryDetails(
    edExpressDeliveryHistoryActivity: EDExpressDeliveryHistoryActivity,
    PARAMS: String,
    edExpress_id: String,
    RESPONSE: String,
) {
    // The progress indicator is hidden before parsing, so it is already gone even if a later step
    // throws on an unexpected response.
    edExpressDeliveryHistoryActivity.hideProgress()
    Timber.d("URL: /api/edexpress/delivery/details")
    Timber.d("PARAMS: %s", PARAMS)
    Timber.d("RESPONSE: %s", RESPONSE)
    var response = RESPONSE
    var jr =
        JsonReader(StringReader(response))
    // Lenient mode lets Gson accept JSON that strict parsing rejects, such as unquoted names or
    // single-quoted strings.
    jr.isLenient = true
    // asJsonObject throws if the top-level value is not a JSON object, for example an array or a
    // bare string.
    var jsonObject = JsonParser().parse(jr).asJsonObject

    // A missing "status" key makes the lookup return null, so this access throws rather than
    // falling through to the error branch.
    if (jsonObject["status"].asString == "success") {
        var json_obj_data = jsonObject["data"].asJsonObject

        var edexpress_id = json_obj_data["id"].asInt
        var edexpress_total = json_obj_data["total"].asString
        var edexpress_created_date =  json_obj_data["created_date"].asString
        var edexpress_payment_method = json_obj_data["payment_method"].asString
        var edexpress_status = json_obj_data["status"].asJsonObject
        var edexpress_status_string = ""

        // Maps the numeric delivery status to a label: 9 gives "Delivered", 3 gives "Cancelled",
        // and any other value, for example 5, gives "Pending".
        when (edexpress_status["delivery_status"].asInt) {
            9 -> edexpress_status_string = "Delivered"
            3 -> edexpress_status_string = "Cancelled"
            else -> edexpress_status_string = "Pending"
        }


        // A rider counts as assigned only if the key exists, holds a JSON object, and that object
        // is not empty; an "{}" value takes the no-rider branch.
        if (json_obj_data["assigned_rider"] != null && json_obj_data["assigned_rider"].isJsonObject && json_obj_data["assigned_rider"].toString() != "" &&
            json_obj_data["assigned_rider"].toString() != "{}" && json_obj_data["assigned_rider"].toString() != "null") {
            edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edfood_delivery_history_layout_rider_info).visibility = View.VISIBLE
            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_no_rider).visibility = View.GONE

            // The assigned rider is nested one level down under "rider". Its full JSON text is
            // kept on the activity in riderData.
            var json_obj_rider = json_obj_data["assigned_rider"].asJsonObject["rider"].asJsonObject
            edExpressDeliveryHistoryActivity.riderData = json_obj_rider.toString()

            var rider_name = "${json_obj_rider["first_name"].asString} ${json_obj_rider["last_name"].asString}"
            // The rating arrives as a string and is turned into a float below; a non-numeric value
            // throws NumberFormatException there.
            var rider_rating = json_obj_rider["ed_express_rating"].asString
            var rider_vehicle_temp = json_obj_rider["rider_vehicle"].asJsonObject["assign_vehicle"].asJsonObject
            var rider_vehicle = "${rider_vehicle_temp["vehicle_name"].asString} ${rider_vehicle_temp["plate_no"].asString}"

            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_rider_name).text = rider_name
            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_rider_details).text = rider_vehicle
            edExpressDeliveryHistoryActivity.findViewById<AppCompatRatingBar>(R.id.edexpress_delivery_history_ratingbar_rating).rating = rider_rating.toFloat()


        } else {
            // Resets the rider texts to "N/A" and the rating to 0 as well as hiding the section,
            // so no values from an earlier fill stay behind.
            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_rider_name).text = "N/A"
            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_rider_details).text = "N/A"
            edExpressDeliveryHistoryActivity.findViewById<AppCompatRatingBar>(R.id.edexpress_delivery_history_ratingbar_rating).rating = 0.0F

            edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edfood_delivery_history_layout_rider_info).visibility = View.GONE
            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_no_rider).visibility = View.VISIBLE
        }



        var edexpress_data_pick_up_location = json_obj_data["pick_up_location"].asString
        var edexpress_data_drop_off_location = json_obj_data["drop_off_location"].asString
        var sender_name = json_obj_data["sender_name"].asString
        var sender_mobile_number = json_obj_data["sender_mobile_number"].asString
        // A JsonNull element prints as "null", so this check treats an absent key, an explicit
        // null or an empty object alike and shows "N/A".
        var sender_landmark = if (json_obj_data["sender_landmark"] != null &&
            json_obj_data["sender_landmark"].toString() != "" &&
            json_obj_data["sender_landmark"].toString() != "{}" &&
            json_obj_data["sender_landmark"].toString() != "null") json_obj_data["sender_landmark"].asString else "N/A"


        var recipient_name = json_obj_data["recipient_name"].asString
        var recipient_mobile_number = json_obj_data["recipient_mobile_number"].asString
        var recipient_landmark = if (json_obj_data["recipient_landmark"] != null &&
            json_obj_data["recipient_landmark"].toString() != "" &&
            json_obj_data["recipient_landmark"].toString() != "{}" &&
            json_obj_data["recipient_landmark"].toString() != "null") json_obj_data["recipient_landmark"].asString else "N/A"


        // Falls back to an empty string rather than "N/A", so the rider-notes field is left blank
        // when there is no note.
        var note_to_rider = if (json_obj_data["note_to_rider"] != null &&
            json_obj_data["note_to_rider"].toString() != "" &&
            json_obj_data["note_to_rider"].toString() != "{}" &&
            json_obj_data["note_to_rider"].toString() != "null") json_obj_data["note_to_rider"].asString else ""

        // The "parcel" object and its fields are required; if any of them is missing, the chained
        // access throws.
        var parcel_name = json_obj_data["parcel"].asJsonObject["parcel_name"].asString
        var size = json_obj_data["parcel"].asJsonObject["size"].asString
        var weight =  json_obj_data["parcel"].asJsonObject["weight"].asString
        var parcel_price = json_obj_data["parcel"].asJsonObject["price"].asString
        var parcel_value = json_obj_data["parcel_value"].asString

        // An empty promo code here is what the check further down uses to hide both the promo row
        // and the discount row.
        var promo_code = if (json_obj_data["promo_code"] != null &&
            json_obj_data["promo_code"].toString() != "" &&
            json_obj_data["promo_code"].toString() != "{}" &&
            json_obj_data["promo_code"].toString() != "null") json_obj_data["promo_code"].asString else ""

        var parcel_delivery_fee = json_obj_data["parcel_delivery_fee"].asString
        var travel_fee =  json_obj_data["travel_fee"].asString
        var subtotal =  json_obj_data["sub_total"].asString
        var minimum_charge = json_obj_data["minimum_charge"].asString
        var discount = json_obj_data["discount_amount"].asString

        // The US locale fixes the separators, so the "###,##0.00" pattern would render 1234.5 as
        // "1,234.50" and 0 as "0.00".
        var destiny = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        val pattern = "###,##0.00"
        destiny.applyPattern(pattern)


        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_booking_id).text = "Booking ID - $edexpress_id"
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_amount).text = edexpress_total
        // Joins the status label with the converted creation time, giving text such as "Delivered
        // - " followed by the local timestamp.
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_status_date).text = "$edexpress_status_string - ${getLocalTimeStamp(edexpress_created_date).asString()}"
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_payment_method).text = edexpress_payment_method
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_pick_up_location).text = edexpress_data_pick_up_location
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_drop_off_location).text = edexpress_data_drop_off_location
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_sender_name).text = "Name: $sender_name"
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_sender_mobile_number).text = "Mobile Number: $sender_mobile_number"
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_sender_landmark).text = "Landmark: $sender_landmark"
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_recipient_name).text = "Name: $recipient_name"
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_recipient_mobile_number).text = "Mobile Number: $recipient_mobile_number"
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_recipient_landmark).text = "Landmark: $recipient_landmark"
        edExpressDeliveryHistoryActivity.findViewById<EditText>(R.id.edexpress_delivery_history_edittext_rider_notes).setText(note_to_rider)
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_parcel_name).text = parcel_name
        // Shows weight and size on one line, separated by a bullet, in that order.
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_parcel_details).text = "$weight • $size"
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_parcel_price).text = parcel_price
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_parcel_value).text = parcel_value

        // Uses the same empty-value test as the landmarks, applied to the parcel's photo URL.
        if (json_obj_data["parcel"].asJsonObject["photo"] != null &&
            json_obj_data["parcel"].asJsonObject["photo"].toString() != "" &&
            json_obj_data["parcel"].asJsonObject["photo"].toString() != "{}" &&
            json_obj_data["parcel"].asJsonObject["photo"].toString() != "null") {
            var parcel_image = json_obj_data["parcel"].asJsonObject["photo"].asString
            // Requests the photo at 720 by 720 pixels, center-cropped, with the box icon shown
            // while it loads.
            Glide.with(edExpressDeliveryHistoryActivity.context).load(parcel_image).apply(RequestOptions().override(720,720).centerCrop().placeholder(R.drawable.ic_box)).into(edExpressDeliveryHistoryActivity.findViewById<ImageView>(R.id.edexpress_delivery_history_imageview_parcel_photo))
        } else {
            // With no photo, an empty source still goes through Glide with the same options. This
            // replaces whatever the ImageView held before and leaves the box placeholder in view.
            Glide.with(edExpressDeliveryHistoryActivity.context).load("").apply(RequestOptions().override(720,720).centerCrop().placeholder(R.drawable.ic_box)).into(edExpressDeliveryHistoryActivity.findViewById<ImageView>(R.id.edexpress_delivery_history_imageview_parcel_photo))
        }


        // The discount row appears only together with a promo code. With no code, both rows are
        // hidden and their texts cleared.
        if (promo_code == "") {
            edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edexpress_delivery_history_layout_promo_code).visibility = View.GONE
            edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edexpress_delivery_history_layout_discount).visibility = View.GONE

            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_promo_code).text = ""
            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_discount).text = ""

        } else {
            edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edexpress_delivery_history_layout_promo_code).visibility = View.VISIBLE
            edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edexpress_delivery_history_layout_discount).visibility = View.VISIBLE

            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_promo_code).text = promo_code
            edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_discount).text = discount
        }

        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_payment_method_2).text = edexpress_payment_method
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_parcel_delivery_fee).text = parcel_delivery_fee
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_travel_fee).text = travel_fee
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_subtotal).text = subtotal
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_minimum_charge).text = minimum_charge
        edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_total).text = edexpress_total

        // Commas are removed before parsing, so "1,250.00" becomes 1250.0. A zero value such as
        // "0.00" hides the minimum-charge row, and a non-numeric value throws.
        if (minimum_charge.replace(",", "").toDouble()==0.0){
            edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edexpress_delivery_history_layout_minimum_charge).visibility = View.GONE
        } else {
            edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edexpress_delivery_history_layout_minimum_charge).visibility = View.VISIBLE
        }


        // Reads back the visibilities set just above, so this step must stay after the promo and
        // minimum-charge blocks. The separator is shown when at least one of those two rows is
        // visible.
        if (edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edexpress_delivery_history_layout_minimum_charge).visibility == View.VISIBLE ||
            edExpressDeliveryHistoryActivity.findViewById<LinearLayout>(R.id.edexpress_delivery_history_layout_discount).visibility == View.VISIBLE) {

            edExpressDeliveryHistoryActivity.findViewById<View>(R.id.edexpress_delivery_history_layout_line_break).visibility = View.VISIBLE
        } else {
            edExpressDeliveryHistoryActivity.findViewById<View>(R.id.edexpress_delivery_history_layout_line_break).visibility = View.GONE
        }

        // The dispute flag decides the report controls: 0 offers the report button, but only when
        // a rider is assigned; 1 shows the "report submitted" text instead; any other value hides
        // both.
        var reported_dispute_status = json_obj_data["reported_dispute"].asInt

        when(reported_dispute_status) {
            0 -> {
                // Repeats the assigned-rider test from the rider section, so a delivery without a
                // rider never offers the report button.
                if (json_obj_data["assigned_rider"] != null && json_obj_data["assigned_rider"].isJsonObject && json_obj_data["assigned_rider"].toString() != "" && json_obj_data["assigned_rider"].toString() != "{}" && json_obj_data["assigned_rider"].toString() != "null") {
                    edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_report_submitted).visibility = View.GONE
                    edExpressDeliveryHistoryActivity.findViewById<Button>(R.id.edexpress_delivery_history_button_report_issue).visibility = View.VISIBLE
                } else {
                    edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_report_submitted).visibility = View.GONE
                    edExpressDeliveryHistoryActivity.findViewById<Button>(R.id.edexpress_delivery_history_button_report_issue).visibility = View.GONE
                }
            }

            1 -> {
                edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_report_submitted).visibility = View.VISIBLE
                edExpressDeliveryHistoryActivity.findViewById<Button>(R.id.edexpress_delivery_history_button_report_issue).visibility = View.GONE
            }

            else -> {
                edExpressDeliveryHistoryActivity.findViewById<TextView>(R.id.edexpress_delivery_history_textview_report_submitted).visibility = View.GONE
                edExpressDeliveryHistoryActivity.findViewById<Button>(R.id.edexpress_delivery_history_button_report_issue).visibility = View.GONE
            }
        }


        // Reads the same delivery status again. Only a delivered booking (9) triggers the rating
        // request, and that request uses the edExpress_id argument, not the id from the response.
        if (json_obj_data["status"].asJsonObject["delivery_status"].asInt == 9) {
            edExpressDeliveryHistoryActivity.initAPIGetRating(edExpress_id)
        }

    } else {
        // In the failure branch, both "message" and "title" must be present, since a missing key
        // makes these accesses throw before the dialog opens.
        var strErrmsg = jsonObject["message"].asString
        var failed_title = jsonObject["title"].asString

        // Passes the server's message and title to the activity's error dialog, with "OK" as the
        // button text.
        edExpressDeliveryHistoryActivity.showDialog_APIError("", "", true, strErrmsg, failed_title, "", "OK")
    }
}
