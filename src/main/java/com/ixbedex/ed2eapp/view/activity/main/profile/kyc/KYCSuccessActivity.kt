/*
 * Shows a KYC result screen whose title comes from the "data" extra of the launching intent; the
 * OK button and the toolbar's left area both replace it with KYCLevelUpActivity using a slide
 * transition. onCreate must fill data in initData before initGUI reads it. The activity also holds
 * a level-1 KYC request that posts a pipe-delimited parameter string through ApiInterface, and a
 * gallery picker whose result is size-checked and shown in the front or back ID image view.
 * Pending and rejected dialogs are kept in fields so that opening one again dismisses the previous
 * instance. Key-up for the hardware back key is consumed.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore.Images.Media
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.ImageFilePath
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.File
import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

class KYCSuccessActivity : BaseActivity(), CoroutineScope {

    /* coroutine variable(s) */
    private lateinit var job: Job
    /**
     * Combining job with the Main dispatcher makes coroutines launched from this scope run on the
     * UI thread and be cancelled together with job; job is lateinit, so reading this before
     * onCreate assigns it throws.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var apiInterface: ApiInterface
    private lateinit var preference : AppPreference

    /**
     * Screen title text; set to empty when the intent has no extras at all.
     */
    private var data: String = ""

    private val arraylist_rejectionCause = ArrayList<Any>()

    var dialogKYCPending: Dialog? = null
    var dialogKYCRejected: Dialog? = null

    private val GALLERY_REQUEST = 9
    private val CAMERA_REQUEST = 11

    /**
     * 1 sends a picked image to the front ID view, and any other value sends it to the back ID
     * view.
     */
    private var selectedUploadBtn = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_success)

        // Created first so the scope's context is valid before anything can launch in it.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initData()
        initGUI()
    }

    private fun initData() {
        val extras = intent.extras
        if (extras == null) {
            data = ""
        } else {
            // getString returns null when the key is missing, and null.toString() yields the text
            // "null", so the title then shows that word rather than being empty.
            data = extras.getString("data").toString()
        }
    }

    private fun initGUI() {
        val textView_title = findViewById<TextView>(R.id.kyc_success_toolbar_textview_title)

        textView_title.text = data

        val button_ok = findViewById<Button>(R.id.kyc_success_button_ok)
        button_ok.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {

                initPreviousActivity()
            }
        })
    }

    /**
     * Parameters are joined as key:value pairs separated by "||". For example, userID "7" and
     * lastName "Cruz" start the string as "customer_id:7||last_name:Cruz||first_name:...".
     */
    private fun initAPICreateLevel1(userID: String, lastName: String, firstName: String, middleName: String, mobileNumber: String, idFront: String, idBack: String) {
        showProgress()

        val input_data = "customer_id:" + userID + "||last_name:" + lastName + "||first_name:" + firstName + "||middle_name:" + middleName + "||mobile_number:" + mobileNumber + "||id_front:" + idFront + "||id_back:" + idBack
        val access_token = preference.getString("access_code")
        val url = preference.getString("key_base_url").plus("/api/customer/kyc/level-1")
        // Both callbacks hide the progress indicator first. A reply whose status is not "success"
        // shows its message and title in an error dialog, a success reply has no further effect
        // here, and a transport error shows the ED118 dialog.
        apiInterface.parseAPI(access_token, url, input_data, { response ->
            hideProgress()

            Timber.d("URL: /api/customer/kyc/level-1")
            Timber.d("PARAMS: $input_data")
            Timber.d("RESPONSE: $response")

            val reader = JsonReader(StringReader(response))
            // Lenient mode lets Gson accept loosely formatted JSON, such as unquoted names,
            // instead of throwing.
            reader.isLenient = true

            val jsonObj: JsonObject = JsonParser().parse(reader).asJsonObject

            // Gson's get returns null for a missing key, so a reply without "status" fails at
            // asString instead of reaching the branch below.
            val status = jsonObj.get("status").asString

            if (status != "success") {
                val desc = jsonObj.get("message").asString
                val title = jsonObj.get("title").asString

                showDialog_APIError("", "", true, desc, title, "", "OK")
            }
        }, { error ->
            hideProgress()

            Timber.d("RESPONSE (ERROR): $error")
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    /**
     * The pick result comes back to onActivityResult tagged with GALLERY_REQUEST.
     */
    private fun getImageFromGallery() {
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"
        startActivityForResult(intent, GALLERY_REQUEST)
    }

    /**
     * Only a gallery pick that returned RESULT_OK with a non-null intent is handled; other results
     * are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GALLERY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    val contentURI = data.data
                    // The content URI is turned into a file path so that File.length can measure
                    // the image.
                    val imgFilePath = ImageFilePath.getPath(getContext(), contentURI)

                    Timber.d("IMAGE: Path 1 - $imgFilePath")

                    // A null or unreadable path throws here, for example File(null) throws a
                    // NullPointerException, and the error is shown as a toast instead of crashing.
                    try {
                        val f_size_in_bytes = File(imgFilePath).length()
                        // Integer division truncates each step. A 3.9 MB file of 4089446 bytes
                        // gives 3993 KB and then 3 MB, which is not above 3, so it is accepted;
                        // only files of 4194304 bytes or more are rejected.
                        val f_size_in_kb = f_size_in_bytes / 1024
                        val f_size_in_mb = f_size_in_kb / 1024

                        Timber.d("IMAGE: Size - $f_size_in_bytes / $f_size_in_kb / $f_size_in_mb")
                        if(f_size_in_mb > 3) {
                            showToast_short("File size is more than 3mb. Choose another one.")
                        }
                        else {
                            // setImageURI loads from the content URI itself, not from the resolved
                            // path.
                            if (selectedUploadBtn == 1) {
                                val kyc_level_1_imageview_id_front = findViewById<ImageView>(R.id.kyc_level_1_imageview_id_front)
                                kyc_level_1_imageview_id_front.setImageURI(contentURI)
                            } else {
                                val kyc_level_1_imageview_id_back = findViewById<ImageView>(R.id.kyc_level_1_imageview_id_back)
                                kyc_level_1_imageview_id_back.setImageURI(contentURI)
                            }
                        }
                    }
                    catch (e: Exception) {
                        showToast_short("Something went wrong! " + e.localizedMessage)
                        Timber.d("Something went wrong! " + e.localizedMessage)
                    }
                }
            }
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row, and returns "Not found" when the cursor
     * is empty or the column value is null. A null uri, or a query that returns null, fails at
     * cursor!!.
     */
    private fun getImagePath(context: Context, uri: Uri?): String {

        val projection = arrayOf(Media.DATA)
        val cursor: Cursor? =
            uri?.let { context.getContentResolver().query(it, projection, null, null, null) }

        return cursor!!.use {
            if (it.moveToFirst()) {
                val columnIndex: Int = it.getColumnIndexOrThrow(projection.get(0))
                it.getString(columnIndex)
            } else
                "Not found"
        } ?: "Not found"
    }

    private fun showDialog_kycPending() {
        // Dialog work is posted to the UI thread so this may be called from network callbacks.
        runOnUiThread {

            // Dismisses a dialog that may still be showing before the field is overwritten;
            // otherwise the old one would stay on screen with no reference to close it.
            if (dialogKYCPending != null) {
                hideDialog_kycPending()
            }

            dialogKYCPending = Dialog(this, R.style.DialogTheme)
            dialogKYCPending!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent window background lets the layout's own shape show without the default
            // dialog frame.
            dialogKYCPending!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialogKYCPending!!.setContentView(R.layout.dialog_kyc_pending)

            val textview_title = dialogKYCPending!!.findViewById<TextView>(R.id.dialog_kyc_pending_textview_title)
            val imageview_header = dialogKYCPending!!.findViewById<ImageView>(R.id.dialog_kyc_pending_imageview_header)
            val textview_desc = dialogKYCPending!!.findViewById<TextView>(R.id.dialog_kyc_pending_textview_desc)
            val textview_button_1 = dialogKYCPending!!.findViewById<TextView>(R.id.dialog_kyc_pending_textview_button_1)
            val textview_button_2 = dialogKYCPending!!.findViewById<TextView>(R.id.dialog_kyc_pending_textview_button_2)

            // The first button has an empty handler, and the dialog is not cancelable, so only the
            // second button closes it.
            textview_button_1.setOnClickListener {
            }

            textview_button_2.setOnClickListener {

                hideDialog_kycPending()
            }

            dialogKYCPending!!.setCancelable(false)
            dialogKYCPending!!.setCanceledOnTouchOutside(false)
            // show can throw when the activity's window is no longer valid, for example while it
            // is finishing; the error is printed instead.
            try {
                dialogKYCPending!!.show()
            } catch (es: Exception) {
                es.printStackTrace()
            }

        }
    }

    /**
     * Before the dialog is first created, !! throws and the catch prints it, so calling this early
     * has no other effect.
     */
    fun hideDialog_kycPending() {
        try {
            dialogKYCPending!!.dismiss()
        } catch (es: Exception) {
            es.printStackTrace()
        }
    }

    /**
     * Shows rejectionCause as the dialog's description, and either button dismisses it.
     */
    private fun showDialog_kycRejected(rejectionCause: String) {
        runOnUiThread {

            if (dialogKYCRejected != null) {
                hideDialog_kycRejected()
            }

            dialogKYCRejected = Dialog(this, R.style.DialogTheme)
            dialogKYCRejected!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogKYCRejected!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialogKYCRejected!!.setContentView(R.layout.dialog_kyc_rejected)

            val textview_title = dialogKYCRejected!!.findViewById<TextView>(R.id.dialog_kyc_rejected_textview_title)
            val imageview_header = dialogKYCRejected!!.findViewById<ImageView>(R.id.dialog_kyc_rejected_imageview_header)
            val textview_desc = dialogKYCRejected!!.findViewById<TextView>(R.id.dialog_kyc_rejected_textview_desc)
            val textview_button_1 = dialogKYCRejected!!.findViewById<TextView>(R.id.dialog_kyc_rejected_textview_button_1)
            val textview_button_2 = dialogKYCRejected!!.findViewById<TextView>(R.id.dialog_kyc_rejected_textview_button_2)

            textview_desc.text = rejectionCause

            textview_button_1.setOnClickListener {

                hideDialog_kycRejected()
            }

            textview_button_2.setOnClickListener {

                hideDialog_kycRejected()
            }

            dialogKYCRejected!!.setCancelable(false)
            dialogKYCRejected!!.setCanceledOnTouchOutside(false)
            try {
                dialogKYCRejected!!.show()
            } catch (es: Exception) {
                es.printStackTrace()
            }

        }
    }

    fun hideDialog_kycRejected() {
        try {
            dialogKYCRejected!!.dismiss()
        } catch (es: Exception) {
            es.printStackTrace()
        }
    }

    private fun initToolBar() {

        val toolbar_left_container = findViewById<LinearLayout>(R.id.kyc_success_toolbar_LinearLayout_left)
        // Returning true on ACTION_DOWN is what makes the view receive the matching ACTION_UP; the
        // pressed background is swapped in on down and restored on up before navigating.
        toolbar_left_container.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {

                        val container = findViewById<LinearLayout>(R.id.kyc_success_toolbar_LinearLayout_left_container)
                        container.setBackgroundResource(R.drawable.rounded_shape_pressed)

                        return true
                    }

                    MotionEvent.ACTION_UP -> {

                        val container = findViewById<LinearLayout>(R.id.kyc_success_toolbar_LinearLayout_left_container)
                        container.setBackgroundResource(R.drawable.rounded_shape)

                        initPreviousActivity()

                        return true
                    }
                }
                // Other actions, including move and cancel, are left unconsumed.
                return false
            }
        })
    }

    /**
     * overridePendingTransition is called right after startActivity and finish so that the slide
     * animations apply to this switch.
     */
    private fun initPreviousActivity() {
        startActivity(Intent(this.getContext(), KYCLevelUpActivity::class.java))
        this.finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * True only for a non-null value whose string form is not "", "{}" or "null"; for example, a
     * Gson JsonNull prints "null" and so gives false.
     */
    private fun isResponseKeyNonNull(key: Any?): Boolean {
        return if (key != null && key.toString() != "" && key.toString() != "{}" && key.toString() != "null") {
            true
        }
        else
        {
            false
        }
    }

    private fun handleError(ex: Throwable) {

        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine started in this scope so none outlives the activity.
        job.cancel()
    }

    /**
     * Only the "tag_load_previous_page" tag navigates back; any other tag, or null, does nothing.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when(requestTag) {
            "tag_load_previous_page" -> {
                initPreviousActivity()
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * Consuming key-up for the back key keeps the default back handling from running, so leaving
     * this screen goes through the OK button or the toolbar area.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> return true
            else -> return super.onKeyUp(keyCode, event)
        }
    }
}
