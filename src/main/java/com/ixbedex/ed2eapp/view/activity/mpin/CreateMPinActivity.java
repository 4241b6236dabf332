/*
 * Runs a two-step screen where the user types a PIN of at least six characters, then repeats it,
 * and sends it to the server for the customer named in the launching intent. currentPage picks the
 * step, and updatePage redraws the title, description and button text for that step. updatePage
 * also empties the pin view, so firstPin has to be captured before step 2 is shown. The submit
 * button and a text watcher on the pin view run the same checks, so either a tap or typing the
 * sixth character moves the flow on. A successful reply shows a dialog whose dismissal opens the
 * login screen.
 */
package com.ixbedex.ed2eapp.view.activity.mpin;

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
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

public class CreateMPinActivity extends BaseActivity {
    public static final String TAG = CreateMPinActivity.class.getSimpleName();
    /**
     * Created in onCreate and used for the single request made by initAPICreateMPin.
     */
    ApiInterface apiInterface;
    /**
     * Source of the access token and base URL read when the request is built.
     */
    AppPreference preference;

    /**
     * Toolbar back area: hidden on the entry step and shown on the confirm step, where releasing a
     * touch on it returns to step one.
     */
    @BindView(R.id.mpin_toolbar_LinearLayout_left)
    LinearLayout LinearLayout_left;
    /**
     * Inner container whose background switches between the pressed and normal shapes while the
     * back area is touched.
     */
    @BindView(R.id.mpin_toolbar_LinearLayout_left_container)
    LinearLayout LinearLayout_left_container;
    @BindView(R.id.create_mpin_textView_desc)
    TextView textView_desc;
    @BindView(R.id.create_mpin_textView_title)
    TextView textView_title;
    /**
     * One input reused for both steps; updatePage empties it on every step change.
     */
    @BindView(R.id.create_mpin_pinview)
    PinView pinview;
    @BindView(R.id.create_mpin_button_submit)
    Button button_submit;

