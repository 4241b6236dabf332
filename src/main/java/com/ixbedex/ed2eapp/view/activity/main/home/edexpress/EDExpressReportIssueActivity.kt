/*
 * Shows a screen where the user reports a problem with the rider of one delivery and sends it to
 * the server as a dispute. onCreate creates the coroutine Job and the API and preference helpers,
 * then sets up the toolbar, reads the delivery id and rider JSON from the intent, and fills the
 * rider views and the submit handler. Submit checks the typed reason and posts a dispute; the
 * reply is parsed on the main thread and shown in a dialog. Dismissing the success dialog,
 * releasing the toolbar button and the back key each go to the delivery history screen with the
 * same delivery id. onDestroy cancels the Job, which ends any pending response handling.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class EDExpressReportIssueActivity : BaseActivity(), CoroutineScope {

    private lateinit var job: Job
    /**
     * Combines the activity's Job with the main dispatcher, so launch runs on the UI thread and
     * stops once onDestroy cancels the Job; job is lateinit, so launching before onCreate assigns
     * it throws.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    /**
     * The check image views that updateReasonSelection repaints; initGUI creates it as an empty
     * list.
     */
    private var mImageViewList: ArrayList<ImageView>? = null

    /**
     * Both start empty and are set by initData before initGUI reads riderData.
     */
    private var deliveryID: String = ""
    private var riderData: String = ""

    private val reasonList: Array<String> = arrayOf (
        "Item is broken when delivered",
        "Rider took long to pick up",
        "Rider took long to drop off"
    )
    /**
     * Id of the checked reason view, kept as a string, or empty when none is checked; only
     * updateReasonSelection writes it.
     */
    private var selectedReason = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edexpress_report_issue)

        // Must exist before any launch, since coroutineContext reads it.
        job = Job()

        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        // initData must run before initGUI, because initGUI parses riderData.
        initData()
        initGUI()
    }

    /*
     * INITIALIZE DATA
     */
    /////////////////////////////////////////////////////////////////////////////////////

    private fun initData() {
        val i = intent
        val b = i.extras
        if (b == null) {
            deliveryID = ""
            riderData = ""
        } else {
            // getString gives null for a missing key, and toString on that null yields the text
            // "null", so a missing extra becomes "null" and not an empty string.
            deliveryID = b.getString("booked_id").toString()
            riderData = b.getString("key_rider_data").toString()
        }
    }

    /*
     * INITIALIZE GUI
     */
    /////////////////////////////////////////////////////////////////////////////////////

    private fun initGUI() {
        val parser = JsonParser()
        // Expects a JSON object with id, first_name, last_name and rider_vehicle.assign_vehicle
        // with vehicle_name and plate_no; a missing or wrong-typed field throws here, inside
        // onCreate.
        val parserObj = parser.parse(riderData)
        val rider_obj = parserObj.asJsonObject

        val rider_id = rider_obj.get("id").asInt

        val rider_last_name = rider_obj.get("last_name").asString
        val rider_first_name = rider_obj.get("first_name").asString
        // First name, a space, then last name, e.g. "A" and "B" give "A B".
        val rider_name = "${rider_first_name} ${rider_last_name}"

        val rider_vehicle_obj = rider_obj.get("rider_vehicle").asJsonObject
        val rider_vehicle_assign_obj = rider_vehicle_obj.get("assign_vehicle").asJsonObject
        val rider_vehicle_name = rider_vehicle_assign_obj.get("vehicle_name").asString
        val rider_plate_number = rider_vehicle_assign_obj.get("plate_no").asString
        // Vehicle name and plate joined by a space, e.g. "Van" and "ABC123" give "Van ABC123".
        val riders_vehicle_details = "${rider_vehicle_name} ${rider_plate_number}"

        // init rider name and plate number (gets plate number from rider vehicle details)
        val riderName = findViewById<TextView>(R.id.edexpress_report_issues_textview_plate_rider_name)
        riderName.text = rider_name

        val riderVehicleDetails = findViewById<TextView>(R.id.edexpress_report_issues_textview_rider_details)
        riderVehicleDetails.text = riders_vehicle_details

        mImageViewList = ArrayList()
        mImageViewList!!.clear()

        // SUBMIT BUTTON
        val submit = findViewById<Button>(R.id.edexpress_report_issue_button_submit)
        submit.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(view: View) {
                val other_reason = findViewById<EditText>(R.id.edexpress_report_issues_edittext_other_reason)
                val editTextInput = findViewById<EditText>(R.id.edexpress_report_issues_edittext_other_reason)
                // Trimming means a reason of only spaces counts as empty.
                val editTextInputTrimmed = editTextInput.text.toString().trim()

                // With no reason, the field shows the error and takes focus, and no request is
                // sent.
                if (editTextInputTrimmed == "") {
                    other_reason.error = resources.getString(R.string.error_no_reason)
                    findViewById<EditText>(R.id.edexpress_report_issues_edittext_other_reason).requestFocus()
                } else {
                    // Sent as the description with type RIDER; the title embeds both ids, e.g.
                    // rider 7 and delivery 42 give "Report for Rider #7 (Delivery #42)", and the
                    // customer id comes from the stored user_id.
                    val reason = editTextInput.text.toString().trim()

                    // SUBMIT CALL
                    initAPICreateDispute(
                        userID = preference.getString("user_id"),
                        deliveryID = deliveryID,
                        riderId = rider_id.toString(),
                        disputeType = "RIDER",
                        disputeTitle = "Report for Rider #${rider_id} (Delivery #${deliveryID})",
                        disputeDescription = reason
                    )
                }
            }
        })
    }

    /*
    * BUTTON CALLBACKS
    */
    /////////////////////////////////////////////////////////////////////////////////////

    private fun updateReasonSelection(resourceID: String) {
        mImageViewList!!.forEachIndexed { _, item ->
            Timber.d("VIEWS: "+item.id)
            // An empty id blanks every view and clears the selection; otherwise the view whose id
            // matches gets the check and its id is stored, and the rest are blanked. E.g. views 10
            // and 11 with "11": 10 blank, 11 checked, selectedReason "11". If nothing matches,
            // selectedReason keeps its old value.
            when {
                resourceID == "" -> {
                    Glide.with(context).load(R.drawable.ic_no_image).into(item)
                    selectedReason = ""
                }
                item.id.toString() == resourceID -> {
                    Glide.with(context).load(R.drawable.ic_check_edexpress).into(item)
                    selectedReason = resourceID
                }
                else -> {
                    Glide.with(context).load(R.drawable.ic_no_image).into(item)
                }
            }
        }
    }

    /*
    * API CALLS
    */
    /////////////////////////////////////////////////////////////////////////////////////

    private fun initAPICreateDispute(userID: String, deliveryID: String, riderId: String,
                                     disputeType: String, disputeTitle: String, disputeDescription: String) {
        // The progress indicator stays up until one of the two callbacks below hides it.
        showProgress()
        // The endpoint is appended to the base URL kept in preferences, so that URL must be stored
        // before this screen is used.
        val url = preference.getString("key_base_url") + "/api/edexpress/dispute/create"

        // Each field is sent as key:value, and fields are joined by "||", e.g.
        // "customer_id:5||delivery_id:42||...||description:late". The typed description goes
        // through fieldValue, so "a||b" goes as "a| |b".
        val params = "customer_id:${userID}||" +
                "delivery_id:${deliveryID}||" +
                "rider_id:${riderId}||" +
                "type:${disputeType}||" +
                "title:${disputeTitle}||" +
                "description:${apiInterface.fieldValue(disputeDescription)}"

        // Sends the params with the stored access code; the first lambda gets the response text
        // and the second the failure.
        apiInterface.parseAPI(preference.getString("access_code"), url, params,
            {
                // Runs the response handling on the main thread through this activity's scope, so
                // it is dropped if the Job was cancelled.
                launch(Dispatchers.Main){
                    hideProgress()
                    Timber.d("URL: /api/edexpress/dispute/create")
                    Timber.d("PARAMS: $params")
                    Timber.d("RESPONSE: $it")

                    val reader = JsonReader(StringReader(it))
                    // Lenient mode lets Gson accept loosely formed JSON that strict parsing would
                    // reject.
                    reader.isLenient = true
                    val parser = JsonParser()
                    val parserObj = parser.parse(reader)
                    val dispute_obj = parserObj.asJsonObject

                    val reportSubmitStatus: JsonElement = dispute_obj.get("status")
                    // Only the exact status "success" counts; the dialog tag tells onDialogDismiss
                    // to go back to history.
                    if (reportSubmitStatus.asString == "success") {
                        showDialog_main(
                            "",
                            "tag_button_submit_report_back",
                            false,
                            resources.getString(R.string.dialog_report_submitted_title),
                            resources.getString(R.string.dialog_report_submitted_message),
                            "",
                            "OK")
                    } else {
                        // The message field is passed as the error code and the title field as the
                        // message text.
                        val errorCode = dispute_obj.get("message").asString
                        val errorMessage = dispute_obj.get("title").asString
                        showDialog_APIError("", "", true,errorCode, errorMessage,"","OK")
                    }

                }
            },
            {
                hideProgress()
                Timber.d("RESPONSE (ERROR): $it")

                // Failures show a fixed error code, not any text from the failure.
                showDialog_APIError("", "", true,"ED118", "","OK")
            }
        )
    }


    /*
    * TOOL BAR
    */
    /////////////////////////////////////////////////////////////////////////////////////

    private fun initToolBar() {
        // INITIALIZE TOOLBAR LEFT BUTTON
        val toolbarLeft = findViewById<LinearLayout>(R.id.edexpress_report_issue_toolbar_LinearLayout_left)
        // Returning true on ACTION_DOWN keeps the gesture on this view so ACTION_UP arrives; the
        // pressed background is set on down and reset on up, and navigation happens only on up.
        toolbarLeft.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edexpress_report_issue_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)

                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edexpress_report_issue_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)

                        initPreviousActivity()
                        return true
                    }

                    else -> return false
                }
            }
        })
    }

    /*
    * NAVIGATE TO PREVIOUS ACTIVITY
    */
    /////////////////////////////////////////////////////////////////////////////////////

    private fun initPreviousActivity() {
        // Reopens history with the same booked_id, finishes this screen so it leaves the back
        // stack, then sets the slide animation for the switch.
        val nextScreen = Intent(this, EDExpressDeliveryHistoryActivity::class.java)
        nextScreen.putExtra("booked_id", deliveryID)

        startActivity(nextScreen)
        finish()

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /*
    * HANDLE ERRORS
    */
    /////////////////////////////////////////////////////////////////////////////////////
    private fun handleError(ex: Throwable) {
        // Only logs the throwable; no UI change.
        Timber.e(ex)
    }

    /* On Destroy */
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling after super ends pending launch blocks, so a late response does not update
        // this destroyed screen.
        job.cancel()
    }


    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only the submitted-report tag navigates; other tags, including the empty one the error
        // dialogs use, do nothing.
        when(requestTag) {
            "tag_button_submit_report_back" -> {
                initPreviousActivity()
            }
            else -> {
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Handles back on key release, goes to history and consumes the event; other keys go
            // to the default handling.
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
