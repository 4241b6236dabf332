/*
 * Runs the main booking screen for a delivery request, driven entirely by a JSON draft kept in
 * preferences under key_edexpress_delivery_data. onCreate reads that draft and the caller's
 * key_prev_page extra, then initGUI fills the pickup and drop-off fields and the sender and
 * recipient summaries, and picks which sections show and whether Book is enabled. When every
 * required field is filled, it asks the server for a delivery estimate. Each row opens another
 * screen and finishes this one, so the stored draft carries state between screens. Book copies the
 * shown fees back into the draft, saves it, and opens the confirm screen; on resume, a one-time
 * location check runs.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixbedex.ed2eapp.ApiCallback
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.gson.JsonParser

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Acts as its own coroutine scope on the main dispatcher, tied to a Job created in onCreate and
 * cancelled in onDestroy. coroutineContext reads the lateinit job, so it must not be used before
 * onCreate has run.
 */
class EDExpressMainActivity : BaseActivity(), CoroutineScope {
    /**
     * Holds the RxBus subscription made in initListener; onDestroy disposes it so events stop
     * reaching a destroyed screen.
     */
    private var disposable: Disposable? = null
    private lateinit var job: Job
    /**
     * Recomputed on each access: the current job plus Dispatchers.Main. Anything launched in this
     * scope runs on the UI thread and is cancelled together with job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Both are set in onCreate before the init calls that use them; any access before onCreate
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var preference: AppPreference;private lateinit var apiInterface: ApiInterface

    /**
     * Dialog handles that the hide methods dismiss; if one was never assigned, the !! there throws
     * and the catch only prints the stack trace.
     */
    var dialogOnboarding: Dialog? = null
    var dialogDisclosure: Dialog? = null
    var isDontShowAgainChecked = false
    /**
     * Index of the onboarding page being shown; updateOnboardingData sets it back to 0 when asked
     * for a page past the last one.
     */
    var mSelectedPage = 0
    /**
     * Title, image, description and indicator arrays are read in parallel by page index.
     * updateOnboardingData bounds the index by this list's size, so the valid pages are 0 and 1.
     */
    private val onboardingTitleList = arrayOf("Introducing ED-EXPRESS", "Features")
    private val onboardingImageList = arrayOf(
        R.drawable.ic_rider_edexpress,
        R.drawable.ic_rider_edexpress
    )
    private val onboardingDescList = arrayOf(
        "We redefined logistics. Fast and safe delivery of your package. Schedule your shipment with us today.",
        "Easy booking of your request, tracking, easy to use with convenient and safe payment options. With a Loyalty reward system when you pay with EDPAY."
    )
    private val onboardingPageIndicatorList = arrayOf(
        R.drawable.ic_page_dot_1,
        R.drawable.ic_page_dot_2,
        R.drawable.ic_page_dot_3
    )

    var selectedParcelName: String = ""
    /**
     * Comes from the launching intent. Only the value "Main" can trigger the onboarding dialog in
     * initGUI.
     */
    private var prevPage: String? = ""
    /**
     * Raw JSON text of the booking draft, read once in initData and parsed again by both initGUI
     * and the Book handler.
     */
    private var deliveryData: String? = ""

