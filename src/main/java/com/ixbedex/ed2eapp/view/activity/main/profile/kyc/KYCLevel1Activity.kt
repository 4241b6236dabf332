/*
 * Runs a two-pass identity form. The entry pass checks name, mobile number and bank verification
 * number, then relaunches this activity with the values as a JSON "data" extra and "key_prev_page"
 * set to "2". In that second pass the fields are read-only and the button posts them to the
 * level-1 endpoint. The mode is read once from the intent in initData, and layout, submit and back
 * navigation all switch on prevPage. ID photos pass through a permission check, camera or gallery,
 * the cropper and a 3 MB size check, and selectedUploadBtn carries which side is being filled
 * across those callbacks.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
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
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.ImageFilePath
import com.google.gson.JsonObject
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
import java.util.Date

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_kyc_level_1.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Implements CoroutineScope on the main dispatcher with a Job that onDestroy cancels, so any
 * coroutine started in this scope stops with the activity.
 */
class KYCLevel1Activity : BaseActivity(), CoroutineScope {

    private lateinit var job: Job
    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main
    
    internal lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    /**
     * Holds the RxBus close-event subscription made in initListener. onDestroy disposes it so a
     * destroyed instance no longer reacts to these events.
     */
    private var disposable: Disposable? = null

    /**
     * prevPage selects the mode: "2" is the read-only review pass, "1" also allows the onboarding
     * dialog, and any other value is the plain entry form. data holds the JSON text of the six
     * field values handed to the review pass.
     */
    private var prevPage: String = ""
    private var data: String = ""

    /**
     * Slot 0 holds the cropped front ID image URI as a string and slot 1 holds the back. initGUI
     * seeds both with empty strings so the indexed writes in onActivityResult stay in range.
     */
    internal var arraylist_Uri = ArrayList<Any?>()
    /**
     * Collects the trimmed field values before relaunching for review. Each put overwrites the
     * same six keys, so repeated submits from one instance reuse it without growing it.
     */
    private var filledUpInputData = JSONObject("{}")

    /**
     * Request codes that let onActivityResult tell the gallery pick, the camera capture and the
     * crop apart. The permission code is checked only in onRequestPermissionsResult.
     */
    private val GALLERY_REQUEST = 9
    private val IMAGE_CROPPER = 10
    private val CAMERA_REQUEST = 11
    private val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9

    /**
     * The camera writes its full-size photo to this file through EXTRA_OUTPUT. onActivityResult
     * reads it back with Uri.fromFile for the cropper, so it must survive between the launch and
     * the result.
     */
    var mPhotoFile: File? = null

    /**
     * Mirrors the onboarding checkbox. Each toggle also saves the opposite value under
     * "key_first_time_kyc_lvl1_launch", which initGUI reads to decide whether to show the dialog.
     */
    var isDontShowAgainChecked = false

    /**
     * Onboarding pages are indexed by mSelectedPage, which the buttons keep within the title
     * list's size of two. Only the first two entries of the three-entry indicator list are ever
     * reached.
     */
    private val onboardingTitleList = arrayOf("Level I", "Level I")
    private val onboardingImageList = arrayOf(R.drawable.ic_kyc_level_up, R.drawable.ic_kyc_prepare_documents)
    internal var onboardingDescList = arrayOf("Increase your daily limits up to N50,000 and account balance limits to N300,000 when you verify your Mobile Number, Full Name and Bank Verification Number", "Please prepare the necessary documents needed for verification")
    private val onboardingPageIndicatorList = arrayOf(R.drawable.ic_page_dot_1, R.drawable.ic_page_dot_2, R.drawable.ic_page_dot_3)

    internal var mMobileNumPrefixNG = "+234"

    /**
     * Current onboarding page index. It lives on the activity rather than the dialog, so it keeps
     * its value for as long as this instance exists.
     */
    var mSelectedPage = 0
    var dialogOnboarding: Dialog?  = null

    /**
     * Each flag is set while a camera or picker launched for that side is open, so repeated taps
     * on the same upload button start no second chooser. onActivityResult and the failed-launch
     * paths clear them again.
     */
    var isFrontIDClicked = false
    var isBackIDClicked = false
    /**
     * Holds 1 for the front ID button and 2 for the back. It is set before the permission request
     * and read in the chooser and result callbacks to decide which flag, preview, URI slot and
     * byte array to fill.
     */
    var selectedUploadBtn = 1

    /**
     * Raw bytes of the cropped front and back images, read from the cropper's URI only after the
     * size check passes.
     */
    internal var byteArrayFront: ByteArray? = null
    internal var byteArrayBack: ByteArray? = null

