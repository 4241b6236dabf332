/*
 * Screen shown after a top-up succeeds. onCreate sets the layout and creates the Job, ApiInterface
 * and AppPreference before anything reads them, since the coroutine context and the API method
 * depend on these lateinit fields. initAPICreateFavoriteAddress posts a favorite-address create
 * request to the stored base URL and shows progress until one of its two callbacks fires. It
 * reports the outcome through dialogs whose tags return via onDialogDismiss. The back key is
 * consumed, so back does not leave this screen.
 */
package com.ixbedex.ed2eapp.view.activity.topup

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

class TopUpSuccessActivity : BaseActivity(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = job.plus(Dispatchers.Main)
    private lateinit var job : Job
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    var billerName : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top_up_success)

        // The Job must exist before coroutineContext is read. It is cancelled in onDestroy along
        // with any coroutines launched in this scope.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initData()
        initGUI()

    }

    private fun initData() {

    }

    private fun initGUI() {

    }

    private fun initAPICreateFavoriteAddress(userId: String, locationAlias: String, locationName: String, locationAddress: String, locationCountry: String, locationLatitude: String, locationLongitude: String) {
        showProgress()

        val apiMethod = "/api/edexpress/favorite/address/create"
        // The stored base value is prefixed to the path. For example, a base value B gives
        // B/api/edexpress/favorite/address/create.
        val requestUrl = preference.getString("key_base_url") + apiMethod
        // Parameters are "key:value" pairs joined by "||". For example, userId "7" and alias
        // "Home" give a string that starts with "customer_id:7||alias:Home||".
        val requestParams = "customer_id:" + userId + "||" +
                            "alias:" + locationAlias + "||" +
                            "name:" + locationName + "||" +
                            "address:" + locationAddress + "||" +
                            "country:" + locationCountry + "||" +
                            "lat:" + locationLatitude + "||" +
                            "lng:" + locationLongitude

        apiInterface.parseAPI(
            preference.getString("access_code"),
            requestUrl,
            requestParams,
            { response: String ->
                hideProgress()

                Timber.d( "URL: /api/edexpress/favorite/address/create")
                Timber.d( "PARAMS: " + requestParams)
                Timber.d( "RESPONSE: " + response)

                val reader = JsonReader(StringReader(response))
                // The lenient reader accepts loosely formed JSON such as unquoted names. The top
                // level must still be an object, or asJsonObject throws inside this callback.
                reader.isLenient = true
                val jsonResult = JsonParser().parse(reader).asJsonObject

                // Any status other than "success" takes the error branch. A missing "status" or
                // "message" field throws here.
                val status = jsonResult["status"].asString

                if(status=="success") {
                    val message = jsonResult["message"].asString

                    // On OK, the dialog returns "tag_save_place_button_ok" to onDialogDismiss.
                    showDialog_main("", "tag_save_place_button_ok", false, "Favorite Address Created", message, "", "OK")
                } else {
                    val message = jsonResult["message"].asString
                    // A failure response must carry "title" as well as "message", or this line
                    // throws.
                    val title = jsonResult["title"].asString

                    showDialog_APIError("", "", true, message, title, "", "OK")
                }
            },
            { error: Throwable? ->
                hideProgress()

                Timber.d("RESPONSE (ERROR): " + error)

                // This error callback shows the fixed code "ED118" instead of any server text.
                showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    private fun initToolBar() {

    }

    private fun initPreviousActivity() {
        val i = Intent(getContext(),TopUpSuccessActivity::class.java)

        startActivity(i)
        finish()
        // Set after finish, this gives the slide-back transition for leaving this screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right) // animate transition
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling after super.onDestroy stops any coroutines still running in this activity's
        // scope.
        job.cancel()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only the success dialog's OK tag is matched, and its branch does nothing. Other tags,
        // including the empty tag from error dialogs, fall through with no action.
        when(requestTag) {
            "tag_save_place_button_ok" -> {

            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {

                // Returns true without doing anything else, so the back key is consumed and the
                // screen stays open.
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
