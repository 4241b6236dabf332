/*
 * Drives sign-up, sign-in, PIN reset and session loss through the app's real screens. Each test
 * checks what each screen starts and also what the backend recorded. The shared base supplies most
 * steps: launch and next move between screens, type and click act on views, and waitUntil pumps
 * the main looper while backend answers arrive on other threads. Afterwards Backend.state()
 * confirms the server side. The private helpers at the end shorten repeated steps; confirm presses
 * the confirm button of whichever dialog is newest.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixbedex.ed2eapp.view.LoginActivity;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;
import com.ixbedex.ed2eapp.view.PinCreateAcivity;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.ixbedex.ed2eapp.view.activity.login.LoginMPinActivity;
import com.ixbedex.ed2eapp.view.activity.mpin.CreateMPinActivity;
import com.ixbedex.ed2eapp.view.activity.mpin.ResetMPinActivity;
import com.ixbedex.ed2eapp.view.activity.onboarding.OnboardingActivity;
import com.ixbedex.ed2eapp.view.activity.otp.OTPActivity;
import com.ixbedex.ed2eapp.view.activity.otp.ResetPINOTPActivity;
import com.ixbedex.ed2eapp.view.activity.registration.RegistrationAcivity;
import com.ixbedex.ed2eapp.view.activity.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Account;
import backend.Backend;

/** Onboarding, sign-up, sign-in, forgot PIN, forced re-login and the legacy screens. */
public class AuthTest extends AppTestBase {

    /**
     * These mobiles belong to accounts that exist before any test runs. Tests type them into
     * screens without the plus, but use the plus form to look them up in the backend.
     */
    private static final String ADA = "+2348010000001";
    private static final String BOLA = "+2348010000002";

    @Test
    public void firstLaunchWalksOnboardingToLoginOrRegister() {
        // With KEY_FIRST_TIME_LAUNCH never set, the splash sends a first launch to onboarding
        // instead of the login-or-register screen.
        OnboardingActivity onboarding = next(launch(SplashActivity.class), OnboardingActivity.class);
        // Four presses of next take this flow through onboarding to its end, which then starts the
        // login-or-register screen.
        for (int page = 0; page < 4; page++) {
            click(onboarding, R.id.activity_onboarding_textView_next);
        }
        LoginOrRegAcivity entry = next(onboarding, LoginOrRegAcivity.class);
        // The entry screen opens with a prominent disclosure dialog, and its primary button must
        // be visible.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_prominent_disclosure_button_primary).isShown());
        // Finishing onboarding must have cleared the first-launch flag, so the relaunch below
        // skips straight to login-or-register.
        assertFalse(prefs().getBoolean("KEY_FIRST_TIME_LAUNCH", true));
        next(launch(SplashActivity.class), LoginOrRegAcivity.class);
    }

