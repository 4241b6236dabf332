/*
 * Confirms a mobile number change with a one-time code. On open, it asks the server to send a code
 * to the new number by SMS. The user can then resend by SMS or ask for a call, each behind a
 * 60-second countdown, and submit the six-digit code. initData reads the old and new numbers, the
 * customer id and the previous page from the intent extras; it must run before initGUI, which
 * sends the first request using them. Both API calls pass a "key:value||key:value" string to
 * ApiInterface.parseAPI and parse the reply with lenient Gson. On success, the new number is saved
 * in preferences, both as its own entry and inside the stored user_data JSON.
 */
package com.ixbedex.ed2eapp.view.activity.otp;

import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import kotlin.Unit;

import org.json.JSONObject;

import timber.log.Timber;

public class ChangeNumOTPActivity extends BaseActivity {

    public static final String TAG = ChangeNumOTPActivity.class.getSimpleName();
    /**
     * Length of each resend countdown in milliseconds.
     */
    public static final int OTP_TIME = 60000;
    /**
     * Seconds left on each countdown. They are static, so they are shared across instances. Clicks
     * set them to 60, tick handlers write them, and failures set them to 0.
     */
    public static long timerCountSMS = 60;
    public static long timerCountCall = 60;

    ApiInterface apiInterface;
    AppPreference preference;
    private String mobileNumber = "";
    private String newMobileNumber = "";
    private String customerID = "";
    private String prevPage = "";
    private String mUserData = "";
    private CountDownTimer timerSMS;
    private CountDownTimer timerCall;


