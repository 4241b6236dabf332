/*
 * Runs a two-step identity check form. An entry screen collects the address, bank verification
 * number, ID type and number, issue and expiry dates, and front and back ID photos. A second
 * instance of the same activity is then started with key_prev_page "2" and the form as JSON in
 * "data". That instance shows the form read-only and uploads it. Photos pass through a permission
 * chain, a camera-or-gallery chooser, the cropper and a size check, and their URIs are kept in
 * AppPreference so that each onActivityResult can rebuild both previews and the
 * byteArrayFront/byteArrayBack fields. After a successful upload, an RxBus event with tag 2039
 * makes every listening instance finish.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.BuildConfig
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.SpinnerAdapterKYC
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.ImageFilePath
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.theartofdev.edmodo.cropper.CropImage

import io.reactivex.disposables.Disposable

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Acts as its own CoroutineScope through coroutineContext, and the job behind it is created in
 * onCreate and cancelled in onDestroy, so the scope lives exactly as long as this instance. One
 * class serves both the editable form and the read-only review; prevPage selects the mode, so most
 * methods branch on it.
 */
class KYCLevel2Activity : BaseActivity(), CoroutineScope {


    /**
     * Used for the user id, access code, base URL, the onboarding flag and the temporary photo
     * URIs; assigned in onCreate before any method that reads it.
     */
    internal lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * Must be assigned in onCreate before coroutineContext is read, because the getter
     * dereferences this lateinit field.
     */
    private lateinit var job: Job


    /**
     * Holds the RxBus subscription made in initListener; it is disposed in onDestroy so a
     * destroyed instance stops reacting to events.
     */
    private var disposable: Disposable? = null


    //########################
    //PARAMS

    private var prevPage = ""
    /**
     * JSON text of the filled form, handed from initConfirmationPage to the review instance; an
     * empty value means start with a blank form.
     */
    private var data = ""
    /**
     * Choices shown in the ID type spinner; initGUI fills it before initGUILevel2Page searches it
     * for a saved id_type, and its order defines the spinner positions.
     */
    private var idTypes: ArrayList<String> = ArrayList()
    /**
     * Filled on each confirm from the form. Repeated confirms overwrite the same keys, so
     * nothing piles up.
     */
    private var filledUpInputData = JSONObject("{}")

    /**
     * Main dispatcher plus this activity's job, so anything launched in this scope runs on the UI
     * thread and is cancelled together with the job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main


    //########################
    // INIT

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call in the init methods below.
        setContentView(R.layout.activity_kyc_level_2)


        job = Job()

        apiInterface = ApiInterface()

        preference = AppPreference.getInstance(this)


        // initData must run before initGUI, because initGUI and initGUILevel2Page branch on
        // prevPage and data. The RxBus listener is subscribed before the form is built.
        initData()
        initToolBar()
        initListener()

        initGUI()


    }

    private fun initData() {


        // With no extras at all, both fields stay empty, which initGUI treats as a fresh entry
        // form. When extras exist but a key is missing, the string template turns the null from
        // getString into the four-letter text null rather than an empty string, so launchers are
        // expected to supply both keys.
        val bundle = intent.extras
        if (bundle == null) {

            prevPage = ""
            data = ""

        } else {

            prevPage = "${bundle.getString("key_prev_page")}"
            data = "${bundle.getString("data")}"
        }


    }


    //########################
    // FUNCTION


    private fun initListener() {

        Timber.d("initListener")


        // Every instance of this activity subscribes here. An event published by the review
        // instance therefore also reaches the entry instance that launched it, and each handles
        // the event in intentActivity.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe { o ->
            Timber.d("RxBus Listener %s", o)
            intentActivity(o.tag, o.value)
        }
        Timber.d("DISPOSABLE: %s", disposable.toString())
    }


    /**
     * Only tag 2039 is acted on; it is the tag initAPICreateLevel2 publishes after a successful
     * upload, and each listening instance finishes with a slide transition. Any other tag is
     * ignored.
     */
    private fun intentActivity(tag: Int, value: Any?) {

        Timber.d("intentActivity " + value)


        when (tag) {


            2039 -> {
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }

        }
    }