    /**
     * 1 is the entry step and 2 the confirm step; any other value is drawn like step 1 by
     * updatePage but handled like step 2 by both listeners, which only test for 1.
     */
    int currentPage = 1;
    /**
     * Kept across the step change because the pin view is cleared when step 2 appears; compared
     * with secondPin before the request is sent.
     */
    String firstPin = "";
    String secondPin = "";
    /**
     * Sent as customer_id; stays empty when the intent has no extras, and Bundle.getString gives
     * null when extras exist without this key.
     */
    String customerID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_mpin);
        // Binding has to follow setContentView, because the views are looked up in the layout that
        // call inflates.
        ButterKnife.bind(this);

        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);

        // initData runs first so customerID is set before any submission; initGUI then draws step
        // 1 and attaches the listeners.
        initData();
        initToolBar();
        initGUI();
    }

    private void initData() {
        Bundle saved_data = getIntent().getExtras();
        if (saved_data == null) {
            customerID = "";
        } else {
            customerID = saved_data.getString("key_cust_id");
        }
    }

    private void initGUI() {
        currentPage = 1;
        updatePage(currentPage);

        button_submit.setOnClickListener(view -> {
            // Step 1 stores the trimmed entry and advances only at six or more characters; for
            // example "12345" shows the incomplete dialog and stays on step 1.
            if (currentPage == 1) {
                firstPin = pinview.getText().toString().trim();
                if (firstPin.length() < 6) {
                    showDialog_main("", "", true, getResources().getString(R.string.dialog_mpin_incomplete_title),
                            getResources().getString(R.string.dialog_mpin_incomplete_message),
                            "", "OK");
                } else {
                    currentPage = 2;
                    updatePage(currentPage);
                }
            } else {
                // Step 2 applies the same length check, then requires both entries to match;
                // "123456" followed by "123457" shows the mismatch dialog and leaves the second
                // entry in place, since updatePage is not called.
                secondPin = pinview.getText().toString().trim();
                if (secondPin.length() < 6) {
                    showDialog_main("", "", true, getResources().getString(R.string.dialog_mpin_incomplete_title),
                            getResources().getString(R.string.dialog_mpin_incomplete_message),
                            "", "OK");
                } else {
                    if (firstPin.equalsIgnoreCase(secondPin)) {
                        initAPICreateMPin(customerID, secondPin);
                    } else {
                        showDialog_main("", "", true, getResources().getString(R.string.dialog_mpin_mismatch_title),
                                getResources().getString(R.string.dialog_mpin_mismatch_message),
                                "", "OK");
                    }
                }
            }
        });

        // Advances automatically once six digits have been entered
        pinview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on every edit; acting only at six or more characters means the clearing
                // done by updatePage, which fires this again with empty text, does nothing. The
                // branches mirror the submit button's, so a change to the flow has to be made in
                // both places.
                if (pinview.getText().toString().trim().length() >= 6) {
                    if (currentPage == 1) {
                        firstPin = pinview.getText().toString().trim();
                        if (firstPin.length() < 6) {
                            showDialog_main("", "", true, getResources().getString(R.string.dialog_mpin_incomplete_title),
                                    getResources().getString(R.string.dialog_mpin_incomplete_message),
                                    "", "OK");
                        } else {
                            currentPage = 2;
                            updatePage(currentPage);
                        }
                    } else {
                        secondPin = pinview.getText().toString().trim();
                        if (secondPin.length() < 6) {
                            showDialog_main("", "", true, getResources().getString(R.string.dialog_mpin_incomplete_title),
                                    getResources().getString(R.string.dialog_mpin_incomplete_message),
                                    "", "OK");
                        } else {
                            if (firstPin.equalsIgnoreCase(secondPin)) {
                                initAPICreateMPin(customerID, secondPin);
                            } else {
                                showDialog_main("", "", true, getResources().getString(R.string.dialog_mpin_mismatch_title),
                                        getResources().getString(R.string.dialog_mpin_mismatch_message),
                                        "", "OK");
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    private void initAPICreateMPin(String customerID, String pin) {
        showProgress();
        // Token and base URL are read from preferences at call time, not cached in fields.
        String token = preference.getString("access_code");

        String wsBaseUrl = preference.getString("key_base_url");

        String wsMPinCreate = "/api/customer/pin/create";

        String endPointUrl = wsBaseUrl + wsMPinCreate;

        // Body is key:value pairs joined by "||"; customer "C1" with PIN "123456" gives
        // "customer_id:C1||pin:123456".
        String data = "customer_id" + ":" + customerID +
                "||" +
                "pin" + ":" + pin;


        apiInterface.parseAPI(
                token,
                endPointUrl,
                data,
                s -> {
                    // The progress indicator shown at the start is hidden on both the success and
                    // the failure path before any dialog appears.
                    hideProgress();
                    JsonReader reader = new JsonReader(new StringReader(s));
                    // Lenient parsing tolerates loosely formed JSON, but the reply must still be
                    // an object with status, and with message and title when the status is not
                    // success.
                    reader.setLenient(true);
                    JsonObject jobj = new JsonParser().parse(reader).getAsJsonObject();

                    // Only the exact status "success" counts; the dialog carries the same tag
                    // string that onDialogDismiss switches on to open the login screen.
                    if (jobj.get("status").getAsString().equals("success")) {
                        showDialog_main("", "tag_mpin_success_button_log_in", false,
                                getResources().getString(R.string.dialog_mpin_success_title),
                                getResources().getString(R.string.dialog_mpin_success_message),
                                "", "LOG IN");
                    } else {
                        // The server's message and title are passed to the error dialog in that
                        // order.
                        showDialog_APIError("", "",
                                true, jobj.get("message").getAsString(), jobj.get("title").getAsString(),
                                "", "OK");
                    }
                    // The callback must return a value; null is returned as there is nothing to
                    // hand back.
                    return null;
                },
                volleyError -> {
                    // A failed request shows a fixed error code rather than any text from the
                    // server.
                    hideProgress();
                    showDialog_APIError("", "",
                            true, "ED118", "",
                            "OK");

                    return null;
                }
        );
    }

    /**
     * The parameter shadows the field, and callers pass the field itself. Each branch also empties
     * the pin view, which throws away any partial entry.
     */
    private void updatePage(int currentPage) {
        switch (currentPage) {
            case 1:
                textView_title.setText(getResources().getString(R.string.label_create_pin_page_1_title));
                textView_desc.setText(getResources().getString(R.string.label_create_pin_page_1_message));
                pinview.setText("");
                button_submit.setText(getResources().getString(R.string.button_next));
                LinearLayout_left.setVisibility(View.GONE);

                break;
            case 2 :
                textView_title.setText(getResources().getString(R.string.label_confirm_pin_title));
                textView_desc.setText(getResources().getString(R.string.label_confirm_pin_message));
                pinview.setText("");
                button_submit.setText(getResources().getString(R.string.button_submit));
                // The back area is shown only on this step, giving a way back to step 1.
                LinearLayout_left.setVisibility(View.VISIBLE);

                break;
            // Unknown values are drawn exactly like step 1.
            default:
                textView_title.setText(getResources().getString(R.string.label_create_pin_page_1_title));
                textView_desc.setText(getResources().getString(R.string.label_create_pin_page_1_message));
                pinview.setText("");
                button_submit.setText(getResources().getString(R.string.button_next));
                LinearLayout_left.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Returns to step 1 and empties the pin view; firstPin keeps its old value until the next
     * step-1 submission overwrites it.
     */
    private void initPreviousActivity() {
        currentPage = 1;
        updatePage(currentPage);
    }

    /**
     * Location updates are ignored on this screen.
     */
    @Override
    protected void onUpdateLocation(String lat, String lon) {
    }

    @Override
    protected void onDialogDismiss(String parentDialogTag, String dialogTag) {
        // Only the login-success tag has an effect: it opens the login screen, finishes this one
        // so it leaves the back stack, and plays a right-to-left slide.
        switch (parentDialogTag) {
            case "tag_mpin_success_button_log_in":
                startActivity(new Intent(getContext(), Login1Activity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    private void initToolBar() {
        // ACTION_DOWN must return true or the view would not receive the following ACTION_UP; the
        // release restores the background and goes back to step 1. Other actions return false and
        // change nothing.
        LinearLayout_left.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:{
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed);
                    return true;
                }
                case MotionEvent.ACTION_UP:{
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);
                    initPreviousActivity();
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key's release is consumed so the superclass handling is never reached; every
        // other key passes through.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
