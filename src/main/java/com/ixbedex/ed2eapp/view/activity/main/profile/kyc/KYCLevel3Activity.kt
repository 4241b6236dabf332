/*
 * Runs the third KYC step in two modes chosen by the "key_prev_page" extra: an upload mode where
 * the user attaches a passport image and a utility bill image, and a review mode ("2") that shows
 * those images again and posts them to the server. In upload mode each button walks through
 * read-storage and camera permission checks, a camera-or-gallery chooser, the image cropper and a
 * 3 MB size check, then saves the cropped Uri in a preference key that onActivityResult reads back
 * into the image view, the byte array and arraylist_Uri. Submit in upload mode starts a second
 * instance of this activity in review mode, passing both Uri strings as JSON in the "data" extra.
 * The review instance reloads the bytes from those Uris and uploads them. On success it clears the
 * stored Uris and publishes RxBus tag 2039, which the listener in every live instance answers by
 * finishing.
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
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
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
import com.google.gson.JsonElement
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import kotlin.coroutines.CoroutineContext

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/*
* KYC LEVEL 3 */

class KYCLevel3Activity : BaseActivity(), CoroutineScope {
    //Coroutine implementation vars
    private lateinit var job: Job
    /**
     * Coroutines started from this scope run on the main thread and are cancelled together when
     * onDestroy cancels job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private lateinit var apiInterface: ApiInterface
    /**
     * Holds the RxBus subscription made in initListener so that onDestroy can dispose it.
     */
    private var disposable: Disposable? = null

    //Initiating other vars
    lateinit var preference: AppPreference
    /**
     * "2" selects review mode; every other value, including "1" (which can trigger onboarding) and
     * "" (no extras), selects upload mode.
     */
    private var prevPage = ""
    /**
     * In review mode this is a JSON object text with "passport" and "utility_bill" Uri strings; an
     * empty string means nothing to preload.
     */
    private var data = ""
    var dialogOnboarding: Dialog? = null
    /**
     * Raw bytes of the chosen passport image, or null when none is attached; submit in upload mode
     * refuses to continue while this is null.
     */
    var byteArrayFront: ByteArray? = null
    /**
     * Raw bytes of the chosen utility bill image, null when none is attached, checked after
     * byteArrayFront on submit.
     */
    var byteArrayBack: ByteArray? = null

    //Base
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_level_3)

        //Initialize coroutine
        job = Job()
        //Initialize API
        apiInterface = ApiInterface()
        //Initiating shared pref
        preference = AppPreference.getInstance(this@KYCLevel3Activity)

        // initData must run first, because initGUI and initGUILevel3Page read the prevPage and
        // data it fills in.
        initData() //Intializing object response
        initToolBar() //Init tool bar
        initListener() //Init RxBus listener
        initGUI() //Initializing GUI
    }

    private fun initData(){
        val extras = intent.extras
        // Without extras, both fields become empty, so the screen opens in upload mode with no
        // images.
        if(extras == null) {
            prevPage = ""
            data = ""
        } else {
            // A missing key gives the text "null" rather than "", because toString on a null
            // String? returns "null".
            prevPage = extras.getString("key_prev_page").toString()
            data = extras.getString("data").toString()
        }
    }

