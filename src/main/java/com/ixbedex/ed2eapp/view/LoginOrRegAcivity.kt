/*
 * Shows the entry screen where the user picks login or registration, and starts a location check
 * the first time the screen resumes. Without location permission it first shows a disclosure
 * dialog, and only that dialog's primary button asks for the location. With permission it asks
 * Play services to verify the location settings and then fetches the current location. If a
 * settings resolution dialog comes back with RESULT_OK and data under request code 44, the
 * location is fetched again. The back key opens an exit confirmation tagged "tag_button_exit_app",
 * and onDialogDismiss closes the whole task when it is dismissed.
 */
package com.ixbedex.ed2eapp.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity
import com.ixbedex.ed2eapp.view.activity.registration.RegistrationAcivity
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import timber.log.Timber

class LoginOrRegAcivity : BaseActivity(){
    /**
     * Lets the location flow run only on the first onResume of this instance, so returning from
     * the settings dialog or the disclosure does not start it again; a recreated activity starts
     * with false and asks again.
     */
    private var isLocationRequested: Boolean = false
    var preference: AppPreference? = null
    companion object {
        private var loadLocation: Boolean = false
    }
    /**
     * Holds the disclosure dialog currently shown, so hideDialog_disclosure can dismiss it; each
     * show replaces it.
     */
    internal var dialogDisclosure: Dialog ? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_or_reg)
        ButterKnife.bind(this)
        preference = AppPreference.getInstance(this)
        initGUI()
    }

    override fun onResume() {
        super.onResume()
        if (!isLocationRequested) {
            isLocationRequested = true

            // A missing permission leads to the disclosure dialog first; the settings check is
            // skipped on that path.
            if (!checkPermissions()) {
                showDialog_disclosure()
            } else {
                displayLocationSettingsRequest(this)
                getCurrentLocation(this)
            }
        }
    }


    private fun initGUI() {
        // A long press on the logo shows the server URL together with a fixed build string, and
        // returns true so the press is consumed.
        findViewById<ImageView>(R.id.login_imageview_logo).setOnLongClickListener {
            showToast_short("${getServerURL()} (3.8.1.1.6055f59)")
            true
        }
        findViewById<Button>(R.id.login_or_reg_button_login).setOnClickListener {
            val intent = Intent(this, Login1Activity::class.java)
            startActivity(intent)
            // Finishing here takes this screen off the back stack, so back from the login screen
            // does not return to it; the registration button does the same.
            finish()
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        }

        findViewById<Button>(R.id.login_or_reg_button_reg).setOnClickListener {
            val intent = Intent(this, RegistrationAcivity::class.java)
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        }
    }

    // Show dialog prominent disclosure
    private fun showDialog_disclosure() {
        runOnUiThread {
            // Any earlier dialog is dismissed before a new one is built, so two disclosure dialogs
            // never stack.
            if (dialogDisclosure != null)
                hideDialog_disclosure()

            dialogDisclosure = Dialog(this, R.style.DialogTheme)
            dialogDisclosure!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialogDisclosure!!.window != null)
                dialogDisclosure!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogDisclosure!!.setContentView(R.layout.dialog_prominent_disclosure)
            val btn_primary = dialogDisclosure!!.findViewById<Button>(R.id.dialog_prominent_disclosure_button_primary)
            val btn_secondary = dialogDisclosure!!.findViewById<TextView>(R.id.dialog_prominent_disclosure_button_secondary)

            // Only the primary button goes on to the location request; the secondary one just
            // closes the dialog, and because isLocationRequested is already true the disclosure is
            // not shown again until the activity is recreated.
            btn_primary.setOnClickListener {
                hideDialog_disclosure()
                getCurrentLocation(this)
            }
            btn_secondary.setOnClickListener {
                hideDialog_disclosure()
            }

            // Back and outside taps are blocked, so the dialog can only close through one of its
            // two buttons.
            dialogDisclosure!!.setCancelable(false)
            dialogDisclosure!!.setCanceledOnTouchOutside(false)

            // Any exception from show is printed instead of crashing the screen.
            try {
                dialogDisclosure!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Hide dialog prominent disclosure
    fun hideDialog_disclosure() {
        // With no dialog, the NullPointerException from the non-null assertion is caught and
        // printed, so this method may be called at any time.
        try {
            dialogDisclosure!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Opens this app's system settings screen
    private fun initAppPermission() {
        val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName)
        )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Both tags close every activity in the task; other tags are ignored.
     */
    override fun onDialogDismiss(requestTag: String, input_data: String) {
        when (requestTag) {
            "tag_request_button_ok" -> {
                finishAffinity()
            }
            "tag_button_exit_app" -> {
                finishAffinity()
            }
        }
    }

    override fun onUpdateLocation(latitude: String, longitude: String) {
        Timber.d("onUpdateLocation %s,%s", latitude, longitude)
    }

    // LOCATION
    //Display a dialog with settings to enable location services
    private fun displayLocationSettingsRequest(context: Context) {
        // A new client is built on each call and disconnected in the result callback.
        val googleApiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // The interval is 10000 ms (10 s), and the fastest interval is 5000 ms (5 s).
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        // With setAlwaysShow(true), the resolution dialog is shown without an option to never ask
        // again.
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { callback_result ->
            val status = callback_result.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> Timber.i("All location settings are satisfied.")

                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    Timber.i("Location settings are not satisfied. Show the user a dialog to upgrade location settings")

                    try {
                        // Request code 44 must match the branch in onActivityResult, which
                        // refetches the location after the user accepts.
                        status.startResolutionForResult(this, 44/*REQ_CHECK_SETTINGS*/)
                    } catch (e: IntentSender.SendIntentException) {
                        Timber.i("PendingIntent unable to execute request.")
                    }
                }

                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Timber.i("Location settings are inadequate, and cannot be fixed here. Dialog not created.")
            }
            // The client is disconnected after every status code, including ones that no branch
            // handles.
            googleApiClient.disconnect()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A location fetch follows only RESULT_OK with non-null data; a cancel does nothing.
            44/*REQ_CHECK_SETTINGS*/ ->
                if (resultCode == Activity.RESULT_OK) {
                    //to get current location
                    if (data != null) {
                        getCurrentLocation(this)
                    }
                }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val onKeyUp: Boolean
        when (keyCode) {
            // Returning true consumes the back key, so the default finish does not happen and the
            // exit dialog, with "No" and "Yes" buttons, decides instead.
            KeyEvent.KEYCODE_BACK -> {
                onKeyUp = true
                val resources = resources
                showDialog_main("",
                        "tag_button_exit_app",
                        true,
                        resources.getString(R.string.dialog_exit_app_title),
                        resources.getString(R.string.dialog_exit_app_message),
                        "No",
                        "Yes")
            }
            else -> onKeyUp = super.onKeyUp(keyCode, event)
        }
        return onKeyUp
    }
}
