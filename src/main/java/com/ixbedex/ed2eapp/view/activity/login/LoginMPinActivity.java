/*
 * Logs a user in with a mobile number and a six-character Mobile PIN, then routes them by account
 * state. initData takes the mobile number and customer ID from the caller's extras, and initGUI
 * starts a login from the log-in button or as soon as the PIN field holds six characters.
 * initAPILogin sends the credentials with device and country details, saves the returned user to
 * AppPreference, and goes on to OTP verification, PIN creation or MainActivity. Failures show
 * dialogs whose button tags onDialogDismiss turns into the reset-PIN or registration screens. The
 * toolbar back button and the back key both return to Login1Activity.
 */
package com.ixbedex.ed2eapp.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chaos.view.PinView;
import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.MainActivity;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.view.activity.mpin.CreateMPinActivity;
import com.ixbedex.ed2eapp.view.activity.otp.OTPActivity;
import com.ixbedex.ed2eapp.view.activity.otp.ResetPINOTPActivity;
import com.ixbedex.ed2eapp.view.activity.registration.RegistrationAcivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import kotlin.Unit;

public class LoginMPinActivity extends BaseActivity {

    public static final String TAG = LoginMPinActivity.class.getSimpleName();

    // CUSTOM TOOLBAR
    @BindView(R.id.login_mpin_toolbar_LinearLayout_left) LinearLayout LinearLayout_left;
    /**
     * LinearLayout_left takes the touches and this container shows the pressed state; see
     * initToolBar.
     */
    @BindView(R.id.login_mpin_toolbar_LinearLayout_left_container) LinearLayout LinearLayout_left_container;

    // GUI ELEMENTS
    @BindView(R.id.login_mpin_pinview) PinView pinview; // CUSTOM
    /**
     * This button checks the PIN length before logging in; the PinView can also start the login
     * itself, see initGUI.
     */
    @BindView(R.id.login_mpin_button_log_in) Button button_log_in;
    @BindView(R.id.login_mpin_textView_forgot_pin) TextView textView_forgot_pin;