    @BindView(R.id.otp_textView_timer)
    TextView textView_timer;
    @BindView(R.id.button_request_call)
    Button button_request_call;
    @BindView(R.id.button_resend_sms)
    Button button_resend_sms;
    @BindView(R.id.button_submit)
    Button button_submit;
    @BindView(R.id.pinview)
    PinView pinview;
    @BindView(R.id.layout_resend_otp)
    LinearLayout layout_resend_otp;
    @BindView(R.id.layout_submit_otp)
    LinearLayout layout_submit_otp;
    @BindView(R.id.LinearLayout_left)
    LinearLayout LinearLayout_left;
    @BindView(R.id.LinearLayout_left_container)
    LinearLayout LinearLayout_left_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        ButterKnife.bind(this);
        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);
        initData();
        initToolBar();
        initGUI();
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            mobileNumber = "";
            newMobileNumber = "";
            customerID = "";
            prevPage = "";
        } else {
            // Bundle.getString returns null for a missing key, so these fields can be null despite
            // their empty defaults.
            mobileNumber = extras.getString("key_old_mobile_number");
            newMobileNumber = extras.getString("key_new_mobile_number");
            customerID = extras.getString("key_cust_id");
            prevPage = extras.getString("key_prev_page");
        }
    }

    private void initGUI() {
        // Cached user JSON, edited and written back only after a successful verification.
        mUserData = preference.getString("user_data", "") + "";
        layout_submit_otp.setVisibility(View.GONE);
        layout_resend_otp.setVisibility(View.VISIBLE);
        // The first code goes out by SMS, so the SMS button starts disabled and its countdown
        // enables it again. The call button starts enabled.
        button_request_call.setEnabled(true);
        button_resend_sms.setEnabled(false);
        textView_timer.setOnClickListener(v -> {
        });

        button_request_call.setOnClickListener(v -> {
            // The counter is reset, then updateButtonCall(false) disables the button and sends a
            // call request.
            timerCountCall = 60;
            updateButtonCall(false);
        });

        button_resend_sms.setOnClickListener(v -> {
            timerCountSMS = 60;
            updateButtonSMS(false);
        });

        button_submit.setOnClickListener(v -> {
            // Fewer than six characters after trimming shows a missing-field dialog instead of
            // calling the server.
            if (pinview.getText().toString().trim().length() < 6) {
                showDialog_main("", "", true, getResources().getString(R.string.dialog_missing_field_title), getResources().getString(R.string.dialog_missing_field_message), "", "OK");
            } else {
                initAPICheckOTP(customerID, mobileNumber, pinview.getText().toString().trim());
            }
        });

        // Both the old and the new number must be non-empty. Otherwise the error dialog is tagged
        // so that dismissing it closes the screen.
        if (mobileNumber != null && !mobileNumber.equalsIgnoreCase("")) {
            if (newMobileNumber != null && !newMobileNumber.equalsIgnoreCase("")) {
                initAPISendOTP(customerID, newMobileNumber, mobileNumber, "0");
            } else {
                showDialog_APIError("", "tag_register_success_button_ok", true, "ED72", "", "OK");
            }
        } else {
            showDialog_APIError("", "tag_register_success_button_ok", true, "ED72", "", "OK");
        }

        pinview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Submits on its own once six or more characters are entered, without waiting for
                // the submit button.
                if (pinview.getText().toString().trim().length() >= 6) {
                    if (pinview.getText().toString().trim().length() < 6) {
                        showDialog_main("", "", true, getResources().getString(R.string.dialog_missing_field_title), getResources().getString(R.string.dialog_missing_field_message), "", "OK");
                    } else {
                        initAPICheckOTP(customerID, mobileNumber, pinview.getText().toString().trim());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initAPICheckOTP(String customerID, String mobileNum, String otpCode) {

        showProgress();

        String key = preference.getString("access_code");
        String URL = preference.getString("key_base_url") + "/api/customer/revise/otp/update-mobile-number/verify";
        // Verification is keyed on the old number, for example
        // "customer_id:7||old_mobile_number:N||otp_code:123456".
        String PARAMS = "customer_id:" + customerID + "||old_mobile_number:" + mobileNum + "||otp_code:" + otpCode;

        apiInterface.parseAPI(
                key,
                URL,
                PARAMS,
                (result) -> {

                    hideProgress();

                    Timber.d("URL: /api/customer/revise/otp/update-mobile-number/verify");
                    // The code itself is masked in the log.
                    Timber.d("PARAMS: | " + customerID + " | " + mobileNum + " | *** |");
                    Timber.d("RESPONSE: " + result);

                    JsonObject jsonObjects;
                    JsonReader reader;
                    reader = new JsonReader(new StringReader(result));
                    // Lenient mode lets Gson accept loosely formatted JSON from the server.
                    reader.setLenient(true);
                    // getAsJsonObject throws if the top-level reply is not a JSON object.
                    jsonObjects = new JsonParser().parse(reader).getAsJsonObject();

                    // The status must be exactly "success". Any other value shows the server's
                    // message and title.
                    if (jsonObjects.get("status").getAsString().equals("success")) {

                        // Dismissing this dialog finishes the activity through its tag.
                        showDialog_main("", "tag_register_success_button_ok", false, "Changes Saved", "Your information has been updated.", "", "OK");
                        preference.putString("mobile_number", newMobileNumber);

                        // UPDATE USER DATA
                        try {
                            // If the cached user data does not parse, the error is only logged,
                            // and just the separate mobile_number preference holds the new number.
                            JSONObject jsonObj = new JSONObject(mUserData);
                            jsonObj.put("mobile_number", newMobileNumber);
                            preference.putString("user_data", jsonObj.toString());
                        } catch (Exception e) {
                            Timber.d("JSON Error: " + e.getLocalizedMessage());
                        }

                    } else {
                        showDialog_APIError("", "", true, jsonObjects.get("message").getAsString(), jsonObjects.get("title").getAsString(), "", "OK");
                    }

                    return null;
                },
                (invalidAccessToken) -> {
                    hideProgress();
                    // An invalid access token shows the fixed code ED118 and leaves the screen
                    // open.
                    showDialog_APIError("", "", true, "ED118", "", "OK");
                    return null;
                });
    }

    private void initAPISendOTP(String customerID, String newMobileNum, String oldMobileNum, String method) {
        // otp_type: 0 - sms, 1 - call
        showProgress();

        String key = preference.getString("access_code");
        String URL = preference.getString("key_base_url") + "/api/customer/revise/otp/update-mobile-number/send";
        // For example, with method "1" the string ends in "||otp_type:1".
        String PARAMS = "customer_id:" + customerID + "||new_mobile_number:" + newMobileNum + "||old_mobile_number:" + oldMobileNum + "||otp_type:" + method;

        apiInterface.parseAPI(
                key,
                URL,
                PARAMS,
                (result) -> {

                    hideProgress();

                    Timber.d("URL: /api/customer/revise/otp/update-mobile-number/send");
                    Timber.d("PARAMS: | " + customerID + " | " + newMobileNum + " | " + oldMobileNum + " | " + method + " |");
                    Timber.d("RESPONSE: " + result);

                    JsonObject jsonObjects;
                    JsonReader reader;
                    reader = new JsonReader(new StringReader(result));
                    reader.setLenient(true);
                    jsonObjects = new JsonParser().parse(reader).getAsJsonObject();

                    if (jsonObjects.get("status").getAsString().equals("success")) {
                        // A successful send starts only the countdown for the channel that was
                        // used.
                        if (method.equalsIgnoreCase("0"))
                            startTimerSMS();
                        else
                            startTimerCall();
                    } else {

                        // After a failed send, the counter is zeroed and that button is enabled
                        // again, so the user can retry at once.
                        if (method.equalsIgnoreCase("0")) {
                            timerCountSMS = 0;
                            updateButtonSMS(true);
                        } else {
                            timerCountCall = 0;
                            updateButtonCall(true);
                        }

                        showDialog_APIError("", "", true, jsonObjects.get("message").getAsString(), jsonObjects.get("title").getAsString(), "", "OK");
                    }

                    return null;
                },
                (invalidAccessToken) -> {

                    hideProgress();

                    if (method.equalsIgnoreCase("0")) {
                        timerCountSMS = 0;
                        updateButtonSMS(true);
                    } else {
                        timerCountCall = 0;
                        updateButtonCall(true);
                    }

                    showDialog_APIError("", "", true, "ED118", "", "OK");
                    return null;
                });
    }

    /**
     * finished true restores the plain label and enables the button. false disables it and fires a
     * new SMS send, which is how a click turns into a request.
     */
    private void updateButtonSMS(boolean finished) {
        runOnUiThread(() -> {
            if (finished) {
                button_resend_sms.setText(getResources().getString(R.string.button_resend_via_sms));
                button_resend_sms.setEnabled(true);
            } else {
                button_resend_sms.setEnabled(false);
                initAPISendOTP(customerID, newMobileNumber, mobileNumber, "0");
            }
        });
    }

    private void startTimerSMS() {
        runOnUiThread(() -> {
            // Counts down 60 s in 1 s ticks. Its label shows the seconds left, and onFinish
            // enables the button again.
            timerSMS = new CountDownTimer(OTP_TIME, 1000) {
                @Override
                public void onTick(long timerInterval) {

                    // Milliseconds are cut down to whole seconds, so 59400 becomes 59.
                    timerCountSMS = timerInterval / 1000;

                    String buf;
                    // Single digits get a leading zero: 7 becomes "07", so the label reads
                    // "(00:07)".
                    if (String.valueOf(timerCountSMS).length() == 1) {
                        buf = "0" + String.valueOf(timerCountSMS);
                    } else {
                        buf = "" + String.valueOf(timerCountSMS);
                    }

                    button_resend_sms.setText(getResources().getString(R.string.button_resend_via_sms) + " " + "(00:" + buf + ")");
                }

                @Override
                public void onFinish() {
                    updateButtonSMS(true);
                }
            }.start();
        });
    }

    /**
     * Works like updateButtonSMS, but for the call channel, sending with otp_type "1".
     */
    private void updateButtonCall(boolean finished) {
        runOnUiThread(() -> {
            if (finished) {
                button_request_call.setText(getResources().getString(R.string.button_request_via_call));
                button_request_call.setEnabled(true);
            } else {
                button_request_call.setEnabled(false);
                initAPISendOTP(customerID, newMobileNumber, mobileNumber,"1");
            }
        });
    }

    /**
     * Works like startTimerSMS, driving the call button's label and re-enabling.
     */
    private void startTimerCall() {
        runOnUiThread(() -> {
            timerCall = new CountDownTimer(OTP_TIME, 1000) {
                @Override
                public void onTick(long timerInterval) {

                    timerCountCall = timerInterval / 1000;

                    String buf;
                    if (String.valueOf(timerCountCall).length() == 1) {
                        buf = "0" + String.valueOf(timerCountCall);
                    } else {
                        buf = "" + String.valueOf(timerCountCall);
                    }

                    button_request_call.setText(getResources().getString(R.string.button_request_via_call) + " " + "(00:" + buf + ")");
                }

                @Override
                public void onFinish() {
                    updateButtonCall(true);
                }
            }.start();
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back does not leave directly; it asks for confirmation first.
                initPreviousActivity();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initPreviousActivity() {
        // The tag "tag_otp_incomplete_button_ok" routes the dismissal to onDialogDismiss, which
        // finishes the screen.
        showDialog_main("", "tag_otp_incomplete_button_ok", true, "Update Mobile Number Incomplete", "Your new number has not been updated. Are you sure you want to go back?", "CANCEL", "OK");
    }

    @Override
    protected void onDialogDismiss(String TAG, String result) {
        // The result argument is not read, so the action depends only on the tag. Both tags close
        // the screen with the same slide animation.
        switch (TAG) {
            case "tag_otp_incomplete_button_ok":
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case "tag_register_success_button_ok":
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
    }

    private void initToolBar() {
        // Gives pressed feedback on touch-down. On release, it restores the background and asks
        // for confirmation before going back.
        LinearLayout_left.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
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

    @Override
    public void onDestroy() {
        // Cancelling both timers stops their callbacks from touching views after the activity is
        // destroyed.
        if (timerSMS != null) {
            timerSMS.cancel();
        }
        if (timerCall != null) {
            timerCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onUpdateLocation(String latitude, String longitude) {

    }
}