//region Listerner
    private fun initListener(){
        Timber.d("initListener")
        // Each instance subscribes separately, so when the review instance sits on top of the
        // upload instance, one published event reaches both.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java)
            .subscribe { activity ->
                Timber.d("RxBus Listener %s", activity)
                intentActivity(activity.tag, activity.value)
            }
        Timber.d("DISPOSABLE: %s", disposable)
    }

    private fun intentActivity(tag: Int, value:Any){
        Timber.d("intentActivity " + value)

        when(tag){
            // Tag 2039 finishes this screen with a slide animation. Any other tag is logged and
            // ignored.
            2039 -> {
                this@KYCLevel3Activity.finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }
    }
//endregion

//region onBoarding
    private val onboardingTitleList = arrayOf("Level III",
        "Level III")
    /**
     * The title, image and description arrays are indexed by onboarding page and have two entries
     * each.
     */
    private val onboardingImageList = arrayOf(R.drawable.ic_kyc_level_up,
        R.drawable.ic_kyc_prepare_documents)
    /**
     * Only the array reference is fixed, so the dialog runnable can replace element 0 with limits
     * read from preferences.
     */
    val onboardingDescList = arrayOf("Increase your daily limits up to N5,000,000 and account balance limit to Unlimited when you submit a Passport and Utility Bill",
        "Please prepare the necessary documents needed for verification")
    /**
     * Has three indicators, but updateOnboardingData only indexes pages below
     * onboardingTitleList.size (2), so only the first two are shown.
     */
    private val onboardingPageIndicatorList = arrayOf(R.drawable.ic_page_dot_1,
        R.drawable.ic_page_dot_2,
        R.drawable.ic_page_dot_3)
    /**
     * Tracks the "don't show again" checkbox and is reset to false each time the dialog is built.
     * mSelectedPage is the page currently shown.
     */
    var isDontShowAgainChecked = false
    var mSelectedPage = 0
    //endregion

    //region GUI
    private fun initGUI(){
        //Showing the OnBoarding Notification
        val isFirstTimeLaunchLvl3 = preference.getBoolean("key_first_time_kyc_lvl3_launch", true)
        // The onboarding appears only when arriving with prevPage "1" and the preference flag has
        // never been set to false (it defaults to true).
        if(prevPage == "1" && isFirstTimeLaunchLvl3){
            showDialog_onboarding()
        }
        //Resetting image_uri list
        arraylist_Uri.clear()
        var data_String:MutableList<String> = emptyArray<String>().toList().toMutableList()
        for (i in 0..1) {
            data_String.add("")
        }
        arraylist_Uri.addAll(data_String)
        //Initializing Next and Previous Page GUI
        initGUILevel3Page()

        //Determine if a button is clicked
        findViewById<Button>(R.id.kyc_level_3_button_upload_passport).setOnClickListener(PassportUploadListener())
        // Both upload buttons either remove the current image or start picking one, depending on
        // their current text.
        findViewById<Button>(R.id.kyc_level_3_button_upload_utility_bill).setOnClickListener(UtilityBillUploadListener())
        findViewById<Button>(R.id.kyc_level_3_button_submit).setOnClickListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View) {
                // In review mode the bytes loaded by initGUILevel3Page are uploaded. In upload
                // mode both images are validated first.
                when(prevPage) {
                    "2" -> {
                        // Uses the bytes read from the Uris in the "data" extra, so both documents
                        // must have been passed for the upload to start.
                        initAPICreateLevel3(preference.getString("user_id"), byteArrayFront!!, byteArrayBack!!)
                    }
                    else -> {
                        // The passport is checked first, so when both images are missing only the
                        // ED209 dialog appears.
                        if (byteArrayFront == null) {
                            showDialog_APIError("", "", true, "ED209", "", "OK")
                        } else if(byteArrayBack == null) {
                            showDialog_APIError("", "", true, "ED213", "", "OK")
                        } else {
                            //Setting confirmation page
                            initConfirmationPage()
                        }
                    }
                }
            }
        })
    }
        /**
         * Switches the layout between review mode (read-only labels, upload sections hidden,
         * Confirm button) and upload mode, then preloads any images named in data.
         */
        private fun initGUILevel3Page(){
            when(prevPage){
                "2" -> {
                    // runOnUiThread runs the block at once when called on the main thread, as it
                    // is from onCreate, so the views are updated before the image loading below.
                    this@KYCLevel3Activity.runOnUiThread(java.lang.Runnable {
                        findViewById<TextView>(R.id.kyc_level_3_textview_review_details).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.kyc_level_3_layout_passport).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.kyc_level_3_layout_utility_bill).visibility = View.GONE
                        findViewById<Button>(R.id.kyc_level_3_button_submit).text = resources.getString(R.string.button_confirm)
                        findViewById<TextView>(R.id.kyc_level_3_textview_upload_passport).text = "Uploaded Passport"
                        findViewById<TextView>(R.id.kyc_level_3_textview_upload_utility_bill).text = "Uploaded Utility Bill"
                        findViewById<TextView>(R.id.kyc_level_3_textview_passport_asterisk).visibility = View.GONE
                        findViewById<TextView>(R.id.kyc_level_3_textview_utility_bill_asterisk).visibility = View.GONE
                    })
                }
                else -> {
                    this@KYCLevel3Activity.runOnUiThread(java.lang.Runnable {
                        findViewById<TextView>(R.id.kyc_level_3_textview_review_details).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.kyc_level_3_layout_passport).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.kyc_level_3_layout_utility_bill).visibility = View.VISIBLE
                        findViewById<Button>(R.id.kyc_level_3_button_submit).setText(resources.getString(R.string.button_submit))
                        findViewById<TextView>(R.id.kyc_level_3_textview_upload_passport).text = "Upload Passport"
                        findViewById<TextView>(R.id.kyc_level_3_textview_upload_utility_bill).text = "Upload Utility Bill"
                        findViewById<TextView>(R.id.kyc_level_3_textview_passport_asterisk).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.kyc_level_3_textview_utility_bill_asterisk).visibility = View.VISIBLE
                    })
                }
            }
            // An empty data string clears both previews. This is the normal case in upload mode.
            if (data == "") {
                findViewById<ImageView>(R.id.kyc_level_3_imageview_passport).setImageURI(null)
                findViewById<ImageView>(R.id.kyc_level_3_imageview_utility_bill).setImageURI(null)
            } else {
                //Determining the passed data object keys
                val data_element = JsonParser().parse(data)
                val data_object = data_element.asJsonObject
                val data_object_passport_element = data_object.get("passport")
                val data_object_passport = data_object_passport_element.asString
                val data_object_utility_bill_element = data_object.get("utility_bill")
                val data_object_utility_bill = data_object_utility_bill_element.asString

                // A non-empty value is turned back into a Uri, previewed with Glide, read fully
                // into bytes for the upload, and stored in slot 0, so that list, bytes and preview
                // agree.
                if(data_object_passport != ""){
                    val passport = Uri.parse(data_object_passport)
                    Glide.with(getContext()).load(passport).into(findViewById<ImageView>(R.id.kyc_level_3_imageview_passport))
                    // readBytes returns null when the resolver gives no stream, and the !! turns
                    // that into an exception.
                    byteArrayFront = readBytes(this, passport)!!
                    arraylist_Uri.set(0, passport.toString())
                } else {
                    findViewById<ImageView>(R.id.kyc_level_3_imageview_passport).setImageURI(null)
                }
                if(data_object_utility_bill != ""){
                    val utility_bill = Uri.parse(data_object_utility_bill)
                    Glide.with(getContext()).load(utility_bill).into(findViewById<ImageView>(R.id.kyc_level_3_imageview_utility_bill))
                    byteArrayBack = readBytes(this, utility_bill)!!
                    arraylist_Uri.set(1, utility_bill.toString())
                } else {
                    findViewById<ImageView>(R.id.kyc_level_3_imageview_utility_bill).setImageURI(null)
                }
            }
        }
    /**
     * Two-slot list of Uri strings (0 passport, 1 utility bill) where "" marks an empty slot. It
     * is a property initializer, so it already exists when onCreate runs initGUI.
     */
    private var arraylist_Uri = ArrayList<Any>()
    //endregion

