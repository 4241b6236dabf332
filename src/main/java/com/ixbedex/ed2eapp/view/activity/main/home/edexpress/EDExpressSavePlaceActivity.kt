/*
 * Shows a place chosen on an earlier screen, lets the user give it an alias, and saves it as a
 * favorite address in two network steps. onCreate reads the intent extras into prevPage and
 * locationData, wires the toolbar, then parses locationData as a place-prediction JSON object to
 * fill the name and address views. A save click with a non-blank alias fetches the place details
 * by place_id, takes the country short name and the coordinates, then posts a "||"-separated
 * parameter string to the backend's favorite-create endpoint. A success dialog tagged
 * "tag_save_place_button_ok" leads back through onDialogDismiss to EDExpressSetLocationActivity,
 * the same screen the toolbar back touch and the back key open.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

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

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

class EDExpressSavePlaceActivity: BaseActivity(), CoroutineScope {

    /**
     * Parent job of this activity's coroutine scope; coroutineContext can only be read after
     * onCreate assigns it, and onDestroy cancels it.
     */
    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    //GLOBAL VARIABLES
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    /**
     * getLocationDetails joins placesApiBase, details and outJson into the details endpoint path
     * before adding the query string.
     */
    private var placesApiBase: String = "https://maps.googleapis.com/maps/api/place"
    private var typeAutocomplete: String = "/autocomplete"
    private var details: String = "/details"
    private var outJson: String = "/json"
    /**
     * Filled in initGUI from a string resource and sent as the key query parameter.
     */
    private var apiKey: String = ""
    /**
     * Sent back unchanged as the "key_prev_page" extra in initPreviousActivity, so the previous
     * screen gets the value it passed in.
     */
    private var prevPage: String = ""
    /**
     * JSON text of one place prediction; initGUI needs description, place_id and
     * structured_formatting.main_text in it.
     */
    private var locationData: String = ""
    /**
     * locationLat and locationLng hold the detail response's coordinates as decimal text once a
     * details request succeeds.
     */
    private var locationLat: String = ""
    private var locationLng: String = ""


    /**
     * initData must run before initGUI because initGUI parses the locationData that initData
     * fills; apiInterface and preference are set first so that later clicks can reach the network
     * calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edexpress_save_place)

        //INITIALIZATIONS
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this@EDExpressSavePlaceActivity)

        //INITIALIZATION OF DATA
        initData()

        //INITIALIZATIONS TOOLBAR
        initToolBar()

        //INITIALIZATION OF GUI COMPONENTS
        initGUI()
    }


    //INITIALIZATION OF DATA

    private fun initData(){

        // extras is null when the activity starts with no extras; both fields then stay empty.
        val mBundle = intent.extras

        if (mBundle == null) {
            prevPage = ""
            locationData = ""
        } else {
            // A missing key makes getString return null, and Kotlin's toString on null gives the
            // text "null", not a null value.
            prevPage = mBundle.getString("key_prev_page").toString()
            locationData = mBundle.getString("data").toString()
        }
    }


    //INITIALIZATION OF GUI COMPONENTS

    private fun initGUI() {

        //GLOBAL VARIABLES
        apiKey = getString(R.string.api_key)

        //DATA PARSER
        val locationJson = locationData
        // The text must be a JSON object; otherwise asJsonObject throws, and a missing key makes
        // the following asString calls fail.
        val jParser = JsonParser().parse(locationJson)
        val objectLocation = jParser.asJsonObject
        // description is the full address line shown as details, and main_text the short name
        // shown as the heading.
        val locationAddress = objectLocation["description"].asString
        val placeID = objectLocation["place_id"].asString
        val objectLocationName = objectLocation["structured_formatting"].asJsonObject
        val locationName = objectLocationName["main_text"].asString

        //GET THE ADDRESS NAME && DETAILS
        val textviewAddressName = findViewById<View>(R.id.edexpress_save_place_textview_address_name) as TextView
        textviewAddressName.text = locationName
        val textviewAddressDetails = findViewById<View>(R.id.edexpress_save_place_textview_address_details) as TextView
        textviewAddressDetails.text = locationAddress

        //INITIALIZE THE SAVE BUTTON
        val buttonTemp = findViewById<View>(R.id.edexpress_save_place_button_save) as Button
        val finalLocationName1 = locationName
        val finalPlaceID = placeID
        val finalLocationAddress = locationAddress
        buttonTemp.setOnClickListener (object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val temp = findViewById<View>(R.id.edexpress_save_place_edittext_address_alias) as EditText
                val tempStrInputEdittext = temp.text.toString()
                when {
                    // An alias of only spaces counts as empty and shows error "ED15" with no
                    // request; otherwise the trimmed alias is what gets saved.
                    tempStrInputEdittext.trim() == "" -> {
                        showDialog_APIError("", "", true, "ED15", "", "OK")
                    }
                    else -> {
                        //INITIATE API CALL FOR GETTING THE DETAILS OF THE ADDRESS
                        getLocationDetails(finalPlaceID, tempStrInputEdittext.trim(), finalLocationName1, finalLocationAddress)
                    }
                }
            }
        })
    }


    //API CALL
    private fun getLocationDetails(placeID: String, locationAlias: String, locationName: String, locationAddress: String){

        val parser = JsonParser()
        // The URL becomes placesApiBase + "/details/json?key=<apiKey>&place_id=<placeID>".
        val apiURL = StringBuilder(placesApiBase + details + outJson)
        apiURL.append("?key=$apiKey")
        apiURL.append("&place_id=$placeID")

        // The API key is left out of the log
        Timber.d("LOCATION DETAILS: URL $placesApiBase$details$outJson?place_id=$placeID")
        // The first lambda gets the response text and the second a Throwable; each path ends in
        // either a save call or an error dialog.
        apiInterface.parseGoogle(apiURL.toString(),

                { s ->

                    val element = parser.parse(s)
                    val jObject = element.asJsonObject
                    val jstatus = jObject["status"]

                    // Only status "OK" goes on to create the favorite. Any other status shows an
                    // error dialog, and the progress bar has not been shown yet.
                    if (jstatus.asString == "OK") {
                        Timber.d("LOCATION DETAILS:  " + s)

                        val tempResult = jObject["result"]
                        val objectResult = tempResult.asJsonObject
                        val componentResult = objectResult["address_components"]
                        val componentArray = componentResult.asJsonArray

                        //GET THE COUNTRY CODE
                        var locationCountryCode = ""
                        // Scans every address component; the inner break exits only the type loop,
                        // so a later country-typed component overwrites an earlier one, and with
                        // none the code stays "". Example: {short_name "PH", types
                        // ["country","political"]} sets "PH". The test is a case-insensitive
                        // substring match on each type.
                        val componentSize = componentArray.size()
                        for (y in 0 until componentSize) {
                            val tempComponentObject = componentArray[y]
                            val objectComponent = tempComponentObject.asJsonObject
                            val longName = objectComponent["long_name"].asString
                            val shortName = objectComponent["short_name"].asString
                            val typeResult = objectComponent["types"]
                            val typeArray = typeResult.asJsonArray

                            val typeSize = typeArray.size()
                            for (z in 0 until typeSize) {
                                val tempTypeObject = typeArray[z]
                                val tempType = tempTypeObject.asString
                                if (tempType.contains("country", ignoreCase = true)) {
                                    locationCountryCode = shortName
                                    break
                                }
                            }
                        }

                        //GEOMETRY
                        val geometry = objectResult["geometry"]
                        val geometryObject = geometry.asJsonObject

                        //LOCATION
                        val location = geometryObject["location"]
                        val locationObject = location.asJsonObject

                        //LATITUDE
                        val latitude = locationObject["lat"]
                        // asBigDecimal keeps the digits as written in the response, so 14.5995 is
                        // stored as "14.5995" without binary float rounding.
                        val latitudedata = latitude.asBigDecimal

                        //LONGITUDE
                        val longitude = locationObject["lng"]
                        val longitudedata = longitude.asBigDecimal
                        locationLat = latitudedata.toString()
                        locationLng = longitudedata.toString()
                        // The stored user_id is sent as customer_id.
                        val userID = preference.getString("user_id")
                        initAPICreateFavoriteAddress(userID,
                                locationAlias,
                                locationName,
                                locationAddress,
                                locationCountryCode,
                                locationLat,
                                locationLng)
                    } else {
                        Timber.d("LOCATION DETAILS (STATUS): " + jstatus.asString)
                        // Any status other than "OK", such as "ZERO_RESULTS", ends here with error
                        // "ED118".
                        showDialog_APIError("","",true,"ED118","","OK")
                    }
                },

                { throwable ->
                    System.out.println("Throwable:$throwable")
                    // A failed request gets the same "ED118" dialog as a non-OK status.
                    showDialog_APIError("","",true,"ED118","","OK")
                })
    }

    //API INSERTION OF FAVORITE ADDRESS
    private fun initAPICreateFavoriteAddress(userID: String, locationAlias: String, locationName: String, locationAddress: String, locationCountryCode: String, locationLat: String, locationLng: String) {
        //PROGRESS BAR
        showProgress()
        // Values are joined as written, e.g.
        // "customer_id:12||alias:Home||name:Mall||address:…||country:PH||lat:14.5||lng:121.0";
        // none of them are escaped.
        val paramset = ("customer_id:" + userID
                + "||alias:" + locationAlias
                + "||name:" + locationName
                + "||address:" + locationAddress
                + "||country:" + locationCountryCode
                + "||lat:" + locationLat
                + "||lng:" + locationLng)
        // access_code goes to parseAPI as its key, and the endpoint path is appended to the stored
        // key_base_url.
        val key = preference.getString("access_code")
        val url_text = StringBuilder().append(preference.getString("key_base_url")).append("/api/edexpress/favorite/address/create").toString()

        // Both callbacks call hideProgress first, so the indicator shown above is cleared on
        // success and on failure.
        apiInterface.parseAPI(key,
                url_text,
                paramset,

                { string ->

                    //HIDE PROGRESS BAR
                    hideProgress()

                    //PRINT LOGS
                    Timber.d("URL: /api/edexpress/favorite/address/create")
                    Timber.d("PARAMS: $paramset")
                    Timber.d("RESPONSE: $string")


                    //READ JSON IN ANOTHER FORMAT
                    val reader = JsonReader(StringReader(string))
                    // Lenient mode lets Gson accept non-strict JSON such as unquoted names or
                    // single-quoted strings in the response.
                    reader.isLenient = true


                    //GET JSONRESPONSE
                    val jsonParser = JsonParser()
                    val jsonElement = jsonParser.parse(reader)
                    val jsonObject = jsonElement.asJsonObject
                    val status = jsonObject["status"].asString
                    val TAG = "tag_save_place_button_ok"
                    // Only status "success" shows the success dialog, and its TAG must match the
                    // tag checked in onDialogDismiss to go back; any other status shows the
                    // server's message and title instead.
                    if (status == "success") { val messageResponse = jsonObject["message"].asString

                        showDialog_main("", TAG, false, "Favorite Address Created", messageResponse,"","OK")

                    }
                    else {

                        val messageResponse = jsonObject["message"].asString
                        val usageTitle = jsonObject["title"].asString
                        showDialog_APIError("","",true,messageResponse,usageTitle,"","OK")
                    }
                },

                { throwable ->

                    //HIDE PROGRESS BAR
                    hideProgress()

                    Timber.d("RESPONSE (ERROR): $throwable")
                    showDialog_APIError("","",true,"ED118","","OK")

                })

    }

    //INITIALIZATION OF TOOLBAR
    private fun initToolBar(){
        //TOUCH LISTENER FOR THE BACK BUTTON
        findViewById<LinearLayout>(R.id.edexpress_save_place_toolbar_LinearLayout_left).setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                // Returning true on ACTION_DOWN claims the gesture so that this listener also
                // receives the matching ACTION_UP.
                MotionEvent.ACTION_DOWN -> {
                    findViewById<LinearLayout>(R.id.edexpress_save_place_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                    return@setOnTouchListener true
                }

                // Lifting the finger restores the normal background and then leaves the screen.
                MotionEvent.ACTION_UP -> {
                    findViewById<LinearLayout>(R.id.edexpress_save_place_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    return@setOnTouchListener true
                }
            }
            // Other actions, such as moves, are not consumed.
            false
        }
    }


    //INITIALIZATION OF PREVIOUS ACTIVITY
    private fun initPreviousActivity(){

        // Starts the set-location screen again with prevPage and finishes this one, so going back
        // from there does not return here; the slide animation is set right after finish.
        val intent = Intent(context, EDExpressSetLocationActivity::class.java)
        intent.putExtra("key_prev_page", prevPage)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }


    /**
     * Cancelling the job stops any coroutine still running in this activity's scope.
     */
    public override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * Consumes the back key release and opens the set-location screen instead of the default back
     * handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Back button action
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            initPreviousActivity()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Only the success dialog's tag leads to navigation; dismissing any other dialog leaves the
     * user here to edit the alias and try again.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {

        when (requestTag) {

            "tag_save_place_button_ok" -> initPreviousActivity()

        }
    }

}
