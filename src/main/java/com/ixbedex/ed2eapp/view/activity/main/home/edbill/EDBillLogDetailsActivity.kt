/*
 * Shows the details of one bill-payment log entry. It reads the entry's JSON from the launching
 * intent, takes its id and asks the server for the full log details. It then fills in the status,
 * biller name, date and a list of form rows from the reply. The first load and the retry (requery)
 * call share one response handler, so a successful retry redraws the same screen with fresh data.
 * A retry button appears only when the reply's baxi_code is in a fixed list. A transaction number
 * found in the form is passed to EDPayShakeReward when a shake is heard.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edbill

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.getLocalTimeStamp
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayShakeReward
import com.goodcodeforfun.seismik.ShakeDetector
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import kotlinx.android.synthetic.main.activity_edbill_log_details.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import kotlin.coroutines.CoroutineContext

import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as its own coroutine scope and as the listener for the shake detector it creates.
 */
class EDBillLogDetailsActivity : BaseActivity(), CoroutineScope, ShakeDetector.Listener {

    /**
     * Coroutines started in this scope run on the main dispatcher and are children of job, so
     * cancelling job in onDestroy cancels them all.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var job: Job
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    private lateinit var shakeDetector: ShakeDetector

    /**
     * This is the list given to the adapter's constructor; displayUserInputData refills it in
     * place instead of assigning a new list.
     */
    private var arraylist_inputData: ArrayList<Any> = ArrayList()
    lateinit var adapter_inputData: BaseRecyclerViewAdapter<Any>

    /**
     * Raw JSON text of the log entry from the "data" extra; initGUI reads its "id" field.
     */
    private var data: String = ""
    /**
     * Set from the form entry whose key contains "transaction_no"; stays empty if no key matches,
     * and hearShake forwards it as is.
     */
    private var globalTransactionNo: String = ""
    /**
     * The entry's id as text, e.g. a JSON id of 42 becomes "42"; both the details and the requery
     * requests send it as edbill_id.
     */
    private var globalEDBillID: String = ""

