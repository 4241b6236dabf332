/*
 * Checks where SplashActivity sends the user, depending on shared preferences: onboarding on a
 * first launch, the login-or-register screen once the first-launch flag is false, and MainActivity
 * when the session keys are present.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;
import com.ixbedex.ed2eapp.view.activity.onboarding.OnboardingActivity;
import com.ixbedex.ed2eapp.view.activity.splash.SplashActivity;

import org.junit.Test;

import backend.Backend;

public class LauncherTest extends AppTestBase {

    @Test
    public void firstLaunchSeedsSettingsAndOpensOnboarding() {
        next(launch(SplashActivity.class), OnboardingActivity.class);
        // The first launch stores the backend's base URL, an access code and the error list in
        // preferences.
        assertEquals(Backend.baseUrl(), prefs().getString("key_base_url", null));
        assertFalse(prefs().getString("access_code", "").isEmpty());
        assertFalse(prefs().getString("error_list", "").isEmpty());
    }

    @Test
    public void laterLaunchOpensLoginOrRegister() {
        prefs().edit().putBoolean("KEY_FIRST_TIME_LAUNCH", false).commit();
        next(launch(SplashActivity.class), LoginOrRegAcivity.class);
    }

    @Test
    public void signedInLaunchOpensHome() {
        // Each session key gets an empty JSON object, which is enough for the splash screen to
        // treat the user as signed in.
        for (String key : new String[] {"user_id", "user_data", "first_name", "last_name", "email_address",
                "mobile_number", "referral_code", "api_token"}) {
            prefs().edit().putString(key, "{}").commit();
        }
        // Only the class of the started intent is checked; MainActivity itself is not built.
        assertEquals(MainActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(launch(SplashActivity.class)).getNextStartedActivity().getComponent().getClassName());
    }
}
