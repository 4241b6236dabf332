package com.ixbedex.ed2eapp.view.activity.splash

import android.content.Intent
import android.os.Bundle

import com.ixbedex.ed2eapp.MainActivity
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity
import com.ixbedex.ed2eapp.view.activity.onboarding.OnboardingActivity

/**
 * The launcher. It stores the settings that every screen reads (server, access code, error
 * texts) from the string resources of the same names when they are absent, then opens the home
 * screen for a signed-in user, the onboarding on the first launch, else the login or register
 * screen.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preference = AppPreference.getInstance(this)

        mapOf("key_base_url" to R.string.key_base_url, "access_code" to R.string.access_code, "error_list" to R.string.error_list)
            .forEach { (key, value) -> if (preference.getString(key) == null) preference.putString(key, getString(value)) }

        val next = when {
            isUserSessionLoggedIn() -> MainActivity::class.java
            preference.getBoolean("KEY_FIRST_TIME_LAUNCH", true) -> OnboardingActivity::class.java
            else -> LoginOrRegAcivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
    }

    override fun onDialogDismiss(tagDismiss: String?, input_data: String?) {}

    override fun onUpdateLocation(lat: String?, lng: String?) {}
}