    /**
     * baxi_code values that make displayUserInputData show the retry button; the match is exact
     * and case-sensitive.
     */
    private var baxiCodeForRequery: Array<String> = arrayOf(
        "BX0001",
        "BX0019",
        "BX0021",
        "BX0024",
        "EXC00103",
        "EXC00105",
        "EXC00109",
        "EXC00114",
        "EXC00124",
        "UNK0001"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edbill_log_details)
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // initData must run before initGUI, because initGUI parses data and sends the first
        // request from it.
        initData()
        initToolBar()
        initGUI()
    }

    private fun initData() {
        val extras = intent.extras

        // Without extras, data keeps its initial value.
        if (extras == null) {
            data = ""
        } else {
            data = extras.getString("data").toString()
        }
    }

    /**
     * Sends the details request last, after the id has been read and the adapter, buttons and
     * detector are set up, so the reply always finds them ready.
     */
    private fun initGUI() {

        val gson = JsonParser()
        val json = gson.parse(data)
        var jObj = json.asJsonObject
        val responseEDbillID = jObj.get("id")
        globalEDBillID = responseEDbillID.asInt.toString()

        // Every row uses the same child layout, so getLayoutId ignores position and item; a row
        // click only logs the item.
        adapter_inputData = object : BaseRecyclerViewAdapter<Any>(
            arraylist_inputData,
            object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                override fun onItemClick(v: View, item: Any, position: Int) {
                    Timber.d("ITEM CLICK: " + item.toString())
                }
            }
        ) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view, viewType)
            }

            override fun getLayoutId(
                position: Int,
                obj: Any
            ): Int {
                return R.layout.child_edbill_input_data
            }
        }

        edbill_log_details_recyclerview.layoutManager = LinearLayoutManager(this.getContext())
        edbill_log_details_recyclerview.setHasFixedSize(true)
        edbill_log_details_recyclerview.adapter = adapter_inputData

        Glide.with(this).load(R.drawable.ic_gif_1).into(shake_popup_imageview_gif)

        edbill_log_details_button_retry.setOnClickListener(object : OnSingleClickListener() {
            // Requeries the same entry; a "success" reply goes through handleResponseData and
            // redraws the whole screen.
            override fun onSingleClick(v: View) {
                initAPIBillerRequeryTransaction(globalEDBillID)
            }
        })

        shake_popup_shake_later.setOnClickListener(View.OnClickListener {
            // Closes the screen without opening the reward screen.
            finish()
        })

        // The detector reports shakes to this activity's hearShake; hearShake and onStop both stop
        // it.
        shakeDetector = ShakeDetector(this)
        shakeDetector.setSensitivity(ShakeDetector.Sensitivity.SENSITIVITY_LIGHT)

        initAPIBillerGetTransactionDetails(globalEDBillID)
    }

    private fun initAPIBillerGetTransactionDetails(
        edbillID: String
    ) {
        showProgress()
        // The retry button stays hidden while loading; displayUserInputData decides later whether
        // to show it.
        edbill_log_details_layout_button.visibility = View.GONE

        // Request params: the EDBill id of this log entry
        val input = "edbill_id:" + edbillID

        // The success callback calls hideProgress both at its start and at its end; the failure
        // callback calls it once.
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") +
                    "/api/edbill/payment/transaction/log-details",
            input,
            { response ->
                hideProgress()
                Timber.d("URL: /api/edbill/payment/transaction/log-details")
                Timber.d("PARAMS: $input")
                Timber.d("RESPONSE: $response")

                val reader = JsonReader(StringReader(response))
                // Lenient mode lets gson accept loosely formed JSON before the status field is
                // checked.
                reader.isLenient = true
                val gson = JsonParser()
                val json = gson.parse(reader)
                var jObj = json.asJsonObject
                val responseStatus = jObj.get("status")

                // Only the exact lowercase "success" refreshes the screen; any other status shows
                // the server's message and title in a dialog and leaves the current content in
                // place.
                if (responseStatus.asString == "success") {
                    handleResponseData(response)
                } else {
                    val responseMessage = jObj.get("message")
                    val message = responseMessage.asString

                    val responseTitle = jObj.get("title")
                    val title = responseTitle.asString

                    showDialog_APIError("", "", true, message, title, "", "OK")
                }

                hideProgress()

            },
            { Throwable ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $Throwable")
                // A failed call shows the fixed "ED118" code instead of a server message.
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * Takes the header fields from data.info and the rows from data.form. The info values are read
     * with org.json getString, so a missing key throws JSONException before anything is drawn.
     */
    private fun handleResponseData(response: String?) {
        var gson = JsonParser()

        val resObj = JSONObject(response!!)
        val data = resObj.getJSONObject("data")
        val responseInfo = data.getJSONObject("info")
        val responseForm = data.getJSONObject("form")

        val billerName = responseInfo.getString("name")
        val billerType = responseInfo.getString("type")
        val billerServiceName = responseInfo.getString("service_name")
        val billerBaxiCode = responseInfo.getString("baxi_code")
        val billStatus = responseInfo.getString("status")
        val billStatusMessage = responseInfo.getString("status_message")
        val billDate = responseInfo.getString("created_date")

        // Change status color
        runOnUiThread {
            // Status is matched case-insensitively: "Success" turns green, "failed" or "error"
            // red, and any other value yellow.
            when (billStatus.toLowerCase()) {
                "success" -> {
                    edbill_log_details_textview_status.setTextColor(
                        ContextCompat.getColor(
                            this.getContext(),
                            R.color.greenColor
                        )
                    )
                }
                "failed", "error" -> {
                    edbill_log_details_textview_status.setTextColor(
                        ContextCompat.getColor(
                            this.getContext(),
                            R.color.redColor
                        )
                    )
                }
                else -> {
                    edbill_log_details_textview_status.setTextColor(
                        ContextCompat.getColor(
                            this.getContext(),
                            R.color.yellowColor
                        )
                    )
                }
            }

            edbill_log_details_textview_biller_name.text = billerServiceName.toString()
            edbill_log_details_textview_status.text = billStatusMessage.toString()
            edbill_log_details_textview_date_time.text = getLocalTimeStamp(billDate).asString()
        }

        // Take UserInput result
        var arraylist_inputData: ArrayList<Any> =
            ArrayList<Any>()

        // Builds a fresh local list, which shadows the field of the same name, and only then hands
        // it to displayUserInputData. Each form value is itself a JSON object, read once with
        // org.json and once with gson.
        for (index in 0 until responseForm.names().length()) {
            Timber.d("Key Name: " + responseForm.names().getString(index).toString() + " | Key Values: " + responseForm.get(
                responseForm.names().getString(index)
            ))
            // Working on a copy lets key_name be added without changing responseForm.
            val finalDataObj =
                JSONObject(responseForm.get(responseForm.names().getString(index)).toString())


            // parse the string
            val tmpStr =
                responseForm.get(responseForm.names().getString(index)).toString()
            val tmpJson = gson.parse(tmpStr)
            val tmpJsonObjResult = tmpJson.asJsonObject

            Timber.d("tmpInput: " + tmpJsonObjResult.get("input"))

            // Matches the key by substring, ignoring case, so "Transaction_No" and
            // "old_transaction_no" both match; if several keys match, the last one visited wins.
            if (responseForm.names().getString(index)
                    .toString().toLowerCase().contains("transaction_no")
            ) {
                // read transaction no
                val tmpTransactionNo = tmpJsonObjResult.get("value")
                globalTransactionNo = tmpTransactionNo.asString
            }

            // display transaction for log details
            if (tmpJsonObjResult.get("input") != null) {
                // Only entries with an "input" field become rows. Each row is the entry's JSON
                // text plus key_name, e.g. an "amount" entry gains "key_name":"amount".
                var inputValue = tmpJsonObjResult.get("input").asString
                var tmpJsonObjResult = tmpJsonObjResult.get("title").asString
                finalDataObj.put(
                    "key_name",
                    responseForm.names().getString(index).toString()
                )
                arraylist_inputData.add(finalDataObj.toString())
            }

            Timber.d("finalDataObj: $finalDataObj")
        }

        runOnUiThread {
            // The rows are passed to the UI thread together with billerBaxiCode, which decides
            // whether the retry button shows.
            displayUserInputData(arraylist_inputData, billerBaxiCode)
        }
    }

    private fun displayUserInputData(
        arraylist_inputData: ArrayList<Any>,
        baxiCodeResponse: String
    ) {
        runOnUiThread {
            this.arraylist_inputData.clear()
            this.arraylist_inputData.addAll(arraylist_inputData)
            adapter_inputData.notifyDataSetChanged()

            // A mismatch sets GONE; a match sets VISIBLE and stops the loop. For "BX0019", the
            // check against "BX0001" hides the button, then the next code matches and shows it.
            // The button ends up visible only when the code is in the list.
            for (code in baxiCodeForRequery) {
                if (baxiCodeResponse == code) {
                    edbill_log_details_layout_button.visibility = View.VISIBLE
                    break
                }
                edbill_log_details_layout_button.visibility = View.GONE
            }
        }
    }

    /**
     * Unlike the details request, this one does not hide the retry button first. Its success and
     * failure handling is the same.
     */
    private fun initAPIBillerRequeryTransaction(
        edbillID: String
    ) {
        showProgress()

        // Request params: the EDBill id of this log entry
        val input = "edbill_id:" + edbillID

        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edbill/transaction/requery",
            input,
            { response ->
                hideProgress()
                Timber.d("URL: /api/edbill/transaction/requery")
                Timber.d("PARAMS: $input")
                Timber.d("RESPONSE: $response")

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val gson = JsonParser()
                val json = gson.parse(reader)
                var jObj = json.asJsonObject
                val responseStatus = jObj.get("status")

                if (responseStatus.asString == "success") {
                    handleResponseData(response)
                } else {
                    val responseMessage = jObj.get("message")
                    val message = responseMessage.asString

                    val responseTitle = jObj.get("title")
                    val title = responseTitle.asString

                    showDialog_APIError("", "", true, message, title, "", "OK")
                }

                hideProgress()

            },
            { Throwable ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $Throwable")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    private fun initToolBar() {
        // Returning true on ACTION_DOWN is what makes the view receive the later ACTION_UP. Other
        // actions, such as ACTION_CANCEL, return false and leave the pressed background in place.
        edbill_log_details_toolbar_LinearLayout_left.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    edbill_log_details_toolbar_LinearLayout_left_container.setBackgroundResource(
                        R.drawable.rounded_shape_pressed
                    )
                    true
                }
                MotionEvent.ACTION_UP -> {
                    edbill_log_details_toolbar_LinearLayout_left_container.setBackgroundResource(
                        R.drawable.rounded_shape
                    )

                    initPreviousActivity()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * finish comes first, then the slide transition is set, so closing the screen animates instead
     * of using the default transition.
     */
    private fun initPreviousActivity() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /**
     * Cancelling job stops any coroutine started in this scope after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Dismissing a dialog leads to no action for any tag.
     */
    override fun onDialogDismiss(tag: String?, result: String?) {
        when (tag) {
            "" -> {

            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * Back is handled on key-up and closes the screen with the same slide as the toolbar; other
     * keys use the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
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

    override fun hearShake() {
        Timber.d("hearShake")
        // Stopping the detector first keeps later shakes from opening the reward screen again
        // before finish takes effect.
        shakeDetector.stop()
        // Passes globalTransactionNo, which is empty if no form key matched, together with app
        // type "3".
        startActivity(
            Intent(this, EDPayShakeReward::class.java)
                .putExtra(
                    "transaction_no",
                    globalTransactionNo
                ).putExtra("key_app_type", "3")
        )
        finish()
    }

    override fun onStop() {
        // Stops shake reports once the screen is no longer visible.
        shakeDetector.stop()
        super.onStop()
    }
}