    /**
     * Order matters here. preference and apiInterface must exist before initGUI, which reads
     * preferences and may call the account API. initData must run before initGUI because every
     * mode switch reads prevPage and data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_level_1)
        job = Job()
        apiInterface =  ApiInterface()
        preference =  AppPreference.getInstance(this)
        initData()
        initToolBar()
        initListener()
        initGUI()
    }

    private fun initData() {
        // No extras means the entry form, starting blank.
        val extras = intent.extras
        if (extras == null) {
            this.prevPage = ""
            this.data = ""
        } else {
            // A missing key becomes the text "null", because toString() on a null String gives
            // that, not an empty string.
            this.prevPage = extras!!.getString("key_prev_page").toString()
            this.data = extras!!.getString("data").toString()
        }
    }

    private fun initListener() {
        Timber.d("initListener")
        // Every live instance subscribes here, so an event published by one instance also reaches
        // the others, including the entry form waiting below the review pass.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe { activity ->
            // Handle the event received in other activity

            Timber.d("RxBus Listener %s", activity)
            intentActivity(activity.tag, activity.value)
        }

        Timber.d("DISPOSABLE: %s", disposable)
    }

    private fun intentActivity(tag: Int, value: Any?) {
        // Only the tag picks the action; value is just logged.
        Timber.d("intentActivity " + value)
        // Both tags close this activity and differ only in slide direction: 2039 animates like a
        // forward move and 2040 like a backward one.
        when (tag) {
            2039 -> {
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            2040 -> {
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
        }
    }

    private fun initGUI() {
        // Only an intent with "key_prev_page" of "1" can show onboarding, and only while
        // "key_first_time_kyc_lvl1_launch" still reads true. The checkbox in the dialog is what
        // sets that key to false.
        if(prevPage == "1" && preference.getBoolean("key_first_time_kyc_lvl1_launch",true)) {
            showDialog_onboarding()
        }

        arraylist_Uri.clear()
        // Two empty placeholders, one per ID side, so onActivityResult can assign by index.
        arraylist_Uri.addAll(Array(2){""})
        initGUILevel1Page()

        // Name fields accept letters and spaces only
        kyc_level_1_edittext_full_name.filters = arrayOf<InputFilter>(InputFilter { source, start, end, _, _, _ ->
            if ((start until end).all { Character.isLetter(source[it]) || Character.isSpaceChar(source[it]) }) null else ""
        })
        // Returning null keeps the typed or pasted text and returning "" drops it. The check
        // covers the whole inserted range, so pasting "Ann3" is rejected entirely rather than
        // trimmed to "Ann".
        kyc_level_1_edittext_first_name.filters = arrayOf<InputFilter>(InputFilter { source, start, end, _, _, _ ->
            if ((start until end).all { Character.isLetter(source[it]) || Character.isSpaceChar(source[it]) }) null else ""
        })
        kyc_level_1_edittext_middle_name.filters = arrayOf<InputFilter>(InputFilter { source, start, end, _, _, _ ->
            if ((start until end).all { Character.isLetter(source[it]) || Character.isSpaceChar(source[it]) }) null else ""
        })
        kyc_level_1_edittext_last_name.filters = arrayOf<InputFilter>(InputFilter { source, start, end, _, _, _ ->
            if ((start until end).all { Character.isLetter(source[it]) || Character.isSpaceChar(source[it]) }) null else ""
        })

        // This runs after initGUILevel1Page has filled the fields and before the watcher is
        // attached. The one-off check sets the prefix for prefilled data, while later changes,
        // including a number filled by the account-details response, go through the watcher.
        var mobileNumber = kyc_level_1_edittext_phone_number.text.toString()
        if(mobileNumber.trim()=="") {
            kyc_level_1_edittext_phone_number_prefix.visibility = View.GONE
        }
        else {
            kyc_level_1_edittext_phone_number_prefix.visibility = View.VISIBLE
        }

        kyc_level_1_edittext_phone_number.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Hides the prefix while the field is empty or whitespace only, and shows it
            // otherwise.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                var mobileNumber = kyc_level_1_edittext_phone_number.text.toString()
                if(mobileNumber.trim()=="") {
                    kyc_level_1_edittext_phone_number_prefix.visibility = View.GONE
                }
                else {
                    kyc_level_1_edittext_phone_number_prefix.visibility = View.VISIBLE
                }
            }
        })

        // Ignored while a chooser for this side is already open. Otherwise it records the side and
        // goes through the permission check, which leads on to getImageFromGallery.
        kyc_level_1_button_upload_id_front.setOnClickListener {
            if (!isFrontIDClicked) {
                selectedUploadBtn = 1
                requestReadPermission()
            }
        }
        kyc_level_1_button_upload_id_back.setOnClickListener {
            if (!isBackIDClicked) {
                selectedUploadBtn = 2
                requestReadPermission()
            }
        }

        kyc_level_1_button_submit.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // In the review pass the button posts the read-only values. In any other pass it
                // validates them and relaunches for review.
                when(prevPage) {
                    "2" -> {
                        val userID = preference.getString("user_id")
                        val fullName = kyc_level_1_edittext_full_name.text.toString().trim()
                        val lastName = kyc_level_1_edittext_last_name.text.toString().trim()
                        val firstName = kyc_level_1_edittext_first_name.text.toString().trim()
                        val middleName = kyc_level_1_edittext_middle_name.text.toString().trim()
                        // The field holds the number without its prefix, so "+234" is added here.
                        // For example, a field value of "8012345678" is sent as "+2348012345678".
                        val mobileNumber = "+234" + kyc_level_1_edittext_phone_number.text.toString().trim()
                        val bankVerificationNumber = kyc_level_1_edittext_bank_verification_number.text.toString().trim()

                        //API Call
                        initAPICreateLevel1(userID, fullName, lastName, firstName, middleName, mobileNumber, bankVerificationNumber)
                    }
                    else -> {
                        // Checks stop at the first failure and focus that field: empty mobile
                        // (ED201), mobile under 10 characters (ED72), empty first name (ED202),
                        // empty last name (ED203), empty bank verification number (ED207), then
                        // that number under 11 characters (ED211). Middle and full name are not
                        // checked. For example, a mobile of "801234567" has 9 characters and stops
                        // at ED72.
                        var mobileNumber = kyc_level_1_edittext_phone_number.text.toString()
                        if(mobileNumber.trim()=="") {
                            showDialog_APIError("", "", true, "ED201", "", "OK")
                            kyc_level_1_edittext_phone_number.requestFocus()
                        }
                        else if(kyc_level_1_edittext_phone_number.text.toString().trim().length<10) {
                            showDialog_APIError("", "", true, "ED72", "", "OK")
                            kyc_level_1_edittext_phone_number.requestFocus()
                        }
                        else if(kyc_level_1_edittext_first_name.text.toString().trim()=="") {
                            showDialog_APIError("", "", true, "ED202", "", "OK")
                            kyc_level_1_edittext_first_name.requestFocus()
                        }
                        else if(kyc_level_1_edittext_last_name.text.toString().trim()=="") {
                            showDialog_APIError("", "", true, "ED203", "", "OK")
                            kyc_level_1_edittext_last_name.requestFocus()
                        }
                        else if(kyc_level_1_edittext_bank_verification_number.text.toString().trim()=="") {
                            showDialog_APIError("", "", true, "ED207", "", "OK")
                            kyc_level_1_edittext_bank_verification_number.requestFocus()
                        }
                        else if(kyc_level_1_edittext_bank_verification_number.text.toString().trim().length<11) {
                            showDialog_APIError("", "", true, "ED211", "", "OK")
                            kyc_level_1_edittext_bank_verification_number.requestFocus()
                        }
                        else {
                            // All checks passed, so the values move to a new review-pass instance.
                            initConfirmationPage()
                        }
                    }

                }

            }
        })

    }

    /**
     * runOnUiThread runs its block at once when already on the main thread, as it is when called
     * from onCreate. The fields are therefore configured before the data below is filled in.
     */
    private fun initGUILevel1Page() {
        when(prevPage) {
            "2" -> {
                runOnUiThread {
                    kyc_level_1_textview_review_details.visibility = View.VISIBLE
                    kyc_level_1_layout_id_front.visibility = View.GONE
                    kyc_level_1_layout_id_back.visibility = View.GONE

                    kyc_level_1_button_submit.setText(resources.getString(R.string.button_confirm))

                    // Both flags are cleared so no field can be edited or take focus, leaving the
                    // button as the only action in this pass.
                    kyc_level_1_edittext_phone_number.isEnabled = false
                    kyc_level_1_edittext_phone_number.isFocusable = false
                    kyc_level_1_edittext_full_name.isEnabled = false
                    kyc_level_1_edittext_full_name.isFocusable = false
                    kyc_level_1_edittext_first_name.isEnabled = false
                    kyc_level_1_edittext_first_name.isFocusable = false
                    kyc_level_1_edittext_middle_name.isEnabled = false
                    kyc_level_1_edittext_middle_name.isFocusable = false
                    kyc_level_1_edittext_last_name.isEnabled = false
                    kyc_level_1_edittext_last_name.isFocusable = false
                    kyc_level_1_edittext_bank_verification_number.isEnabled = false
                    kyc_level_1_edittext_bank_verification_number.isFocusable = false

                    kyc_level_1_textview_full_name_footer.visibility = View.GONE
                    kyc_level_1_textview_full_name_asterisk.visibility = View.GONE
                    kyc_level_1_textview_first_name_asterisk.visibility = View.GONE
                    kyc_level_1_textview_last_name_asterisk.visibility = View.GONE
                    kyc_level_1_textview_mobile_number_asterisk.visibility = View.GONE
                    kyc_level_1_textview_bvn_asterisk.visibility = View.GONE
                }
            }
            else -> { //Level 1 Screen
                runOnUiThread {
                    kyc_level_1_textview_review_details.visibility = View.GONE
                    kyc_level_1_layout_id_front.visibility = View.VISIBLE
                    kyc_level_1_layout_id_back.visibility = View.VISIBLE

                    kyc_level_1_button_submit.setText(resources.getString(R.string.button_submit))

                    kyc_level_1_edittext_phone_number.isEnabled = true
                    kyc_level_1_edittext_phone_number.isFocusable = true
                    kyc_level_1_edittext_full_name.isEnabled = true
                    kyc_level_1_edittext_full_name.isFocusable = true
                    kyc_level_1_edittext_first_name.isEnabled = true
                    kyc_level_1_edittext_first_name.isFocusable = true
                    kyc_level_1_edittext_middle_name.isEnabled = true
                    kyc_level_1_edittext_middle_name.isFocusable = true
                    kyc_level_1_edittext_last_name.isEnabled = true
                    kyc_level_1_edittext_last_name.isFocusable = true
                    kyc_level_1_edittext_bank_verification_number.isEnabled = true
                    kyc_level_1_edittext_bank_verification_number.isFocusable = true

                    // The entry pass re-enables editing and shows the footer and asterisks that
                    // the review pass hides.
                    kyc_level_1_textview_full_name_footer.visibility = View.VISIBLE
                    kyc_level_1_textview_full_name_asterisk.visibility = View.VISIBLE
                    kyc_level_1_textview_first_name_asterisk.visibility = View.VISIBLE
                    kyc_level_1_textview_last_name_asterisk.visibility = View.VISIBLE
                    kyc_level_1_textview_mobile_number_asterisk.visibility = View.VISIBLE
                    kyc_level_1_textview_bvn_asterisk.visibility = View.VISIBLE
                }
            }
        }

        // A non-empty data string is parsed as a JSON object that must hold all six keys. A
        // missing key makes get return null and asString throw, so every sender must include them
        // all, as initConfirmationPage does.
        if(data !="") {
            val dataJSON = JsonParser().parse(data).asJsonObject

            kyc_level_1_edittext_full_name.setText(dataJSON.get("full_name").asString)
            kyc_level_1_edittext_last_name.setText(dataJSON.get("last_name").asString)
            kyc_level_1_edittext_first_name.setText(dataJSON.get("first_name").asString)
            kyc_level_1_edittext_middle_name.setText(dataJSON.get("middle_name").asString)
            kyc_level_1_edittext_phone_number.setText(dataJSON.get("mobile_number").asString)
            kyc_level_1_edittext_bank_verification_number.setText(dataJSON.get("bank_verification_number").asString)
        }
        else {
            // Without data the form starts blank, previews are cleared and the account API is
            // asked for details to prefill.
            kyc_level_1_edittext_phone_number.setText("")
            kyc_level_1_edittext_full_name.setText("")
            kyc_level_1_edittext_first_name.setText("")
            kyc_level_1_edittext_middle_name.setText("")
            kyc_level_1_edittext_last_name.setText("")
            kyc_level_1_edittext_bank_verification_number.setText("")
            kyc_level_1_imageview_id_front.setImageURI(null)
            kyc_level_1_imageview_id_back.setImageURI(null)

            initAPIGetAccountDetails()
        }


    }

