/*
 * Shows the signed-in user's saved addresses in a list. The user can pick one as the pick-up or
 * drop-off point of a pending delivery, or delete one. On creation the activity reads a page
 * marker from the intent extras and a delivery draft from preferences, then builds the list and
 * requests it from the server. Picking an address merges its fields into the draft, saves the
 * draft and opens the main delivery screen. Deleting first asks for confirmation and keeps the
 * chosen id in a field until the dialog returns, then calls the delete endpoint and refetches the
 * list.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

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
import com.ixbedex.ed2eapp.adapter.FavoriteAddressAdapter
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.model.FavoriteAddress
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONObject
import timber.log.Timber

class EDExpressFavoriteAddressActivity: BaseActivity(), CoroutineScope {

    /**
     * The scope runs on the main dispatcher and is bound to job, which onDestroy cancels.
     */
    override val coroutineContext: CoroutineContext
        get() = job.plus(Dispatchers.Main)
    private lateinit var job: Job
    /**
     * Page marker from the calling screen; it decides which half of the draft getLocationDetails
     * fills, and it is sent back when returning.
     */
    private var prevPage = ""
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    private lateinit var recyclerView: RecyclerView
    lateinit var recyclerAdapter: FavoriteAddressAdapter
    /**
     * Stays null until the first list response, so the adapter is created with null and filled
     * later through setModelList.
     */
    var modelList: List<FavoriteAddress>? = null
    /**
     * Snapshot of the stored draft taken once in initData; getLocationDetails parses it as a JSON
     * object.
     */
    private var deliveryData = ""
    /**
     * Holds the id chosen in deleteFavoriteAddress until onDialogDismiss sends it to the server.
     */
    private var mAddressID = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edexpress_favorite_address)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // Runs after job, apiInterface and preference are set, because initGUI immediately starts
        // a request that uses them.
        initData()
        initToolBar()
        initGUI()
    }

    private fun initData() {
        val mBundle = intent.extras
        // The template turns a missing key into the text "null", which matches neither branch in
        // getLocationDetails.
        prevPage = if(mBundle==null) {
            ""
        } else {
            "${mBundle.getString("key_prev_page")}"
        }
        // Concatenating with an empty string guarantees a non-null String.
        deliveryData = "" + preference.getString("key_edexpress_delivery_data","")
    }

    private fun initGUI() {
        recyclerView = findViewById(R.id.edexpress_favorite_address_recycleview_results)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)
        // The adapter receives this activity, so rows can call back into getLocationDetails and
        // deleteFavoriteAddress.
        recyclerAdapter = FavoriteAddressAdapter(this,modelList)
        recyclerView.adapter = recyclerAdapter

        val userID: String = preference.getString("user_id")
        initAPIGetFavoriteAddressList(userID)
    }

    private fun initAPIGetFavoriteAddressList(userID: String) {
        showProgress()
        // Sent as one key:value string; for example, user 42 gives customer_id:42.
        val params = "customer_id:" + userID
        apiInterface.parseAPI(preference.getString("access_code"),StringBuilder().append(preference.getString("key_base_url")).append("/api/edexpress/favorite/address/list").toString(),params,
        { response ->
            hideProgress()
            Timber.d("URL: /api/edexpress/favorite/address/list")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")
            // A fresh list per response, so the entries of an earlier load are replaced rather
            // than appended to.
            modelList = ArrayList()
            (modelList as ArrayList<FavoriteAddress>).clear()
            val jsonReader = JsonReader(StringReader(response))
            // Lenient mode lets the parser accept slightly malformed JSON from the server.
            jsonReader.isLenient = true
            val root = JsonParser().parse(jsonReader)
            val mainJSONObject = root.asJsonObject
            // The data array is read only when status is exactly "success"; any other status shows
            // the server's message and title and hides the results.
            if(mainJSONObject["status"].asString == "success") {
                val favoriteAddressList = mainJSONObject["data"].asJsonArray
                runOnUiThread {
                    // An empty array hides the results container, and a non-empty one shows it
                    // again after an earlier hide.
                    if(favoriteAddressList.size() <= 0) {
                        findViewById<LinearLayout>(R.id.edexpress_favorite_address_layout_results).apply {
                            visibility = View.GONE
                        }
                    } else {
                        findViewById<LinearLayout>(R.id.edexpress_favorite_address_layout_results).apply {
                            visibility = View.VISIBLE
                        }
                    }
                    for(i in 0 until favoriteAddressList.size()) {
                        val favoriteAddressObj = favoriteAddressList[i].asJsonObject
                        // each entry must carry an alias
                        favoriteAddressObj["alias"].asString
                        // Each entry is handed to FavoriteAddress as its raw JSON text.
                        val favoriteAddress = FavoriteAddress(favoriteAddressObj.toString())
                        (modelList as ArrayList<FavoriteAddress>).add(favoriteAddress)
                    }
                    runOnUiThread {
                        // The adapter is given the rebuilt list only after the loop has added
                        // every entry.
                        recyclerAdapter.setModelList(modelList)
                    }
                }
            } else {
                val errorMessage = mainJSONObject["message"].asString
                val errorTitle = mainJSONObject["title"].asString
                showDialog_APIError("","",true,errorMessage,errorTitle,"","OK")
                findViewById<LinearLayout>(R.id.edexpress_favorite_address_layout_results).apply {
                    visibility = View.GONE
                }
            }
        },
        { error ->
            hideProgress()
            Timber.d("RESPONSE (ERROR): $error")
            // A transport failure shows a fixed error code and hides the results instead of
            // showing a server message.
            showDialog_APIError("","",true,"ED118","","OK")
            findViewById<LinearLayout>(R.id.edexpress_favorite_address_layout_results).apply {
                visibility = View.GONE
            }
        })
    }

    /**
     * Called with one row's data; its JSON must hold address, country, lat and lng as strings, and
     * country is stored as the area.
     */
    fun getLocationDetails(data: Any) {
        val locationInfo = JsonParser().parse(data.toString()).asJsonObject
        val address = "" + locationInfo["address"].asString
        val area = "" + locationInfo["country"].asString
        val latitude = "" + locationInfo["lat"].asString
        val longitude = "" + locationInfo["lng"].asString

        val params = JSONObject(deliveryData)
        // When the marker matches neither page, the draft is saved back unchanged.
        when (prevPage) {
            "key_edexpress_page_pick_up" -> {
                params.put("pick_up_location", address)
                params.put("pick_up_area", area)
                params.put("pick_up_lat", latitude)
                params.put("pick_up_lng", longitude)
            }
            "key_edexpress_page_drop_off" -> {
                params.put("drop_off_location", address)
                params.put("drop_off_area", area)
                params.put("drop_off_lat", latitude)
                params.put("drop_off_lng", longitude)
            }
        }

        // Written under the same key that initData read, so the next screen sees the merged draft.
        preference.putString("key_edexpress_delivery_data", params.toString())

        val mIntent = Intent(this.context, EDExpressMainActivity::class.java)
        startActivity(mIntent)
        // Finishing removes this screen from the back stack before the slide animation plays.
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Deletes nothing itself; it stores the id and opens a dialog tagged for onDialogDismiss,
     * where the request starts.
     */
    fun deleteFavoriteAddress(data: Any) {
        val locationInfo = JsonParser().parse(data.toString()).asJsonObject
        // The numeric id becomes text; for example, 7 gives "7".
        val addressID = "" + locationInfo["id"].asInt
        val alias = "" + locationInfo["alias"].asString
        mAddressID = addressID
        showDialog_main("","tag_favorite_address_button_ok",true,"Are you sure you want to delete this?","You are about to delete \"$alias\" from your favorite address. Do you want to proceed?","Cancel","OK")
    }

    private fun initAPIDeleteFavoriteAddress(userID: String, addressID: String) {
        showProgress()
        val params = "address_id:" + addressID
        apiInterface.parseAPI(preference.getString("access_code"),StringBuilder().append(preference.getString("key_base_url")).append("/api/edexpress/favorite/address/delete").toString(),params,
                { response ->
                    hideProgress()
                    Timber.d("URL: /api/edexpress/favorite/address/delete")
                    Timber.d("PARAMS: $params")
                    Timber.d("RESPONSE: $response")
                    modelList = ArrayList()
                    (modelList as ArrayList<FavoriteAddress>).clear()
                    val jsonReader = JsonReader(StringReader(response))
                    jsonReader.isLenient = true
                    val root = JsonParser().parse(jsonReader)
                    val mainJSONObject = root.asJsonObject
                    if(mainJSONObject["status"].asString == "success") {
                        // On success the list is reloaded from the server, which rebuilds
                        // modelList and the adapter contents.
                        initAPIGetFavoriteAddressList(preference.getString("user_id"))
                    } else {
                        val errorMessage = mainJSONObject["message"].asString
                        val errorTitle = mainJSONObject["title"].asString
                        showDialog_APIError("","",true,errorMessage,errorTitle,"","OK")
                    }
                },
                { error ->
                    hideProgress()
                    Timber.d("RESPONSE (ERROR): $error")
                    showDialog_APIError("","",true,"ED118","","OK")
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job ends the coroutine scope together with the activity.
        job.cancel()
    }

    private fun handleError(ex: Throwable) {

        Timber.e(ex)

    }

    private fun initToolBar() {
        findViewById<LinearLayout>(R.id.edexpress_favorite_address_toolbar_LinearLayout_left).setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // Returning true on ACTION_DOWN is what lets this listener receive the matching
                // ACTION_UP.
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edexpress_favorite_address_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edexpress_favorite_address_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                        // Navigation happens only on release, after the pressed background is
                        // restored.
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun initPreviousActivity() {
        val mIntent = Intent(this.context, EDExpressSetLocationActivity::class.java)
        // The marker is passed back so the location screen keeps the same pick-up or drop-off
        // context.
        mIntent.putExtra("key_prev_page", prevPage)
        startActivity(mIntent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Reacts only to the dialog opened by deleteFavoriteAddress, and uses the id stored there.
        if(requestTag=="tag_favorite_address_button_ok") {
            val userID: String = preference.getString("user_id")
            initAPIDeleteFavoriteAddress(userID, mAddressID)
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is handled on key-up and consumed, leading to the same screen as the
        // toolbar button.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