    @Test
    public void registerVerifyCreatePinThenSignIn() {
        // A false flag makes the splash skip onboarding.
        prefs().edit().putBoolean("KEY_FIRST_TIME_LAUNCH", false).commit();
        LoginOrRegAcivity entry = next(launch(SplashActivity.class), LoginOrRegAcivity.class);
        click(entry, R.id.login_or_reg_button_reg);
        RegistrationAcivity reg = next(entry, RegistrationAcivity.class);
        click(reg, R.id.registration_textview_tnc);
        // The terms link starts a view intent for the PDF. getNextStartedActivity removes that
        // intent from the queue, so the later next call finds the OTP screen instead.
        assertTrue(shadowOf(reg).getNextStartedActivity().getDataString().endsWith("terms-and-conditions.pdf"));
        // The number is typed as ten digits, and the backend keys the account with the +234
        // prefix, as the mobile variable below shows.
        fillRegistration(reg, "Emeka", "8012345678");
        click(reg, R.id.registration_button_register);
        waitUntil("OTP screen", () -> shadowOf(reg).peekNextStartedActivity() != null);
        String mobile = "+2348012345678";
        // The code held before the OTP screen opens is kept, because the screen asks for a fresh
        // SMS code when it opens and the wait below detects that by the value changing.
        String first = Backend.lastOtp(mobile);
        OTPActivity otp = next(reg, OTPActivity.class);
        waitUntil("SMS code on open", () -> !first.equals(Backend.lastOtp(mobile)));
        String sms = Backend.lastOtp(mobile);
        // Asking for the code by call issues yet another code, which is again detected as a change
        // from the SMS one.
        click(otp, R.id.otp_button_requestviacall);
        waitUntil("code by call", () -> !sms.equals(Backend.lastOtp(mobile)));
        // Filling the pin view with the full code submits it without any button press.
        type(otp, R.id.otp_pinview, Backend.lastOtp(mobile));
        waitUntil("verified", () -> dialogTexts().contains("Registration Successful"));
        confirm();
        CreateMPinActivity create = next(otp, CreateMPinActivity.class);
        // The same pin view takes the new PIN and then its confirmation, so identical values
        // create it.
        type(create, R.id.create_mpin_pinview, "112233");
        type(create, R.id.create_mpin_pinview, "112233");
        waitUntil("PIN created", () -> dialogTexts().contains("LOG IN"));
        confirm();
        next(create, Login1Activity.class);
        // Reading the account after the flow proves that the OTP verification and the PIN both
        // reached the backend, not only the screens.
        Account a = Backend.state().account(mobile);
        assertTrue(a.otpVerified);
        assertEquals("112233", a.pin);
        // Signing in with the new number ends with the backend's account id stored as user_id, so
        // the stored session belongs to this account.
        signIn("2348012345678", "112233");
        assertEquals(String.valueOf(a.id), prefs().getString("user_id", null));
    }

    @Test
    public void signInStoresTheSession() {
        signIn("2348010000001", "123456");
        // Every key of the stored session must be non-empty after sign-in.
        for (String key : new String[] {"user_id", "user_data", "first_name", "last_name", "email_address",
                "mobile_number", "referral_code", "api_token"}) {
            assertFalse(key, prefs().getString(key, "").isEmpty());
        }
        // The stored token must equal the token the backend issued, and the last-used mobile is
        // kept with its plus prefix.
        assertEquals(Backend.state().account(ADA).apiToken, prefs().getString("api_token", null));
        assertEquals(ADA, prefs().getString("key_last_logged_in_mobile_num", null));
    }

    @Test
    public void signInRoutesUnknownUnverifiedAndPinlessAccounts() {
        // An unregistered number gets a dialog whose confirm leads to registration.
        LoginMPinActivity unknown = pinScreen("2348019999999");
        type(unknown, R.id.login_mpin_pinview, "123456");
        waitUntil("register dialog", () -> dialogTexts().contains("Please register your mobile number."));
        confirm();
        next(unknown, RegistrationAcivity.class);

        // The test expects the account ending 3 to go to OTP verification and the account ending 4
        // to go to PIN creation, even with a PIN typed.
        LoginMPinActivity unverified = pinScreen("2348010000003");
        type(unverified, R.id.login_mpin_pinview, "123456");
        waitUntil("OTP screen", () -> shadowOf(unverified).peekNextStartedActivity() != null);
        next(unverified, OTPActivity.class);

        LoginMPinActivity pinless = pinScreen("2348010000004");
        type(pinless, R.id.login_mpin_pinview, "123456");
        waitUntil("create PIN screen", () -> shadowOf(pinless).peekNextStartedActivity() != null);
        next(pinless, CreateMPinActivity.class);
    }

