/*
 * Success callback for the delivery estimate request: it takes the raw response body and processes
 * it in a coroutine on the main dispatcher, launched from the activity. The body is parsed
 * leniently with Gson, and the "status" field picks the path. On success the "data" object goes
 * back to the activity as JSON text. Otherwise "message" and "title" select one of three outcomes:
 * an inline invalid-promo notice with the minimum-charge and line-break rows recomputed, hiding
 * the booking sections when service is unavailable, or just hiding the promo status. Both error
 * paths other than the promo one end with a dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.ixbedex.ed2eapp.R

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Handles the successful response of the delivery estimate request
 * and updates the EDExpress main screen accordingly.
 */
internal class EstimateDeliveryResponseHandler
    (val mainActivity:EDExpressMainActivity, val params : String) : (String) -> Unit {
    // The success value is the raw response body; params is used only in the log lines.
    override fun invoke(success:String) {
        // Calling launch on mainActivity means the activity acts as a CoroutineScope, and
        // Dispatchers.Main runs all of this, parsing included, on the main thread.
        mainActivity.launch(Dispatchers.Main){
            Timber.d("URL: /api/edexpress/delivery/estimate")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $success")


            val jsonReader = JsonReader(StringReader(success))
            // Lenient mode lets the reader accept loosely formed JSON; input that still cannot be
            // parsed throws, and asJsonObject throws if the root is not an object.
            jsonReader.isLenient = true
            val jsonElement = JsonParser().parse(jsonReader)

            val jsonObject = jsonElement.asJsonObject
            // A missing "status" key makes get return null, and the asString call after it then
            // throws.
            val status = jsonObject.get("status")
            val statusString = status.asString

            // The comparison is exact and case-sensitive, so any other value takes the error path.
            if (statusString == "success") {

                val data = jsonObject.get("data")
                val dataObj = data.asJsonObject
                // The data object is serialized back to a string before it is handed over, and
                // progress is hidden only after that.
                mainActivity.setEstimateDeliveryData(dataObj.toString())
                mainActivity.hideProgress()
            }else{
                // The error path reads both "message" and "title" as strings before it branches.
                val msg = jsonObject.get("message")
                val messageString = msg.asString
                val detail = jsonObject.get("title")
                val detailString = detail.asString

                // Matches the server's exact text, and the only response to it is the inline
                // notice, with no dialog.
                if (messageString == "Promo code must be valid.") {

                    mainActivity.runOnUiThread(Runnable {
                        mainActivity.findViewById<TextView>(R.id.edexpress_main_textview_promo_code_status).visibility =
                            View.VISIBLE
                        mainActivity.findViewById<TextView>(R.id.edexpress_main_textview_promo_code_status).text =
                            "Invalid Promo Code"
                        mainActivity.findViewById<TextView>(R.id.edexpress_main_textview_promo_code_status).setTextColor(
                            mainActivity.resources.getColor(R.color.redColor)
                        )

                        // Commas are stripped before parsing, so "1,250.00" becomes 1250.0; text
                        // that is still not numeric throws NumberFormatException.
                        val minim_charge = mainActivity.mMinimumCharge.replace(",", "").toDouble()

                        // Only an exact zero hides the minimum charge row; any other value, even a
                        // negative one, shows it.
                        if (minim_charge == 0.0) {
                            // Since this already runs on the main thread, runOnUiThread runs the
                            // block at once, so the row's visibility is updated before the
                            // line-break check below.
                            mainActivity.runOnUiThread(Runnable {
                                mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).visibility =
                                    View.GONE
                                mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).invalidate()
                                mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
                            })
                        } else {
                            mainActivity.runOnUiThread(Runnable {
                                mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).visibility =
                                    View.VISIBLE
                                mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).invalidate()
                                mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
                            })
                        }

                        // The line break is shown only when the minimum charge or the discount row is visible
                        if (!(mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).visibility ==
                                    View.VISIBLE || mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_layout_discount).visibility ==
                                    View.VISIBLE)) {
                            // With a charge of 0.0 and the discount row gone, neither row is
                            // visible, so the line break is hidden.
                            mainActivity.runOnUiThread(Runnable {
                                mainActivity.findViewById<View>(R.id.edexpress_main_layout_line_break).visibility =
                                    View.GONE
                                mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
                            })
                        } else {
                            mainActivity.runOnUiThread(Runnable {
                                mainActivity.findViewById<View>(R.id.edexpress_main_layout_line_break).visibility =
                                    View.VISIBLE
                                mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_parent).invalidate()
                            })
                        }

                    })
                }else{
                    // Any of these messages, or a title equal to "Service not Available" ignoring
                    // case, is treated as the service being unavailable.
                    if (messageString == "Service is not available on your current location."
                        || messageString == "Location is not yet in our service area."
                        || messageString == "Location is not yet in our service area."
                        || messageString == "Please contact the ED2E support team."
                        || detailString.toLowerCase() == "Service not Available".toLowerCase()
                    ) {

                        // Resets the same sections as the failure handler and also hides the
                        // minimum charge row.
                        mainActivity.runOnUiThread(Runnable {
                            mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_Layout_promo_code).visibility =
                                View.GONE
                            mainActivity.findViewById<View>(R.id.edexpress_main_Layout_payment_details).visibility =
                                View.GONE
                            mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).visibility =
                                View.GONE
                            mainActivity.findViewById<LinearLayout>(R.id.edexpress_main_layout_recipient_info_warning).visibility =
                                View.GONE
                            mainActivity.findViewById<Button>(R.id.edexpress_main_button_book).isEnabled =
                                false
                            mainActivity.findViewById<Button>(R.id.edexpress_main_button_book).setTextColor(
                                mainActivity.resources.getColor(R.color.pureWhiteColor)
                            )
                        })

                    } else {
                        // Any other error only hides the promo status text and leaves the estimate
                        // sections as they are.
                        mainActivity.runOnUiThread(Runnable {
                            mainActivity.findViewById<TextView>(R.id.edexpress_main_textview_promo_code_status).visibility =
                                View.GONE
                        })
                    }

                    // The server's message and title appear in the dialog for every error except
                    // the invalid promo code.
                    mainActivity.showDialog_APIError(
                        "",
                        "",
                        true,
                        messageString,
                        detailString,
                        "",
                        "OK"
                    )
                }
                Timber.d("FLOW: 7")
                // Progress is hidden on every error path, including the promo code one.
                mainActivity.hideProgress()
            }

        }
    }
}
