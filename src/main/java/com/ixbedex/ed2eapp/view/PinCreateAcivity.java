/*
 * Runs a two-step PIN entry: the first submit stores the typed PIN and clears the field, and the
 * second stores a re-typed copy and validates both. isInitial is the step flag shared by submit,
 * labels and onBackPressed. labels must be called after every change to isInitial so that the
 * title, subtitle and button text match the step. When both entries pass checkPIN, initCreatePin
 * posts the PIN with the user id that login saved in AppPreference, and opens MainActivity on
 * success.
 */
package com.ixbedex.ed2eapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chaos.view.PinView;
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

public class PinCreateAcivity extends BaseActivity {

    @BindView(R.id.pin_create_textview_title)
    TextView textView_title;
    @BindView(R.id.pin_create_textview_subtitle)
    TextView textView_subtitle;
    @BindView(R.id.pin_create_pinview)
    PinView pinView;
    @BindView(R.id.pin_create_button_submit)
    Button button;
    /**
     * True while the first PIN is entered, false during confirmation.
     */
    Boolean isInitial = true;
    String pin_value = "";
    String pin_value_confirm = "";
    ApiInterface apiInterface;
    AppPreference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_create);
        ButterKnife.bind(this);

        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);
        initGUI();
    }

    private void initGUI() {
        pinView.setHideLineWhenFilled(false);
        labels();
    }

    @Override
    protected void onUpdateLocation(String lat, String lng) {

    }

    @Override
    public void onBackPressed() {
        // In the first step, back leaves the screen. In confirmation it returns to the first step
        // and refills the field with the first PIN, so the user can edit it instead of typing it
        // again.
        if (isInitial)
            finish();
        else {
            pinView.setText(pin_value);
            isInitial = true;
            labels();
        }
    }

    @Override
    protected void onDialogDismiss(String tag, String status) {

    }

    @OnClick(R.id.pin_create_button_submit)
    void submit() {
        if (isInitial) {
            // The flag flips before labels so the confirmation texts show. The first entry is read
            // before the field is cleared, and its length is not checked until checkPIN.
            isInitial = false;
            labels();
            pin_value = pinView.getText().toString();
            pinView.setText("");
        } else {
            pin_value_confirm = pinView.getText().toString();
            checkPIN();
        }
    }

    private void labels() {
        if (isInitial) {
            textView_title.setText("We're almost there!");
            textView_subtitle.setText("Create your 6 digits Mobile PIN added security to be used for every transactions");
            button.setText("Next");
        } else {
            textView_title.setText("Re-type your 6 digits");
            textView_subtitle.setText("");
            button.setText("Submit");
        }
    }

    private void checkPIN() {
        // Checks run in order: an empty entry or one under 6 characters gives ED94, and a mismatch
        // gives ED100. For example "12345" twice fails on length, "123456" then "123465" fails on
        // mismatch, and "123456" twice passes; only a minimum length is enforced.
        if (pin_value.equals("") || pin_value_confirm.equals(""))
            showDialogError("request_error_dialog", "ED94");
        else if (pin_value.length() < 6 || pin_value_confirm.length() < 6)
            showDialogError("request_error_dialog", "ED94");
        else if (!pin_value.equals(pin_value_confirm))
            showDialogError("request_error_dialog", "ED100");
        else {
            String user_id = preference.getString("user_id");
            initCreatePin(user_id, pin_value_confirm);
        }
    }

    private void initCreatePin(String user_id, String pin) {
        String access_code = preference.getString("access_code");
        String url = preference.getString("key_base_url") + "/api/customer/pin/create";
        // Uses the same key:value||key:value format as login, for example
        // "customer_id:42||pin:123456".
        String param = "customer_id:" + user_id + "||pin:" + pin;
        apiInterface.parseAPI(access_code, url, param, response -> {
            JsonReader jsonReader = new JsonReader(new StringReader(response));
            jsonReader.setLenient(true);
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(jsonReader).getAsJsonObject();
            // The response must be a JSON object with a string status, and a failure must include
            // message and title, of which only message is shown. On any failure the screen stays
            // in the confirmation step so the user can retry.
            String status = jsonObject.get("status").getAsString();
            if (status.equals("success")) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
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
}