    // GLOBAL VARIABLES
    AppPreference preference;
    ApiInterface apiInterface;
    /**
     * Number the login is sent for, also handed back to Login1Activity or ResetPINOTPActivity.
     */
    private String mobileNumber = "";
    /**
     * Only used when the user asks to reset the PIN, as an extra for ResetPINOTPActivity.
     */
    private String customerID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mpin);
        // Views must be bound before initToolBar and initGUI attach listeners to them.
        ButterKnife.bind(this);
        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);

        initData();
        initToolBar();
        initGUI();
    }

    /**
     * With no extras both values stay empty; with extras, getString without a default gives null
     * for any key the caller didn't put.
     */
    private void initData(){
        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            this.mobileNumber = "";
            customerID = "";
        }else{
            this.mobileNumber = bundle.getString("mobile_number");
            this.customerID = bundle.getString("key_cust_id");
        }
    }

    private void initGUI(){
        // Asks for confirmation first, and the tag_button string is the one onDialogDismiss
        // switches on to open ResetPINOTPActivity. Here the title is passed before the message,
        // the reverse of the showDialog_APIError calls below.
        textView_forgot_pin.setOnClickListener(v -> {
            String tag_dialog = "";
            String tag_button = "tag_login_mpin_button_forgot_pin";
            boolean is_cancel_button_visible = true;
            String title_value_dialog = "Forgot Mobile PIN";
            String message_value_dialog = "Do you wish to reset your Mobile PIN?";
            String button_left_value = "CANCEL";
            String button_right_value = "YES";

            showDialog_main(tag_dialog, tag_button, is_cancel_button_visible, title_value_dialog, message_value_dialog, button_left_value, button_right_value);
        });

        button_log_in.setOnClickListener(v -> {
            // A trimmed PIN under six characters shows the missing-field dialog built from string
            // resources. Otherwise the login starts with the stored device_token and the country
            // name from getCurrentLocationData.
            if(pinview.getText().toString().trim().length() < 6){
                String tag_dialog = "";
                String message_value_dialog = getResources().getString(R.string.dialog_missing_field_message);
                String title_value_dialog = getResources().getString(R.string.dialog_missing_field_title);
                boolean is_cancel_button_visible = true;
                String button_left_value = "";
                String button_right_value = "OK";

                showDialog_main(tag_dialog, "", is_cancel_button_visible, title_value_dialog, message_value_dialog, button_left_value, button_right_value);
            }else{
                initAPILogin(mobileNumber, pinview.getText().toString().trim() , preference.getString("device_token"),
                        getCurrentLocationData("tag_current_location_country_name",LoginMPinActivity.this));
            }
        });

        pinview.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Starts the login as soon as the trimmed text reaches six characters, so typing the
            // sixth digit logs in without the button; each later change at that length starts
            // another request.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(pinview.getText().toString().trim().length()>=6){
                    initAPILogin(mobileNumber, pinview.getText().toString().trim() , preference.getString("device_token"),
                            getCurrentLocationData("tag_current_location_country_name", LoginMPinActivity.this));
                }

            }
        });

    }

    /**
     * Location updates are not used here; the country name is read on demand when a login starts.
     */
    @Override
    protected void onUpdateLocation(String lat, String lng) {

    }

    /**
     * Progress is shown here and hidden first thing in both the success and the error callback.
     */
    private void initAPILogin(String mobileNumber, String pin, String deviceToken, String countryName){

        showProgress();

        // The body is a flat string of key:value pairs joined by ||, not JSON. With mobile 5550100
        // and PIN 123456 it begins mobile_number:5550100||pin:123456||device_id: followed by the
        // token. getDeviceInfo with 1, 2 and 3 fills the unique ID, OS and model slots.
        String s = "mobile_number:" + mobileNumber + "||" +
                "pin:" + pin + "||" +
                "device_id:" + deviceToken + "||" +
                "country_name:" + countryName + "||" +
                "device_unique_id:" + getDeviceInfo(1) + "||" +
                "device_os:" + getDeviceInfo(2) + "||" +
                "device_model:" + getDeviceInfo(3);

        apiInterface.parseAPI(preference.getString("access_code"),
                preference.getString("key_base_url") + "/api/customer/revise/login",
                s,
                response -> {
                    hideProgress();

                    JsonReader reader = new JsonReader(new StringReader(response));
                    // Lenient parsing tolerates slightly malformed JSON, but the top level must
                    // still be an object.
                    reader.setLenient(true);

                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    JsonElement status = jsonObject.get("status");

                    String status_value = status.getAsString();
                    // Only the exact value success counts; any other status, including a different
                    // case, is treated as a failed login.
                    if(status_value.equals("success")){ // SUCCESSFULL API CALL
                        // All nine data keys must be present, since get returns null for an absent
                        // key and getAsString is called on each.
                        JsonObject jsonObject_data = jsonObject.get("data").getAsJsonObject();
                        JsonElement jsonElement_id = jsonObject_data.get("id");
                        JsonElement jsonElement_mobile_number = jsonObject_data.get("mobile_number");
                        JsonElement jsonElement_pin = jsonObject_data.get("pin");
                        JsonElement jsonElement_otp_verified = jsonObject_data.get("otp_verified");
                        JsonElement jsonElement_referral_code = jsonObject_data.get("referral_code");
                        JsonElement jsonElement_first_name = jsonObject_data.get("first_name");
                        JsonElement jsonElement_last_name = jsonObject_data.get("last_name");
                        JsonElement jsonElement_email_address = jsonObject_data.get("email_address");
                        JsonElement jsonElement_api_token = jsonObject_data.get("api_token");

                        String id_value = jsonElement_id.getAsString();
                        String mobile_number_value = jsonElement_mobile_number.getAsString();
                        String pin_value = jsonElement_pin.getAsString();
                        String otp_verified_value = jsonElement_otp_verified.getAsString();
                        String referral_code_value = jsonElement_referral_code.getAsString();
                        String first_name_value = jsonElement_first_name.getAsString();
                        String last_name_value = jsonElement_last_name.getAsString();
                        String email_address_value = jsonElement_email_address.getAsString();
                        String api_token_value = jsonElement_api_token.getAsString();
                        preference.putString("api_token", api_token_value);

                        // SAVE THE USER DATA
                        preference.putString("user_id", id_value);
                        // User data is saved before the routing checks below, so it stays in
                        // preferences even when the user is sent to OTP or PIN creation; user_data
                        // keeps the whole data object as a JSON string.
                        preference.putString("user_data", jsonObject_data.toString());
                        preference.putString("referral_code", referral_code_value);
                        preference.putString("first_name", first_name_value);
                        preference.putString("last_name", last_name_value);
                        preference.putString("email_address", email_address_value);
                        preference.putString("mobile_number", mobile_number_value);
                        preference.putString("api_token", api_token_value);

                        // REUSABLE VARIABLE FOR THE NEXT ACTIVITY
                        Intent intent;

                        // CHECK OTP
                        if(otp_verified_value.equals("0")){
                            // An otp_verified value of 0 sends the user to OTPActivity with
                            // key_prev_page login. This check runs before the PIN check, so an
                            // account with both flags at 0 goes to OTP first, and returning null
                            // ends the callback here.
                            intent = new Intent(LoginMPinActivity.this, OTPActivity.class);
                            intent.putExtra("mobile_number", mobile_number_value);
                            intent.putExtra("key_cust_id", id_value);
                            intent.putExtra("key_prev_page", "login");
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            return null;
                        }

                        // CHECK MPIN
                        if(pin_value.equals("0")){
                            // A pin value of 0 routes to CreateMPinActivity, passing only the
                            // customer ID.
                            intent = new Intent(LoginMPinActivity.this, CreateMPinActivity.class);
                            intent.putExtra("key_cust_id", id_value);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            return null;
                        }

                        // SAVE THE LAST LOGGED IN MOBILE NUMBER TO PREF
                        preference.putString("key_last_logged_in_mobile_num", mobileNumber);

                        // LOG FIREBASE ANALYTICS
                        Bundle bundle = new Bundle();
                        // Reached only when both checks pass. The last-logged-in number saved just
                        // above is the number this screen was opened with, not the server's
                        // mobile_number, and the same Login bundle goes to both logging calls.
                        bundle.putString("mobile_number", mobileNumber);
                        bundle.putString("customer_id", preference.getString("user_id"));
                        bundle.putString("first_name", first_name_value);
                        bundle.putString("last_name", last_name_value);
                        logFBEvent("Login", bundle);
                        logFirebaseAnalytics("Login", bundle);

                        intent = new Intent(LoginMPinActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the task before MainActivity starts, so
                        // back cannot return to the login screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }else{ // FAILED API CALL
                        // LOG FIREBASE ANALYTICS
                        Bundle bundle = new Bundle();
                        // Failed logins use the same Login event name and differ by carrying the
                        // status instead of the user's names.
                        bundle.putString("mobile_number", mobileNumber);
                        bundle.putString("status", status_value);
                        logFBEvent("Login", bundle);
                        logFirebaseAnalytics("Login", bundle);

                        // A non-success reply must carry message and title.
                        JsonElement message = jsonObject.get("message");
                        JsonElement title = jsonObject.get("title");

                        String message_value = message.getAsString();
                        String title_value = title.getAsString();

                        // CHECK IF THERE IS AN UNREGISTERED MOBILE NUMBER
                        if(message_value.equalsIgnoreCase("Please register your mobile number.")){
                            // The server's message decides the dialog. A case-insensitive match of
                            // the register prompt adds a Register button tagged button_register,
                            // which onDialogDismiss maps to RegistrationAcivity; any other text
                            // gets a plain OK dialog.
                            String tag_dialog = "";
                            String tag_button = "button_register";
                            boolean is_cancel_button_visible = true;
                            String message_value_dialog = message_value;
                            String title_value_dialog = title_value;
                            String button_left_value = "CANCEL";
                            String button_right_value = "Register";

                            showDialog_APIError(tag_dialog,
                                    tag_button,
                                    is_cancel_button_visible,
                                    message_value_dialog,
                                    title_value_dialog,
                                    button_left_value,
                                    button_right_value);
                        }else {
                            String tag_dialog = "";
                            boolean is_cancel_button_visible = true;
                            String message_value_dialog = message_value;
                            String title_value_dialog = title_value;
                            String button_left_value = "";
                            String button_right_value = "OK";

                            showDialog_APIError(tag_dialog,
                                    "",
                                    is_cancel_button_visible,
                                    message_value_dialog,
                                    title_value_dialog,
                                    button_left_value,
                                    button_right_value);
                        }
                    }

                    // The callback has a return value, so every path ends by returning null.
                    return null;
                },
                error -> {
                    // Transport failure leaves no reply to parse, so a dialog with a fixed message
                    // code and an OK button is shown and nothing is logged.
                    hideProgress();

                    String tag_dialog = "";
                    boolean is_cancel_button_visible = true;
                    String message_value_dialog = "ED118";
                    String title_value_dialog = "";
                    String button_right_value = "OK";

                    showDialog_APIError(tag_dialog, "", is_cancel_button_visible, message_value_dialog, title_value_dialog, button_right_value);

                    return null;
                });
    }

    private void initCurrentLocation(){
        getCurrentLocation(getContext());
    }

    /**
     * replaceAll takes a regex, so the plus sign is escaped and every one is removed; for
     * +15550100 the extra becomes 15550100.
     */
    private void initPreviousActivity(){
        Intent intent = new Intent(getContext(), Login1Activity.class);
        intent.putExtra("mobile_number", this.mobileNumber.replaceAll("\\+",""));
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Both cases finish this screen after starting the next one. The forgot-PIN case passes the
     * number, the customer ID and key_prev_page login; other tags, such as the empty ones from the
     * OK dialogs, do nothing.
     */
    @Override
    protected void onDialogDismiss(String tag, String dialog_data) {
        Intent intent;
        switch (tag){
            case "tag_login_mpin_button_forgot_pin":
                intent = new Intent(LoginMPinActivity.this, ResetPINOTPActivity.class);
                intent.putExtra("mobile_number", this.mobileNumber);
                intent.putExtra("key_cust_id", this.customerID);
                intent.putExtra("key_prev_page", "login");
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case "button_register":
                intent = new Intent(LoginMPinActivity.this, RegistrationAcivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
                break;
        }
    }

    /**
     * Returning true on ACTION_DOWN is what lets the view receive ACTION_UP, which restores the
     * background and goes back to Login1Activity.
     */
    private void initToolBar(){
        LinearLayout_left.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed);
                    return true;
                case MotionEvent.ACTION_UP:
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);
                    initPreviousActivity();
                    return true;
            }
            return false;
        });
    }

    /**
     * Back is consumed on key up by returning true, so the superclass's back handling doesn't run
     * and the user returns to Login1Activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                initPreviousActivity();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