//region API
    private fun initAPICreateLevel3(userID: String, passport: ByteArray, utilityBill: ByteArray) {
        showProgress()
        val url = "/api/customer/kyc/level-3"
        // The customer id is sent as the text "customer_id:" followed by the id, for example
        // "customer_id:42".
        val params = "customer_id:" + userID
        val postParam: MutableMap<String, ByteArray> = mutableMapOf(
            "passport" to passport,
            "utility_bill" to utilityBill
        )
        val accessToken = preference.getString("access_code")
        apiInterface.parseAPIUpload(accessToken, preference.getString("key_base_url") + url, params, postParam, {
            //Response Handler
            hideProgress()
            Timber.d("URL: %s", url)
            Timber.d("PARAMS: " + params + " " + postParam)
            Timber.d("RESPONSE: " + it)
            // Lenient mode lets Gson accept response text that is not strictly valid JSON. The
            // body must still parse to an object with a string "status".
            val reader = JsonReader(StringReader(it))
            reader.setLenient(true)
            val data_element = JsonParser().parse(reader)
            val data_object = data_element.asJsonObject
            val data_object_status_element = data_object.get("status")
            val data_object_status = data_object_status_element.asString

            // On success both stored Uri preferences are cleared so the next visit starts empty.
            // The success screen is opened, and tag 2039 finishes this review screen and the
            // upload screen beneath it.
            if (data_object_status == "success") {
                resetUploadedImages(0)
                val intent = Intent(getContext(), KYCSuccessActivity::class.java)
                intent.putExtra("data", "Level III Verification")
                startActivity(intent)
                RxBus.publish(RxEvent.EventMainActivity(2039, this))
            } else {
                // On any other status the server's "message" and "title" are shown; both must be
                // present as strings or the asString calls throw.
                val data_object_message_element = data_object.get("message")
                val data_object_message = data_object_message_element.asString
                val data_object_title_element = data_object.get("title")
                val data_object_title = data_object_title_element.asString
                showDialog_APIError("", "", true, data_object_message, data_object_title, "", "OK")
            }
        }, {
            //Response Handler Error
            hideProgress()
            Timber.d("RESPONSE (ERROR): " + it)
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }
//endregion

    private fun initConfirmationPage(){
        // Copies both slots into the JSON object, which becomes text of the form
        // {"passport":"<uri>","utility_bill":"<uri>"} for the review instance to parse in
        // initGUILevel3Page.
        filledUpInputData.put("passport", arraylist_Uri[0].toString())
        filledUpInputData.put("utility_bill", arraylist_Uri[1].toString())
        Timber.d("filledUpInputData: $filledUpInputData")
        //Redirecting to Level 3 Verification Activity
        val intent = Intent(getContext(), KYCLevel3Activity::class.java)
        // Plain assignment replaces all intent flags with this one flag.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra("key_prev_page", "2")
        intent.putExtra("data",  filledUpInputData.toString())
        // This instance is not finished, so finishing the review screen returns the user to this
        // upload page with its images intact.
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left) //Activity Transition Animation
    }

//region Photo Picker

    //Read Permission
    fun requestReadPermission(uploadButton: Int){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            Timber.d("requestReadPermission() - Request Permission")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
        } else {
            Timber.d("requestReadPermission() - Request Granted")
            requestCameraPermission(uploadButton)
        }
    }
        /**
         * Permission request codes are a separate channel from activity request codes, so sharing
         * the value 9 with GALLERY_REQUEST_1 causes no clash.
         */
        private val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9
    //Camera Permission
    private fun requestCameraPermission(uploadButton: Int){
        // When camera permission is already granted the chooser opens at once. Otherwise
        // onRequestPermissionsResult continues with selectedUploadBtn.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            Timber.d("requestCameraPermission() - Request Permission")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_REQUEST_CAMERA)
        } else {
            Timber.d("requestCameraPermission() - Request Granted")
            getImageFromGallery(uploadButton)
        }
    }
        private val MY_PERMISSIONS_REQUEST_CAMERA = 10
    //Catcher
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> {
                // An empty grantResults, which the platform returns when the request is
                // interrupted, is handled like a denial.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Timber.d("requestReadPermission() - Request Granted")
                    // The button number is not carried through the permission request, so a grant
                    // resumes the flow with the button stored in selectedUploadBtn.
                    requestCameraPermission(selectedUploadBtn)
                } else {
                    Timber.d("requestReadPermission() - Request Denied")
                    showToast_short("Permission Denied. Please try again.")
                }
                return
            }
            MY_PERMISSIONS_REQUEST_CAMERA -> {
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Timber.d("requestCameraPermission() - Request Granted")
                    // Opens the chooser for whichever slot the tapped listener stored in
                    // selectedUploadBtn before the request.
                    getImageFromGallery(selectedUploadBtn)
                } else {
                    Timber.d("requestCameraPermission() - Request Denied")
                    showToast_short("Permission Denied. Please try again.")
                }
                return
            }
            else -> {
                // Codes this screen did not request are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    //Request codes for photo picking
    private val GALLERY_REQUEST_1 = 0x09
    private val CAMERA_REQUEST_1 = 0x0A
    private val IMAGE_CROPPER_1 = 0x0B
    private val GALLERY_REQUEST_2 = 0x0C
    private val CAMERA_REQUEST_2 = 0x0D
    private val IMAGE_CROPPER_2 = 0x0E
    /**
     * Busy flags that make the upload listeners ignore repeat taps while a pick is running. They
     * are set when a chooser option is picked and cleared in onActivityResult or on removal.
     */
    internal var isFirstUploadClicked = false
    internal var isSecondUploadClicked = false
    /**
     * 1 is the passport and 2 the utility bill. The listeners set it before the permission chain
     * because the permission callback cannot receive the slot any other way.
     */
    internal var selectedUploadBtn = 1
    //Create Temp File for Camera Photo Capture
    var mPhotoFile: File? = null
    /**
     * Holds the two Uri strings collected by initConfirmationPage.
     */
    private var filledUpInputData = JSONObject("{}")
    /**
     * Creates an empty, uniquely named file for the camera to write into. The name is "JPEG_" plus
     * a 14-digit yyyyMMddHHmmss stamp plus "_", and createTempFile then adds random digits and
     * ".jpg".
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        // Create an image file name
        val imageFileName = "JPEG_" + timeStamp + "_"
        // getExternalFilesDir can return null, and createTempFile then falls back to the default
        // temporary directory.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir      /* directory */
                                  )
    }
    /**
     * Shows a two-option dialog. Each option marks the slot busy and then starts the camera or a
     * gallery picker with that slot's request code.
     */
    private fun getImageFromGallery(uploadButton: Int){
        val options = arrayOf<CharSequence>("Take a Photo", "Pick from Gallery")
        val alertDialog = AlertDialog.Builder(this@KYCLevel3Activity)
        alertDialog.setTitle("Upload Photo")
        alertDialog.setItems(options) { dialog, item ->
            when (options[item]) {
                "Take a Photo" -> {
                    // The first slot is marked busy when either selectedUploadBtn or the argument
                    // is 1. Otherwise the second slot is marked.
                    if (selectedUploadBtn == 1 || uploadButton == 1){
                        isFirstUploadClicked = true
                    } else {
                        isSecondUploadClicked = true
                    }
                    // When no camera app resolves the intent, or the temp file cannot be created,
                    // the busy flag is cleared again so the button can be tapped once more.
                    val takePicture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // Ensure that there's a camera activity to handle the intent
                    if (takePicture.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }

                        Timber.d("photoFile: $photoFile")

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The camera app receives a content Uri from the FileProvider, whose
                            // authority must match the provider declared in the manifest. A file
                            // Uri of the same file is saved in preferences for the cropper step.
                            val photoURI: Uri = FileProvider.getUriForFile(
                                this,
                                "com.ixbedex.ed2eapp.provider",
                                photoFile
                                                                       )
                            Timber.d("photoURI: $photoURI")

                            mPhotoFile = photoFile
                            val selectedImage: Uri = Uri.fromFile(mPhotoFile!!)
                            preference.putString("key_temp_camera_request_photo_file", selectedImage.toString())
                            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            // Values other than 1 and 2 launch nothing.
                            when(uploadButton) {
                                1 -> {
                                    startActivityForResult(takePicture, CAMERA_REQUEST_1)
                                }
                                2 -> {
                                    startActivityForResult(takePicture, CAMERA_REQUEST_2)
                                }
                            }
                        } else {
                            if (selectedUploadBtn == 1 || uploadButton == 1) isFirstUploadClicked = false else isSecondUploadClicked = false
                        }
                    } else {
                        if (selectedUploadBtn == 1 || uploadButton == 1) isFirstUploadClicked = false else isSecondUploadClicked = false
                    }
                }
                "Pick from Gallery" -> {
                    if (selectedUploadBtn == 1 || uploadButton == 1){
                        isFirstUploadClicked = true
                    } else {
                        isSecondUploadClicked = true
                    }
                    val intent =  Intent()
                    intent.type = "image/*"
                    intent.action = Intent.ACTION_GET_CONTENT
                    when(uploadButton) {
                        1 -> {
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST_1)
                        }
                        2 -> {
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST_2)
                        }
                    }
                }
            }
        }
        val alert = alertDialog.create()
        // The dialog can be dismissed without choosing, in which case no busy flag is set.
        alert.setCancelable(true)
        alert.show()
    }
    /**
     * Runs a pipeline: a gallery or camera result goes to the cropper, and a cropper result is
     * size-checked and saved to a preference. Then, after every result of any kind, both stored
     * Uris are re-read into the previews, bytes and list slots.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int,  data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //Hide dialog after file requesting
        //LEVEL 3
        this.hideDialog_onboarding()

        // The busy flag of the selected slot is cleared on every result, including cancellations,
        // so the button works again.
        if (selectedUploadBtn == 1){
            isFirstUploadClicked = false
        } else {
            isSecondUploadClicked = false
        }

        Timber.d("requestCode: $requestCode | resultCode: $resultCode | data: $data")

        // A gallery pick is sent to the cropper with the matching cropper code, for example
        // GALLERY_REQUEST_2 leads to IMAGE_CROPPER_2.
        if ((requestCode == GALLERY_REQUEST_1 || requestCode == GALLERY_REQUEST_2) && resultCode == Activity.RESULT_OK && data != null) {
            val selectedImageUri: Uri? = data.data
            // launch crop activity
            var intent = CropImage.activity(selectedImageUri)
                .getIntent(getContext())
            when(requestCode) {
                GALLERY_REQUEST_1 -> {
                    startActivityForResult(intent, IMAGE_CROPPER_1)
                }
                GALLERY_REQUEST_2 -> {
                    startActivityForResult(intent, IMAGE_CROPPER_2)
                }
            }
        } else if ((requestCode == CAMERA_REQUEST_1 || requestCode == CAMERA_REQUEST_2) && (resultCode == Activity.RESULT_OK || resultCode != Activity.RESULT_CANCELED)) {
            val selectedImageUri = Uri.parse(preference.getString("key_temp_camera_request_photo_file", ""))
            val selectedImageUri_path = selectedImageUri.path
            // launch crop activity
            val selectedImageUri_file = File(selectedImageUri_path)
            var intent = CropImage.activity(Uri.fromFile(selectedImageUri_file))
                .getIntent(getContext())
            when(requestCode) {
                CAMERA_REQUEST_1 -> {
                    startActivityForResult(intent, IMAGE_CROPPER_1)
                }
                CAMERA_REQUEST_2 -> {
                    startActivityForResult(intent, IMAGE_CROPPER_2)
                }
            }
        } else if ((requestCode == IMAGE_CROPPER_1 || requestCode == IMAGE_CROPPER_2) && resultCode == Activity.RESULT_OK && data != null) {
            // The cropper's result Uri points at the cropped image. data.toString() below is only
            // logged.
            val result = CropImage.getActivityResult(data)
            val selectedImageUri = result.uri
            val selectedImageUri_string = data.toString()

            Timber.d("selectedImageUri_string: $selectedImageUri_string")

            // Use ImageFilePath util to get Actual path from Uri
            val image_path = ImageFilePath.getPath(getContext(), selectedImageUri)
            Timber.d("IMAGE: Path 1 - $image_path")

            try {
                val file: File = File(image_path)
                Timber.d("File - " + file + " | " + file.getName() + " | "+ file.absolutePath)
                // Size is computed in binary megabytes. For example, 3,670,016 bytes is 3584 KB
                // and 3.5 MB, which is over 3, so ED199 is shown and nothing is stored. 3,145,728
                // bytes is exactly 3.0 and is accepted.
                val file_size_bytes: Float = file.length().toFloat()
                val file_size_kilobytes: Float = file_size_bytes / 1024
                val file_size_megabytes: Float = file_size_kilobytes / 1024
                Timber.d("IMAGE: Size - " + file_size_bytes + " B" + " / " + file_size_kilobytes + " KB" + " / " + file_size_megabytes + " MB")

                val MAX_SIZE_MB = 3
                if (file_size_megabytes > MAX_SIZE_MB) {
                    showDialog_APIError("", "", true, "ED199", "", "OK")
                } else {
                    //Display the selected image on UI
                    when(requestCode) {
                        // The cropper code selects the preview, and reloadUploadedImages uses that
                        // view to decide which preference key receives the Uri.
                        IMAGE_CROPPER_1 -> {
                            this.reloadUploadedImages(findViewById<ImageView>(R.id.kyc_level_3_imageview_passport),selectedImageUri )
                        }
                        IMAGE_CROPPER_2 -> {
                            this.reloadUploadedImages(findViewById<ImageView>(R.id.kyc_level_3_imageview_utility_bill),selectedImageUri )
                        }
                    }
                }
            } catch (e: Exception) {
                showToast_short("Something went wrong! " + e.localizedMessage)
                Timber.d("Something went wrong! " + e.localizedMessage)
            }
        }

        // Runs after every result, including unrelated codes and cancellations, so the preview
        // always matches the stored passport Uri. If the Uri cannot be read, the preference, bytes
        // and list slot are cleared together.
        if (preference.getString("key_temp_image_upload_uri_1", "") != null && preference.getString("key_temp_image_upload_uri_1", "") != "") {
            this@KYCLevel3Activity.runOnUiThread(java.lang.Runnable {
                val uri: Uri = Uri.parse(preference.getString("key_temp_image_upload_uri_1", ""))
                // Both an exception and a null stream count as unreadable.
                val bytes = try { readBytes(this, uri) } catch (e: Exception) { null }
                if (bytes == null) {
                    resetUploadedImages(1)
                    byteArrayFront = null
                    arraylist_Uri.set(0, "")
                    return@Runnable
                }
                arraylist_Uri.set(0, uri.toString())
                byteArrayFront = bytes
                Glide.with(getContext()).load(uri).into(findViewById<ImageView>(R.id.kyc_level_3_imageview_passport))
                // The button text becomes button_remove, which PassportUploadListener compares
                // against to choose removal over picking.
                findViewById<Button>(R.id.kyc_level_3_button_upload_passport).text = resources.getString(R.string.button_remove)
                findViewById<Button>(R.id.kyc_level_3_button_upload_passport).setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)
            })
        }
        // Same refresh for the utility bill slot, using key 2, byteArrayBack and list slot 1.
        if (preference.getString("key_temp_image_upload_uri_2", "") != null && preference.getString("key_temp_image_upload_uri_2", "") != "") {
            this@KYCLevel3Activity.runOnUiThread(java.lang.Runnable {
                val uri: Uri = Uri.parse(preference.getString("key_temp_image_upload_uri_2", ""))
                val bytes = try { readBytes(this, uri) } catch (e: Exception) { null }
                if (bytes == null) {
                    resetUploadedImages(2)
                    byteArrayBack = null
                    arraylist_Uri.set(1, "")
                    return@Runnable
                }
                arraylist_Uri.set(1, uri.toString())
                byteArrayBack = bytes
                Glide.with(getContext()).load(uri).into(findViewById<ImageView>(R.id.kyc_level_3_imageview_utility_bill))
                findViewById<Button>(R.id.kyc_level_3_button_upload_utility_bill).text = resources.getString(R.string.button_remove)
                findViewById<Button>(R.id.kyc_level_3_button_upload_utility_bill).setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)
            })
        }
    }
        //Reload Uploaded Images(2)
        private fun reloadUploadedImages(imageView: ImageView, imageUri: Uri) {
            Timber.d("reloadUploadedImages() $imageView"+" || "+imageUri)

            // The preview is matched by object identity against the views looked up by id. A view
            // that matches neither stores nothing but still triggers the refresh.
            if (imageView == findViewById<ImageView>(R.id.kyc_level_3_imageview_passport)) {
                preference.putString("key_temp_image_upload_uri_1", imageUri.toString())
            } else if(imageView == findViewById<ImageView>(R.id.kyc_level_3_imageview_utility_bill)) {
                preference.putString("key_temp_image_upload_uri_2", imageUri.toString())
            }

            Timber.d("key_temp_image_upload_uri_1: ${preference.getString("key_temp_image_upload_uri_1", "")}")
            Timber.d("key_temp_image_upload_uri_2: ${preference.getString("key_temp_image_upload_uri_2", "")}")

            if (preference.getString("key_temp_image_upload_uri_1", "") != null && preference.getString("key_temp_image_upload_uri_1", "") != "") {
                this@KYCLevel3Activity.runOnUiThread(java.lang.Runnable {
                    val uri: Uri = Uri.parse(preference.getString("key_temp_image_upload_uri_1", ""))
                    arraylist_Uri.set(0, uri.toString())
                    byteArrayFront = readBytes(this, uri)!!
                    Glide.with(getContext()).load(uri).into(findViewById<ImageView>(R.id.kyc_level_3_imageview_passport))
                    findViewById<Button>(R.id.kyc_level_3_button_upload_passport).text = resources.getString(R.string.button_remove)
                    findViewById<Button>(R.id.kyc_level_3_button_upload_passport).setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)
                })
            }
            if (preference.getString("key_temp_image_upload_uri_2", "") != null && preference.getString("key_temp_image_upload_uri_2", "") != "") {
                this@KYCLevel3Activity.runOnUiThread(java.lang.Runnable {
                    val uri: Uri = Uri.parse(preference.getString("key_temp_image_upload_uri_2", ""))
                    arraylist_Uri.set(1, uri.toString())
                    byteArrayBack = readBytes(this, uri)!!
                    Glide.with(getContext()).load(uri).into(findViewById<ImageView>(R.id.kyc_level_3_imageview_utility_bill))
                    findViewById<Button>(R.id.kyc_level_3_button_upload_utility_bill).text = resources.getString(R.string.button_remove)
                    findViewById<Button>(R.id.kyc_level_3_button_upload_utility_bill).setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)
                })
            }
        }
        //Reset Uploaded Images(3)
        internal fun resetUploadedImages(resetCode: Int) {
            Timber.d("resetUploadedImages() $resetCode")

            when(resetCode){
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

    /**
     * Looks up the media store DATA column for the Uri and returns the first row's value, or "Not
     * found" when there is no row or the value is null.
     */
    private fun getImagePath(context: Context, uri: Uri?): String? {
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        var cursor = context.contentResolver.query(uri!!, projection, null, null, null)!!
        var columnIndex: Int
        var result: String? = null
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndexOrThrow(projection[0])
                result = cursor.getString(columnIndex)
            }
            cursor.close()
        }
        if (result == null) {
            result = "Not found"
        }
        return result
    }

    /**
     * Reads the whole content into memory, and use closes the stream afterwards. The result is
     * null only when openInputStream returns null; resolver exceptions such as
     * FileNotFoundException reach the caller.
     */
    private fun readBytes(context: Context, uri: Uri): ByteArray? {
        return context.contentResolver.openInputStream(uri)?.buffered()?.use { it.readBytes() }
    }

    //Decodes the image behind the Uri and saves it to the media store, returning the new Uri as a string
    private fun getImageUrlWithAuthority(context: Context, uri: Uri): String? {
        // Returns null when the Uri has no authority or opening it throws FileNotFoundException.
        // The stream is closed in finally either way.
        var inputStream: InputStream? = null
        if (uri.authority != null) {
            try {
                inputStream = context.contentResolver.openInputStream(uri)
                val bmp = BitmapFactory.decodeStream(inputStream)
                return writeToTempImageAndGetPathUri(context, bmp).toString()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * Inserts the bitmap into the shared image collection under the title "Title" and returns the
     * Uri it was given. A null result from insertImage fails at the assignment to the non-null
     * String.
     */
    private fun writeToTempImageAndGetPathUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

        val path: String = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }
//endregion

//region OnBoarding Dialog
    private fun showDialog_onboarding(){
        // The dialog is built inside a Runnable so all of its construction happens on the main
        // thread.
        this.runOnUiThread(OnboardingDialogRunnable())
    }
    /**
     * Updates the onboarding dialog views for the selected page
     * */
    fun updateOnboardingData(selectedPage: Int, textviewTitle: TextView?, textviewDesc: TextView?, imageviewHeader: ImageView?, imageviewPageIndicator: ImageView?, layoutCheckboxDontShow: LinearLayout?, textviewButton1: TextView?, textviewButton2: TextView?){
        if(selectedPage < onboardingTitleList.size) {
            textviewTitle?.text = onboardingTitleList[selectedPage]
            imageviewHeader?.setImageResource(onboardingImageList[selectedPage])
            textviewDesc?.text = onboardingDescList[selectedPage]
            imageviewPageIndicator?.setImageResource(onboardingPageIndicatorList[selectedPage])
            when(selectedPage) {
                0 -> {
                    imageviewHeader?.visibility = View.VISIBLE
                    layoutCheckboxDontShow?.visibility = View.GONE
                    textviewButton1?.text = "Back"
                    textviewButton2?.text = "Next"
                }
                1 -> {
                    imageviewHeader?.visibility = View.VISIBLE
                    layoutCheckboxDontShow?.visibility = View.VISIBLE
                    textviewButton1?.text = "Back"
                    textviewButton2?.text = "OK"
                }
                else -> {
                    imageviewHeader?.visibility = View.VISIBLE
                    layoutCheckboxDontShow?.visibility = View.GONE
                    textviewButton1?.text = "Back"
                    textviewButton2?.text = "Next"
                }
            }
        } else {
            //Resetting the selectedPage property
            mSelectedPage = 0
            textviewTitle?.text = onboardingTitleList[mSelectedPage]
            imageviewHeader?.setImageResource(onboardingImageList[mSelectedPage])
            textviewDesc?.text = onboardingDescList[mSelectedPage]
            imageviewPageIndicator?.setImageResource(onboardingPageIndicatorList[mSelectedPage])
            imageviewHeader?.visibility = View.GONE
            layoutCheckboxDontShow?.visibility = View.GONE
            textviewButton1?.text = "Back"
            textviewButton2?.text = "Next"
        }
    }
    /**
     * Dismisses the onboarding dialog
     * */
    internal fun hideDialog_onboarding() {
        try {
            dialogOnboarding!!.dismiss()
        } catch (e:Exception){
            e.printStackTrace()
        }
    }
//endregion

    //region Tool Bar Method's
    private fun initToolBar() {
        //Init tool bar
        findViewById<LinearLayout>(R.id.kyc_level_3_toolbar_LinearLayout_left).setOnTouchListener(object: View.OnTouchListener{
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                val action: Int = event.getAction()
                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.kyc_level_3_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.kyc_level_3_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * In review mode finishing reveals the upload instance underneath. In upload mode the level
     * picker is started first and this screen then finishes.
     */
    internal fun initPreviousActivity() {
        when(prevPage){
            "2" -> {
                this@KYCLevel3Activity.finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right) //Activity Transition Animation
            } else -> {
                startActivity(Intent(getContext(), KYCLevelUpActivity::class.java))
                this@KYCLevel3Activity.finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right) //Activity Transition Animation
            }
        }
    }
    //endregion

//region Helper's
    private fun isResponseKeyNonNull(value: Any?): Boolean {
        // Returns false for null and for values whose text is "", "{}" or "null". For example, a
        // Gson JsonNull prints "null" and so counts as absent.
        return !((value == null) || (value.toString() == "") || (value.toString() == "{}") || (value.toString() == "null"))
    }
//endregion

    //Handle error
    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /**
     * Disposing the subscription stops a finished instance from reacting to later RxBus events.
     */
    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy()")
        job.cancel()
        //Dispose the RxBus subscription when the activity is destroyed
        disposable?.let { disposable ->
            if(!disposable.isDisposed){
                disposable.dispose()
            }
        }
    }

    override fun onDialogDismiss(
        requestTag: String?,
        input_data: String?
    ) {
        // Only the "tag_load_previous_page" tag navigates back. Other tags are ignored.
        when (requestTag) {
            "tag_load_previous_page" -> {
                this@KYCLevel3Activity.initPreviousActivity()
            }
        }
    }
    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }
    /**
     * Back is handled on key release and always consumed, so it follows the same mode-dependent
     * path as the toolbar arrow.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else ->
                super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Builds a fresh onboarding dialog each time it runs, dismissing any earlier one first, and
     * wires its buttons to page through updateOnboardingData.
     */
    inner class OnboardingDialogRunnable : Runnable {

        override fun run() {

            if(dialogOnboarding!=null){
                hideDialog_onboarding()
            }

            dialogOnboarding = Dialog(this@KYCLevel3Activity, R.style.DialogTheme)
            dialogOnboarding!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialogOnboarding!!.window != null) {
                dialogOnboarding!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            //layout stuff, set click listeners etc
            dialogOnboarding!!.setContentView(R.layout.dialog_edexpress_onboarding)

            val textViewTitle: TextView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_title)
            val videoHeader: ImageView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_imageview_header)
            val textViewDesc: TextView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_desc)
            val layoutDontShow: LinearLayout = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_layout_checkbox_dont_show)
            val imageDontShow: ImageView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_imageview_checkbox_dont_show)
            val imageViewSlideIndicator: ImageView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_imageview_page_indicator)
            val textViewButton1: TextView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_button_1)
            val textViewButton2: TextView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_button_2)

            //create dynamically provided onboarding text
            if(preference.getString("key_account_limit_obj","")!="") {
                val parser = JsonParser()
                val element: JsonElement = parser.parse(preference.getString("key_account_limit_obj", ""))
                val objectLevel3: JsonElement = element
                    .asJsonObject["level_3"]
                val objectAsJsonObject: JsonObject = objectLevel3.asJsonObject
                val getValDailyLimit = objectAsJsonObject["daily_limit"].asString
                val getValBalanceLimit = objectAsJsonObject["balance_limit"].asString
                onboardingDescList[0] = "Increase your daily limits up to "+getValDailyLimit+" and account balance limit to "+getValBalanceLimit+" when you submit a Passport and Utility Bill"
            }

            //default use case
            mSelectedPage = 0
            updateOnboardingData(mSelectedPage,textViewTitle,textViewDesc,videoHeader,imageViewSlideIndicator,layoutDontShow,textViewButton1,textViewButton2)

            isDontShowAgainChecked = false
            imageDontShow.setImageResource(R.drawable.ic_checkbox_yellow_off)

            layoutDontShow.setOnClickListener{
                isDontShowAgainChecked = !isDontShowAgainChecked
                if(isDontShowAgainChecked){
                    imageDontShow.setImageResource(R.drawable.ic_checkbox_darkblue_on)
                } else {
                    imageDontShow.setImageResource(R.drawable.ic_checkbox_yellow_off)
                }
            }

            // On page 0 "Back" leaves the KYC step entirely and closes the dialog. On later pages
            // it steps back one page.
            textViewButton1.setOnClickListener {
                if(mSelectedPage==0){
                    // on the first page the "prev" button closes this use case
                    initPreviousActivity()
                    hideDialog_onboarding()
                } else {
                    mSelectedPage--
                    updateOnboardingData(mSelectedPage,textViewTitle,textViewDesc,videoHeader,imageViewSlideIndicator,layoutDontShow,textViewButton1,textViewButton2)
                }
            }

            // Acts on the button's visible text: "OK" appears only on page 1 and closes the
            // dialog, and any other text advances one page.
            textViewButton2.setOnClickListener {
                val textButton2 = textViewButton2.text.toString().trim()
                if(textButton2=="OK"){
                    //store the 'SHOW DIALOG' status. 'true' if user doesnt check 'dont show again' checkbutton
                    if(isDontShowAgainChecked)
                        // The flag is written only when the box is ticked, so closing without
                        // ticking shows the onboarding again next time.
                        preference.putBoolean("key_first_time_kyc_lvl3_launch",false)
                    hideDialog_onboarding()
                } else {
                    mSelectedPage++
                    updateOnboardingData(mSelectedPage,textViewTitle,textViewDesc,videoHeader,imageViewSlideIndicator,layoutDontShow,textViewButton1,textViewButton2)
                }
            }

            // Back presses and outside touches cannot close the dialog, so only its two buttons
            // do.
            dialogOnboarding!!.setCancelable(false)
            dialogOnboarding!!.setCanceledOnTouchOutside(false)
            try {
                dialogOnboarding!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * The button text decides what a tap does. button_remove clears the passport preview, slot 0,
     * byteArrayFront, the busy flag and preference key 1. Any other text starts the permission
     * chain for slot 1, unless a pick is already running.
     */
    inner class PassportUploadListener : View.OnClickListener{

        override fun onClick(v: View?) {

            val uploadButton= findViewById<View>(R.id.kyc_level_3_button_upload_passport) as Button
            if(uploadButton.text == resources.getString(R.string.button_remove)){
                runOnUiThread{
                        findViewById<Button>(R.id.kyc_level_3_button_upload_passport).text = resources.getString(R.string.button_upload)
                        findViewById<Button>(R.id.kyc_level_3_button_upload_passport).setBackgroundResource(R.drawable.bg_button_lighter_blue_solid_sharp_selector)
                        Glide.with(context)
                            .load("")
                            .into(findViewById<View>(R.id.kyc_level_3_imageview_passport) as ImageView)
                        arraylist_Uri[0] = ""
                        byteArrayFront = null
                        isFirstUploadClicked = false
                        resetUploadedImages(1)
                }
            } else {
                if(!isFirstUploadClicked){
                    // selectedUploadBtn is set before the chain starts because
                    // onRequestPermissionsResult and onActivityResult read it to find the slot.
                    selectedUploadBtn = 1
                    requestReadPermission(1)
                }
            }



        }
    }

    /**
     * Mirror of PassportUploadListener for the utility bill: removal clears slot 1, byteArrayBack,
     * the second busy flag and preference key 2, and picking runs the chain for slot 2.
     */
    inner class UtilityBillUploadListener : View.OnClickListener{

        override fun onClick(v: View?) {

            val uploadButton= findViewById<View>(R.id.kyc_level_3_button_upload_utility_bill) as Button
            if(uploadButton.text == resources.getString(R.string.button_remove)){
                runOnUiThread{
                        findViewById<Button>(R.id.kyc_level_3_button_upload_utility_bill).text = resources.getString(R.string.button_upload)
                        findViewById<Button>(R.id.kyc_level_3_button_upload_utility_bill).setBackgroundResource(R.drawable.bg_button_lighter_blue_solid_sharp_selector)
                        Glide.with(context)
                            .load("")
                            .into(findViewById<View>(R.id.kyc_level_3_imageview_utility_bill) as ImageView)
                        arraylist_Uri[1] = ""
                        byteArrayBack = null
                        isSecondUploadClicked = false
                        resetUploadedImages(2)
                }
            } else {
                if(!isSecondUploadClicked){
                    // Setting 2 here makes onActivityResult clear isSecondUploadClicked when the
                    // pick returns.
                    selectedUploadBtn = 2
                    requestReadPermission(2)
                }
            }

        }
    }

}
