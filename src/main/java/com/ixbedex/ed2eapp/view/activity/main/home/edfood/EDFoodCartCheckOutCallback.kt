/*
 * Handles the server's checkout reply for the food cart by parsing the response string leniently
 * into a JSON object. If "status" is "success", it opens EDFoodPaymentMethodActivity on the main
 * dispatcher with the country, booked id, total and special notes as extras. Otherwise it hides
 * the progress indicator and shows the server's message and title in an error dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.content.Intent
import android.widget.EditText
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.StringReader

/**
 * bookedId and total are fixed when the callback is built, so the payment screen gets these values
 * rather than anything re-read from the reply.
 */
class EDFoodCartCheckOutCallback (private val activity: EDFoodCartActivity,
                                  private val bookedId: String,
                                  private val total: String) : (String) -> Unit {

    override fun invoke(p1: String) {
        val jsonReader = JsonReader(StringReader(p1))
        // Lenient mode lets the reader accept JSON that strict parsing would reject.
        jsonReader.setLenient(true)
        val parser = JsonParser()
        val element: JsonElement = parser.parse(jsonReader)
        val jsonObj = element.asJsonObject

        if (jsonObj.get("status").asString == "success") {
            // Runs on the activity's coroutine scope with the main dispatcher, so the view reads
            // and activity calls happen on the main thread.
            activity.launch(Dispatchers.Main) {
                val intent = Intent(activity.context, EDFoodPaymentMethodActivity::class.java)
                intent.putExtra("country", activity.countryName)
                intent.putExtra("booked_id", bookedId)
                intent.putExtra("total", total)
                // Special notes are read from the EditText when the reply arrives, not when
                // checkout was requested.
                intent.putExtra("special_notes", activity.findViewById<EditText>(R.id.edfood_item_details_edittext_special_notes).text.toString())
                activity.startActivity(intent)

                activity.hideProgress()
                // Android applies a pending transition only when it is called right after
                // startActivity, so this call must stay after it.
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
            }
        } else {
            // On failure the progress indicator is hidden on the calling thread, not inside a
            // main-dispatcher launch.
            activity.hideProgress()
            // show fail message
            val message = jsonObj.get("message").asString
            val title = jsonObj.get("title").asString
            activity.showDialog_APIError("", "", true, message, title,"", "OK")
        }
    }
}
