/*
 * Handles the text response of the parcel list request on the main dispatcher. It hides the
 * progress indicator, logs the URL, params and body, then parses the body leniently and checks its
 * "status". On "success" it scans the "data" array for the entry whose id matches
 * selectedParcelID. It fills the parcel name, weight and size, and price views from that entry and
 * loads its photo with Glide. On any other status it shows the response's "title" in a long toast.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.StringReader

/*
    -------------------------------------------
    /api/edexpress/parcel/list
    -------------------------------------------
*/
class ParcelListResponseHandler(private val activity: EDExpressConfirmBookingActivity, private val params: String, private val selectedParcelID: String) : (String) -> Unit {
    override fun invoke(response: String) {
        activity.launch(Dispatchers.Main) {
            activity.apply {
                hideProgress()

                Timber.d("URL: /api/edexpress/parcel/list")
                Timber.d("PARAMS: $params")
                Timber.d("RESPONSE: $response")

                val jsonReader = JsonReader(StringReader(response))
                // Lenient mode lets Gson accept JSON that strict parsing would reject, such as
                // unquoted names.
                jsonReader.isLenient = true

                val jsonObject = JsonParser().parse(jsonReader).asJsonObject
                // The body must carry a "status" member, and only the exact value "success"
                // reaches the parcel branch.
                val status = jsonObject["status"].asString

                if(status == "success") {
                    val data = jsonObject["data"].asJsonArray
                    val length = data.size()
                    var parcel: JsonObject
                    var id: String
                    var parcelName: String
                    var parcelSize: String
                    var parcelWeight: String
                    var parcelPrice: String
                    var photo: String


                    // The scan stops at the first matching entry. If no id matches, the parcel
                    // views keep whatever they showed before.
                    for(i in 0 until length) {
                        parcel = data[i].asJsonObject

                        // The integer id is turned into text so it can be compared with
                        // selectedParcelID: id 7 becomes "7", which matches "7" but not "07".
                        id = "" + parcel["id"].asInt
                        // These fields are read for every entry before the id check, so each entry
                        // in the array needs them, not just the selected one.
                        parcelName = parcel["parcel_name"].asString
                        parcelSize = parcel["parcel_size"].asString
                        parcelWeight = parcel["parcel_weight"].asString
                        parcelPrice = parcel["parcel_price"].asString

                        if(id == selectedParcelID) {
                            Timber.d("FLOW: ${parcel.toString()}")

                            findViewById<TextView>(R.id.edexpress_confirm_booking_textview_parcel_name).text = parcelName
                            // For example, weight "5kg" and size "Small" show as "5kg • Small".
                            findViewById<TextView>(R.id.edexpress_confirm_booking_textview_parcel_details).text = "$parcelWeight • $parcelSize"
                            findViewById<TextView>(R.id.edexpress_confirm_booking_textview_parcel_price).text = parcelPrice

                            photo = ""
                            // The checks compare the member's JSON text, so a JSON null or an
                            // empty object goes to the default branch.
                            if(parcel["parcel_photo"] != null && parcel["parcel_photo"].toString() != "" && parcel["parcel_photo"].toString() != "{}" && parcel["parcel_photo"].toString() != "null") {
                                photo = parcel["parcel_photo"].asString

                                // LOAD PHOTO
                                val finalPhoto = photo
                                runOnUiThread { Glide.with(context).load(finalPhoto).apply(RequestOptions().override(720, 720).centerCrop().placeholder(R.drawable.ic_box)).into(findViewById<ImageView>(R.id.edexpress_confirm_booking_imageview_parcel_photo)) }
                                break
                            } else {
                                // LOAD DEFAULT IMAGE
                                Glide.with(context).load(photo).apply(RequestOptions().override(720, 720).centerCrop().placeholder(R.drawable.ic_box)).into(findViewById<ImageView>(R.id.edexpress_confirm_booking_imageview_parcel_photo))
                            }
                            break
                        }
                    }
                } else {
                    val title = jsonObject["title"].asString
                    Toast.makeText(context, title, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