    @Test
    public void forgotPinResetsItAndTheNewPinSignsIn() {
        LoginMPinActivity pin = pinScreen("2348010000002");
        // Forgot PIN first shows a dialog, and its confirm opens the reset OTP screen.
        click(pin, R.id.login_mpin_textView_forgot_pin);
        confirm();
        ResetPINOTPActivity otp = next(pin, ResetPINOTPActivity.class);
        // The reset screen requests the SMS code when it opens, so the test waits until a code
        // exists before typing it.
        waitUntil("SMS code", () -> Backend.lastOtp(BOLA) != null);
        type(otp, R.id.otp_pinview, Backend.lastOtp(BOLA));
        waitUntil("new PIN screen", () -> shadowOf(otp).peekNextStartedActivity() != null);
        ResetMPinActivity reset = next(otp, ResetMPinActivity.class);
        // The new PIN is entered twice, as a PIN and then its confirmation.
        type(reset, R.id.create_mpin_pinview, "777777");
        type(reset, R.id.create_mpin_pinview, "777777");
        waitUntil("PIN reset", () -> dialogTexts().contains("PIN Reset"));
        confirm();
        next(reset, Login1Activity.class);
        // The backend holds the new PIN, and the sign-in after it proves that it works end to end.
        assertEquals("777777", Backend.state().account(BOLA).pin);
        signIn("2348010000002", "777777");
    }

