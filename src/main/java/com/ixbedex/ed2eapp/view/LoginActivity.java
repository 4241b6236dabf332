/*
 * Shows a phone-and-password login screen and sends the credentials to the customer login
 * endpoint, whose base URL comes from AppPreference. onCreate binds the views with ButterKnife,
 * creates the ApiInterface and preference handles, then wires the toolbar. The login button leads
 * through submit to initLogin, and the response callback in initLogin picks the next screen. On
 * success the returned id is saved under "user_id", which PinCreateAcivity later reads when it
 * creates a PIN. Both the toolbar back area and the hardware back key leave through
 * initPreviousActivity to LoginOrRegAcivity.
 */
package com.ixbedex.ed2eapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.MainActivity;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import kotlin.Unit;

import timber.log.Timber;

public class LoginActivity extends BaseActivity {

    ApiInterface apiInterface;
    AppPreference preference;

    @BindView(R.id.login_toolbar_LinearLayout_left)
    LinearLayout LinearLayout_left;
    @BindView(R.id.login_toolbar_LinearLayout_left_container)
    LinearLayout LinearLayout_left_container;
    @BindView(R.id.login_edittext_phone)
    EditText editText_phone;
    @BindView(R.id.login_edittext_password)
    EditText editText_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must follow setContentView, because binding looks up each required view in the inflated
        // layout and fails if one is absent; it also hooks submit to the login button.
        ButterKnife.bind(this);

        apiInterface = new ApiInterface();
        // Supplies the base URL, access code and device token, and login writes user_id back into
        // it.
        preference = AppPreference.getInstance(this);

        initToolBar();
        initGUI();
    }

    private void initGUI() {
    }

    @Override
    protected void onUpdateLocation(String lat, String lng) {
        Timber.d("onUpdateLocation %s : %s", lat, lng);
    }

    @Override
    protected void onDialogDismiss(String tag, String status) {

    }

    @OnClick(R.id.login_button_default_login)
    void submit() {

        String password = editText_password.getText().toString();
        String pohone = editText_phone.getText().toString();
        // Only an empty password is rejected here, with error code ED1; the phone field is sent
        // unchecked, even when empty.
        if (password.equals("")) {
            showDialogError("request_error_dialog", "ED1");
            return;
        }

        // The country is fixed here and not taken from any input.
        String country_name = "nigeria";
        String device_token = preference.getString("device_token");
        initLogin(pohone, password, device_token, country_name);

    }

    private void initLogin(String phone, String password, String device_token, String country_name) {

        String access_code = preference.getString("access_code");
        String url = preference.getString("key_base_url") + "/api/customer/login";
        // Pairs are joined as key:value with "||" between them, and the phone goes under the email
        // key; phone 0801, password abc and token t give
        // "email:0801||password:abc||login_type:1||device_id:t||country_name:nigeria".
        String param = "email:" + phone + "||password:" + password + "||login_type:1||device_id:" + device_token + "||country_name:" + country_name;

        // parseAPI takes two callbacks: the first gets the raw response body, and the second gets
        // the request error, whose localized message is shown in the same error dialog.
        apiInterface.parseAPI(access_code, url, param, response -> {
            JsonReader jsonReader = new JsonReader(new StringReader(response));
            // Lenient mode lets Gson accept JSON that strict parsing would reject, such as
            // unquoted names.
            jsonReader.setLenient(true);
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(jsonReader).getAsJsonObject();
            JsonObject jsonObject1;
            // The response must be a JSON object with a string status. Any value other than
            // "success" is treated as a failure, and that response must then carry message and
            // title.
            String status = jsonObject.get("status").getAsString();

            if (status.equals("success")) {
                jsonObject1 = jsonObject.get("data").getAsJsonObject();
                String user_id = jsonObject1.get("id").getAsString();
                String pin = jsonObject1.get("pin").getAsString();
                String otp_verified = jsonObject1.get("otp_verified").getAsString();

                // Saved before the OTP check, so the id is stored even when the screen stays put.
                preference.putString("user_id", user_id);
                // An otp_verified of "0" leaves the user here. Otherwise a pin of "0" sends the
                // user to PIN creation, and any other pin goes straight to MainActivity; finish
                // drops login from the back stack.
                if (otp_verified.equals("0")) {
                    // OTP not verified: stay on this screen
                } else {
                    if (pin.equals("0")) {//GO TO PIN CREATE ACTIVITY
                        startActivity(new Intent(this, PinCreateAcivity.class));
                        finish();
                    } else {//GO TO HOME DASHBOARD
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                }
            } else {
                String message = jsonObject.get("message").getAsString();
                String title = jsonObject.get("title").getAsString();
                showDialogError("request_error_dialog", message);
            }
            return null;
        }, error -> {
            //request error dialog
            showDialogError("request_error_dialog", error.getLocalizedMessage());
            return null;
        });

    }

    private void initToolBar() {
        // Gives the back area a pressed look by hand: ACTION_DOWN (0) sets the blue pressed
        // background, and ACTION_UP (1) restores it and navigates back. Returning true claims
        // those two events, while other actions return false and fall to default handling.
        LinearLayout_left.setOnTouchListener((v1, event) -> {
            switch (event.getAction()) {
                case 0:
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed_blue);
                    break;
                case 1:
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);
                    initPreviousActivity();
                    break;
                default:
                    return false;
            }
            return true;
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key up and consumed, so Activity's default back handling never runs
        // and leaving always goes through initPreviousActivity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                initPreviousActivity();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initPreviousActivity() {
        startActivity(new Intent(getContext(), LoginOrRegAcivity.class));
        finish();
        // Called after startActivity and finish so that the no-animation pair replaces the default
        // transition.
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }
}
