/*
 * Lets the user edit the sender part of a delivery that is stored as one JSON string in
 * AppPreference, then writes the edited values back and returns to EDExpressMainActivity. onCreate
 * loads that JSON into deliveryData and fills the form from it. It also preselects the saved
 * payment method and requests the parcel list, whose rows become tappable radio images kept in
 * mImageViewList. The two choices live in selectedPaymentMethod and selectedParcelType. Submit
 * copies them, with the trimmed field texts, into the JSON before saving. The toolbar back area,
 * the hardware back key and a successful submit all leave through initPreviousActivity.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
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

class EDExpressSenderDetailsActivity : BaseActivity() , CoroutineScope {

    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * Created in onCreate before coroutineContext can be read, and cancelled in onDestroy, which
     * ends any coroutine started in this scope.
     */
    private lateinit var job: Job

    /**
     * Combines job with the main dispatcher, so coroutines launched from this activity run on the
     * UI thread and stop with the activity.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Holds "1" or "2" once updatePaymentMethodSelection has run. initGUI always calls it, so by
     * the time submit is pressed the value is one of those two.
     */
    private var selectedPaymentMethod = ""
    /**
     * Id of the highlighted parcel row, as text. It keeps its previous value (initially "") when
     * no row matches, and submit saves it as is.
     */
    private var selectedParcelType = ""
    /**
     * Raw JSON text loaded once in initData. Submit parses a fresh copy of it, so keys this screen
     * does not edit survive the save.
     */
    private var deliveryData = ""
    /**
     * One radio ImageView per parcel row, each given the parcel's numeric id as its view id so
     * rows can be matched by id. It is null until the first successful parcel list response.
     */
    var mImageViewList :java.util.ArrayList<ImageView>? = null

    /**
     * onCreate()
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edexpress_sender_details)

        job = Job()
        apiInterface = ApiInterface()
        // The order below matters: initData must fill deliveryData before initGUI parses it.
        preference = AppPreference.getInstance(this)

        //INIT TOOLBAR
        initToolBar()

        //INIT DELIVERY DATA
        initData()

        //init GUI
        initGUI()
    }

    private fun initData() {
        // Reads the same key that submit writes back. Prefixing "" turns whatever getString
        // returns into a String.
        deliveryData = "" + preference.getString("key_edexpress_delivery_data", "")
    }

    private fun initGUI() {
        //INIT DELIVERY DATA
        val json = JsonParser().parse(deliveryData)
        // The stored text must be a JSON object holding every key read below. Gson's get returns
        // null for a missing key, and asString on that would throw.
        val jsonObject = json.asJsonObject

        val senderName = jsonObject.get("sender_name").asString
        val senderMobileNumber = jsonObject.get("sender_mobile_number").asString
        // The prefix has its own view next to the field, so only the rest of the number is edited.
        // For example, "+2341234567890" shows as "1234567890", and submit adds "+234" back.
        val senderMobileNumberModified = senderMobileNumber.replace("+234", "")

        val senderLandmark = jsonObject.get("sender_landmark").asString
        val parcelDetailsID = jsonObject.get("parcel_details_id").asString
        val parcelValue = jsonObject.get("parcel_value").asString
        val paymentMethod = jsonObject.get("payment_method").asString
        val noteToRider = jsonObject.get("note_to_rider").asString

        //INIT VIEWS
        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_name).setText(senderName)
        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).setText(senderMobileNumberModified)
        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_landmark).setText(senderLandmark)
        findViewById<EditText>(R.id.edexpress_sender_details_edittext_parcel_value).setText(parcelValue)
        findViewById<EditText>(R.id.edexpress_sender_details_edittext_note_to_rider).setText(noteToRider)

        // Any saved value other than "1" or "2" falls back to "1" inside
        // updatePaymentMethodSelection.
        updatePaymentMethodSelection(paymentMethod)

        // Passes the saved parcel id along so that row can be reselected once the list has been
        // built.
        initAPIGetParcelList(parcelDetailsID)

        //CONFIGURE INPUT FILTERS
        /*
        *
        * A-Z, a-z, and SPACE can be accepted.
        *
        * */
        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_name).filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            if (source == "") {
                // An empty source means characters are being deleted. Letting it through keeps
                // backspace working.
                return@InputFilter source
            }
            val validName = source.toString()
            // The whole inserted chunk is tested at once. If any character fails, "" replaces all
            // of it: pasting "Ann2" inserts nothing, while typing "A" then "n" passes one
            // character at a time.
            if (validName.matches("[a-zA-Z ]+".toRegex())) {
                return@InputFilter source
            }
            ""
        })

        /*if mobile number is empty, hide "+234" characters*/
        if (findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).text.toString().trim() == "") {
            // Sets the prefix view's starting state from the prefilled number. The watcher below
            // keeps it in step after that.
            findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number_prefix).visibility = View.GONE
        } else {
            findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number_prefix).visibility = View.VISIBLE
        }
        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs on every edit, so clearing the number hides the prefix at once and typing a
            // first digit shows it again. Text made only of spaces counts as empty because of
            // trim.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                /*if mobile number is empty, hide "+234" characters*/
                if (findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).text.toString().trim() == "") {
                    findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number_prefix).visibility = View.GONE
                } else {
                    findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number_prefix).visibility = View.VISIBLE
                }
            }
        })


        //onClick LISTENERS
        findViewById<LinearLayout>(R.id.edexpress_sender_details_layout_cod).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // "1" and "2" are the same codes read from and saved to payment_method.
                updatePaymentMethodSelection("1")
            }
        })

        findViewById<LinearLayout>(R.id.edexpress_sender_details_layout_edcredits).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                updatePaymentMethodSelection("2")
            }
        })

        findViewById<Button>(R.id.edexpress_sender_details_button_submit).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // Only name, mobile number and parcel value are required. Landmark and note to
                // rider may be blank.
                if (findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_name).text.toString().trim() == "" ||
                    findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).text.toString().trim() == "" ||
                    findViewById<EditText>(R.id.edexpress_sender_details_edittext_parcel_value).text.toString().trim() == ""
                ) {
                    //EMPTY FIELDS
                    if (findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_name).text.toString().trim() == "") {
                        // Because of the else-if chain, only the first blank field in the order
                        // name, mobile, parcel value gets the error and the focus.
                        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_name).error =
                            resources.getString(R.string.error_no_full_name)
                        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_name).requestFocus()
                    } else if (findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).text.toString().trim() == "") {
                        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).error =
                            resources.getString(R.string.error_no_mobile_num)
                        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).requestFocus()
                    } else if (findViewById<EditText>(R.id.edexpress_sender_details_edittext_parcel_value).text.toString().trim() == "") {
                        findViewById<EditText>(R.id.edexpress_sender_details_edittext_parcel_value).error =
                            resources.getString(R.string.error_no_parcel_value)
                        findViewById<EditText>(R.id.edexpress_sender_details_edittext_parcel_value).requestFocus()
                    }
                } else {

                    //ALL FIELDS CORRECT

                    //VALIDATE PHONE NUMBER LENGTH
                    if (findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).text.toString().trim().length < 10) {
                        // The length is counted on the trimmed text without the prefix, so 9
                        // digits fail and 10 pass. The return stops anything from being saved.
                        showDialog_APIError("", "", true, "ED72", "", "OK")
                        findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).requestFocus()
                        return
                    }


                    //INIT JSON OBJECT FROM GET THE DELIVERY DATA
                    val jsonObjCurrentEDExpress = JSONObject(deliveryData)

                    // put overwrites the existing keys in the copy. Every other key already in
                    // deliveryData is written back unchanged.
                    jsonObjCurrentEDExpress.put("sender_name", findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_name).text.toString().trim())
                    // Adds the prefix back, since it was stripped for display in initGUI.
                    jsonObjCurrentEDExpress.put("sender_mobile_number", "+234" + findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_mobile_number).text.toString().trim())
                    jsonObjCurrentEDExpress.put("sender_landmark", findViewById<EditText>(R.id.edexpress_sender_details_edittext_sender_landmark).text.toString().trim())
                    // May be "" when no parcel row was ever matched or selected.
                    jsonObjCurrentEDExpress.put("parcel_details_id", selectedParcelType)
                    jsonObjCurrentEDExpress.put("parcel_value", findViewById<EditText>(R.id.edexpress_sender_details_edittext_parcel_value).text.toString().trim())
                    jsonObjCurrentEDExpress.put("payment_method", selectedPaymentMethod)
                    jsonObjCurrentEDExpress.put("note_to_rider", findViewById<EditText>(R.id.edexpress_sender_details_edittext_note_to_rider).text.toString().trim())

                    //SAVE TO STORAGE ("key_edexpress_delivery_data")
                    preference.putString("key_edexpress_delivery_data", jsonObjCurrentEDExpress.toString())

                    //BACK TO EDEXPRESS MAIN ACTIVITY
                    initPreviousActivity()
                }
            }
        })
    }

    /**
     * Fetches the parcel list and rebuilds the parcel rows. parcelID is the id to reselect
     * afterwards; an empty value selects the first row instead.
     */
    private fun initAPIGetParcelList(parcelID : String) {
        // The progress indicator shown here is hidden in both the success and the error callback.
        showProgress()
        val accessToken    = preference.getString("access_code")
        val url        = "${preference.getString("key_base_url")}/api/edexpress/parcel/list"
        // No parameters are sent. This value exists only for the log line below.
        val parameter  = ""
        apiInterface.parseAPI(accessToken, url, "",
            { response ->
                hideProgress()

                Timber.d("URL: /api/edexpress/parcel/list")
                Timber.d("PARAMS: $parameter")
                Timber.d("RESPONSE: $response")

                val reader = JsonReader(StringReader(response))
                // Lenient mode lets Gson accept slightly malformed JSON instead of throwing.
                reader.setLenient(true)

                val json = JsonParser().parse(reader)
                val jsonObject = json.asJsonObject

                // Any status other than "success" goes to the error branch, which then requires
                // message and title keys.
                if (jsonObject.get("status").asString == "success") {

                    //SUCCESS

                    val jsonArrayData = jsonObject.get("data").asJsonArray

                    // A new list is made per response, so radio views from an earlier response are
                    // not kept.
                    mImageViewList = ArrayList<ImageView>()
                    mImageViewList!!.clear()

                    // Posts all view work to the main thread, whichever thread runs the callback.
                    // mImageViewList is filled inside this block, so a selection can only happen
                    // after it runs.
                    runOnUiThread(Runnable {
                        // Clears old rows so that a repeated response does not add duplicates.
                        findViewById<LinearLayout>(R.id.edexpress_sender_details_layout_parcel_list).removeAllViews()

                        //ADD PARCEL LIST
                        for (index in 0..jsonArrayData.size() -  1) {
                            val jsonObjParcelData = jsonArrayData.get(index).asJsonObject

                            // Read as a number and kept as text, because updateParcelListSelection
                            // compares strings.
                            val parcelID = jsonObjParcelData.get("id").asInt.toString()
                            val parcelName = jsonObjParcelData.get("parcel_name").asString
                            val parcelSize = jsonObjParcelData.get("parcel_size").asString
                            val parcelWeight = jsonObjParcelData.get("parcel_weight").asString
                            val parcelPrice = jsonObjParcelData.get("parcel_price").asString

                            val inflater = applicationContext.getSystemService("layout_inflater") as LayoutInflater
                            // Inflating with a null parent means the layout parameters on the root
                            // of child_parcel_item are not applied.
                            val _view = inflater.inflate(R.layout.child_parcel_item, null)

                            //GET VIEWS
                            val textViewName = _view.findViewById(R.id.child_parcel_item_textview_name) as TextView
                            val textViewDetail = _view.findViewById(R.id.child_parcel_item_textview_details) as TextView
                            val textViewPrice = _view.findViewById(R.id.child_parcel_item_textview_price) as TextView
                            val imageViewPhoto = _view.findViewById(R.id.child_parcel_item_imageview_parcel_photo) as ImageView
                            val imageViewRadioButton = _view.findViewById(R.id.child_parcel_item_imageview_radiobutton) as ImageView
                            val layoutMain = _view.findViewById(R.id.child_parcel_item_layout_main) as LinearLayout

                            //INIT VIEWS
                            textViewName.text = parcelName
                            textViewDetail.text = "" + parcelWeight + " \u2022 " + parcelSize
                            textViewPrice.text = "" + parcelPrice

                            //INIT FONTS
                            val fontRegular = Typeface.createFromAsset(assets, "fonts/Poppins-Regular.ttf")
                            val fontSemiBold = Typeface.createFromAsset(assets, "fonts/Poppins-Bold.ttf")

                            textViewName.typeface = fontSemiBold
                            textViewDetail.typeface = fontRegular
                            textViewPrice.typeface = fontSemiBold

                            //INIT IMAGES
                            if(jsonObjParcelData.get("parcel_photo") != null && jsonObjParcelData.get("parcel_photo").toString() != "" && jsonObjParcelData.get("parcel_photo").toString() != "{}" && jsonObjParcelData.get("parcel_photo").toString() != "null") {
                                // The photo is loaded only when the element exists and its
                                // toString form is not "", "{}" or "null". Otherwise the else
                                // branch loads an empty model with the same ic_box placeholder
                                // options.
                                Glide.with(context).load(jsonObjParcelData.get("parcel_photo").asString).apply(
                                    RequestOptions().override(720, 720).
                                        centerCrop().placeholder(R.drawable.ic_box)).into(imageViewPhoto)
                            } else {
                                Glide.with(context).load("").apply(
                                    RequestOptions().override(720, 720).
                                        centerCrop().placeholder(R.drawable.ic_box)).into(imageViewPhoto)
                            }

                            //SET DEFAULT RADIOBUTTON
                            Glide.with(context).load(R.drawable.ic_radiobutton_yellow_off).into(imageViewRadioButton)
                            // Replaces the radio view's id with the parcel id. The click listener
                            // reads that id back, so selection is keyed by parcel id, not by row
                            // position.
                            imageViewRadioButton.id = parcelID.toInt()
                            mImageViewList!!.add(imageViewRadioButton)

                            //ADD LISTENERS
                            layoutMain.setOnClickListener(object : OnSingleClickListener() {
                                override fun onSingleClick(view: View) {
                                    // Tapping anywhere on the row refreshes every radio in the
                                    // list.
                                    updateParcelListSelection(imageViewRadioButton.id.toString())
                                }
                            })

                            // Each row is added after its radio view is in mImageViewList. After
                            // the loop, the parcelID passed to updateParcelListSelection is the
                            // method parameter, because the loop's local parcelID is out of scope
                            // there.
                            findViewById<LinearLayout>(R.id.edexpress_sender_details_layout_parcel_list).addView(_view)
                        }

                        //PASSED VALUE FROM PREVIOUS MENU > AUTOSELECT LAST PASSED IF THERE IS DATA LAST PASSED
                        updateParcelListSelection(parcelID)

                    })


                } else {
                    //ERROR
                    val message = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString
                    // The server's own message and title are passed to the dialog.
                    showDialog_APIError("", "", true, message, title, "", "OK")
                }

            },
            { error ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $error")
                // A failed request shows a fixed error code dialog. The parcel list stays empty
                // and nothing is retried.
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * Switches the two payment radio images and records the chosen code.
     */
    private fun updatePaymentMethodSelection(paymentMethod: String) {
        when(paymentMethod) {
            "1" -> {
                Glide.with(context).load(R.drawable.ic_radiobutton_yellow_on).into(findViewById<ImageView>(R.id.edexpress_sender_details_imageview_cod))
                Glide.with(context).load(R.drawable.ic_radiobutton_yellow_off).into(findViewById<ImageView>(R.id.edexpress_sender_details_imageview_edcredits))

                selectedPaymentMethod = "1"
            }

            "2" -> {
                Glide.with(context).load(R.drawable.ic_radiobutton_yellow_off).into(findViewById<ImageView>(R.id.edexpress_sender_details_imageview_cod))
                Glide.with(context).load(R.drawable.ic_radiobutton_yellow_on).into(findViewById<ImageView>(R.id.edexpress_sender_details_imageview_edcredits))

                selectedPaymentMethod = "2"
            }

            else -> {
                //DEFAULT: CASH ON DELIVERY
                Glide.with(context).load(R.drawable.ic_radiobutton_yellow_on).into(findViewById<ImageView>(R.id.edexpress_sender_details_imageview_cod))
                Glide.with(context).load(R.drawable.ic_radiobutton_yellow_off).into(findViewById<ImageView>(R.id.edexpress_sender_details_imageview_edcredits))

                // For example, a saved payment_method of "" or "3" ends here, so the value saved
                // later is still "1".
                selectedPaymentMethod = "1"
            }
        }
    }

    /**
     * Turns on the radio whose id equals parcelID, turns off the rest, and records the choice in
     * selectedParcelType. It dereferences mImageViewList with !!, so it must only run after a
     * successful parcel list response.
     */
    public fun updateParcelListSelection(parcelID : String) {
        for (imageView in mImageViewList!!) {
            Timber.d("VIEWS: " + imageView.id)

            //SELECTED FIRST VALUE
            if(parcelID == "") {
                Glide.with(context).load(R.drawable.ic_radiobutton_yellow_on).into(imageView)
                selectedParcelType = imageView.id.toString()
                break
            } else if (imageView.id.toString() == parcelID) {
                Glide.with(context).load(R.drawable.ic_radiobutton_yellow_on).into(imageView)
                // When no id matches, every radio ends off and selectedParcelType keeps its
                // earlier value.
                selectedParcelType = parcelID
            } else {
                Glide.with(context).load(R.drawable.ic_radiobutton_yellow_off).into(imageView)
            }
        }
    }

    /**
     * TOOLBAR ----------------------------------------------------------------------------------
     */
    private fun initToolBar() {

        //BACK BUTTON ----------------------------------------------------------------------------------
        findViewById<LinearLayout>(R.id.edexpress_sender_details_toolbar_LinearLayout_left).setOnTouchListener(object : View.OnTouchListener {
            // Gives the back area a pressed look while the finger is down and navigates when it
            // lifts.
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edexpress_sender_details_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        // Returning true on ACTION_DOWN is what makes the view receive the
                        // matching ACTION_UP.
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edexpress_sender_details_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)

                        //PREVIOUS ACTIVITY
                        initPreviousActivity()
                        return true
                    }
                }
                // Other actions, such as move or cancel, are not consumed.
                return false
            }
        })
    }

    /**
     * Back to Main Activity
     */
    private fun initPreviousActivity() {
        // Starts EDExpressMainActivity with a plain intent and finishes this screen. Edits are
        // kept only if submit saved them first.
        startActivity(Intent(context, EDExpressMainActivity::class.java))
        finish()
        // Called after startActivity and finish to replace the default transition with slide
        // animations.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Handle API errors
     * @param ex Throwable
     */
    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /**
     * onDestroy
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope's job once the activity is destroyed.
        job.cancel()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only logs the dismissed dialog's input; nothing else reacts to it.
        Timber.d("scanQR success %s", input_data)
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * press the HW BACK BUTTON
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Back is handled on key up, navigating to EDExpressMainActivity and consuming the
            // event. Every other key goes to the default handling.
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