    @Test
    public void aSessionTakenElsewhereOffersReLogin() {
        MainActivity home = signIn("2348010000001", "123456");
        // After the account signs in elsewhere, the app's stored token no longer matches the
        // backend. Switching to the profile tab makes a request, and the test expects the refusal
        // to show a RE-LOGIN dialog carrying the backend's stale-session title.
        Backend.state().signInElsewhere(ADA);
        ((BottomNavigationView) home.findViewById(R.id.main_bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_profile);
        waitUntil("RE-LOGIN", () -> dialogTexts().contains("RE-LOGIN"));
        assertTrue(dialogTexts().contains(Backend.STALE_SESSION_TITLE));
        confirm();
        next(home, Login1Activity.class);
    }

    @Test
    public void legacyLoginAndPinCreateScreensWork() {
        // Only the splash's setup is wanted here, so the legacy login is launched directly instead
        // of reached from the splash.
        startApp();
        LoginActivity login = launch(LoginActivity.class);
        // The legacy login takes the number with its plus and accepts any password. This account
        // has no PIN, so it goes on to PIN creation.
        type(login, R.id.login_edittext_phone, "+2348010000004");
        type(login, R.id.login_edittext_password, "anything");
        click(login, R.id.login_button_default_login);
        waitUntil("PIN create screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        PinCreateAcivity create = next(login, PinCreateAcivity.class);
        type(create, R.id.pin_create_pinview, "246810");
        // The first submit moves the screen on to the confirmation entry. Back returns it to the
        // first entry, and the button reading Next shows that state.
        click(create, R.id.pin_create_button_submit);
        create.onBackPressed();
        assertEquals("Next", text(create, R.id.pin_create_button_submit));
        // Entry then starts over: Next, the PIN again and submit finish creation and start home.
        click(create, R.id.pin_create_button_submit);
        type(create, R.id.pin_create_pinview, "246810");
        click(create, R.id.pin_create_button_submit);
        waitUntil("home", () -> shadowOf(create).peekNextStartedActivity() != null);
        // getNextStartedActivity is used instead of next, so home is checked by class name but
        // never built.
        assertEquals(MainActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        assertEquals("246810", Backend.state().account("+2348010000004").pin);
    }

    @Test
    public void screensRefuseEmptyShortAndWrongInput() {
        startApp();
        RegistrationAcivity reg = launch(RegistrationAcivity.class);
        // An empty first name is refused with an error on that field, not with a dialog.
        fillRegistration(reg, "", "8012345678");
        click(reg, R.id.registration_button_register);
        assertEquals("First name is required", error(reg, R.id.registration_editText_first_name));
        // A five-digit mobile is refused as invalid.
        fillRegistration(reg, "Emeka", "80123");
        click(reg, R.id.registration_button_register);
        assertEquals("Invalid mobile number", error(reg, R.id.registration_editText_mobile_number));

        Login1Activity number = launch(Login1Activity.class);
        // An empty number on the number screen shows a Missing Field dialog.
        type(number, R.id.login1_edittext_mobile_number, "");
        click(number, R.id.login1_button_next);
        assertTrue(dialogTexts().contains("Missing Field"));

        LoginMPinActivity pin = pinScreen("2348010000002");
        // Two digits don't submit on their own, so the log-in button is pressed, and it too
        // answers Missing Field.
        type(pin, R.id.login_mpin_pinview, "12");
        click(pin, R.id.login_mpin_button_log_in);
        assertTrue(dialogTexts().contains("Missing Field"));
        // Six digits submit on their own, and a wrong PIN must leave the backend without an issued
        // token.
        type(pin, R.id.login_mpin_pinview, "000000");
        waitUntil("wrong PIN", () -> dialogTexts().contains("Incorrect PIN"));
        assertEquals(null, Backend.state().account(BOLA).apiToken);

        click(pin, R.id.login_mpin_textView_forgot_pin);
        confirm();
        ResetPINOTPActivity otp = next(pin, ResetPINOTPActivity.class);
        waitUntil("SMS code", () -> Backend.lastOtp(BOLA) != null);
        String code = Backend.lastOtp(BOLA);
        // The wrong code is six digits that differ from the real one: 000000, or 111111 when the
        // real code happens to be 000000.
        type(otp, R.id.otp_pinview, code.equals("000000") ? "111111" : "000000");
        waitUntil("wrong OTP", () -> dialogTexts().contains("The verification code is not valid."));
        type(otp, R.id.otp_pinview, code);
        waitUntil("new PIN screen", () -> shadowOf(otp).peekNextStartedActivity() != null);
        ResetMPinActivity reset = next(otp, ResetMPinActivity.class);
        // A PIN and a confirmation that differ are refused on the screen, so the backend keeps the
        // account's existing PIN, 654321.
        type(reset, R.id.create_mpin_pinview, "111111");
        type(reset, R.id.create_mpin_pinview, "222222");
        assertTrue(dialogTexts().contains("PIN Mismatch"));
        assertEquals("654321", Backend.state().account(BOLA).pin);
    }

    /** The launcher seeds the settings; then the number screen opens the PIN screen. */
    private static LoginMPinActivity pinScreen(String mobile) {
        startApp();
        Login1Activity number = launch(Login1Activity.class);
        type(number, R.id.login1_edittext_mobile_number, mobile);
        click(number, R.id.login1_button_next);
        // The mobile is typed without its plus, as a user would enter it.
        return next(number, LoginMPinActivity.class);
    }

    private static void startApp() {
        // The splash is only built for its startup work. The screen it starts is taken off the
        // queue and never opened.
        shadowOf(launch(SplashActivity.class)).getNextStartedActivity();
    }

    /**
     * Fills all four fields. The terms box is clicked only while the register button is disabled,
     * so calling this twice on one screen clicks it once.
     */
    private static void fillRegistration(RegistrationAcivity reg, String firstName, String mobile) {
        type(reg, R.id.registration_editText_first_name, firstName);
        type(reg, R.id.registration_editText_last_name, "Nwosu");
        type(reg, R.id.registration_editText_mobile_number, mobile);
        type(reg, R.id.registration_editText_email_address, "emeka.nwosu@example.com");
        if (!reg.findViewById(R.id.registration_button_register).isEnabled()) {
            click(reg, R.id.registration_imageview_checkbox_tnc);
        }
    }

    /**
     * Returns the field's error text, or null when no error is set.
     */
    private static String error(Activity screen, int id) {
        CharSequence e = ((TextView) screen.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Presses confirm on the newest dialog, then idles the looper so work posted by the click runs
     * before the caller continues.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
