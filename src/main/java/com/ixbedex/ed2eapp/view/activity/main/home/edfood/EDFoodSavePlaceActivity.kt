/*
 * Lets the user save a place chosen earlier as a named favorite address. The place arrives as a
 * JSON string in the launching intent, and its name and address are shown. Once an alias is typed,
 * the save button fetches the place's details from the Places details endpoint to get its country
 * code and coordinates. Those values and the stored user id are posted to the app's
 * favorite-address create endpoint. The success dialog's dismissal, the back key and the toolbar's
 * left button all return to EDFoodSetLocationActivity, passing on the stored previous page.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import timber.log.Timber
import java.io.StringReader
import kotlin.coroutines.CoroutineContext

class EDFoodSavePlaceActivity : BaseActivity(), CoroutineScope {
    /**
     * Joins job with the main dispatcher. Job is a lateinit assigned in onCreate, so reading this
     * before then throws UninitializedPropertyAccessException.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var job: Job

    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    /**
     * getLocationDetails joins placesApiBase, details and outJson into the path of the details
     * request, then appends the query.
     */
    private var placesApiBase = "https://maps.googleapis.com/maps/api/place"
    private var typeAutocomplete = "/autocomplete"
    private var details = "/details"
    private var outJson = "/json"
    /**
     * Filled from the api_key string resource in initGUI and sent as the key query parameter.
     */
    private var apiKey = ""
    /**
     * Read from the intent and passed on unchanged to EDFoodSetLocationActivity when this screen
     * goes back.
     */
    private var prevPage = ""
    /**
     * The chosen place as JSON. initGUI reads its description, place_id and
     * structured_formatting.main_text.
     */
    private var locationData = ""
    /**
     * These and locationLng hold the coordinates as decimal text once a details response with
     * status OK arrives.
     */
    private var locationLat = ""
    private var locationLng = ""


    /////////////////////////////////////////////////
    // Init
    /////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edfood_save_place)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // initData must run before initGUI, because initGUI parses the locationData that initData
        // stores.
        initData()
        initToolBar()
        initGUI()
    }

    private fun initData() {
        var extras = intent.extras
        if (extras == null) {
            prevPage = ""
            locationData = ""
        } else {
            // getString gives null for a missing key, and toString on that null gives the
            // four-letter text "null", not an empty string.
            prevPage = extras.getString("key_prev_page").toString()
            locationData = extras.getString("data").toString()
        }
    }

    private fun initGUI() {
        apiKey = getString(R.string.api_key)

        val parser = JsonParser()
        // JsonObject.get returns null for an absent member, so if any of the fields read below is
        // missing, the chained as-call throws.
        val obj = parser.parse(locationData).asJsonObject

        var locationAddress = obj.get("description").asString
        var placeID = obj.get("place_id").asString
        var addressFormatting = obj.get("structured_formatting").asJsonObject
        var locationName = addressFormatting.get("main_text").asString

        var tvw_save_place_address_name = findViewById<TextView>(R.id.edfood_save_place_textview_address_name)
        tvw_save_place_address_name.text = locationName

        var tvw_save_place_address_details = findViewById<TextView>(R.id.edfood_save_place_textview_address_details)
        tvw_save_place_address_details.text = locationAddress


        findViewById<Button>(R.id.edfood_save_place_button_save).setOnClickListener(object: OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                var locationAlias = findViewById<EditText>(R.id.edfood_save_place_edittext_address_alias).text.toString()
                // An alias of only spaces trims to "" and counts as empty. It shows the ED15
                // dialog and sends no request.
                if (locationAlias.trim() == "") {
                    showDialog_APIError("", "", true, "ED15", "", "OK")
                } else {
                    // The alias is read again and trimmed, so "  Home " is sent as "Home". The
                    // name and address come from the intent JSON, not from the details response.
                    getLocationDetails(placeID, findViewById<EditText>(R.id.edfood_save_place_edittext_address_alias).text.toString().trim(), locationName, locationAddress)
                }
            }
        })
    }

    /////////////////////////////////////////////////
    // Location part
    /////////////////////////////////////////////////
    private fun getLocationDetails(placeID: String, locationAlias: String, locationName: String, locationAddress: String) {
        // Format: [https://maps.googleapis.com/maps/api/place/details/outputFormat?parameters]
        val parser = JsonParser()
        val url = StringBuilder(placesApiBase + details + outJson)
        url.append("?key=" + apiKey)
        url.append("&place_id=" + placeID)
        // the API key is left out of the log
        Timber.d("LOCATION DETAILS: URL " + placesApiBase + details + outJson + "?place_id=" + placeID)
        // Takes the response text in the first lambda and a failure in the second. Both lambdas
        // end in a dialog or in the save request.
        apiInterface.parseGoogle(url.toString(), {
            val obj = parser.parse(it).asJsonObject
            var element = obj.get("status")
            // Only status "OK" goes on to save. Any other status shows an error dialog and saves
            // nothing.
            if (element.asString == "OK") {
                Timber.d("LOCATION DETAILS:  " + it)

                val result = obj.get("result").asJsonObject
                val address_components = result.get("address_components").asJsonArray
                var countryCode = ""
                // All components are scanned. The break leaves only the inner loop, so a later
                // component typed country overwrites an earlier match. If none matches,
                // countryCode stays empty and is sent that way.
                for (i in 0 until address_components.size()) {
                    var aobj = address_components.get(i).asJsonObject
                    aobj.get("long_name").asString
                    var shortName = aobj.get("short_name").asString

                    // the short name of the component typed "country" is the country code
                    var types = aobj.get("types").asJsonArray
                    for (t in 0 until types.size()) {
                        var typeText = types.get(t).asString
                        // The match ignores case and accepts any type text containing "country".
                        if (typeText.contains("country", true)) {
                            countryCode = shortName
                            break
                        }
                    }
                }

                element = result.get("geometry").asJsonObject
                val location = element.get("location").asJsonObject
                // asBigDecimal keeps the digits as written in the JSON, so a lat of 14.5995124
                // becomes the text "14.5995124" without passing through a double.
                val latitude = location.get("lat").asBigDecimal
                val longitude = location.get("lng").asBigDecimal

                locationLat = latitude.toString()
                locationLng = longitude.toString()
                // The customer id sent to the create endpoint comes from preferences, not from the
                // intent.
                val userID = preference.getString("user_id")
                initAPICreateFavoriteAddress(userID, locationAlias, locationName, locationAddress, countryCode, locationLat, locationLng)
            } else {
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        }, {
            // Failures of the details request are printed and shown in an error dialog. The
            // progress indicator is not involved.
            var msg = "Throwable:" + it
            println(msg)
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }
    /////////////////////////////////////////////////
    // [/Location part]
    /////////////////////////////////////////////////

    /////////////////////////////////////////////////
    // API part
    /////////////////////////////////////////////////
    private fun initAPICreateFavoriteAddress(userID: String, locationAlias: String, locationName: String, locationAddress: String, locationArea: String, locationLat: String, locationLng : String) {
        // Both callbacks below call hideProgress, so the indicator is cleared on success and on
        // failure.
        showProgress()
        // Packs the fields as key:value pairs joined by "||". For user 42 and alias Home it starts
        // "customer_id:42||alias:Home||name:". countryCode arrives here as locationArea and is
        // sent under the country key.
        val urlParam = "customer_id:" + userID +
                "||alias:" + locationAlias +
                "||name:" + locationName +
                "||address:" + locationAddress +
                "||country:" + locationArea +
                "||lat:" + locationLat +
                "||lng:" + locationLng
        var accessCode = preference.getString("access_code")
        // The request goes to the base URL stored in preferences plus the create path. The
        // trailing lambda handles failures.
        apiInterface.parseAPI(accessCode,
            preference.getString("key_base_url") + "/api/edexpress/favorite/address/create",
            urlParam,
            {
                hideProgress()

                Timber.d("URL: /api/edexpress/favorite/address/create")
                Timber.d("PARAMS: " + urlParam)
                Timber.d("RESPONSE: " + it)

                val reader = JsonReader(StringReader(it))
                // Lenient mode lets the reader accept JSON that strict parsing would reject.
                reader.isLenient = true
                val parser = JsonParser()
                val obj = parser.parse(reader).asJsonObject
                var element = obj.get("status")
                var status = element.asString
                // Only status "success" counts as saved. Any other status shows the response's
                // message and title, both of which must be present.
                if (status == "success") {
                    element = obj.get("message")
                    var message = element.asString
                    // This tag is what onDialogDismiss checks to go back after a successful save.
                    showDialog_main("", "tag_save_place_button_ok", false, "Favorite Address Created", message, "", "OK")
                } else {
                    element = obj.get("message")
                    val message = element.asString

                    element = obj.get("title")
                    val title = element.asString

                    // The message is passed before the title here.
                    showDialog_APIError("", "", true, message, title, "", "OK")
                }

            }) {
            hideProgress()

            Timber.d("RESPONSE (ERROR): " + it)

            showDialog_APIError("", "", true, "ED118", "", "OK")
        }
    }
    /////////////////////////////////////////////////
    // [/API part]
    /////////////////////////////////////////////////

    /////////////////////////////////////////////////
    // Listener part
    /////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////
    // Toolbar part
    /////////////////////////////////////////////////////////////////
    private fun initToolBar() {
        // Button Left //////////////////////////////////
        findViewById<LinearLayout>(R.id.edfood_save_place_toolbar_LinearLayout_left)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent): Boolean {
                    // ACTION_DOWN must return true for this listener to receive the matching
                    // ACTION_UP. Both return true to mark the touch handled. Other actions return
                    // false.
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // set dark bg
                            findViewById<LinearLayout>(R.id.edfood_save_place_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                            return true
                        }
                        MotionEvent.ACTION_UP -> {
                            // set normal bg
                            findViewById<LinearLayout>(R.id.edfood_save_place_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)

                            // override previous activity
                            initPreviousActivity()

                            return true
                        }
                    }
                    return false
                }
            })
    }

    private fun initPreviousActivity() {
        // Starts the location screen anew instead of relying on the back stack. finish then closes
        // this screen, and the slide animation is applied to that change.
        val intent = Intent(getContext(), EDFoodSetLocationActivity::class.java)
        intent.putExtra("key_prev_page", prevPage)
        startActivity(intent)
        finish()
        overridePendingTransition(
            R.anim.slide_in_left,
            R.anim.slide_out_right
        )
    }
    /////////////////////////////////////////////////////////////////
    // [/Toolbar part]
    /////////////////////////////////////////////////////////////////


    /////////////////////////////////////////////////
    // [/Listener part]
    /////////////////////////////////////////////////

    /////////////////////////////////////////////////
    // Error Handling
    /////////////////////////////////////////////////
    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /////////////////////////////////////////////////
    // [/Error Handling]
    /////////////////////////////////////////////////

    /////////////////////////////////////////////////
    // [/Init]
    /////////////////////////////////////////////////

    override fun onDestroy() {
        super.onDestroy()
        // Cancels coroutines started in this activity's scope, whose context is built on job.
        job.cancel()
    }

    /////////////////////////////////
    // Extreme Overridden Function
    /////////////////////////////////
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // The back key is handled on key up through the same path as the toolbar button.
            // Returning true marks the event as consumed.
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only the success dialog's tag leads back. Dismissing an error dialog leaves the user on
        // this screen to try again.
        if (requestTag == "tag_save_place_button_ok") {
            initPreviousActivity()
        }
    }
    /////////////////////////////////
    // [/Extreme Overridden Function]
    /////////////////////////////////
    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }
}