    private fun initGUI() {


        // Onboarding appears only when the caller passed key_prev_page "1" and the don't-show flag
        // has not been saved. The preference defaults to true, so a first launch shows it.
        if (prevPage == "1") {
            if (preference.getBoolean("key_first_time_kyc_lvl2_launch", true)) {
                showDialog_onboarding()
            }

        }


        //#################
        //SET SPINNER DATA

        idTypes.clear()
        idTypes.addAll(
            listOf(
                "International Passport",
                "Driver’s License",
                "National Id. Card",
                "Permanent Voters Card"
            )
        )

        // Adapter positions follow idTypes order; for example, position 2 is National Id. Card.
        val spinnerAdapterKYC = SpinnerAdapterKYC(context, R.layout.child_kyc_spinner, idTypes)
        val spinner_id_type = findViewById<View>(R.id.kyc_level_2_spinner_id_type) as Spinner
        spinner_id_type.adapter = spinnerAdapterKYC


        //#################
        //SET EMPTY ARRAYLIST

        arraylist_Uri.clear()

        // Creates two slots before anything calls set on the list: index 0 holds the front photo
        // URI string, index 1 the back, and an empty string means no photo. initGUILevel2Page and
        // the photo handlers call set with index 0 or 1, which would throw on an empty list, so
        // this step must come first.
        for (i in 0..1) {
            arraylist_Uri.add("")
        }


        // The selection is only logged; the chosen item is read straight from the spinner when
        // confirming or submitting.
        spinner_id_type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                i: Int,
                l: Long
            ) {

                Timber.d("SPINNER: item " + spinner_id_type.selectedItem)
                Timber.d("SPINNER: position $i")

            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

                Timber.d("" + spinner_id_type.selectedItem)

            }
        }


        //#################
        //RUNNABLE

        initGUILevel2Page()


        //#################
        //LISTENER

        //FULL ADDRESS

        val edittext_full_address = findViewById<View>(R.id.kyc_level_2_edittext_full_address) as EditText
        // Shows the example address as a hint only while the field is blank, including text that
        // is only spaces, and clears the hint once real text is present.
        edittext_full_address.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

                val full_address = findViewById<View>(R.id.kyc_level_2_edittext_full_address) as EditText
                val api_error_input = full_address.text.toString()

                if (api_error_input.trim() == "") {
                    full_address.hint = "e.g. 12 Sample Street, Example Estate, 100000, Sampletown, Nigeria"
                } else {
                    full_address.hint = ""
                }

            }

            override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {}
        })


        //ID FRONT

        val button_id_front = findViewById<View>(R.id.kyc_level_2_button_upload_id_front) as Button
        // The same button switches between picking and removing: byteArrayFront being null means
        // there is no front photo yet. Picking stores selectedUploadBtn first, because the
        // permission callbacks do not carry the button and read this field instead.
        button_id_front.setOnClickListener {

            if (byteArrayFront == null) {

                selectedUploadBtn = 1
                requestReadPermission(1)

            } else {

                //REMOVE UPLOADED IMAGE
                resetUploadedImages(1)
                // Clearing the stored preference URI in the resetUploadedImages call above matters
                // as much as nulling these fields. Every onActivityResult reloads both sides from
                // preferences, so without it the removed photo would come back after the next pick
                // for the other side.
                byteArrayFront = null
                arraylist_Uri[0] = ""
                (findViewById<View>(R.id.kyc_level_2_imageview_id_front) as ImageView).setImageURI(null)
                button_id_front.text = resources.getString(R.string.button_upload)

            }
        }

        //ID BACK

        val button_id_back = findViewById<View>(R.id.kyc_level_2_button_upload_id_back) as Button
        // Mirror of the front button for the back photo: it uses slot 1, the request codes for
        // button 2 and the second preference key.
        button_id_back.setOnClickListener {

            if (byteArrayBack == null) {

                selectedUploadBtn = 2
                requestReadPermission(2)

            } else {

                //REMOVE UPLOADED IMAGE
                resetUploadedImages(2)
                byteArrayBack = null
                arraylist_Uri[1] = ""
                (findViewById<View>(R.id.kyc_level_2_imageview_id_back) as ImageView).setImageURI(null)
                button_id_back.text = resources.getString(R.string.button_upload)

            }
        }

        //SUBMIT

        val button_submit = findViewById<View>(R.id.kyc_level_2_button_submit) as Button
        button_submit.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {

                // In review mode ("2") the button uploads; in any other mode it validates the form
                // and opens the review screen.
                when (prevPage) {

                    "2" -> {


                        //INIT API

                        val user_id = preference.getString("user_id")
                        val full_address = findViewById<View>(R.id.kyc_level_2_edittext_full_address) as EditText
                        val full_address_value = full_address.text.toString().trim()
                        val bank_verification_number = findViewById<View>(R.id.kyc_level_2_edittext_bank_verification_number) as EditText
                        val bank_verification_number_value = bank_verification_number.text.toString().trim()
                        val spinner_id_type = findViewById<View>(R.id.kyc_level_2_spinner_id_type) as Spinner
                        // selectedItem.toString() gives the display text from idTypes, which
                        // becomes id_type in the upload parameters.
                        val id_type_value = spinner_id_type.selectedItem.toString()
                        val id_number = findViewById<View>(R.id.kyc_level_2_edittext_id_number) as EditText
                        val id_number_value = id_number.text.toString().trim()
                        // Review mode relies on initGUILevel2Page having loaded both arrays from
                        // the URIs in data.
                        val id_front_value = byteArrayFront!!
                        val id_back_value = byteArrayBack!!


                        initAPICreateLevel2(
                            user_id,
                            full_address_value,
                            bank_verification_number_value,
                            id_type_value,
                            id_number_value,
                            id_front_value,
                            id_back_value
                        )

                    }

                    else -> {

                        // Checks run in a fixed order (address, then front photo, then back photo)
                        // and only the first failure is reported, each with its own error code.
                        val full_address = findViewById<View>(R.id.kyc_level_2_edittext_full_address) as EditText
                        val api_error_input = full_address.text.toString()

                        if (api_error_input.trim() == "") {
                            showDialog_APIError("", "", true, "ED206", "", "OK")
                            full_address.requestFocus()
                        } else if (byteArrayFront == null) {

                            showDialog_APIError("", "", true, "ED204", "", "OK")

                        } else if (byteArrayBack == null) {

                            showDialog_APIError("", "", true, "ED205", "", "OK")

                        } else {

                            // All three checks passed, so the form is packed into JSON and handed
                            // to a new review instance.
                            initConfirmationPage()

                        }

                    }
                }

            }
        })

    }


    /**
     * Index of the onboarding page on screen. showDialog_onboarding resets it to 0, and the dialog
     * buttons keep it between 0 and the last page index.
     */
    internal var mSelectedPage: Int = 0

    /**
     * Opens a picker for the issue date. It starts at the date already in the field and is capped
     * at the expiry date, so the issue date cannot be picked after expiry. Both fields must hold
     * dd/MM/yyyy text, because parse throws ParseException otherwise. On a blank form both fields
     * hold today's date, so at first the cap is today.
     */
    fun showDateIssuedPicker() {

        val cal = Calendar.getInstance()

        val myFormat = "dd/MM/yyyy" // mention the format you need
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        val et_date_issued = findViewById<View>(R.id.kyc_level_2_edittext_date_issued) as EditText

        // One Calendar is reused. Its year, month and day are read into the dialog's start values
        // before cal.time is replaced with the expiry date below, so this order must be kept.
        val stDate = sdf.parse(et_date_issued.text.toString())
        cal.time = stDate

        val datePickerDialog = DatePickerDialog(
            context,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker, year: Int, monthOfYear: Int,
                    dayOfMonth: Int
                ) {

                    val et_date_issued = findViewById<View>(R.id.kyc_level_2_edittext_date_issued) as EditText
                    // onDateSet writes into the same cal, which by then holds the expiry date.
                    // setSelectedDateDisplay overwrites year, month and day, so only the picked
                    // date reaches the field.
                    setSelectedDateDisplay(cal, year, monthOfYear, dayOfMonth, et_date_issued)

                }
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )

        //DISABLE DATES AFTER THE EXPIRY DATE

        val et_date_expire = findViewById<View>(R.id.kyc_level_2_edittext_date_expire) as EditText

        val expDate = sdf.parse(et_date_expire.text.toString())
        cal.time = expDate

        val pickerMax = datePickerDialog.datePicker
        // maxDate takes epoch milliseconds; using the parsed expiry timestamp keeps the expiry day
        // itself selectable.
        pickerMax.maxDate = cal.timeInMillis

        datePickerDialog.show()


    }


    /**
     * Counterpart for the expiry date: it starts at the current expiry value and sets minDate to
     * the issue date, so expiry cannot be picked before the issue date. Like the issue picker, it
     * reuses cal after reading the start values.
     */
    fun showDateExpirePicker() {

        val cal = Calendar.getInstance()

        val myFormat = "dd/MM/yyyy" // mention the format you need
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        val et_date_expire = findViewById<View>(R.id.kyc_level_2_edittext_date_expire) as EditText

        val stDate = sdf.parse(et_date_expire.text.toString())
        cal.time = stDate

        val datePickerDialog = DatePickerDialog(
            context,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker, year: Int, monthOfYear: Int,
                    dayOfMonth: Int
                ) {

                    val et_date_expire = findViewById<View>(R.id.kyc_level_2_edittext_date_expire) as EditText
                    setSelectedDateDisplay(cal, year, monthOfYear, dayOfMonth, et_date_expire)

                }
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )

        val et_date_issued = findViewById<View>(R.id.kyc_level_2_edittext_date_issued) as EditText

        val issuedDate = sdf.parse(et_date_issued.text.toString())
        cal.time = issuedDate


        val pickerMax = datePickerDialog.datePicker
        pickerMax.minDate = cal.timeInMillis

        datePickerDialog.show()

    }


    /**
     * DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is stored unchanged.
     * For example, monthOfYear 0 with dayOfMonth 9 formats as 09/01 followed by the year.
     */
    private fun setSelectedDateDisplay(cal: Calendar, year: Int, monthOfYear: Int, dayOfMonth: Int, et: EditText) {

        val myFormat = "dd/MM/yyyy" // mention the format you need
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, monthOfYear)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        et.setText(sdf.format(cal.time))

    }


    /**
     * Sets up the look for the current mode, then fills the fields. Review mode locks every input
     * and turns date taps into no-ops, while entry mode wires the taps to the pickers. A non-empty
     * data then restores the whole form including both photos; otherwise the form starts blank
     * with today in both date fields.
     */
    private fun initGUILevel2Page() {


        if (prevPage == "2") {

            // This is called from onCreate, which already runs on the UI thread, so runOnUiThread
            // runs the block at once, before the data section further down.
            runOnUiThread {

                val textview_review = findViewById<View>(R.id.kyc_level_2_textview_review_details) as TextView
                textview_review.visibility = View.VISIBLE

                val layout_idfront = findViewById<View>(R.id.kyc_level_2_layout_id_front) as LinearLayout
                layout_idfront.visibility = View.GONE

                val layout_idback = findViewById<View>(R.id.kyc_level_2_layout_id_back) as LinearLayout
                layout_idback.visibility = View.GONE

                val button_submit = findViewById<View>(R.id.kyc_level_2_button_submit) as Button
                button_submit.text = resources.getString(R.string.button_confirm)

                val edittext_full_address = findViewById<View>(R.id.kyc_level_2_edittext_full_address) as EditText
                // Disabling the field and making it unfocusable keeps the reviewed values from
                // being edited before upload.
                edittext_full_address.isEnabled = false
                edittext_full_address.isFocusable = false

                val edittext_bank_verification_number = findViewById<View>(R.id.kyc_level_2_edittext_bank_verification_number) as EditText
                edittext_bank_verification_number.isEnabled = false
                edittext_bank_verification_number.isFocusable = false

                val spinner_id_type = findViewById<View>(R.id.kyc_level_2_spinner_id_type) as Spinner
                spinner_id_type.isEnabled = false

                val edittext_id_number = findViewById<View>(R.id.kyc_level_2_edittext_id_number) as EditText
                edittext_id_number.isEnabled = false
                edittext_id_number.isFocusable = false

                //DATES ARE READ-ONLY ON REVIEW

                val layout_date_issued = findViewById<View>(R.id.kyc_level_2_layout_date_issued) as LinearLayout
                // Empty listeners replace any picker listener, so tapping a date row or field does
                // nothing in review mode.
                layout_date_issued.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {}
                })

                val et_date_issued = findViewById<View>(R.id.kyc_level_2_edittext_date_issued) as EditText
                et_date_issued.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {}
                })

                val layout_date_expire = findViewById<View>(R.id.kyc_level_2_layout_date_expire) as LinearLayout
                layout_date_expire.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {}
                })

                val et_date_expire = findViewById<View>(R.id.kyc_level_2_edittext_date_expire) as EditText
                et_date_expire.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {}
                })

                val textview_upload_id_front = findViewById<View>(R.id.kyc_level_2_textview_upload_id_front) as TextView
                textview_upload_id_front.text = "Uploaded ID (Front)"

                val textview_upload_id_back = findViewById<View>(R.id.kyc_level_2_textview_upload_id_back) as TextView
                textview_upload_id_back.text = "Uploaded ID (Back)"

                //HIDE ALL ASTERISKS

                val textview_asterisk_full_address = findViewById<View>(R.id.kyc_level_2_textview_full_address_asterisk) as TextView
                textview_asterisk_full_address.visibility = View.GONE

                val textview_asterisk_id_front = findViewById<View>(R.id.kyc_level_2_textview_front_id_asterisk) as TextView
                textview_asterisk_id_front.visibility = View.GONE

                val textview_asterisk_id_back = findViewById<View>(R.id.kyc_level_2_textview_back_id_asterisk) as TextView
                textview_asterisk_id_back.visibility = View.GONE
            }
        } else {

            runOnUiThread {

                val layout_date_issued = findViewById<View>(R.id.kyc_level_2_layout_date_issued) as LinearLayout
                // Both the row layout and the field itself open the picker, so a tap anywhere on
                // the row works.
                layout_date_issued.setOnClickListener { showDateIssuedPicker() }

                val et_date_issued = findViewById<View>(R.id.kyc_level_2_edittext_date_issued) as EditText
                et_date_issued.setOnClickListener { showDateIssuedPicker() }

                val layout_date_expire = findViewById<View>(R.id.kyc_level_2_layout_date_expire) as LinearLayout
                layout_date_expire.setOnClickListener { showDateExpirePicker() }

                val et_date_expire = findViewById<View>(R.id.kyc_level_2_edittext_date_expire) as EditText
                et_date_expire.setOnClickListener { showDateExpirePicker() }
            }
        }


        if (data != "") {

            // data comes from initConfirmationPage. The keys full_address, bank_verification_number,
            // id_type, id_number, date_issued, date_expire, id_front and id_back must all be present
            // as strings.
            val data_obj = JsonParser().parse(data).asJsonObject
            val full_address_value = data_obj.get("full_address").asString
            val id_type_value = data_obj.get("id_type").asString
            val id_front_value = data_obj.get("id_front").asString
            val id_back_value = data_obj.get("id_back").asString
            val et_full_address = findViewById<View>(R.id.kyc_level_2_edittext_full_address) as EditText

            et_full_address.setText(full_address_value)
            et_full_address.hint = ""
            (findViewById<View>(R.id.kyc_level_2_edittext_bank_verification_number) as EditText).setText(data_obj.get("bank_verification_number").asString)
            (findViewById<View>(R.id.kyc_level_2_edittext_id_number) as EditText).setText(data_obj.get("id_number").asString)
            (findViewById<View>(R.id.kyc_level_2_edittext_date_issued) as EditText).setText(data_obj.get("date_issued").asString)
            (findViewById<View>(R.id.kyc_level_2_edittext_date_expire) as EditText).setText(data_obj.get("date_expire").asString)

            // Finds the position of the saved id_type in idTypes and selects it; for example,
            // National Id. Card matches at i = 2. A value not in the list leaves the spinner on
            // its default first item.
            var i = 0
            for (item in idTypes) {

                if (id_type_value == item) {
                    val spinner_id_type = findViewById<View>(R.id.kyc_level_2_spinner_id_type) as Spinner
                    spinner_id_type.setSelection(i)
                }
                i += 1
            }

            // An empty URI string means no photo was saved for that side, and the preview is
            // cleared. Otherwise the preview is loaded with Glide and the bytes are read again
            // from the same URI so the upload has them.
            if (id_front_value != "") {


                val url = Uri.parse(id_front_value)
                Glide.with(context).load(url).into(findViewById<View>(R.id.kyc_level_2_imageview_id_front) as ImageView)
                // Bytes are read again here because only the URI string travels in the intent,
                // never the byte array.
                byteArrayFront = readBytes(this, url)!!
                arraylist_Uri.set(0, url.toString())

            } else {

                val api_error_image = findViewById<View>(R.id.kyc_level_2_imageview_id_front) as ImageView
                api_error_image.setImageURI(null)
            }


            if (id_back_value != "") {


                val url = Uri.parse(id_back_value)
                Glide.with(context).load(url).into(findViewById<View>(R.id.kyc_level_2_imageview_id_back) as ImageView)
                byteArrayBack = readBytes(this, url)!!
                arraylist_Uri.set(1, url.toString())

            } else {

                val api_error_image = findViewById<View>(R.id.kyc_level_2_imageview_id_back) as ImageView
                api_error_image.setImageURI(null)
            }

        } else {

            // Blank form: the text fields are cleared and both dates are set to today in
            // dd/MM/yyyy, the format the pickers parse.
            val et_full_address = findViewById<View>(R.id.kyc_level_2_edittext_full_address) as EditText
            et_full_address.setText("")

            val et_bank = findViewById<View>(R.id.kyc_level_2_edittext_bank_verification_number) as EditText
            et_bank.setText("")

            val et_id_number = findViewById<View>(R.id.kyc_level_2_edittext_id_number) as EditText
            et_id_number.setText("")

            val requestDate = Calendar.getInstance()
            val time = requestDate.time
            val timeFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
            val time_str = timeFormat.format(time)

            val et_date_issued = findViewById<View>(R.id.kyc_level_2_edittext_date_issued) as EditText
            et_date_issued.setText(time_str)
            val et_date_expire = findViewById<View>(R.id.kyc_level_2_edittext_date_expire) as EditText
            et_date_expire.setText(time_str)

            val imageview_upload_id_front = findViewById<View>(R.id.kyc_level_2_imageview_id_front) as ImageView
            imageview_upload_id_front.setImageURI(null)
            val imageview_upload_id_back = findViewById<View>(R.id.kyc_level_2_imageview_id_back) as ImageView
            imageview_upload_id_back.setImageURI(null)
        }

    }


    /**
     * Uploads the review-mode form through ApiInterface.parseAPIUpload to the stored base URL plus
     * /api/customer/kyc/level-2. The text values go in one packed string and the two photos go as
     * byte arrays keyed id_front and id_back. Progress is shown before the call and hidden first
     * thing in both callbacks.
     */
    private fun initAPICreateLevel2(
        user_id: String,
        full_address: String,
        bank_verification_number: String,
        id_type: String,
        id_number: String,
        id_front_value: ByteArray,
        id_back_value: ByteArray
    ) {


        showProgress()

        // Pairs are name:value joined by ||. For user 7, address 12 Sample Street and type
        // National Id. Card, the result is customer_id:7||full_address:12 Sample
        // Street||id_type:National Id. Card.
        val param = "customer_id" + ":" + user_id +
                "||" + "full_address" + ":" + full_address +
                "||" + "id_type" + ":" + id_type

        val paramsUpload = mapOf("id_front" to id_front_value, "id_back" to id_back_value)
        // The stored access code is the first argument, and the URL is the stored base URL with
        // the level-2 path appended.
        apiInterface.parseAPIUpload(preference.getString("access_code"), preference.getString("key_base_url") +
                "/api/customer/kyc/level-2",
            param,
            paramsUpload, { success ->

                hideProgress()

                Timber.d( "URL: " + "/api/customer/kyc/level-2")
                Timber.d( "PARAMS: " + param + " " + paramsUpload)
                Timber.d( "RESPONSE: " + success)


                val jsonParser = JsonParser()
                // Lenient mode lets Gson accept response text that is not strictly valid JSON. The
                // result must still be an object with a string status, or asJsonObject and
                // asString throw.
                val reader = JsonReader(StringReader(success))
                reader.setLenient(true)
                val json_data = jsonParser.parse(reader)
                val response_obj = json_data.asJsonObject
                val status = response_obj.get("status").asString


                // Only the exact text success counts. Any other status reads message and title
                // from the same response and shows them in the error dialog.
                if (status == "success") {

                    // Both temporary photo URIs are cleared, so a later visit to the form does not
                    // reload these photos from preferences on its next photo result.
                    resetUploadedImages(0)

                    val intent = Intent(context, KYCSuccessActivity::class.java)
                    intent.putExtra("data", "Level II Verification")
                    startActivity(intent)

                    // Publishing tag 2039 makes every instance still subscribed finish through
                    // intentActivity. That includes this review screen and the entry screen
                    // beneath it, which leaves the success screen on top.
                    RxBus.publish(RxEvent.EventMainActivity(2039, this))

                } else {

                    val message = response_obj.get("message").asString
                    val title = response_obj.get("title").asString
                    showDialog_APIError("", "", true, message, title, "", "OK")

                }


            }, { error ->

                hideProgress()

                // Any failure of the call itself shows the one code ED118, with no detail from the
                // error.
                Timber.d("RESPONSE (ERROR): " +  error)

                showDialog_APIError(
                    "",
                    "",
                    true,
                    "ED118",
                    "",
                    "OK")

            })

    }


    /**
     * Copies every form value and both photo URI strings into filledUpInputData, then starts a new
     * instance of this activity with key_prev_page 2 and the JSON as data. The current entry
     * instance is not finished, so leaving the review screen returns here with the form intact.
     */
    private fun initConfirmationPage() {


        //DATA

        this.filledUpInputData.put("full_address", (findViewById<View>(R.id.kyc_level_2_edittext_full_address) as EditText).text.toString().trim())

        // The spinner item is stored as is; initGUILevel2Page reads it back with asString and
        // compares it with the idTypes entries.
        this.filledUpInputData.put("id_type", (findViewById<View>(R.id.kyc_level_2_spinner_id_type) as Spinner).selectedItem)
        this.filledUpInputData.put("bank_verification_number", (findViewById<View>(R.id.kyc_level_2_edittext_bank_verification_number) as EditText).text.toString().trim())
        this.filledUpInputData.put("id_number", (findViewById<View>(R.id.kyc_level_2_edittext_id_number) as EditText).text.toString().trim())
        this.filledUpInputData.put("date_issued", (findViewById<View>(R.id.kyc_level_2_edittext_date_issued) as EditText).text.toString().trim())
        this.filledUpInputData.put("date_expire", (findViewById<View>(R.id.kyc_level_2_edittext_date_expire) as EditText).text.toString().trim())

        // Only URI strings go into the JSON, never the photo bytes; the review instance reads the
        // bytes again from these URIs.
        this.filledUpInputData.put("id_front", arraylist_Uri[0].toString())
        this.filledUpInputData.put("id_back", arraylist_Uri[1].toString())


        Timber.d("filledUpInputData: " + this.filledUpInputData)


        val intent = Intent(context, KYCLevel2Activity::class.java)
        intent.flags = 1
        intent.putExtra("key_prev_page", "2")
        intent.putExtra("data", this.filledUpInputData.toString())

        startActivity(intent)

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

    }


    //########################
    // UPLOAD FEATURE

    var mPhotoFile: File? = null
    /**
     * Request codes come in one set per button: the _1 codes are for the front photo and the _2
     * codes for the back. onActivityResult uses them to send gallery and camera results to the
     * matching cropper code, and each cropper result to the matching ImageView.
     */
    private val GALLERY_REQUEST_1 = 9
    private val CAMERA_REQUEST_1 = 10
    private val IMAGE_CROPPER_1 = 11

    private val GALLERY_REQUEST_2 = 12
    private val CAMERA_REQUEST_2 = 13
    private val IMAGE_CROPPER_2 = 14
    /**
     * Which photo the current pick is for, 1 for front or 2 for back. The upload buttons set it,
     * and it is read where a callback cannot carry it: the permission results and
     * onActivityResult.
     */
    var selectedUploadBtn = 1

    /**
     * Permission codes arrive in onRequestPermissionsResult, separate from the activity-result
     * codes above, so sharing the numbers 9 and 10 does not mix the two.
     */
    private val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9
    private val MY_PERMISSIONS_REQUEST_CAMERA = 10

    /**
     * First step of the photo chain: storage read permission, then camera permission, then the
     * camera-or-gallery dialog. If read permission is missing, the chain waits for the system
     * prompt and resumes in onRequestPermissionsResult. Both permissions must be granted even when
     * the user then picks from the gallery.
     */
    fun requestReadPermission(uploadButton: Int) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                Timber.d("requestReadPermission() - Request Permission")


                            ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                            )

       } else {

            Timber.d("requestReadPermission() - Request Granted")

            requestCameraPermission(uploadButton)

        }

    }

    /**
     * Second step of the chain. On grant it opens the source dialog; otherwise the result of the
     * system prompt arrives in onRequestPermissionsResult.
     */
    private fun requestCameraPermission(uploadButton: Int) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                Timber.d("requestCameraPermission() - Request Permission")

                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_REQUEST_CAMERA)

            } else {

                Timber.d("requestCameraPermission() - Request Granted")

                getImageFromGallery(uploadButton)

            }

    }


    /**
     * Resumes the chain after a prompt, using selectedUploadBtn for the button. A denial shows a
     * toast and stops, so the user must tap upload again. Only the first result is checked, since
     * each request asks for a single permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Timber.d("requestReadPermission() - Request Granted")

                requestCameraPermission(selectedUploadBtn)

            } else {

                Timber.d("requestReadPermission() - Request Denied")

                showToast_short("Permission Denied. Please try again.")
            }
            return

        } else if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Timber.d("requestCameraPermission() - Request Granted")

                getImageFromGallery(selectedUploadBtn)

            } else {

                Timber.d("requestCameraPermission() - Request Denied")

                showToast_short("Permission Denied. Please try again.")


            }
            return

        }

        // other 'case' lines to check for other
        // permissions this app might request
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    /**
     * Creates an empty file named like JPEG_<yyyyMMddHHmmss>_<random digits>.jpg in the app's
     * external pictures directory. File.createTempFile adds the random part, so two photos taken
     * in the same second still get distinct names. If getExternalFilesDir returns null,
     * createTempFile uses the default temporary directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        )
    }


    /**
     * Marks which side a source was chosen for: getImageFromGallery sets one flag, and
     * onActivityResult clears the flag matching selectedUploadBtn.
     */
    internal var isFrontIDClicked = false
    internal var isBackIDClicked = false

    /**
     * Shows a two-item chooser: item 0 takes a photo with the camera, and item 1 picks any image
     * through ACTION_GET_CONTENT. Each path starts an activity with the request code for the given
     * button, and the result comes back in onActivityResult. Closing the dialog without choosing
     * starts nothing.
     */
    private fun getImageFromGallery(uploadButton: Int) {
        val options = arrayOf<CharSequence>("Take a Photo", "Pick from Gallery")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Upload Photo")
        builder.setItems(options) { di, i ->

            when (i) {

                0 -> {

                    if (selectedUploadBtn == 1 || uploadButton == 1) {

                        isFrontIDClicked = true

                    } else {

                        isBackIDClicked = true

                    }

                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                    // If no app can handle image capture, resolveActivity returns null and nothing
                    // is started.
                    if (takePictureIntent.resolveActivity(packageManager) != null) {

                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {

                            photoFile = createImageFile()

                        } catch (ex: IOException) {

                            // Error occurred while creating the File
                            ex.printStackTrace()

                        }

                        Timber.d("photoFile: $photoFile")

                        // Continue only if the File was successfully created
                        if (photoFile != null) {

                            // The camera app writes into the file through a content URI from
                            // FileProvider. The authority, application id plus .provider, must
                            // match the provider declared for the app.
                            val photoURI: Uri = FileProvider.getUriForFile(this,
                                BuildConfig.APPLICATION_ID + ".provider",
                                photoFile)

                            Timber.d("photoURI: $photoURI")

                            mPhotoFile = photoFile
                            val photo_file_uri_string = Uri.fromFile(mPhotoFile!!).toString()
                            preference.putString("key_temp_camera_request_photo_file", photo_file_uri_string)
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                            when (uploadButton) {

                                1 -> {

                                    startActivityForResult(takePictureIntent, CAMERA_REQUEST_1)

                                }

                                2 -> {

                                    startActivityForResult(takePictureIntent, CAMERA_REQUEST_2)

                                }

                            }
                        }
                    }
                }

                1 -> {

                    if (selectedUploadBtn == 1 || uploadButton == 1) {

                        isFrontIDClicked = true

                    } else {

                        isBackIDClicked = true

                    }

                    val photoPickerIntent = Intent()
                    photoPickerIntent.type = "image/*"
                    photoPickerIntent.action = Intent.ACTION_GET_CONTENT

                    when(uploadButton){

                        1 ->{

                            startActivityForResult(
                                Intent.createChooser(
                                    photoPickerIntent,
                                    "Select Picture"
                                ), GALLERY_REQUEST_1
                            )

                        }

                        2 ->{

                            startActivityForResult(
                                Intent.createChooser(
                                    photoPickerIntent,
                                    "Select Picture"
                                ), GALLERY_REQUEST_2
                            )

                        }
                    }


                }

                else -> {
                }
            }
        }

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.show()
    }


    /**
     * null means no photo for that side. The upload buttons switch between upload and remove on
     * this value, and review-mode submit sends these bytes.
     */
    var byteArrayFront: ByteArray? = null
    var byteArrayBack: ByteArray? = null
    /**
     * Two slots, front then back, each holding a URI string or an empty string. They are created
     * in initGUI and are the source of id_front and id_back in initConfirmationPage.
     */
    internal var arraylist_Uri = ArrayList<Any>()

    /**
     * Handles three stages of the photo chain. A gallery pick or camera shot goes to the cropper
     * under the cropper code for the same button, and a cropper result is size-checked and stored.
     * For every request code, the method then reloads both sides from the temporary preference
     * URIs, so previews, byte arrays and slots follow what preferences hold.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Any onboarding dialog still showing is dismissed first; when none was built,
        // hideDialog_onboarding catches the failed dismiss.
        hideDialog_onboarding()

        // selectedUploadBtn still names the side the user tapped, since only the upload buttons
        // change it.
        if(selectedUploadBtn == 1){

            isFrontIDClicked = false

        }else{

            isBackIDClicked = false

        }

        // Gallery results need RESULT_OK and non-null data, because the picked URI comes from
        // data.data.
        if ((requestCode == GALLERY_REQUEST_1 || requestCode == GALLERY_REQUEST_2) && resultCode == Activity.RESULT_OK && data != null) {

                val intent = CropImage.activity(data.data)
                    .getIntent(context)

                // Gallery request 1 leads to cropper 1 and request 2 to cropper 2, which keeps
                // front and back apart through the crop step.
                when(requestCode){

                    GALLERY_REQUEST_1 -> {

                        startActivityForResult(intent , IMAGE_CROPPER_1)

                    }

                    GALLERY_REQUEST_2 -> {

                        startActivityForResult(intent , IMAGE_CROPPER_2)

                    }
                }

        }else if((requestCode == CAMERA_REQUEST_1 || requestCode == CAMERA_REQUEST_2) && resultCode != Activity.RESULT_CANCELED) {

            // Camera results are accepted for any code except RESULT_CANCELED. The photo location
            // comes from the stored file URI, not from data; parsing that string and taking its
            // path rebuilds the File handed to the cropper.
            val mPhotoFileUri_string = preference.getString("key_temp_camera_request_photo_file", "")
            val mPhotoFileUri = Uri.parse(mPhotoFileUri_string)
            val imageFile = File(mPhotoFileUri.path)

            val intent = CropImage.activity(Uri.fromFile(imageFile))
                .getIntent(context)


            when(requestCode){

                CAMERA_REQUEST_1 -> {

                    startActivityForResult(intent , IMAGE_CROPPER_1)

                }

                CAMERA_REQUEST_2 -> {

                    startActivityForResult(intent , IMAGE_CROPPER_2)

                }
            }

        }else if((requestCode == IMAGE_CROPPER_1 || requestCode == IMAGE_CROPPER_2) && resultCode == Activity.RESULT_OK && data != null) {

                // The cropper returns the URI of the cropped image; ImageFilePath turns it into a
                // file path so the size on disk can be measured.
                val result = CropImage.getActivityResult(data)
                val selectedImageUri = result.uri
                val selectedImageUri_string = data.toString()
                Timber.d("selectedImageUri_string: $selectedImageUri_string")

                val selectedImageUri_collage_string = ImageFilePath.getPath(context, selectedImageUri)
                Timber.d("IMAGE: Path 1 - $selectedImageUri_collage_string")

                try {

                    val imagePath = File(selectedImageUri_collage_string)
                    Timber.d("File - $imagePath | ${imagePath.name} | ${imagePath.absolutePath}")

                    // Size in megabytes is length / 1024 / 1024. For 3,500,000 bytes that gives
                    // about 3418 KB and 3.34 MB, which is above 3, so the ED199 dialog is shown
                    // and nothing is stored. Exactly 3,145,728 bytes gives 3.0 and passes.
                    // File.length returns 0 for a path that does not exist, which also passes.
                    val imagePathSizeB = imagePath.length().toFloat()
                    val imagePathSizeKB = imagePathSizeB / 1024
                    val imagePathSizeMB = imagePathSizeKB / 1024

                    Timber.d("IMAGE: Size - $imagePathSizeB B / $imagePathSizeKB KB / $imagePathSizeMB MB")

                    if (imagePathSizeMB > 3) {

                        showDialog_APIError(
                            "",
                            "",
                            true,
                            "ED199",
                            "",
                            "OK")

                    } else {

                        // Passing the ImageView tells reloadUploadedImages which preference key to
                        // write.
                        if (requestCode == IMAGE_CROPPER_1){

                            reloadUploadedImages(findViewById<View>(R.id.kyc_level_2_imageview_id_front) as ImageView, selectedImageUri)

                        }else if(requestCode == IMAGE_CROPPER_2) {

                            reloadUploadedImages(findViewById<View>(R.id.kyc_level_2_imageview_id_back) as ImageView, selectedImageUri)

                        }

                    }


                } catch (e: Exception) {

                    // Any exception in this block, including a null path reaching the File
                    // constructor, ends here with a toast, and no photo is stored.
                    showToast_short("Something went wrong! " + e.localizedMessage)
                    Timber.d( "Something went wrong! " + e.localizedMessage)

                }

        }


        // Runs after every result, cancelled ones included. A stored URI that can no longer be
        // read yields null bytes and clears that side in preferences and in memory. A readable URI
        // restores the preview, bytes, URI slot and the remove-styled button.
        if(preference.getString("key_temp_image_upload_uri_1", "") != null){

            if(preference.getString("key_temp_image_upload_uri_1", "") != ""){


                runOnUiThread {

                    val selectedImageUri = Uri.parse(preference.getString(
                        "key_temp_image_upload_uri_1",
                        "")
                    )

                    // readBytes returns null when the resolver gives no stream and throws when the
                    // URI cannot be opened; both outcomes are folded into null here.
                    val bytes = try { readBytes(this, selectedImageUri) } catch (e: Exception) { null }
                    if (bytes == null) {
                        resetUploadedImages(1)
                        byteArrayFront = null
                        arraylist_Uri.set(0, "")
                        return@runOnUiThread
                    }

                    arraylist_Uri.set(0, selectedImageUri.toString())

                    byteArrayFront = bytes

                    //display the selected image
                    Glide.with(context).load(selectedImageUri).into(findViewById<View>(R.id.kyc_level_2_imageview_id_front) as ImageView)

                    val button_upload = findViewById<View>(R.id.kyc_level_2_button_upload_id_front) as Button
                    button_upload.text = resources.getString(R.string.button_remove)
                    button_upload.setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)

                }

            }

        }


        // Same restore for the back side, using slot 1 and the second key.
        if(preference.getString("key_temp_image_upload_uri_2", "") != null){

            if(preference.getString("key_temp_image_upload_uri_2", "") != ""){


                runOnUiThread {

                    val selectedImageUri = Uri.parse(preference.getString(
                        "key_temp_image_upload_uri_2",
                        "")
                    )

                    val bytes = try { readBytes(this, selectedImageUri) } catch (e: Exception) { null }
                    if (bytes == null) {
                        resetUploadedImages(2)
                        byteArrayBack = null
                        arraylist_Uri.set(1, "")
                        return@runOnUiThread
                    }

                    arraylist_Uri.set(1, selectedImageUri.toString())

                    byteArrayBack = bytes

                    //display the selected image
                    Glide.with(context).load(selectedImageUri).into(findViewById<View>(R.id.kyc_level_2_imageview_id_back) as ImageView)

                    val button_upload = findViewById<View>(R.id.kyc_level_2_button_upload_id_back) as Button
                    button_upload.text = resources.getString(R.string.button_remove)
                    button_upload.setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)

                }

            }

        }


    }

    /**
     * Records the cropped image URI under the preference key that belongs to the given ImageView.
     * It then rebuilds both sides from preferences in the same way as the end of onActivityResult.
     */
    private fun reloadUploadedImages(imageView: ImageView, imageUri: Uri) {

        Timber.d("reloadUploadedImages() " + imageView + " || " + imageUri)


        // Matching is by the view object: the argument is one of the two views found by id, so
        // exactly one branch writes.
        when (imageView) {

            findViewById<View>(R.id.kyc_level_2_imageview_id_front) as ImageView -> {
                preference.putString("key_temp_image_upload_uri_1", imageUri.toString())
            }

            findViewById<View>(R.id.kyc_level_2_imageview_id_back) as ImageView -> {
                preference.putString("key_temp_image_upload_uri_2", imageUri.toString())

            }
        }


        Timber.d("key_temp_image_upload_uri_1: ${preference.getString("key_temp_image_upload_uri_1", "")}")
        Timber.d("key_temp_image_upload_uri_2: ${preference.getString("key_temp_image_upload_uri_2", "")}")


        if(preference.getString("key_temp_image_upload_uri_1", "") != null){

            if(preference.getString("key_temp_image_upload_uri_1", "") != ""){


                runOnUiThread {

                    val selectedImageUri = Uri.parse(preference.getString(
                        "key_temp_image_upload_uri_1",
                        "")
                    )

                    // Slot, bytes and preview are all refreshed from the stored string, so the
                    // three stay in step with the stored URI.
                    arraylist_Uri.set(0, selectedImageUri.toString())

                    byteArrayFront = readBytes(this, selectedImageUri)!!

                    //display the selected image
                    Glide.with(context).load(selectedImageUri).into(findViewById<View>(R.id.kyc_level_2_imageview_id_front) as ImageView)

                    // A side that has a photo shows the remove label and a red background; the
                    // remove handlers put the upload label back.
                    val button_upload = findViewById<View>(R.id.kyc_level_2_button_upload_id_front) as Button
                    button_upload.text = resources.getString(R.string.button_remove)
                    button_upload.setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)

                }

            }

        }


        if(preference.getString("key_temp_image_upload_uri_2", "") != null){

            if(preference.getString("key_temp_image_upload_uri_2", "") != ""){


                runOnUiThread {

                    val selectedImageUri = Uri.parse(preference.getString(
                        "key_temp_image_upload_uri_2",
                        "")
                    )

                    arraylist_Uri.set(1, selectedImageUri.toString())

                    byteArrayBack = readBytes(this, selectedImageUri)!!

                    //display the selected image
                    Glide.with(context).load(selectedImageUri).into(findViewById<View>(R.id.kyc_level_2_imageview_id_back) as ImageView)

                    val button_upload = findViewById<View>(R.id.kyc_level_2_button_upload_id_back) as Button
                    button_upload.text = resources.getString(R.string.button_remove)
                    button_upload.setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)

                }

            }

        }


    }


    /**
     * Clears temporary photo URIs in preferences: 0 clears both, 1 the front, 2 the back, and any
     * other value clears nothing. Only preferences change here; callers null the byte array and
     * empty the slot themselves.
     */
    fun resetUploadedImages(resetCode: Int){

        Timber.d("resetUploadedImages() " + resetCode)


        when (resetCode) {

            0 -> {

                preference.putString("key_temp_image_upload_uri_1", "")
                preference.putString("key_temp_image_upload_uri_2", "")

            }

            1 -> {

                preference.putString("key_temp_image_upload_uri_1", "")

            }

            2 -> {

                preference.putString("key_temp_image_upload_uri_2", "")

            }

        }


        Timber.d("key_temp_image_upload_uri_1: ${preference.getString("key_temp_image_upload_uri_1", "")}")
        Timber.d("key_temp_image_upload_uri_2: ${preference.getString("key_temp_image_upload_uri_2", "")}")


    }


    //########################
    // UPLOAD FEATURE UTILITY

    private fun getImagePath(context: Context, uri: Uri?): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.contentResolver.query(uri!!, projection, null, null, null)!!
        var path: String? = null
        if (cursor.moveToFirst()) {
            val column_index = cursor.getColumnIndexOrThrow(projection[0])
            path = cursor.getString(column_index)
        }
        cursor.close()
        return path ?: "Not found"
    }

    /**
     * Reads all the content behind the URI into memory through the content resolver, and use
     * closes the stream even if reading throws. It returns null when the resolver supplies no
     * stream; a URI that cannot be opened makes openInputStream throw FileNotFoundException
     * instead.
     */
    private fun readBytes(context: Context, uri: Uri): ByteArray? = context.contentResolver.openInputStream(uri)?.buffered()?.use { it.readBytes() }

    private fun getImageUrlWithAuthority(context: Context, uri: Uri): String? {
        var inputStream: InputStream? = null
        var stringUrl: String? = null
        if (uri.authority != null) {
            try {

                inputStream = context.contentResolver.openInputStream(uri) // context needed

                val bmp = BitmapFactory.decodeStream(inputStream)
                stringUrl =
                    writeToTempImageAndGetPathUri(context, bmp).toString()  // context needed
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        }
        return stringUrl
    }

    private fun writeToTempImageAndGetPathUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }


    //########################
    // ONBOARDING


    private fun showDialog_onboarding(){


        // Builds the two-page onboarding dialog and keeps it in dialogOnboarding for
        // hideDialog_onboarding. Page changes go through mSelectedPage and updateOnboardingData.
        runOnUiThread {

            val dialog = Dialog(this)
            dialog.setContentView(R.layout.dialog_onboarding)
            // Not cancelable, so neither the back key nor a tap outside closes it; only its own
            // buttons do.
            dialog.setCancelable(false)
            dialogOnboarding = dialog

            val textview_title = dialog.findViewById<TextView>(R.id.dialog_onboarding_textview_title)
            val textview_desc = dialog.findViewById<TextView>(R.id.dialog_onboarding_textview_desc)
            val imageview_header = dialog.findViewById<ImageView>(R.id.dialog_onboarding_imageview_header)
            val imageview_page_indicator = dialog.findViewById<ImageView>(R.id.dialog_onboarding_imageview_page_indicator)
            val layout_checkbox_dont_show = dialog.findViewById<LinearLayout>(R.id.dialog_onboarding_layout_checkbox_dont_show)
            val checkbox_dont_show = dialog.findViewById<CheckBox>(R.id.dialog_onboarding_checkbox_dont_show)
            val textview_button_1 = dialog.findViewById<TextView>(R.id.dialog_onboarding_textview_button_1)
            val textview_button_2 = dialog.findViewById<TextView>(R.id.dialog_onboarding_textview_button_2)

            mSelectedPage = 0
            updateOnboardingData(mSelectedPage, textview_title, textview_desc, imageview_header,
                imageview_page_indicator, layout_checkbox_dont_show, textview_button_1, textview_button_2)

            // The checkbox only sets a flag; the choice is saved only when OK is pressed on the
            // last page.
            checkbox_dont_show?.setOnCheckedChangeListener { _, isChecked ->
                isDontShowAgainChecked = isChecked
            }

            //BACK
            textview_button_1?.setOnClickListener {
                // On the first page, Back closes the dialog without saving the don't-show choice.
                if (mSelectedPage > 0) {
                    mSelectedPage -= 1
                    updateOnboardingData(mSelectedPage, textview_title, textview_desc, imageview_header,
                        imageview_page_indicator, layout_checkbox_dont_show, textview_button_1, textview_button_2)
                } else {
                    dialog.dismiss()
                }
            }

            //NEXT / OK
            textview_button_2?.setOnClickListener {
                // With two titles, Next moves from page 0 to page 1. On page 1 the same button
                // acts as OK: it saves key_first_time_kyc_lvl2_launch as false if the box is
                // ticked, then closes the dialog.
                if (mSelectedPage < onboardingTitleList.size - 1) {
                    mSelectedPage += 1
                    updateOnboardingData(mSelectedPage, textview_title, textview_desc, imageview_header,
                        imageview_page_indicator, layout_checkbox_dont_show, textview_button_1, textview_button_2)
                } else {
                    if (isDontShowAgainChecked) {
                        preference.putBoolean("key_first_time_kyc_lvl2_launch", false)
                    }
                    dialog.dismiss()
                }
            }

            dialog.show()
        }
    }


    /**
     * Set when the onboarding dialog is built and null until then.
     */
    var dialogOnboarding: Dialog? = null
    /**
     * The page count comes from this list; the image and description arrays are indexed by the
     * same page number.
     */
    private val onboardingTitleList = arrayOf("Level II", "Level II")
    private val onboardingImageList = arrayOf(R.drawable.ic_kyc_level_up, R.drawable.ic_kyc_prepare_documents)
    val onboardingDescList = arrayOf("Increase your daily limits up to N200,000 and account balance limits to N500,000 when you verify your Full Address and submit a Valid ID", "Please prepare the necessary documents needed for verification")
    private val onboardingPageIndicatorList = arrayOf(R.drawable.ic_page_dot_1, R.drawable.ic_page_dot_2, R.drawable.ic_page_dot_3)

    /**
     * Latest state of the don't-show checkbox, read only when OK is pressed on the last page.
     */
    var isDontShowAgainChecked = false


    /**
     * Fills the title, image, description and page dot for the given page and sets the button
     * labels. Page 0 hides the checkbox and shows Back/Next; page 1 shows the checkbox and
     * Back/OK. Every view is nullable because findViewById on the dialog returns null for a
     * missing id, so each access uses a safe call.
     */
    fun updateOnboardingData(
        selectedPage: Int,
        textview_title: TextView?,
        textview_desc: TextView?,
        imageview_header: ImageView?,
        imageview_page_indicator: ImageView?,
        layout_checkbox_dont_show: LinearLayout?,
        textview_button_1: TextView?,
        textview_button_2: TextView?
    ) {


        if (selectedPage < onboardingTitleList.size) {

            textview_title?.text = onboardingTitleList[selectedPage]
            imageview_header?.setImageResource(onboardingImageList[selectedPage])
            textview_desc?.text = onboardingDescList[selectedPage]
            imageview_page_indicator?.setImageResource(onboardingPageIndicatorList[selectedPage])

            when (selectedPage) {

                0 -> {
                    imageview_header?.visibility = View.VISIBLE
                    layout_checkbox_dont_show?.visibility = View.GONE
                    textview_button_1?.text = "Back"
                    textview_button_2?.text = "Next"
                }

                1 -> {
                    imageview_header?.visibility = View.VISIBLE
                    layout_checkbox_dont_show?.visibility = View.VISIBLE
                    textview_button_1?.text = "Back"
                    textview_button_2?.text = "OK"
                }

                else -> {
                    imageview_header?.visibility = View.VISIBLE
                    layout_checkbox_dont_show?.visibility = View.GONE
                    textview_button_1?.text = "Back"
                    textview_button_2?.text = "Next"
                }

            }


        } else {

            // Handles an index past the list by going back to page 0 and hiding the header image.
            // The dialog buttons keep the index within range, so only other callers can reach this
            // branch.
            mSelectedPage = 0

            textview_title?.text = onboardingTitleList[mSelectedPage]
            imageview_header?.setImageResource(onboardingImageList[mSelectedPage])
            textview_desc?.text = onboardingDescList[mSelectedPage]
            imageview_page_indicator?.setImageResource(onboardingPageIndicatorList[mSelectedPage])

            imageview_header?.visibility = View.GONE
            layout_checkbox_dont_show?.visibility = View.GONE
            textview_button_1?.text = "Back"
            textview_button_2?.text = "Next"

        }

    }

    /**
     * Dismisses the kept onboarding dialog. If none was built, the !! throws and the catch prints
     * the stack trace, so calling it with no dialog has no other effect.
     */
    fun hideDialog_onboarding(){

        try {
            dialogOnboarding!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //########################
    // DEFAULT UI


    private fun initToolBar() {

        // The left toolbar area acts as a back button driven by raw touches. ACTION_DOWN
        // highlights it and returns true so the later ACTION_UP is delivered. ACTION_UP restores
        // the background and falls through to initPreviousActivity. Any other action returns false
        // without navigating.
        findViewById<LinearLayout>(R.id.kyc_level_2_toolbar_LinearLayout_left).setOnTouchListener( object : View.OnTouchListener{

            override fun onTouch(v: View?, event: MotionEvent): Boolean {

                when (event.action) {

                    MotionEvent.ACTION_DOWN -> {

                        //HIGH LIGHT
                        findViewById<LinearLayout>(R.id.kyc_level_2_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed);

                        return true
                    }

                    MotionEvent.ACTION_UP -> {

                        //REVERT BACK
                        findViewById<LinearLayout>(R.id.kyc_level_2_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape);

                    }

                    else -> return false
                }

                initPreviousActivity()

                return true

            }

        })

    }

    /**
     * Back navigation depends on the mode. The review instance just finishes, which reveals the
     * entry instance beneath it. The entry instance opens KYCLevelUpActivity and finishes itself.
     * Both use the left-to-right slide.
     */
    fun initPreviousActivity() {

        when (prevPage) {

            "2" -> {

                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

            }

            else -> {

                startActivity(
                    Intent(context, KYCLevelUpActivity::class.java)
                )
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

            }
        }

    }

    private fun isResponseKeyNonNull(param: Any?): Boolean {
        return !(param == null || param.toString() == "" || param.toString() == "{}" || param.toString() == "null")
    }


    //########################
    // THROWABLES


    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }


    //########################
    // LIFE CYCLE


    override fun onDestroy() {
        super.onDestroy()

        // Cancelling the job and disposing the subscription means a destroyed instance neither
        // runs work in this scope nor handles tag 2039.
        job.cancel()
        if (disposable != null && !disposable!!.isDisposed) disposable!!.dispose()
    }


    //########################
    // CALLBACK


    override fun onDialogDismiss(requestTag: String?, input_data: String?) {


        // Only tag_load_previous_page is handled, and it navigates back exactly like the toolbar
        // and the back key.
        when (requestTag) {

            "tag_load_previous_page" -> {

                initPreviousActivity()

            }

        }

    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {

        TODO("not implemented")
    }


    /**
     * Releasing the back key goes through initPreviousActivity and returns true, so the superclass
     * handling for that key is skipped.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {

                initPreviousActivity()
                true
            }

            else -> super.onKeyUp(keyCode, event)
        }
    }

}