    /**
     * AccountDetailsResponseHandler fills the mobile number from the response. "user_data" must
     * hold a JSON object with "id", which here is used only for logging; the request itself sends
     * "user_id".
     */
    private fun initAPIGetAccountDetails() {
        // The error callback only hides the progress indicator and logs, so a failed lookup leaves
        // the form blank with no message shown.
        showProgress()
        val customerDataJSON: JsonObject = JsonParser().parse(preference.getString("user_data")).asJsonObject
        val customerID = customerDataJSON.get("id").asString

        // Parameters use the same "key:value" text form as the level-1 call. The base URL and
        // access code are read from preferences on each call.
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/customer/account", "customer_id:" + preference.getString("user_id"), AccountDetailsResponseHandler(this, customerID),
                { e ->
                    hideProgress()
                    Timber.d("RESPONSE (ERROR): $e")
                }
        )
    }

    private fun initAPICreateLevel1(userID: String, fullName: String, lastName: String, firstName: String, middleName: String, mobileNumber: String, bankVerificationNumber: String) {
        showProgress()

        // Each pair is "key:value" and pairs are joined with "||". For example, id 42, last Doe,
        // first Jane, middle Ann, mobile +2348012345678 and number 12345678901 give
        // "customer_id:42||last_name:Doe||first_name:Jane||middle_name:Ann||mobile_number:+2348012345678||bank_verification_number:12345678901".
        // Values are inserted as-is, so an empty middle name yields "middle_name:" with nothing
        // after it.
        val PARAMS = "customer_id:" + userID + "||last_name:" + lastName + "||first_name:" + firstName + "||middle_name:" + middleName + "||mobile_number:" + mobileNumber +
                "||bank_verification_number:" + bankVerificationNumber

        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/customer/kyc/level-1", PARAMS, { result ->
            hideProgress()

            Timber.d("URL: /api/customer/kyc/level-1")
            Timber.d("PARAMS: $PARAMS")
            Timber.d("RESPONSE: $result")

            val reader = JsonReader(StringReader(result))
            // Lenient mode lets the reader accept response text that strict JSON parsing would
            // reject.
            reader.isLenient = true

            val rootObj = JsonParser().parse(reader).asJsonObject
            val status = rootObj.get("status").asString

            // Success opens the level-up screen and publishes tag 2040. That closes every
            // subscribed instance of this activity, so both the review pass and the entry pass
            // beneath it finish.
            if(status=="success") {
                val intent = Intent(getContext(), KYCLevelUpActivity::class.java)
                startActivity(intent)
                RxBus.publish(RxEvent.EventMainActivity(2040, this@KYCLevel1Activity))
            }
            else {
                // A failure response must carry both "message" and "title", or get returns null
                // and asString throws. The title, compared case-insensitively, picks what closing
                // the dialog does: "BVN confirmation failed" leads to "tag_load_previous_page",
                // "BVN validation failed" leads to "tag_load_level_up_page", and any other title
                // just closes it.
                val message = rootObj.get("message").asString
                val title = rootObj.get("title").asString

                when {
                    title.toLowerCase() == "BVN confirmation failed".toLowerCase() -> {
                        showDialog_APIError("", "tag_load_previous_page", true, message, title, "", "OK")
                    }
                    title.toLowerCase() == "BVN validation failed".toLowerCase() -> {
                        showDialog_APIError("", "tag_load_level_up_page", true, message, title, "", "OK")
                    }
                    else -> {
                        showDialog_APIError("", "", true, message, title, "", "OK")
                    }
                }

            }

        }, { e ->
            hideProgress()
            Timber.d("RESPONSE (ERROR): $e")
            // Errors reported by parseAPI show the ED118 dialog with no tag, so the user stays on
            // the review pass.
            showDialog_APIError("", "", true, "ED118", "", "OK")
        } )

    }

    /**
     * Only the six text fields travel in the extra; the ID image URIs and bytes stay in this
     * instance. This instance stays on the back stack because it is not finished here.
     */
    private fun initConfirmationPage() {
        filledUpInputData.put("full_name", kyc_level_1_edittext_full_name.text.toString().trim())
        filledUpInputData.put("last_name", kyc_level_1_edittext_last_name.text.toString().trim())
        filledUpInputData.put("first_name", kyc_level_1_edittext_first_name.text.toString().trim())
        filledUpInputData.put("middle_name", kyc_level_1_edittext_middle_name.text.toString().trim())
        filledUpInputData.put("mobile_number", kyc_level_1_edittext_phone_number.text.toString().trim())
        filledUpInputData.put("bank_verification_number", kyc_level_1_edittext_bank_verification_number.text.toString().trim())

        Timber.d("filledUpInputData: $filledUpInputData")

        val intent = Intent(getContext(), KYCLevel1Activity::class.java)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        intent.putExtra("key_prev_page", "2")
        intent.putExtra("data", filledUpInputData.toString())
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    internal fun requestReadPermission() {
        // With READ_EXTERNAL_STORAGE already held, the chooser opens at once. Otherwise the system
        // prompt answers through onRequestPermissionsResult, which opens the chooser only on
        // grant.
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Timber.d("requestReadPermission() - Request Permission")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
        }
        else {
            Timber.d("requestReadPermission() - Request Granted")
            getImageFromGallery()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // An empty result array, which Android reports when the request is interrupted, is
            // treated like a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("requestReadPermission() - Request Granted")
                getImageFromGallery()
            }
            else {
                //Show permission denied if fails to get permissions
                Timber.d("requestReadPermission() - Request Denied")
                showToast_short("Permission Denied. Please try again.")
            }

            return
        } else {
            // Other request codes are left to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        // The prefix is "JPEG_", a 14-digit timestamp and an underscore. createTempFile then
        // inserts a generated number before ".jpg", so two captures in the same second still get
        // distinct files.
        val imageFileName = "JPEG_" + timeStamp + "_"
        // getExternalFilesDir can return null when external storage is unavailable. createTempFile
        // then falls back to the default temporary directory.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        return image
    }

    private fun getImageFromGallery() {
        // Item 0 of this two-item chooser launches the camera and item 1 the gallery picker.
        val items = arrayOf<CharSequence>("Take a Photo", "Pick from Gallery")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Upload Photo")
        builder.setItems(items) { dialog, item ->
            when (item) {
                0 -> {
                    // The side's flag is set before launching, so that upload button ignores taps
                    // until onActivityResult clears it.
                    if(selectedUploadBtn == 1) {
                        isFrontIDClicked = true
                    }
                    else {
                        isBackIDClicked = true
                    }
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // resolveActivity is null when no app can handle image capture. Nothing is
                    // launched in that case, so the flag is reset in the else branch.
                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                            ex.printStackTrace()
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The authority must match a FileProvider configured for the app. The
                            // camera app receives a content URI it can write to instead of a raw
                            // path into this app's storage.
                            val photoURI = FileProvider.getUriForFile(this@KYCLevel1Activity,
                                    "com.ixbedex.ed2eapp.provider",
                                    photoFile)

                            mPhotoFile = photoFile

                            Timber.d("photoURI: $photoURI")
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            startActivityForResult(takePictureIntent, CAMERA_REQUEST)
                        } else {
                            // File creation failed, so nothing was launched and the side's button
                            // must accept taps again.
                            if (selectedUploadBtn == 1) isFrontIDClicked = false else isBackIDClicked = false
                        }
                    } else {
                        if (selectedUploadBtn == 1) isFrontIDClicked = false else isBackIDClicked = false
                    }
                }
                1 -> {
                    if(selectedUploadBtn == 1) {
                        isFrontIDClicked = true
                    }
                    else {
                        isBackIDClicked = true
                    }
                    //Launching the Local Gallery for Upload Picture
                    val intent = Intent()
                    intent.type = "image/*"
                    intent.action = Intent.ACTION_GET_CONTENT
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST)
                }
            }
        }

        val dialog = builder.create()
        // Cancelling this dialog leaves both flags untouched, since they are set only once an item
        // is picked.
        dialog.setCancelable(true)
        dialog.show()

    }

    /**
     * Every step of the chain returns here. A gallery or camera result is sent on to the cropper,
     * and the cropper's result is size-checked and shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The side's flag is cleared on every result, including cancellations, so the button works
        // again. This also happens between the pick and the crop, while the cropper is still open.
        if(selectedUploadBtn == 1) {
            isFrontIDClicked = false
        }
        else {
            isBackIDClicked = false
        }

        if (requestCode == GALLERY_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // The picked image's URI goes straight to the cropper, whose result comes back here
            // under IMAGE_CROPPER.
            startActivityForResult(CropImage.activity(data.data).getIntent(getContext()), IMAGE_CROPPER)
        } else if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // data is not checked for the camera, because the photo is read from mPhotoFile, where
            // EXTRA_OUTPUT had it written.
            startActivityForResult(CropImage.activity(Uri.fromFile(mPhotoFile)).getIntent(getContext()), IMAGE_CROPPER)
        }
        else if (requestCode == IMAGE_CROPPER && resultCode == Activity.RESULT_OK && data != null) {
            val result = CropImage.getActivityResult(data)
            val selectedImageUri: Uri? = result.uri

            val selectedImageUri_string = data.toString()
            Timber.d("selectedImageUri_string: $selectedImageUri_string")
            // ImageFilePath resolves the crop URI to a filesystem path so File.length can measure
            // it. A null path makes File(path) throw, and the catch below turns that into a toast.
            val path = ImageFilePath.getPath(getContext(), selectedImageUri)

            Timber.d("IMAGE: Path 1 - " + path)

            try {
                val file = File(path)
                Timber.d("File - $file | ${file.name} | ${file.absolutePath}")

                // Converts bytes to megabytes with factors of 1024. For example, 3,500,000 bytes
                // is about 3417.97 KB and 3.34 MB, over the limit, while exactly 3,145,728 bytes
                // is 3.0 MB and passes because the test is strictly greater.
                val size : Float = file.length().toFloat()
                val sizeInKB : Float = size / 1024
                val sizeInMB : Float = sizeInKB / 1024

                Timber.d("IMAGE: Size - $size B / $sizeInKB KB / $sizeInMB MB")

                if(sizeInMB > 3) {
                    showDialog_APIError("", "", true, "ED199", "", "OK")
                }
                else {
                    if(selectedUploadBtn == 1) {
                        // This is reached from onActivityResult on the main thread, so
                        // runOnUiThread runs the block right away and its exceptions reach the
                        // catch below.
                        runOnUiThread {
                            kyc_level_1_button_upload_id_front.setText(resources.getString(R.string.button_remove))
                            kyc_level_1_button_upload_id_front.setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)

                            Glide.with(getContext())
                                    .load(selectedImageUri)
                                    .into(kyc_level_1_imageview_id_front)

                            // Preview, URI slot 0 and byteArrayFront are set together, so they
                            // describe the same cropped image.
                            arraylist_Uri[0] = selectedImageUri.toString()

                            // readBytes returns null when the resolver yields no stream. The !!
                            // then throws into the catch after the preview and URI slot have
                            // already been updated.
                            byteArrayFront = readBytes(this@KYCLevel1Activity, selectedImageUri!!)!!
                        }
                    }
                    else {
                        runOnUiThread {
                            kyc_level_1_button_upload_id_back.setText(resources.getString(R.string.button_remove))
                            kyc_level_1_button_upload_id_back.setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)

                            Glide.with(getContext())
                                    .load(selectedImageUri)
                                    .into(kyc_level_1_imageview_id_back)

                            arraylist_Uri[1] = selectedImageUri.toString()

                            // Same steps as the front side, filling slot 1 and byteArrayBack.
                            byteArrayBack = readBytes(this@KYCLevel1Activity, selectedImageUri!!)!!
                        }
                    }
                }

            }
            catch (e: Exception) {
                showToast_short("Something went wrong! " + e.localizedMessage)
                Timber.d("Something went wrong! " + e.message)
                Timber.d("ERROR: " + e)
            }

        }
    }

    /**
     * Queries the DATA column for the URI and returns "Not found" when the cursor has no row.
     * Either !! throws if the URI is null or the query returns null.
     */
    private fun getImagePath(context: Context, uri: Uri?): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.contentResolver.query(uri!!, projection, null, null, null)!!
        var result: String? = null
        if (cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(projection[0])
            result = cursor.getString(columnIndex)
        }
        cursor.close()
        return result ?: "Not found"
    }

    /**
     * Reads the whole stream into memory through a buffered wrapper that use closes. The result is
     * null only when openInputStream returns null.
     */
    private fun readBytes(context: Context, uri: Uri): ByteArray? = context.contentResolver.openInputStream(uri)?.buffered()?.use { it.readBytes() }

    /**
     * Decodes the content at a URI that has an authority into a bitmap, stores it in the media
     * store and returns the new URI as text. Returns null when there is no authority or the
     * content cannot be opened, and closes the stream whenever it was opened.
     */
    private fun getImageUrlWithAuthority(context: Context, uri: Uri): String? {
        var inputStream: InputStream? = null
        if (uri.authority != null) {
            try {
                inputStream = context.contentResolver.openInputStream(uri) // context needed
                val bmp = BitmapFactory.decodeStream(inputStream)
                return writeToTempImageAndGetPathUri(context, bmp).toString()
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
        return null
    }

    /**
     * insertImage stores the bitmap in the shared image collection under the title "Title" and
     * returns its content URI as a string, which is parsed back into a Uri.
     */
    private fun writeToTempImageAndGetPathUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null)
        return Uri.parse(path)
    }

    @SuppressLint("InflateParams")
    private fun showDialog_onboarding() {
        // The dialog cannot be cancelled by back or outside taps, so its two buttons are the only
        // way out, each closing it at its end of the page range.
        runOnUiThread {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            val dialogView = layoutInflater.inflate(R.layout.layout_custom_dialog_onboarding, null)

            val layoutCheckboxDontShow = dialogView.findViewById<LinearLayout>(R.id.onboarding_layout_checkbox_doNotShowAgain)
            val layoutCirclePageIndicator = dialogView.findViewById<LinearLayout>(R.id.onboarding_layout_page_indicator)

            val imageviewHeader = dialogView.findViewById<ImageView>(R.id.onboarding_imageview_header)
            val imageviewPageIndicator = dialogView.findViewById<ImageView>(R.id.onboarding_imageview_page_indicator)
            val imageviewCheckboxDontShow = dialogView.findViewById<ImageView>(R.id.onboarding_imageview_checkbox_doNotShowAgain)

            val textviewTitle = dialogView.findViewById<TextView>(R.id.onboarding_textview_title)
            val textviewDesc = dialogView.findViewById<TextView>(R.id.onboarding_textview_description)
            val textviewButton1 = dialogView.findViewById<TextView>(R.id.onboarding_textview_button1)
            val textviewButton2 = dialogView.findViewById<TextView>(R.id.onboarding_textview_button2)

            // The first render sets only page content. Checkbox visibility and button labels keep
            // the layout's defaults until the first page change calls updateOnboardingData.
            textviewTitle.text = onboardingTitleList[mSelectedPage]
            imageviewHeader.setImageResource(onboardingImageList[mSelectedPage])
            textviewDesc.text = onboardingDescList[mSelectedPage]
            imageviewPageIndicator.setImageResource(onboardingPageIndicatorList[mSelectedPage])

            // The choice is saved on each tap rather than on close, so leaving by either button
            // keeps the last state.
            layoutCheckboxDontShow.setOnClickListener {
                isDontShowAgainChecked = !isDontShowAgainChecked

                if(isDontShowAgainChecked) {
                    imageviewCheckboxDontShow.setImageResource(R.drawable.ic_checkbox_checked)
                    preference.save("key_first_time_kyc_lvl1_launch", false)
                }
                else {
                    imageviewCheckboxDontShow.setImageResource(R.drawable.ic_checkbox_unchecked)
                    preference.save("key_first_time_kyc_lvl1_launch", true)
                }
            }

            // On page 0 this button closes the dialog; on later pages it steps back. With two
            // pages, a press on page 1 goes to page 0, and a second press there dismisses.
            textviewButton1.setOnClickListener {
                if(mSelectedPage>0) {
                    mSelectedPage--
                    updateOnboardingData(mSelectedPage, textviewTitle, textviewDesc, imageviewHeader, imageviewPageIndicator, layoutCheckboxDontShow, textviewButton1, textviewButton2)
                }
                else {
                    hideDialog_onboarding()
                }
            }

            // This button advances until the last index, size-1 = 1, and dismisses the dialog
            // there.
            textviewButton2.setOnClickListener {
                if(mSelectedPage<onboardingTitleList.size-1) {
                    mSelectedPage++
                    updateOnboardingData(mSelectedPage, textviewTitle, textviewDesc, imageviewHeader, imageviewPageIndicator, layoutCheckboxDontShow, textviewButton1, textviewButton2)
                }
                else {
                    hideDialog_onboarding()
                }
            }

            dialog.setContentView(dialogView)
            dialogOnboarding = dialog

            imageviewCheckboxDontShow.setImageResource(R.drawable.ic_checkbox_unchecked)
            // Shows a choice made earlier in this instance if the dialog is built again.
            if(isDontShowAgainChecked) {
                imageviewCheckboxDontShow.setImageResource(R.drawable.ic_checkbox_checked)
            }

            layoutCirclePageIndicator.visibility = View.GONE

            if(!isDestroyed && !dialog.isShowing()) { //Do not load dialog when Activity is Destroyed
                dialog.show()
            }
        }
    }

    /**
     * Redraws one page and decides which controls show. Page 1, the last page, shows the checkbox
     * and labels the second button "OK", while page 0 or any other in-range page hides the
     * checkbox and shows "Next". An index at or beyond the title list size resets mSelectedPage to
     * 0 and redraws page 0 with the header hidden. Null views are skipped.
     */
    internal fun updateOnboardingData(selectedPage: Int, textviewTitle: TextView?, textviewDesc: TextView?, imageviewHeader: ImageView?, imageviewPageIndicator: ImageView?, layoutCheckboxDontShow: LinearLayout?, textviewButton1: TextView?, textviewButton2: TextView?) {
        if(selectedPage<onboardingTitleList.size) {
            if (textviewTitle != null) textviewTitle.text = onboardingTitleList[selectedPage]
            if (imageviewHeader != null) imageviewHeader.setImageResource(onboardingImageList[selectedPage])
            if (textviewDesc != null) textviewDesc.text = onboardingDescList[selectedPage]
            if (imageviewPageIndicator != null) imageviewPageIndicator.setImageResource(onboardingPageIndicatorList[selectedPage])

            when(selectedPage) {
                0 -> {
                    imageviewHeader?.visibility = View.VISIBLE
                    layoutCheckboxDontShow?.visibility = View.GONE
                    textviewButton1?.text="Back"
                    textviewButton2?.text="Next"
                }
                1 -> {
                    imageviewHeader?.visibility = View.VISIBLE
                    layoutCheckboxDontShow?.visibility = View.VISIBLE
                    textviewButton1?.text="Back"
                    textviewButton2?.text="OK"
                }
                else -> {
                    imageviewHeader?.visibility = View.VISIBLE
                    layoutCheckboxDontShow?.visibility = View.GONE
                    textviewButton1?.text="Back"
                    textviewButton2?.text="Next"
                }
            }
        }
        else {
            mSelectedPage = 0

            if (textviewTitle != null) textviewTitle.text = onboardingTitleList[mSelectedPage]
            if (imageviewHeader != null) imageviewHeader.setImageResource(onboardingImageList[mSelectedPage])
            if (textviewDesc != null) textviewDesc.text = onboardingDescList[mSelectedPage]
            if (imageviewPageIndicator != null) imageviewPageIndicator.setImageResource(onboardingPageIndicatorList[mSelectedPage])

            imageviewHeader?.visibility = View.GONE
            layoutCheckboxDontShow?.visibility = View.GONE
            textviewButton1?.text="Back"
            textviewButton2?.text="Next"
        }
    }

    /**
     * Dismisses the dialog saved by showDialog_onboarding. Before that dialog exists, the !!
     * throws and the catch only prints the stack trace.
     */
    internal fun hideDialog_onboarding() {
        try {
            dialogOnboarding!!.dismiss()
        }
        catch(e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initToolBar() {
        // Touch is handled by hand. ACTION_DOWN shows the pressed background and returns true so
        // the view keeps receiving the gesture, ACTION_UP restores it and navigates back, and any
        // other action returns false.
        kyc_level_1_toolbar_LinearLayout_left.setOnTouchListener(object: View.OnTouchListener {

            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when(motionEvent.action) {

                    MotionEvent.ACTION_DOWN -> {
                        kyc_level_1_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        kyc_level_1_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }

                return false
            }
        })
    }

    /**
     * In the review pass, finishing reveals the entry form beneath it with its values intact. From
     * the entry form, the level-up screen is started before finishing, so the user lands there.
     */
    internal fun initPreviousActivity() {
        when(prevPage) {
            "2" -> {
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
            else -> {
                val intent = Intent(getContext(), KYCLevelUpActivity::class.java)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
        }
    }

    /**
     * Returns true unless the value is null or its text form is "", "{}" or "null". For example, a
     * Gson JsonNull prints as "null" and counts as absent, while "0" counts as present.
     */
    private fun isResponseKeyNonNull(value: Any?) : Boolean {
        return value != null && value!!.toString() != "" && value!!.toString() != "{}" && value!!.toString() != "null"
    }

    /**
     * Logs the throwable with its stack trace at error level.
     */
    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /**
     * Cancelling the job stops coroutines in this scope, and disposing the subscription stops this
     * finished instance from handling further RxBus events.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()

        if(null!= disposable) {
            if (!disposable!!.isDisposed) disposable!!.dispose()
        }
    }


    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * The tags match the strings passed to showDialog_APIError in initAPICreateLevel1, and an
     * empty or unknown tag does nothing. "tag_load_level_up_page" repeats what a successful submit
     * does, closing both passes of this form through event 2040.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when(requestTag) {
            "tag_load_previous_page" -> {
                initPreviousActivity()
            }
            "tag_load_level_up_page" -> {
                val intent = Intent(getContext(), KYCLevelUpActivity::class.java)
                startActivity(intent)
                RxBus.publish(RxEvent.EventMainActivity(2040, this@KYCLevel1Activity))
            }

        }
    }

    /**
     * Back is handled on key release and consumed, so it follows the same route as the toolbar's
     * back area instead of the default finish.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?) : Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