    var mMinimumCharge = "0.00"
    /**
     * Setup order matters: job, apiInterface and preference must exist before the init calls, and
     * initData must run before initGUI, because initGUI parses deliveryData and checks prevPage.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edexpress_main)

        job = Job()

        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initData()
        initListener()
        initGUI()
    }

    private fun initData() {
        // Reads the same preference key that the Book handler writes back, so edits made on other
        // screens show up here when this activity is created again.
        deliveryData = "" + preference.getString("key_edexpress_delivery_data", "")
        val extras = intent.extras
        // With extras present but no key_prev_page, getString returns null and toString() gives
        // the text "null". That value is not "Main", so onboarding is skipped; with no extras at
        // all, prevPage is empty.
        prevPage = if (extras != null) extras.getString("key_prev_page").toString() else ""
    }

    /**
     * Subscribes to RxEvent.EventMainActivity on the RxBus and forwards each event's tag and value
     * to intentActivity. The subscription lives until onDestroy disposes it.
     */
    private fun initListener() {
        Timber.d("initListener")
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java)
            .subscribe(object : Consumer<RxEvent.EventMainActivity> {
                @Throws(Exception::class)
                override fun accept(eventMainHome: RxEvent.EventMainActivity) {
                    Timber.d("RxBus Listener %s", eventMainHome)
                    intentActivity(eventMainHome.tag, eventMainHome.value)
                }
            })
        Timber.d("DISPOSABLE: %s", disposable)
    }

    /**
     * Reacts only to tag 2030, by making the minimum-charge row visible; any other tag does
     * nothing, and obj is only logged.
     */
    private fun intentActivity(tag: Int, obj: Any?) {
        Timber.d("intentActivity $obj")
        when (tag) {
            2030 -> {
                Timber.d("tag_load_edexpress_layout")

                val minimumChargeLayout = findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge)
                minimumChargeLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds the screen from the draft and wires every click handler. The tag checks mirror each
     * other: a field counts as missing when its string is exactly empty, and the handlers capture
     * the location and parcel values read here.
     */
    @SuppressLint("SetTextI18n")
    private fun initGUI() {
        /*** DIALOG ONBOARDING ***/
        if (prevPage == "Main" && preference.getBoolean(
                "key_first_time_edexpress_launch", true)
        ) {
            // Runs only when coming from "Main" and while key_first_time_edexpress_launch is unset
            // or true; the default passed in is true.
            showDialog_onboarding()
        }

        // Gson parses the draft, and every key read below uses asString. Each of these keys must
        // exist in the stored JSON, because a missing key returns null and the asString call on it
        // throws.
        val jobject = JsonParser().parse(deliveryData).asJsonObject
        val tempPickUpLocation = jobject["pick_up_location"].asString
        val tempPickUpArea = jobject["pick_up_area"].asString
        val tempPickUpLat = jobject["pick_up_lat"].asString
        val tempPickUpLng = jobject["pick_up_lng"].asString
        val tempDropOffLocation = jobject["drop_off_location"].asString
        val tempDropOffArea = jobject["drop_off_area"].asString
        val tempDropOffLat = jobject["drop_off_lat"].asString
        val tempDropOffLng = jobject["drop_off_lng"].asString
        val tempSenderName = jobject["sender_name"].asString
        val tempSenderMobileNumber = jobject["sender_mobile_number"].asString
        val tempSenderLandmark = jobject["sender_landmark"].asString
        val tempParcelDetailsID = jobject["parcel_details_id"].asString
        val tempParcelValue = jobject["parcel_value"].asString
        val tempPaymentMethod = jobject["payment_method"].asString
        val tempRecipientName = jobject["recipient_name"].asString
        val tempRecipientMobileNumber = jobject["recipient_mobile_number"].asString
        val tempRecipientLandmark = jobject["recipient_landmark"].asString
        val tempPromoCode = jobject["promo_code"].asString

        val edittextPickup = findViewById<EditText>(R.id.edexpress_main_edittext_pickup)
        edittextPickup.setText(tempPickUpLocation)

        val edittextDropoff = findViewById<EditText>(R.id.edexpress_main_edittext_dropoff)
        edittextDropoff.setText(tempDropOffLocation)

        // Sender data is complete only when name, mobile, parcel id, value and payment method are
        // all non-empty. Then the summary is filled after an async parcel-list lookup, with
        // payment code "1" shown as Cash on Delivery, "2" as EDPAY, and any other code as blank.
        if (tempSenderName == "" || tempSenderMobileNumber == "" || tempParcelDetailsID == "" || tempParcelValue == "" || tempPaymentMethod == "") {
            setLayoutSenderDetails(false, "", "", "")
        } else {
            setSenderInfo(tempSenderName, tempParcelDetailsID, when (tempPaymentMethod) {
                "1" -> "Cash on Delivery"
                "2" -> "EDPAY"
                else -> ""
            })
        }
        // The recipient summary needs both a name and a mobile number; otherwise it shows the
        // placeholder text and the grey arrow.
        if (tempRecipientName == "" || tempRecipientMobileNumber == "") {
            setLayoutRecipientDetails(false, "", "")
        } else {
            setLayoutRecipientDetails(true, tempRecipientName, tempRecipientMobileNumber)
        }

        // Checks thirteen fields. The two area fields, both landmarks and the promo code are not
        // among them, so empty values there still count as a complete booking. Any missing field
        // hides the promo and payment sections.
        if (tempSenderName == "" || tempSenderMobileNumber == "" || tempParcelDetailsID == "" || tempParcelValue == "" || tempPaymentMethod == "" || tempRecipientName == "" || tempRecipientMobileNumber == "" || tempPickUpLocation == "" || tempPickUpLat == "" || tempPickUpLng == "" || tempDropOffLocation == "" || tempDropOffLat == "" || tempDropOffLng == "") {
            findViewById<LinearLayout>(R.id.edexpress_main_Layout_promo_code).apply {
                visibility = View.GONE
            }
            findViewById<View>(R.id.edexpress_main_Layout_payment_details).apply {
                visibility = View.GONE
            }

            // Picks what to tell the user. Missing sender data hides the recipient warning and
            // disables Book. Sender data present but recipient missing shows the warning and
            // disables Book.
            if (tempSenderName == "" || tempSenderMobileNumber == "" || tempParcelDetailsID == "" || tempParcelValue == "" || tempPaymentMethod == "") {
                findViewById<LinearLayout>(R.id.edexpress_main_layout_recipient_info_warning).apply {
                    visibility = View.GONE
                }

                setBookButtonEnabled(0)
            } else {
                if (tempRecipientName == "" || tempRecipientMobileNumber == "") {
                    findViewById<LinearLayout>(R.id.edexpress_main_layout_recipient_info_warning).apply {
                        visibility = View.VISIBLE
                    }

                    setBookButtonEnabled(0)
                } else {
                    findViewById<LinearLayout>(R.id.edexpress_main_layout_recipient_info_warning).apply {
                        visibility = View.GONE
                    }

                    if (tempPickUpLocation == "" || tempPickUpLat == "" || tempPickUpLng == "" || tempDropOffLocation == "" || tempDropOffLat == "" || tempDropOffLng == "") {
                        setBookButtonEnabled(0)
                    } else {
                        setBookButtonEnabled(1)
                    }
                }
            }
        } else {
            // All required fields are present, so it requests the estimate using the promo code
            // stored in the draft. The promo layout is then reset, which enables the field and
            // clears its text.
            initAPIEstimateDelivery(preference.getString("user_id"), tempPickUpLocation, tempPickUpArea, tempPickUpLat, tempPickUpLng, tempDropOffLocation, tempDropOffArea, tempDropOffLat, tempDropOffLng, tempPromoCode, tempParcelDetailsID)

            setPromoCodeLayout(1)
            // Hidden directly because the text watcher that hides this status on empty input is
            // only attached further down, so clearing the field above does not trigger it.
            findViewById<TextView>(R.id.edexpress_main_textview_promo_code_status).apply {
                visibility = View.GONE
            }

            findViewById<LinearLayout>(R.id.edexpress_main_Layout_promo_code).apply {
                visibility = View.VISIBLE
            }
            findViewById<View>(R.id.edexpress_main_Layout_payment_details).apply {
                visibility = View.VISIBLE
            }
            findViewById<LinearLayout>(R.id.edexpress_main_layout_recipient_info_warning).apply {
                visibility = View.GONE
            }

            // Book is enabled before the estimate arrives. The Book handler then refuses to
            // proceed while the fee fields still read "(Amount)".
            setBookButtonEnabled(1)
        }

        // The pickup row and the pickup field both open the location screen in pick-up mode. This
        // activity finishes itself, so on its return it is rebuilt from the stored draft.
        findViewById<LinearLayout>(R.id.edexpress_main_Layout_pickup).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent = Intent(this@EDExpressMainActivity, EDExpressSetLocationActivity::class.java)
                intent.putExtra("key_prev_page", "key_edexpress_page_pick_up")
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        edittextPickup.setOnClickListener(object: OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent = Intent(this@EDExpressMainActivity, EDExpressSetLocationActivity::class.java)
                intent.putExtra("key_prev_page", "key_edexpress_page_pick_up")
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        // Same as the pickup handlers but in drop-off mode, which is passed through key_prev_page.
        findViewById<LinearLayout>(R.id.edexpress_main_Layout_dropoff).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent = Intent(this@EDExpressMainActivity, EDExpressSetLocationActivity::class.java)
                intent.putExtra("key_prev_page", "key_edexpress_page_drop_off")
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        edittextDropoff.setOnClickListener(object: OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent = Intent(this@EDExpressMainActivity, EDExpressSetLocationActivity::class.java)
                intent.putExtra("key_prev_page", "key_edexpress_page_drop_off")
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        // Opens sender details only when both location fields hold non-blank text after trimming;
        // otherwise it shows a "Missing fields" dialog and stays on this screen.
        findViewById<LinearLayout>(R.id.edexpress_main_Layout_sender_details).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                if (findViewById<EditText>(R.id.edexpress_main_edittext_pickup).text.toString().trim() != "" && findViewById<EditText>(R.id.edexpress_main_edittext_dropoff).text.toString().trim() != "") {
                    val intent = Intent(this@EDExpressMainActivity, EDExpressSenderDetailsActivity::class.java)
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                } else {
                    showDialog_main(
                        "",
                        "",
                        true,
                        "Missing fields",
                        "Pick up and Drop off location is required",
                        "", "OK")
                }
            }
        })

        // Uses the same location guard as the sender row, then opens recipient details and
        // finishes this screen.
        findViewById<LinearLayout>(R.id.edexpress_main_Layout_recipient_details).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                if (findViewById<EditText>(R.id.edexpress_main_edittext_pickup).text.toString().trim() != "" && findViewById<EditText>(R.id.edexpress_main_edittext_dropoff).text.toString().trim() != "") {
                    val intent = Intent(this@EDExpressMainActivity, EDExpressRecipientDetailsActivity::class.java)
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                } else {
                    showDialog_main(
                        "",
                        "",
                        true,
                        "Missing fields",
                        "Pick up and Drop off location is required",
                        "", "OK")
                }
            }
        })

        // The apply handler gets this activity plus the location and parcel values captured above.
        // The promo code itself is not passed here and is read from the field at click time.
        findViewById<Button>(R.id.edexpress_main_button_apply).setOnClickListener(PromoCodeClickListener(this, tempPickUpLocation, tempPickUpArea, tempPickUpLat, tempPickUpLng, tempDropOffLocation, tempDropOffArea, tempDropOffLat, tempDropOffLng, tempParcelDetailsID))

         // Two gates come before saving. First, a non-blank promo code whose visible status reads
         // exactly "Invalid Promo Code" shows the invalid-voucher dialog and stops. Second,
         // nothing happens unless the delivery fee, travel fee and total are no longer the
         // "(Amount)" placeholder.
         findViewById<Button>(R.id.edexpress_main_button_book).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                if (findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).text.toString().trim() != "") {
                    if (findViewById<TextView>(R.id.edexpress_main_textview_promo_code_status).visibility == View.VISIBLE) {
                        if (findViewById<TextView>(R.id.edexpress_main_textview_promo_code_status).text.toString() == "Invalid Promo Code") {
                            showDialog_main(
                                "",
                                "",
                                true,
                                "" + resources.getString(R.string.dialog_invalid_voucher_title),
                                "" + resources.getString(R.string.dialog_invalid_voucher_message),
                                "", "OK"
                            )
                            return
                        }
                    }
                }


                if (findViewById<TextView>(R.id.edexpress_main_textview_parcel_delivery_fee).text.toString().trim() != "(Amount)" && findViewById<TextView>(R.id.edexpress_main_textview_travel_fee).text.toString().trim() != "(Amount)" && findViewById<TextView>(R.id.edexpress_main_textview_total).text.toString().trim() != "(Amount)") {
                    // org.json parses the stored draft again, so every earlier key is kept and
                    // only the keys put below are added or replaced.
                    var jobject = JSONObject(deliveryData)
                    jobject.put("promo_code", findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).text.toString().trim())
                    // Thousands separators are stripped before saving, so "1,250.00" is stored as
                    // "1250.00". Subtotal, minimum charge and discount are copied without the
                    // placeholder check used for the other three fees.
                    jobject.put("parcel_delivery_fee", findViewById<TextView>(R.id.edexpress_main_textview_parcel_delivery_fee).text.toString().trim().replace(",", ""))
                    jobject.put("travel_fee", findViewById<TextView>(R.id.edexpress_main_textview_travel_fee).text.toString().trim().replace(",", ""))
                    jobject.put("sub_total", findViewById<TextView>(R.id.edexpress_main_textview_subtotal).text.toString().trim().replace(",", ""))
                    jobject.put("minimum_charge", findViewById<TextView>(R.id.edexpress_main_textview_minimum_charge).text.toString().trim().replace(",", ""))
                    jobject.put("discount_amount", findViewById<TextView>(R.id.edexpress_main_textview_discount).text.toString().trim().replace(",", ""))
                    jobject.put("total", findViewById<TextView>(R.id.edexpress_main_textview_total).text.toString().trim().replace(",", ""))

                    // Saved under the same key initData reads, before the confirm screen starts
                    // and before this activity finishes.
                    preference.putString("key_edexpress_delivery_data", jobject.toString())

                    val intent = Intent(this@EDExpressMainActivity, EDExpressConfirmBookingActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    finish()
                }
            }
        })

        // Only onTextChanged does work: when the field becomes blank after trimming, the promo
        // status line is hidden, so an old status message does not stay on screen.
        findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).text.toString().trim() == "") {
                    findViewById<TextView>(R.id.edexpress_main_textview_promo_code_status).visibility = View.GONE
                }
            }
        })

        // Tapping the minimum-charge row shows the API error dialog with code "ED151" and a single
        // OK button.
        findViewById<LinearLayout>(R.id.edexpress_main_layout_minimum_charge).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                this@EDExpressMainActivity.showDialog_APIError("", "", true , "ED151", "", "OK")
            }
        })
    }

    /**
     * Fills the sender summary as name, parcel type and payment joined by " | ". For example,
     * ("S", "Box", "EDPAY") gives "S | Box | EDPAY" with the blue tick; false shows the prompt
     * text and the grey arrow, and ignores the other arguments.
     */
    fun setLayoutSenderDetails(hasValue: Boolean, senderName: String, parcelType: String, paymentMethod: String) {
        if (hasValue) {
            findViewById<TextView>(R.id.edexpress_main_textview_sender_details).apply {
                text = "" + senderName + " | " + parcelType + " | " + paymentMethod
            }

            findViewById<ImageView>(R.id.edexpress_main_imageview_sender_details).apply {
                setImageResource(R.drawable.ic_tick_complete_blue)
            }
        } else {
            findViewById<TextView>(R.id.edexpress_main_textview_sender_details).apply {
                text = "Set Sender Info, Parcel Type, Payment Method"
            }

            findViewById<ImageView>(R.id.edexpress_main_imageview_sender_details).apply {
                setImageResource(R.drawable.ic_right_arrow_grey)
            }
        }
    }

    /**
     * Works like the sender summary, with two parts: ("R", "0917") gives "R | 0917" and the blue
     * tick.
     */
    private fun setLayoutRecipientDetails(hasValue: Boolean, recipientName: String, recipientContactNum: String) {
        if (hasValue) {
            findViewById<TextView>(R.id.edexpress_main_textview_recipient_details).apply {
                text = "" + recipientName + " | " + recipientContactNum
            }

            findViewById<ImageView>(R.id.edexpress_main_imageview_recipient_details).apply {
                setImageResource(R.drawable.ic_tick_complete_blue)
            }
        } else {
            findViewById<TextView>(R.id.edexpress_main_textview_recipient_details).apply {
                text = "Set Receiver Info"
            }

            findViewById<ImageView>(R.id.edexpress_main_imageview_recipient_details).apply {
                setImageResource(R.drawable.ic_right_arrow_grey)
            }
        }
    }

    /**
     * Fetches the parcel list with an empty field string and looks up the name of the selected
     * parcel type. Every callback path hides the progress indicator. On failure or error, the
     * sender summary is left as inflated, because initGUI does not set a placeholder on this path.
     */
    private fun setSenderInfo(sender_name: String, selectedParcelID: String, paymentMethod: String) {
        showProgress()
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/edexpress/parcel/list", "", object : ApiCallback {
            override fun onApiSuccess(response: JSONObject?, code: Int) {
                hideProgress()
                Timber.d("RESPONSE (SUCCESS): " + response.toString())

                // Expects a "data" array; each entry must carry parcel_details_id as an int and
                // parcel_details_name.
                val jArrayData = response?.getJSONArray("data")
                var parcelType = ""
                // For an empty array, the range is 0..-1 and the loop never runs. The first entry
                // whose id matches wins. With no match, parcelType stays empty and the summary
                // reads like "S |  | EDPAY".
                loop@ for (i in 0..(jArrayData!!.length() - 1)) {
                    val jData = jArrayData.getJSONObject(i)
                    // selectedParcelID must be a numeric string, because toInt() throws
                    // NumberFormatException for anything else, including an empty string.
                    if (jData.getInt("parcel_details_id") == selectedParcelID.toInt()) {
                        parcelType = "" + jData.getString("parcel_details_name")

                        break@loop
                    }
                }

                setLayoutSenderDetails(true, sender_name, parcelType, paymentMethod)
            }

            override fun onApiFail(message: String?) {
                hideProgress()
                Timber.d("RESPONSE (FAIL): " + message)
            }

            override fun onApiError(message: String?, opCode: String) {
                hideProgress()
                Timber.d("RESPONSE (ERROR): " + message)
            }

            override fun onCallBackActivity() {
                hideProgress()
                Timber.d("RESPONSE (CALLBACK): finish()")
            }
        }, { error ->
            hideProgress()
            Timber.d("RESPONSE (ERROR): " + error)
        })
    }

    /**
     * Sends the estimate request with every value packed into one field string of key:value pairs
     * joined by "||". The area arguments are sent under the pick_up_country and drop_off_country
     * keys.
     */
    fun initAPIEstimateDelivery(userID: String, pickUpLocation: String, pickUpArea: String, pickUpLat: String, pickUpLng: String, dropOffLocation: String, dropOffArea: String, dropOffLat: String, dropOffLng: String, promoCode: String, parcelDetailsID: String) {
        Timber.d("initAPIEstimateDelivery()")
        showProgress()
        // For example, user "7" with pickup "A" gives "customer_id:7||pick_up_location:A||..." and
        // so on, ending with the parcel id. Values are inserted as they are, with no escaping.
        val fieldsParam = "customer_id:" + userID + "||pick_up_location:" + pickUpLocation + "||pick_up_country:" + pickUpArea + "||pick_up_lat:" + pickUpLat + "||pick_up_lng:" + pickUpLng + "||drop_off_location:" + dropOffLocation + "||drop_off_country:" + dropOffArea + "||drop_off_lat:" + dropOffLat + "||drop_off_lng:" + dropOffLng + "||promo_code:" + promoCode + "||parcel_details_id:" + parcelDetailsID
        // The estimate's own handlers read the fees from data and mark an invalid promo code.
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/edexpress/delivery/estimate", fieldsParam,
            EstimateDeliveryResponseHandler(this, fieldsParam), EstimateDeliveryErrorHandler(this))
    }

    /**
     * Posts EstimateDeliveryRunnable, built from this activity and the raw estimate text, to the
     * UI thread. runOnUiThread runs it at once when already called on the UI thread, and queues it
     * otherwise.
     */
    fun setEstimateDeliveryData(estimateData: String) {
        runOnUiThread(EstimateDeliveryRunnable(this@EDExpressMainActivity, estimateData))
    }

    /**
     * 0 locks the promo field and turns the button into a light-yellow "Reset". Every other value,
     * 1 included, enables the field, clears its text and restores the yellow "Apply" button with
     * the normal outline.
     */
    fun setPromoCodeLayout(isEnabled: Int) {
        when (isEnabled) {
            0 -> {
                findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).apply {
                    this.isEnabled = false
                }

                findViewById<Button>(R.id.edexpress_main_button_apply).apply {
                    background = ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_button_light_yellow_solid_selector
                    )
                    setText("Reset")
                }

                findViewById<LinearLayout>(R.id.edexpress_main_layout_container_promo_code).apply {
                    background = ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_outline_grey_disabled
                    )
                }
            }
            1 -> {
                findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).apply {
                    this.isEnabled = true
                    text.clear()
                }

                findViewById<Button>(R.id.edexpress_main_button_apply).apply {
                    background = ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_button_yellow_solid_selector
                    )

                    setText("Apply")
                }

                findViewById<LinearLayout>(R.id.edexpress_main_layout_container_promo_code).apply {
                    background = ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_outline_grey
                    )
                }
            }
            else -> {
                findViewById<EditText>(R.id.edexpress_main_edittext_promo_code).apply {
                    this.isEnabled = true
                    text.clear()
                }

                findViewById<Button>(R.id.edexpress_main_button_apply).apply {
                    background = ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_button_yellow_solid_selector
                    )

                    setText("Apply")
                }

                findViewById<LinearLayout>(R.id.edexpress_main_layout_container_promo_code).apply {
                    background = ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_outline_grey
                    )
                }
            }
        }
    }

    /**
     * Only 1 enables Book, with black text; 0 and every other value disable it and set white text.
     */
    private fun setBookButtonEnabled(isEnabled: Int) {
        when (isEnabled) {
            0 -> {
                findViewById<Button>(R.id.edexpress_main_button_book).apply {
                    this.isEnabled = false
                }


                findViewById<Button>(R.id.edexpress_main_button_book).setTextColor(
                    resources.getColor(
                        R.color.pureWhiteColor
                    )
                )
            }
            1 -> {
                findViewById<Button>(R.id.edexpress_main_button_book).apply {
                    this.isEnabled = true
                }


                findViewById<Button>(R.id.edexpress_main_button_book).setTextColor(
                    resources.getColor(
                        R.color.fontBlackColor
                    )
                )
            }
            else -> {
                findViewById<Button>(R.id.edexpress_main_button_book).apply {
                    this.isEnabled = false
                }


                findViewById<Button>(R.id.edexpress_main_button_book).setTextColor(
                    resources.getColor(
                        R.color.pureWhiteColor
                    )
                )
            }
        }
    }

    /******************************************************************************/
    //ONBOARDING DIALOG//////////////////////////////////////////
    /******************************************************************************/
    private fun showDialog_onboarding() {
        // Builds and shows the onboarding dialog through OnboardingDialogRunnable, running it on
        // the UI thread.
        runOnUiThread(OnboardingDialogRunnable(this@EDExpressMainActivity))
    }

    /**
     * Fills the onboarding views for one page from the parallel arrays. Every view argument may be
     * null, in which case that view is skipped. Page 0 shows Back and Next. Page 1 also shows the
     * don't-show-again checkbox and labels the second button OK.
     */
    fun updateOnboardingData(selectedPage: Int, textviewTitle: TextView?, textviewDesc: TextView?, imageviewHeader: ImageView?, imageviewPageIndicator: ImageView?, layoutCheckboxDontShow: LinearLayout?, textviewButton1: TextView?, textviewButton2: TextView?) {
        // Any page at or past the list size, such as 2, resets mSelectedPage to 0 and draws page
        // 0. Only this branch changes mSelectedPage, so advancing the page is left to the caller.
        // A negative page would throw on the array access.
        if (selectedPage < onboardingTitleList.size) {
            //UPDATE ONBOARDING DETAILS
            textviewTitle?.apply {
                text = onboardingTitleList[selectedPage]
            }

            imageviewHeader?.apply {
                setImageResource(onboardingImageList[selectedPage])
            }

            textviewDesc?.apply {
                text = onboardingDescList[selectedPage]
            }

            imageviewPageIndicator?.apply {
                setImageResource(onboardingPageIndicatorList[selectedPage])
            }

            when (selectedPage) {
                0 -> {
                    imageviewHeader?.apply {
                        visibility = View.VISIBLE
                    }
                    layoutCheckboxDontShow?.apply {
                        visibility = View.GONE
                    }
                    textviewButton1?.apply {
                        text = "Back"
                    }
                    textviewButton2?.apply {
                        text = "Next"
                    }
                }
                1 -> {
                    imageviewHeader?.apply {
                        visibility = View.VISIBLE
                    }
                    layoutCheckboxDontShow?.apply {
                        visibility = View.VISIBLE
                    }
                    textviewButton1?.apply {
                        text = "Back"
                    }
                    textviewButton2?.apply {
                        text = "OK"
                    }
                }
                else -> {
                    imageviewHeader?.apply {
                        visibility = View.VISIBLE
                    }
                    layoutCheckboxDontShow?.apply {
                        visibility = View.GONE
                    }
                    textviewButton1?.apply {
                        text = "Back"
                    }
                    textviewButton2?.apply {
                        text = "Next"
                    }
                }
            }
        } else {
            //RESET TO FIRST ONBOARDING
            mSelectedPage = 0

            //UPDATE ONBOARDING DETAILS
            textviewTitle?.apply {
                text = onboardingTitleList[0]
            }
            imageviewHeader?.apply {
                setImageResource(onboardingImageList[mSelectedPage])
            }
            textviewDesc?.apply {
                text = onboardingDescList[mSelectedPage]
            }
            imageviewPageIndicator?.apply {
                setImageResource(onboardingPageIndicatorList[mSelectedPage])
            }
            imageviewHeader?.apply {
                visibility = View.VISIBLE
            }
            layoutCheckboxDontShow?.apply {
                visibility = View.GONE
            }
            textviewButton1?.apply {
                text = "Back"
            }
            textviewButton2?.apply {
                text = "Next"
            }
        }
    }

    /**
     * Dismisses the onboarding dialog, and any exception, including a null dialog, is only
     * printed.
     */
    fun hideDialog_onboarding() {
        try {
            //DISMISS DIALOG
            dialogOnboarding!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /******************************************************************************/
    //DISCLOSURE DIALOG//////////////////////////////////////////
    /******************************************************************************/
    private fun showDialog_disclosure() {
        // Shows the disclosure dialog through DisclosureDialogRunnable on the UI thread. onResume
        // calls this when checkPermissions reports false.
        runOnUiThread(DisclosureDialogRunnable(this@EDExpressMainActivity))
    }

    /**
     * Works like hideDialog_onboarding, but for the disclosure dialog.
     */
    fun hideDialog_disclosure() {
        try {
            //DISMISS DIALOG
            dialogDisclosure!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps the current location's country code to a currency label: NG gives NGN, MY gives RM, PH
     * gives PHP, and any other code, or none, gives an empty label.
     */
    private fun getCountryCurrency() {
        var currency = ""
        currency = when (getCurrentLocationData("tag_current_location_country_code", this@EDExpressMainActivity)) {
            "NG" -> "NGN"
            "MY" -> "RM"
            "PH" -> "PHP"
            else -> ""
        }
        findViewById<TextView>(R.id.edpay_input_amount_textview_currency).apply {
            text = currency
        }
    }

    /******************************************************************************/
    //TOOLBAR//////////////////////////////
    /******************************************************************************/
    private fun initToolBar() {
        // Handles touches by hand instead of using a click listener. Returning true on ACTION_DOWN
        // keeps the gesture coming to this listener, so ACTION_UP arrives to restore the
        // background and leave. Other actions return false.
        findViewById<LinearLayout>(R.id.edexpress_main_toolbar_LinearLayout_left).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edexpress_main_toolbar_LinearLayout_left_container).apply {
                            setBackgroundResource(R.drawable.rounded_shape_pressed)
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edexpress_main_toolbar_LinearLayout_left_container).apply {
                            setBackgroundResource(R.drawable.rounded_shape)
                        }
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Leaving this screen only finishes it; the toolbar's left button and the hardware back key
     * both come here.
     */
    fun initPreviousActivity() {
        finish()
    }

    /**
     * Makes onResume run the location flow only once per instance; initAppPermission clears it so
     * the check runs again when the user comes back from system settings.
     */
    private var isLocationRequested = false

    /**
     * Without permission, it shows the disclosure dialog first. With permission, it asks the
     * system to enable suitable location settings and also requests the current location.
     */
    override fun onResume() {
        super.onResume()
        if (!isLocationRequested) {
            isLocationRequested = true

            if (!checkPermissions()) {
                showDialog_disclosure()
            } else {
                displayLocationSettingsRequest(this)
                getCurrentLocation(this)
            }
        }
    }

    /**
     * Cancelling job stops this scope's coroutines. Disposing the RxBus subscription stops events
     * being delivered to a destroyed activity; the null and isDisposed checks make a repeat call
     * harmless.
     */
    override fun onDestroy() {
        super.onDestroy();
        job.cancel()

        if (disposable != null) {
            if (!disposable!!.isDisposed) {
                disposable!!.dispose()
            }
        }
    }

    /**
     * Only the "request_button_go_to_settings" tag acts, by opening the app's system settings; all
     * other dismiss tags are ignored.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when (requestTag) {
            "request_button_go_to_settings" -> {
                initAppPermission()
            }
        }
    }

    /**
     * Opens this app's details page in system settings as a new task, then re-arms the location
     * check for the next onResume.
     */
    private fun initAppPermission() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent)

        isLocationRequested = false
    }

    /**
     * Builds a high-accuracy request with a 10000 ms interval and a 5000 ms fastest interval, and
     * asks the Settings API whether the device meets it. setAlwaysShow(true) asks for the
     * resolution dialog to be shown. The client is disconnected as soon as the result arrives.
     */
    private fun displayLocationSettingsRequest(context: Context) {
        Timber.d("displayLocationSettingsRequest()")
        val googleApiClient = GoogleApiClient.Builder(context).addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 10000
        locationRequest.fastestInterval = (10000 / 2).toLong()

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(callback_result: LocationSettingsResult) {
                val status = callback_result.getStatus()
                googleApiClient.disconnect()
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> Timber.i("All location settings are satisfied.")
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Timber.i("Location settings are inadequate, and cannot be fixed here. Dialog not created.")
                    // Launches the system resolution dialog with request code 44, which
                    // onActivityResult matches; if the intent cannot be sent, this is only logged.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        Timber.i("Location settings are not satisfied. Show the user a dialog to upgrade location settings ")
                        try {
                            status.startResolutionForResult(this@EDExpressMainActivity, 44)
                        } catch (e: IntentSender.SendIntentException) {
                            Timber.i("PendingIntent unable to execute request.")
                        }
                    }
                }
            }
        })
    }

    /**
     * Only request code 44 is handled. It fetches the location again when the user accepted the
     * settings change and result data came back; a cancel, or a null data intent, does nothing.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            44 -> when (resultCode) {
                Activity.RESULT_OK -> if (data != null) {
                    getCurrentLocation(this@EDExpressMainActivity)
                }
            }
        }
    }

    /**
     * Location updates are only logged; nothing on this screen uses them.
     */
    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        Timber.d("onUpdateLocation() $latitude,$longitude")
    }

    /******************************************************************************/
    //HARDWARE BACK BUTTON//////////////////////////////
    /******************************************************************************/
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is handled on key release and consumed after finishing the screen; every other key
        // goes to the default handling.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
