/*
 * Shows the customer's account details and lets the user edit and save them. Each onResume calls
 * initData, which loads the details from the server, fills the four fields and locks them. Edit
 * unlocks the fields. Save checks the input and compares it with the cached m* values, then opens
 * a confirmation dialog. When that dialog's tag comes back through onDialogDismiss,
 * initAccountInfoUpdate posts the changes, writes the returned values into AppPreference, and then
 * either shows a saved dialog or opens the OTP screen for a new mobile number. Mobile numbers are
 * shown without mMobileNumPrefixNG and sent with it. An RxBus subscription can close the screen,
 * and onDestroy disposes it.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.view.activity.myaccount.ChangePasswordActivity
import com.ixbedex.ed2eapp.view.activity.otp.ChangeNumOTPActivity
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_my_account.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class MyAccountActivity : BaseActivity(), CoroutineScope {
    /**
     * Created in onCreate. parseAPI takes the access code, the full URL, a "key:value" parameter
     * string, a success callback with the raw response text and an error callback.
     */
    private lateinit var apiInterface: ApiInterface

    lateinit var preference: AppPreference
    /**
     * These hold the last values loaded from the server. Save compares the edited fields against
     * them to detect "no change". mContact keeps the prefix exactly as the server returned it.
     */
    var mFirstName: String = ""
    var mLastName: String = ""
    var mContact: String = ""
    var mEmailAddress: String = ""
    /**
     * Stripped from numbers before they are displayed and prepended again when sending. For
     * example, a stored "+2348012345678" appears in the field as "8012345678".
     */
    var mMobileNumPrefixNG: String = "+234"

    private var global_mobile_number: String = ""
    private var global_prev_mobile_number: String = ""

    /**
     * Created in onCreate and cancelled in onDestroy. It is combined with the main dispatcher to
     * form this activity's coroutine context.
     */
    private lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initGUI and initToolBar touch the synthetic view
        // properties. preference must also exist before onResume runs initData.
        setContentView(R.layout.activity_my_account)

        job = Job()

        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()

        initGUI()
        initListener()

    }

    /**
     * This is the only entry point for reloading. It is called from onResume, from Cancel, and
     * when a dialog tagged "tag_changes_saved_button_ok" is dismissed.
     */
    private fun initData() {
        initAPIGetAccountDetails()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initGUI() {
        // The filter receives each inserted chunk as a whole. An empty source, as in a deletion,
        // passes unchanged. A chunk made only of letters and spaces is kept, and any other chunk
        // is replaced by "" so nothing is inserted. For example, pasting "Ann2" drops all four
        // characters, not just the digit.
        my_account_edittext_first_name.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            if (source.equals("")) {
                return@InputFilter source
            }
            if (source.toString().matches("[a-zA-Z ]+".toRegex())) {
                return@InputFilter source
            }
            ""
        })

        // Same rule as the first-name filter, so an apostrophe or hyphen typed into a last name is
        // discarded.
        my_account_edittext_last_name.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            if (source.equals("")) {
                return@InputFilter source
            }
            if (source.toString().matches("[a-zA-Z ]+".toRegex())) {
                return@InputFilter source
            }
            ""
        })

        my_account_edittext_contact.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The prefix label is shown only while the contact field holds something other than
            // whitespace, so clearing the number also hides the prefix.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (my_account_edittext_contact.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
                    my_account_edittext_contact_prefix.visibility = View.GONE
                } else {
                    my_account_edittext_contact_prefix.visibility = View.VISIBLE
                }
            }
        })

        // Enters edit mode. It reverses the locked state that a successful load, Cancel, or a
        // finished update leaves behind.
        my_account_button_edit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                my_account_button_edit.visibility = View.GONE

                my_account_button_save.visibility = View.VISIBLE
                my_account_button_cancel.visibility = View.VISIBLE

                my_account_edittext_first_name.isEnabled = true
                my_account_edittext_last_name.isEnabled = true
                my_account_edittext_contact.isEnabled = true
                my_account_edittext_email.isEnabled = true
            }
        })

        my_account_button_save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                // All four fields must be non-blank after trimming before any other check runs.
                // Otherwise the else branch marks the first blank field.
                if (!my_account_edittext_first_name.text.toString().trim().equals("")
                        && !my_account_edittext_last_name.text.toString().trim().equals("")
                        && !my_account_edittext_contact.text.toString().trim().equals("")
                        && !my_account_edittext_email.text.toString().trim().equals("")) {

                    // Only the length of the unprefixed text is checked, with whitespace trimmed.
                    // A 9-character entry is rejected and its contents are not inspected.
                    if (my_account_edittext_contact.text.toString().trim { it <= ' ' }.length < 10) {
                        my_account_edittext_contact.error = resources.getString(R.string.error_invalid_mobile_number)
                        my_account_edittext_contact.requestFocus()
                        return
                    }

                    // On a failed email check, both an error dialog and a field error are shown,
                    // and the save stops.
                    if (!isEmailValid(my_account_edittext_email.text.toString().trim())) {
                        showDialog_APIError("", "", true, "ED8", "", "OK")
                        my_account_edittext_email.error = resources.getString(R.string.error_invalid_email_address)
                        my_account_edittext_email.requestFocus()
                        return
                    }

                    // The contact field is compared with mContact after the prefix is removed,
                    // because the field never shows the prefix. For example, mContact
                    // "+2348012345678" and a field "8012345678" count as unchanged.
                    if (my_account_edittext_first_name.text.toString().trim().equals("" + mFirstName)
                            && my_account_edittext_last_name.text.toString().trim().equals("" + mLastName)
                            && my_account_edittext_contact.text.toString().trim().equals("" + mContact.replace(mMobileNumPrefixNG, ""))
                            && my_account_edittext_email.text.toString().trim().equals("" + mEmailAddress)) {
                        showDialog_main("", "", true, "", resources.getString(R.string.dialog_no_info_change_message), "", "OK")
                        return
                    }
                    // Save does not call the API here. It opens a dialog tagged
                    // "tag_request_button_yes", and the update starts in onDialogDismiss when that
                    // tag is received.
                    showDialog_main("", "tag_request_button_yes", true, "Apply Changes", "Do you want to save your current changes?", "No", "Yes")

                } else {
                    showDialog_APIError("", "", true, "ED15", "", "OK")
                    // Only the first blank field gets an error and focus, in the order first name,
                    // last name, contact, email.
                    if ("" == my_account_edittext_first_name.text.toString().trim()) {
                        my_account_edittext_first_name.error = resources.getString(R.string.error_no_first_name)
                        my_account_edittext_first_name.requestFocus()
                    } else if ("" == my_account_edittext_last_name.text.toString().trim()) {
                        my_account_edittext_last_name.error = resources.getString(R.string.error_no_last_name)
                        my_account_edittext_last_name.requestFocus()
                    } else if ("" == my_account_edittext_contact.text.toString().trim()) {
                        my_account_edittext_contact.error = resources.getString(R.string.error_no_mobile_num)
                        my_account_edittext_contact.requestFocus()
                    } else {
                        my_account_edittext_email.error = resources.getString(R.string.error_no_email_address)
                        my_account_edittext_email.requestFocus()
                    }

                }
            }
        })

        // Returns to locked mode, clears errors and focus, then reloads from the server, which
        // discards any unsaved edits.
        my_account_button_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                my_account_button_edit.visibility = View.VISIBLE

                my_account_button_save.visibility = View.GONE
                my_account_button_cancel.visibility = View.GONE

                my_account_edittext_first_name.isEnabled = false
                my_account_edittext_last_name.isEnabled = false
                my_account_edittext_contact.isEnabled = false
                my_account_edittext_email.isEnabled = false

                my_account_edittext_first_name.error = null
                my_account_edittext_first_name.clearFocus()
                my_account_edittext_last_name.error = null
                my_account_edittext_last_name.clearFocus()
                my_account_edittext_contact.error = null
                my_account_edittext_contact.clearFocus()
                my_account_edittext_email.error = null
                my_account_edittext_email.clearFocus()

                initData()
            }
        })

        my_account_button_change_password.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(this@MyAccountActivity, ChangePasswordActivity::class.java)
                startActivity(intent)
            }
        })

        my_account_button_change_pin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Unlike the change-password button, this one also plays a slide transition.
                val intent = Intent(this@MyAccountActivity, ChangePINActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

    }

    /**
     * Loads the account details and caches them in the m* fields. Both the success and error
     * callbacks hide the progress first.
     */
    private fun initAPIGetAccountDetails() {
        showProgress()

        var user_data: String = preference.getString("user_data")
        // Requires the stored user_data to parse as a JSON object. Any other content makes
        // asJsonObject throw before the request is sent.
        val jsonObject = JsonParser().parse(user_data).asJsonObject
        var mUserId = jsonObject.get("id").asString

        val mAccessCode = preference.getString("access_code")
        val request: String = preference.getString("key_base_url") + "/api/customer/account"
        // The request parameter takes user_id from preferences. The id parsed from user_data above
        // appears only in the log line.
        val parameters: String = "customer_id:" + preference.getString("user_id")
        apiInterface.parseAPI(
                mAccessCode,
                request,
                parameters,
                { response ->
                    hideProgress()
                    Timber.d("URL: /api/customer/account")
                    Timber.d("PARAMS: customer_id:" + mUserId)
                    Timber.d("RESPONSE: " + response)
                    val reader = JsonReader(StringReader(response))
                    // The lenient reader lets Gson accept loosely formed JSON. The top level must
                    // still be an object, or asJsonObject throws.
                    reader.isLenient = true
                    val mJsonObject = JsonParser().parse(reader).asJsonObject
                    // Only the exact string "success" counts as success. Any other status reads
                    // "message" and "title" from the response instead.
                    var mProgressResponse = mJsonObject.get("status").asString
                    if (mProgressResponse.equals("success")) {
                        val mData = mJsonObject.get("data").asJsonObject
                        var mFirstName = mData.get("first_name").asString
                        var mLastName = mData.get("last_name").asString
                        var mMobileNumber = mData.get("mobile_number").asString
                        var mEmailAddress = mData.get("email_address").asString

                        // The cache is filled before the fields, so the later no-change check
                        // compares against what the server sent, including the prefix on mContact.
                        this.mFirstName = mFirstName
                        this.mLastName = mLastName
                        this.mContact = mMobileNumber
                        this.mEmailAddress = mEmailAddress

                        // Runs the view updates on the main thread, whichever thread parseAPI uses
                        // to run the callback.
                        runOnUiThread {
                            my_account_edittext_first_name.setText(mFirstName)
                            my_account_edittext_last_name.setText(mLastName)
                            my_account_edittext_contact.setText(mMobileNumber.replace(mMobileNumPrefixNG, ""))
                            my_account_edittext_email.setText(mEmailAddress)

                            // A successful load always ends in locked view mode, so a reload that
                            // lands during editing overwrites the typed values.
                            my_account_button_edit.visibility = View.VISIBLE

                            my_account_button_save.visibility = View.GONE
                            my_account_button_cancel.visibility = View.GONE

                            my_account_edittext_first_name.isEnabled = false
                            my_account_edittext_last_name.isEnabled = false
                            my_account_edittext_contact.isEnabled = false
                            my_account_edittext_email.isEnabled = false
                        }

                    } else {
                        val mMessage = mJsonObject.get("message").asString
                        val mTitle = mJsonObject.get("title").asString
                        showDialog_APIError("", "", true, mMessage, mTitle, "", "OK")
                    }
                },
                { ex ->
                    hideProgress()
                    Timber.d("RESPONSE (ERROR): " + ex)
                    showDialog_APIError("", "", true, "ED118", "", "OK")
                }
        )

    }

    /**
     * mobile_number arrives with the prefix already added. prev_mobile_number is the cached
     * mContact. Note that last_name comes before first_name in the argument order.
     */
    private fun initAccountInfoUpdate(customer_id: String, last_name: String, first_name: String, email_address: String, mobile_number: String, prev_mobile_number: String) {
        showProgress()
        val request: String = preference.getString("key_base_url") + "/api/customer/account/update"
        // Values are joined as "key:value" pairs separated by "||". For example, a contact field
        // "8012345678" is sent as "mobile_number:+2348012345678".
        val parameters: String = "customer_id:" + customer_id + "||" + "last_name:" + last_name + "||" + "first_name:" + first_name + "||" + "email_address:" + email_address + "||" + "mobile_number:" + mobile_number
        val mAccessCode = preference.getString("access_code")

        apiInterface.parseAPI(
                mAccessCode,
                request,
                parameters,
                { response ->
                    Timber.d("URL: /api/customer/account/update")
                    Timber.d("PARAMS: " + parameters)
                    Timber.d("RESPONSE: " + response)
                    val reader = JsonReader(StringReader(response))
                    reader.isLenient = true
                    val mJsonObject = JsonParser().parse(reader).asJsonObject
                    val mProgressResponse = mJsonObject.get("status").asString
                    if (mProgressResponse.equals("success")) {
                        // Unlike the load, progress is hidden inside each branch after the status
                        // has been read.
                        hideProgress()

                        val resObject = mJsonObject.get("data").asJsonObject
                        Timber.d("data: %s", resObject)
                        var first_name_RES = resObject.get("first_name").asString
                        var last_name_RES = resObject.get("last_name").asString
                        var email_address_RES = resObject.get("email_address").asString
                        var mobile_number_RES = resObject.get("mobile_number").asString

                        // Names and email go into their own preference keys right away, whatever
                        // new_mobile_number turns out to be.
                        preference.putString("first_name", first_name_RES)
                        preference.putString("last_name", last_name_RES)
                        preference.putString("email_address", email_address_RES)
                        // Each save rebuilds user_data from the currently stored copy, so changes
                        // from an earlier save in the same screen session are kept.
                        var userDataJSONobject: JSONObject = JSONObject("" + preference.getString("user_data", ""))
                        userDataJSONobject.put("first_name", first_name_RES)
                        userDataJSONobject.put("last_name", last_name_RES)
                        userDataJSONobject.put("email_address", email_address_RES)

                        runOnUiThread {
                            my_account_button_edit.visibility = View.VISIBLE

                            my_account_button_save.visibility = View.GONE
                            my_account_button_cancel.visibility = View.GONE

                            my_account_edittext_first_name.isEnabled = false
                            my_account_edittext_last_name.isEnabled = false
                            my_account_edittext_contact.isEnabled = false
                            my_account_edittext_email.isEnabled = false
                        }

                        // asInt throws if the field is missing or not numeric. The value 1 routes
                        // to OTP verification. Then user_data is saved with the new names and
                        // email, but the stored mobile number stays the old one. Both 0 and any
                        // other value store the returned number in "mobile_number" and in
                        // user_data, and show the saved dialog; dismissing that dialog reloads the
                        // screen.
                        val mNewMobileNumberStatus = resObject.get("new_mobile_number").asInt
                        when (mNewMobileNumberStatus) {
                            0 -> {
                                showDialog_main("", "tag_changes_saved_button_ok", false, "Changes Saved", "Your information has been updated.", "", "OK")

                                preference.putString("mobile_number", mobile_number_RES)
                                userDataJSONobject.put("mobile_number", mobile_number_RES)
                                preference.putString("user_data", userDataJSONobject.toString())
                            }
                            1 -> {
                                preference.putString("user_data", userDataJSONobject.toString())

                                val intent = Intent(this@MyAccountActivity, ChangeNumOTPActivity::class.java)
                                intent.putExtra("key_old_mobile_number", prev_mobile_number)
                                // The new number passed on is the prefixed value that was sent,
                                // not mobile_number_RES from the response.
                                intent.putExtra("key_new_mobile_number", mobile_number)
                                intent.putExtra("key_cust_id", preference.getString("user_id"))
                                intent.putExtra("key_prev_page", "myaccount")
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                            }
                            else -> {
                                showDialog_main("", "tag_changes_saved_button_ok", false, "Changes Saved", "Your information has been updated.", "", "OK")

                                preference.putString("mobile_number", mobile_number_RES)
                                userDataJSONobject.put("mobile_number", mobile_number_RES)
                                preference.putString("user_data", userDataJSONobject.toString())
                            }
                        }

                    } else {
                        // On a non-success status, the form is locked and the server's message is
                        // shown. The dialog's tag makes its dismissal reload the data, which
                        // discards the edits.
                        hideProgress()

                        runOnUiThread {
                            my_account_button_edit.visibility = View.VISIBLE

                            my_account_button_save.visibility = View.GONE
                            my_account_button_cancel.visibility = View.GONE

                            my_account_edittext_first_name.isEnabled = false
                            my_account_edittext_last_name.isEnabled = false
                            my_account_edittext_contact.isEnabled = false
                            my_account_edittext_email.isEnabled = false
                        }

                        val mMessage = mJsonObject.get("message").asString
                        val mTitle = mJsonObject.get("title").asString
                        showDialog_APIError("", "tag_changes_saved_button_ok", false, mMessage, mTitle, "", "OK")
                    }
                },
                { ex ->
                    hideProgress()

                    // On a request failure, the form locks the same way and an error dialog with
                    // the same reload tag is shown.
                    println("Throwable:" + ex)

                    runOnUiThread {
                        my_account_button_edit.visibility = View.VISIBLE

                        my_account_button_save.visibility = View.GONE
                        my_account_button_cancel.visibility = View.GONE

                        my_account_edittext_first_name.isEnabled = false
                        my_account_edittext_last_name.isEnabled = false
                        my_account_edittext_contact.isEnabled = false
                        my_account_edittext_email.isEnabled = false
                    }

                    showDialog_APIError("", "tag_changes_saved_button_ok", false, "ED118", "", "OK")
                }
        )

    }

    /**
     * Holds the RxBus subscription made in initListener. onDestroy disposes it so the listener
     * does not keep calling into a finished activity.
     */
    private var disposable: Disposable? = null

    private fun initListener() {
        Timber.d("initNotificationListener")

        // Receives every EventMainActivity posted on the bus and forwards its tag and value to
        // intentActivity.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe(object : Consumer<RxEvent.EventMainActivity> {
            override fun accept(event: RxEvent.EventMainActivity) {
                Timber.d("RxBus Listener %s", event)
                intentActivity(event.tag, event.value)
            }
        })
        Timber.d("DISPOSABLE: " + disposable)
    }

    private fun intentActivity(tag: Int, value: Any) {
        Timber.d("intentActivity " + value)
        // Only tag 1019 has an effect, and it closes this screen. Every other tag is logged and
        // ignored.
        when (tag) {
            1019 -> this.finish()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initToolBar() {
        // ACTION_DOWN shows the pressed background. ACTION_UP restores it and leaves the screen.
        // Both return true so the view keeps receiving the gesture, and any other action returns
        // false.
        my_account_toolbar_LinearLayout_left.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        my_account_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        my_account_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)

                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * The toolbar back area and the hardware back key both go through this method.
     */
    private fun initPreviousActivity() {
        finish()
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onResume() {
        super.onResume()
        // The data reloads every time the screen becomes visible, so returning from the OTP or
        // password screens shows the server's current values.
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels the coroutine job before the bus subscription is disposed.
        job.cancel()

        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("scanQR success %s", input_data)
        // A null or unrecognised tag does nothing. The saved and error dialogs share
        // "tag_changes_saved_button_ok", which reloads.
        when (requestTag) {
            "tag_changes_saved_button_ok" -> initData()
            "tag_request_button_yes" -> {
                // The update takes the trimmed field values as they are when the dialog is
                // dismissed, not as they were when Save was pressed.
                initAccountInfoUpdate(
                        preference.getString("user_id"),
                        my_account_edittext_last_name.text.toString().trim(),
                        my_account_edittext_first_name.text.toString().trim(),
                        my_account_edittext_email.text.toString().trim(),
                        mMobileNumPrefixNG + my_account_edittext_contact.text.toString().trim(),
                        mContact
                )
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is handled on key-up and consumed by returning true. All other keys go to
        // the default handling.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
