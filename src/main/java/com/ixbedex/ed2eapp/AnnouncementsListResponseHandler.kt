/*
 * Turns the announcements reply into Announcement models for the home screen's recycler view. All
 * work runs in a coroutine on the main dispatcher. Gson reads status, message and title, and
 * org.json re-reads the same text for the announcement_records array. activity.modelList is
 * replaced on every call, but it is filled and passed to recyclerAdapter only on success while the
 * view pager is on page 0. Any other status shows an error dialog and stops announcement playback.
 */
package com.ixbedex.ed2eapp

import android.view.View
import android.widget.TextView
import com.ixbedex.ed2eapp.model.Announcement
import com.ixbedex.ed2eapp.view.fragment.main.HomeFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AnnouncementsListResponseHandler(
    val activity: MainActivity,
    private val fragment: HomeFragment
) : Function1<String, Unit> {

    /**
     * activity.launch means MainActivity is used as the coroutine scope. On the main dispatcher,
     * runOnUiThread runs its block at once, so its exceptions reach the catch blocks below.
     */
    override fun invoke(result: String) {
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()
            val jsonReader = JsonReader(StringReader(result))
            jsonReader.isLenient = true
            val parser = JsonParser()
            try {
                val jsonObj = parser.parse(jsonReader).asJsonObject
                val status = jsonObj["status"].asString
                // The list is replaced before status is checked, so after a failed reply or an
                // off-page call modelList is empty while the adapter keeps its old list.
                activity.modelList = ArrayList()
                (activity.modelList as ArrayList<Announcement>).clear()
                if (status == "success") {
                    // Records are built only while the pager shows page 0; on any other page the
                    // reply is parsed and then dropped.
                    if (activity.viewPager.currentItem == 0) {
                        // getJSONArray throws JSONException when announcement_records is missing
                        // or not an array, and that is only printed below.
                        val jObjectTransactions = JSONObject(result)
                        val transactionsList: JSONArray =
                            jObjectTransactions.getJSONArray("announcement_records")
                        activity.runOnUiThread(Runnable {
                            if (fragment.requireView().findViewById<TextView>(R.id.fragment_home_textView_message) != null) {
                                // An empty array shows the "no announcements" message; otherwise
                                // INVISIBLE hides it but keeps its layout space.
                                if (transactionsList.length() == 0) {
                                    fragment.requireView()
                                        .findViewById<TextView>(R.id.fragment_home_textView_message)
                                        .setVisibility(View.VISIBLE)
                                } else {
                                    fragment.requireView()
                                        .findViewById<TextView>(R.id.fragment_home_textView_message)
                                        .setVisibility(View.INVISIBLE)

                                }
                            }
                        })

                        // Build an announcement model for each record
                        for (i in 0 until transactionsList.length()) {
                            val item = transactionsList.getJSONObject(i)
                            // The id may arrive as a string or a number: the cast is tried first,
                            // then getInt, so "id": 7 becomes "7". If neither works, getInt throws
                            // JSONException.
                            val itemID: String = try {
                                "" + (item["id"] as String)
                            } catch (ex: Exception) {
                                "" + item.getInt("id")
                            }
                            // These fields must be JSON strings. A missing key throws
                            // JSONException. Any other type throws ClassCastException, which
                            // is only printed, like JSONException.
                            val title: String = item["title"] as String
                            val content: String = item["content"] as String
                            val event_date: String = item["event_date"] as String
                            val expiry_date: String = item["expiry_date"] as String
                            val imageFileName: String = item["image"] as String
                            // annc_status is read the same way as id, as a string or an integer.
                            val annStatus: String = try {
                                "" + (item["annc_status"] as String)
                            } catch (ex: Exception) {
                                "" + item.getInt("annc_status")
                            }

                            /**
                             * Create the model shown in the recycler view
                             */
                            val model = Announcement(
                                id = itemID,
                                title = title,
                                content = content,
                                eventDate = event_date,
                                expiryDate = expiry_date,
                                image = imageFileName,
                                dateCreated = "",
                                annStatus = annStatus
                            )
                            (activity.modelList as ArrayList<Announcement>).add(model)
                        }
                        // The adapter receives the whole list in record order after the loop, not
                        // item by item.
                        activity.runOnUiThread(Runnable {
                            activity.recyclerAdapter!!.setModelList(activity.modelList)
                        })
                    }
                } else {
                    // The dialog shows the server's own message and title. Both keys must be
                    // present, or the RuntimeException branch handles the failure.
                    activity.showDialog_APIError(
                        "",
                        "",
                        true,
                        jsonObj["message"].asString,
                        jsonObj["title"].asString,
                        "",
                        "OK"
                    )
                    // Announcement playback is stopped after the dialog whenever the status is not
                    // "success".
                    activity.stopTimerAnnouncementPlayback()
                }
            } catch (e: JSONException) {
                // No dialog is shown here. Progress was already hidden, so the screen just stays
                // as it was.
                e.printStackTrace()
            } catch (e: ClassCastException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                // Gson throws IllegalStateException when the body is not an object or a field has
                // the wrong type, and a missing key read as null throws too. The dialog shows a
                // readable message and the Crashlytics key holds the response body.
                activity.showDialog_APIError(
                    "",
                    "",
                    true,
                    "The server response could not be read. Please try again.",
                    "Something went wrong!",
                    "",
                    "OK"
                )
                FirebaseCrashlytics.getInstance()
                    .setCustomKey("parse_error", result)
            }
        }
    }
}
