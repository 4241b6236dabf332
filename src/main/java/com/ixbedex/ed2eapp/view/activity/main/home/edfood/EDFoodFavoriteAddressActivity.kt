/*
 * Shows the user's saved favorite delivery addresses and lets them either pick one as the drop-off
 * point or delete one. onCreate reads the previous-page extra and the stored location JSON, wires
 * the toolbar back button, then asks the server for the list and hands the parsed FavoriteAddress
 * items to the adapter. Picking an address merges its fields into the stored location JSON and
 * opens the merchants screen. Deleting takes two steps: deleteFavoriteAddress remembers the id and
 * asks for confirmation, then onDialogDismiss sends the delete request, and a successful delete
 * reloads the list.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.FavoriteAddressEDFoodAdapter
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.model.FavoriteAddress
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader
import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import timber.log.Timber

class EDFoodFavoriteAddressActivity : BaseActivity(), CoroutineScope {

    /**
     * Parent job of coroutineContext, cancelled in onDestroy so coroutines started in this scope
     * end with the activity.
     */
    private lateinit var job: Job

    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    private lateinit var recyclerView: RecyclerView
    lateinit var recyclerAdapter: FavoriteAddressEDFoodAdapter
    /**
     * Null until the first list response arrives; each response replaces it with a new ArrayList
     * before it reaches the adapter.
     */
    var modelList: List<FavoriteAddress>? = null

    /**
     * Passed back unchanged to the set-location screen when the user leaves this screen.
     */
    private var prevPage = ""
    /**
     * Text of the stored location JSON, which getLocationDetails parses as a JSONObject, so it
     * must hold an object when an address is picked.
     */
    private var deliveryData= ""
    
    /**
     * Id of the address waiting for delete confirmation, written by deleteFavoriteAddress and read
     * in onDialogDismiss.
     */
    private var mAddressID = ""

    /**
     * Work launched in this scope runs on the main thread and is tied to job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edfood_favorite_address)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // preference is assigned above because initData and initGUI both read from it.
        initData()
        initToolBar()
        initGUI()

    }

    private fun initData() {
        val extras : Bundle? = intent.extras
        if(extras == null) {
            prevPage = ""
        } else {
            // getString gives null for a missing key, and Kotlin's toString on null yields the
            // text "null", not an empty string.
            prevPage = extras.getString("key_prev_page").toString()
        }

        // Concatenating with "" keeps deliveryData a non-null String even if the preference
        // returns null.
        deliveryData = "" + preference.getString("key_location_data", "")
    }


    private fun initGUI() {

        this.recyclerView = findViewById(R.id.edfood_favorite_address_recycleview_results)
        val layoutManager = LinearLayoutManager(this)
        this.recyclerView.layoutManager = layoutManager
        this.recyclerView.setHasFixedSize(true)

        // The adapter starts with the still-null modelList and is filled later through
        // setModelList.
        this.recyclerAdapter = FavoriteAddressEDFoodAdapter(this, modelList)
        this.recyclerView.adapter = recyclerAdapter

        // Get data from API
        val userID : String = preference.getString("user_id")
        initAPIGetFavoriteAddressList(userID)
    }

    private fun initAPIGetFavoriteAddressList(userID: String) {

        showProgress()

        // The request parameters are sent as a "key:value" string, here "customer_id:" followed by
        // the id.
        val params : String = "customer_id:" + userID;

        val access_code = preference.getString("access_code")
        val url = preference.getString("key_base_url") + "/api/edexpress/favorite/address/list";

        // parseAPI takes a success callback with the response text and an error callback with the
        // exception.
        apiInterface.parseAPI(access_code, url, params,
            { response ->

                hideProgress()

                Timber.d("URL: " + "/api/edexpress/favorite/address/list");
                Timber.d("PARAMS: " + params);
                Timber.d("RESPONSE: " + response);

                // A fresh list per response keeps entries from an earlier load from being shown
                // twice.
                modelList = ArrayList<FavoriteAddress>()
                (modelList as ArrayList<FavoriteAddress>).clear()

                // Lenient mode lets Gson accept JSON that strict parsing would reject.
                val reader: JsonReader = JsonReader(StringReader(response));
                reader.isLenient = true;

                val element = JsonParser().parse(reader)
                val obj: JsonObject = element.asJsonObject
                // Only "success" leads to the list; any other status is shown using the response's
                // message and title fields.
                val status: String = obj.get("status").asString
                if (status == "success") {

                    val ds: JsonArray = obj.get("data").asJsonArray

                    runOnUiThread {

                        // The results layout is visible only when data holds at least one entry.
                        if (ds.size() > 0) {
                            findViewById<LinearLayout>(R.id.edfood_favorite_address_layout_results).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.edfood_favorite_address_layout_results).visibility = View.GONE
                        }

                        // For an empty array the range is 0..-1 and the loop runs zero times; with
                        // 3 entries it visits 0, 1 and 2.
                        for (i in 0..ds.size() -1) {

                            val data: JsonElement = ds.get(i)
                            val jsonobject: JsonObject = data.asJsonObject

                            val alias: String = jsonobject.get("alias").asString

                            // Each FavoriteAddress is built from the raw JSON text of its entry.
                            var favoriteAddress = FavoriteAddress(jsonobject.toString())

                            (modelList as ArrayList<FavoriteAddress>).add(favoriteAddress)
                        }

                        runOnUiThread {
                            // The adapter receives the list only after every entry has been added.
                            recyclerAdapter.setModelList(modelList)
                        }

                    }
                } else {

                    val message : String = obj.get("message").asString
                    val title: String = obj.get("title").asString
                    showDialog_APIError("", "", true, message, title, "", "OK")

                    // On a failed status the results layout is hidden, so no earlier list stays on
                    // screen.
                    findViewById<LinearLayout>(R.id.edfood_favorite_address_layout_results).visibility = View.GONE
                }

            }, { ex ->

                hideProgress()

                Timber.d("RESPONSE (ERROR): " + ex);
                // Network or parse failures show a fixed code instead of a server message.
                showDialog_APIError("", "", true, "ED118", "", "OK")
                findViewById<LinearLayout>(R.id.edfood_favorite_address_layout_results).visibility = View.GONE

            })
    }

    /**
     * data's toString must be a JSON object with address, country, lat and lng; for lat 1.5 and
     * lng 2.5 the stored JSON gains drop_off_lat "1.5" and drop_off_lng "2.5". Keys it already had
     * are kept, and drop_off keys are overwritten.
     */
    fun getLocationDetails(data: Any) {

        val element: JsonElement = JsonParser().parse(data.toString())
        val obj: JsonObject = element.asJsonObject

        val deliveryLocation = obj.get("address").asString
        val deliveryArea : String = obj.get("country").asString

        val deliveryLat   = obj.get("lat").asString
        val deliveryLong   = obj.get("lng").asString

        val jsonObj = JSONObject(deliveryData)
        jsonObj.put("drop_off_location", deliveryLocation)
        jsonObj.put("drop_off_area", deliveryArea)

        jsonObj.put("drop_off_lat", deliveryLat)
        jsonObj.put("drop_off_lng", deliveryLong)

        preference.putString("key_location_data", jsonObj.toString())

        val intent = Intent(getContext(), EDFoodMerchantsActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen, so going back from the merchants screen does not return
        // here.
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    fun deleteFavoriteAddress(data: Any) {
        val element: JsonElement = JsonParser().parse(data.toString())
        val obj: JsonObject = element.asJsonObject

        // asInt followed by toString turns either 12 or "12" into the text "12".
        val deliveryID = obj.get("id").asInt.toString()
        val deliveryAlias   = obj.get("alias").asString

        mAddressID = deliveryID

        // The tag must match the case in onDialogDismiss, or confirming does nothing.
        showDialog_main("", "tag_favorite_address_button_ok", true, "Are you sure you want to delete this?", "You are about to delete \"" + deliveryAlias + "\" from your favorite address. Do you want to proceed?", "Cancel", "OK")
    }

    private fun initAPIDeleteFavoriteAddress(userID: String, addressID: String) {

        showProgress()

        val params : String = "address_id:" + addressID;

        val access_code = preference.getString("access_code")
        val url = preference.getString("key_base_url") + "/api/edexpress/favorite/address/delete";

        apiInterface.parseAPI(access_code, url, params,
            { response ->

                hideProgress()

                Timber.d("URL: " + "/api/edexpress/favorite/address/delete");
                Timber.d("PARAMS: " + params);
                Timber.d("RESPONSE: " + response);

                modelList = ArrayList<FavoriteAddress>()
                (modelList as ArrayList<FavoriteAddress>).clear()

                val reader: JsonReader = JsonReader(StringReader(response));
                reader.isLenient = true;

                val element = JsonParser().parse(reader)
                val obj: JsonObject = element.asJsonObject
                val status: String = obj.get("status").asString
                if (status == "success") {

                    val userID : String = preference.getString("user_id")
                    // After a delete the whole list is fetched again from the server instead of
                    // removing the row locally.
                    initAPIGetFavoriteAddressList(userID)

                } else {

                    val message : String = obj.get("message").asString
                    val title: String = obj.get("title").asString
                    showDialog_APIError("", "", true, message, title, "", "OK")

                }

            }, { ex ->

                hideProgress()

                Timber.d("RESPONSE (ERROR): " + ex);
                showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }


    private fun initToolBar() {
        // Returning true on ACTION_DOWN is what makes the view receive the matching ACTION_UP. The
        // pressed background is set on down and restored on up before navigating.
        findViewById<LinearLayout>(R.id.edfood_favorite_address_toolbar_LinearLayout_left).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.getAction()) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edfood_favorite_address_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edfood_favorite_address_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }


    /**
     * Returns to the set-location screen with the same key_prev_page value this screen received,
     * then closes this one.
     */
    private fun initPreviousActivity() {
        val intent = Intent(getContext(), EDFoodSetLocationActivity::class.java)
        intent.putExtra("key_prev_page", prevPage)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }


    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops any coroutines still running in this activity's scope.
        job.cancel()
    }


    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only the delete-confirmation tag triggers an action; any other tag is ignored.
        when (requestTag) {

           "tag_favorite_address_button_ok" -> {

               val userID : String = preference.getString("user_id")
               initAPIDeleteFavoriteAddress(userID, mAddressID)

            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The hardware back key takes the same route as the toolbar button; every other key keeps
        // the default handling.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }
}
