/*
 * Registers a new customer. The form collects first and last name, phone prefix and number, email
 * and an optional referral code. Each field is checked in turn, and the form is then posted to the
 * register endpoint. On success it opens OTPActivity with the merged mobile number and the
 * customer id the server returned. onCreate binds the views and creates the ApiInterface and
 * preferences before initToolBar and initGUI attach the listeners. The register button stays
 * disabled until the terms checkbox image is toggled on. The toolbar's left area and the back key
 * both return to LoginOrRegAcivity.
 */
package com.ixbedex.ed2eapp.view.activity.registration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;
import com.ixbedex.ed2eapp.view.activity.otp.OTPActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import kotlin.Unit;

import timber.log.Timber;

public class RegistrationAcivity extends BaseActivity {
    public static final String TAG = RegistrationAcivity.class.getSimpleName();

    AppPreference preference;

    @BindView(R.id.registration_toolbar_LinearLayout_left)
    LinearLayout LinearLayout_left;
    @BindView(R.id.registration_toolbar_LinearLayout_left_container)
    LinearLayout LinearLayout_left_container;


    @BindView(R.id.registration_editText_first_name)
    EditText editText_first_name;
    @BindView(R.id.registration_editText_last_name)
    EditText editText_last_name;
    @BindView(R.id.registration_editText_mobile_number_prefix_plus)
    EditText editText_mobile_number_prefix_plus;
    @BindView(R.id.registration_editText_mobile_number_prefix)
    EditText editText_mobile_number_prefix;
    @BindView(R.id.registration_editText_mobile_number)
    EditText editText_mobile_number;
    @BindView(R.id.registration_editText_email_address)
    EditText editText_email_address;
    @BindView(R.id.registration_editText_referral_code)
    EditText editText_referral_code;
    @BindView(R.id.registration_layout_tnc)
    LinearLayout LinearLayout_tnc;

    @BindView(R.id.registration_textview_tnc)
    TextView textview_tnc;

    @BindView(R.id.registration_imageview_checkbox_tnc)
    ImageView imageview_checkbox_tnc;

    @BindView(R.id.registration_button_register)
    Button button_register;

    ApiInterface apiInterface;

    private String mobileNumber = "";
    /**
     * Tracks the terms checkbox; initGUI resets it to false, and each tap flips it together with
     * the checkbox image and the register button's enabled state, so the three always agree.
     */
    private Boolean isTNCChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        ButterKnife.bind(this);

        apiInterface = new ApiInterface();

        preference = AppPreference.getInstance(this);

        initToolBar();
        initGUI();
    }

    private void initGUI() {
        editText_mobile_number_prefix_plus.setVisibility(View.VISIBLE);
        // Prefilled with "234", so the plus sign shown beside it starts visible; the watcher below
        // hides the plus whenever the prefix is emptied.
        editText_mobile_number_prefix.setText("234");

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getResources().getString(R.string.label_terms_and_conditions));

        // Colours characters 0 to 13 of the label black and index 15 to the end light blue;
        // character 14 keeps the view's default colour.
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.fontBlackColor)), 0, 14, 33);
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_light_blue)), 15, sb.length(), 33);
        textview_tnc.setText(sb);

        editText_mobile_number_prefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit; because of the trim, a prefix of only spaces also hides the
                // plus sign.
                if (editText_mobile_number_prefix.getText().toString().trim().equalsIgnoreCase("")){
                    editText_mobile_number_prefix_plus.setVisibility(View.GONE);
                } else {
                    editText_mobile_number_prefix_plus.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // An inserted chunk is kept only if every character is a letter or a space, or else the
        // whole chunk is dropped: pasting "Ann3" inserts nothing, while typing "A" passes. An
        // empty source, as in a deletion, is returned unchanged.
        editText_first_name.setFilters(new InputFilter[] { new InputFilter(){
            @Override
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend){
                if(src.equals("")){
                    return src;
                }
                if(src.toString().matches("[a-zA-Z ]+")){
                    return src;
                }
                return "";
            }
        }});

        // Same rule as the first-name filter: letters and spaces only, and a rejected chunk is
        // dropped whole.
        editText_last_name.setFilters(new InputFilter[] { new InputFilter(){
            @Override
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend){
                if(src.equals("")){
                    return src;
                }
                if(src.toString().matches("[a-zA-Z ]+")){
                    return src;
                }
                return "";
            }
        }});

        isTNCChecked = false;
        imageview_checkbox_tnc.setImageResource(R.drawable.ic_checkbox_yellow_off);
        button_register.setEnabled(false);
        // Tapping the image is the only way to enable registration; a second tap disables it
        // again.
        imageview_checkbox_tnc.setOnClickListener(view -> {
            isTNCChecked = !isTNCChecked;

            if (isTNCChecked) {
                imageview_checkbox_tnc.setImageResource(R.drawable.ic_checkbox_darkblue_on);
                button_register.setEnabled(true);
            } else {
                imageview_checkbox_tnc.setImageResource(R.drawable.ic_checkbox_yellow_off);
                button_register.setEnabled(false);
            }
        });

        // Opens the terms-and-conditions document with an ACTION_VIEW intent, which hands it to
        // whichever app handles the link.
        textview_tnc.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appvendor.example/wp-content/uploads/2020/12/terms-and-conditions.pdf"));
            startActivity(browserIntent);
        });

        // The checks run in order and stop at the first failure. That failing field gets the error
        // text and focus, so only one problem is reported per tap.
        button_register.setOnClickListener(view -> {
            if (editText_first_name.getText().toString().trim().equalsIgnoreCase("")) {
                editText_first_name.setError(getResources().getString(R.string.error_no_first_name));
                editText_first_name.requestFocus();
            }
            else if (!isNameValid(editText_first_name.getText().toString().trim().replaceAll(" ",""))) {
                editText_first_name.setError(getResources().getString(R.string.error_invalid_name));
                editText_first_name.requestFocus();
            }
            else if (editText_last_name.getText().toString().trim().equalsIgnoreCase("")) {
                editText_last_name.setError(getResources().getString(R.string.error_no_last_name));
                editText_last_name.requestFocus();
            }
            else if (!isNameValid(editText_last_name.getText().toString().trim().replaceAll(" ",""))) {
                editText_last_name.setError(getResources().getString(R.string.error_invalid_name));
                editText_last_name.requestFocus();
            }
            else if (editText_mobile_number_prefix.getText().toString().trim().equalsIgnoreCase("")) {
                editText_mobile_number.setError(getResources().getString(R.string.error_no_mobile_num_prefix));
                editText_mobile_number_prefix.requestFocus();
            }
            else if (editText_mobile_number.getText().toString().trim().equalsIgnoreCase("")) {
                editText_mobile_number.setError(getResources().getString(R.string.error_no_mobile_num));
                editText_mobile_number.requestFocus();
            }
            else if (editText_mobile_number.getText().toString().trim().length()<10) {
                editText_mobile_number.setError(getResources().getString(R.string.error_invalid_mobile_number));
                editText_mobile_number.requestFocus();
            }
            else if (editText_email_address.getText().toString().trim().equalsIgnoreCase("")) {
                editText_email_address.setError(getResources().getString(R.string.error_no_email_address));
                editText_email_address.requestFocus();
            }
            else if (!isEmailValid(editText_email_address.getText().toString().trim())) {
                editText_email_address.setError(getResources().getString(R.string.error_invalid_email_address));
                editText_email_address.requestFocus();
            }
            else {
                // Any '+' typed into the prefix is removed and one is put in front: prefix "234"
                // and number "8012345678" give "+2348012345678".
                String mobilePrefix = editText_mobile_number_prefix.getText().toString().trim().replaceAll("\\+", "");
                String mobilePrefixMerged = "+" + mobilePrefix + editText_mobile_number.getText().toString().trim();

                initAPIRegister(
                        editText_email_address.getText().toString().trim(),
                        editText_last_name.getText().toString().trim(),
                        editText_first_name.getText().toString().trim(),
                        mobilePrefixMerged,
                        getCurrentLocationData("tag_current_location_country_code", this),
                        editText_referral_code.getText().toString().trim());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The fields are sent as one string of "key:value" pairs joined by "||", with the access code
     * and base URL read from preferences. The progress indicator shown here is hidden first thing
     * in both the result and error callbacks.
     */
    private void initAPIRegister(String email, String lastName, String firstName, String mobileNumber, String countryCode, String referralCode){
        showProgress();
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/customer/revise/register",
                "email:" + email
                        + "||last_name:" + lastName
                        + "||first_name:" + firstName
                        + "||mobile_number:" + mobileNumber
                        + "||referral_code:" + referralCode

                , result -> {
                    hideProgress();
                    // The reader is lenient so that a response which is not strict JSON can still
                    // be parsed. The response must still be an object with a "status" member, or
                    // the lines below throw.
                    JsonReader jsonReader = new JsonReader(new StringReader(result));
                    jsonReader.setLenient(true);
                    JsonElement jsonElement = new JsonParser().parse(jsonReader);
                    JsonObject mObject = jsonElement.getAsJsonObject();

                    String api_status = mObject.get("status").getAsString();
                    String api_message = " ";

                    // There are three outcomes: "success" moves on to OTP, "fail" shows the
                    // server's own message and title, and any other status shows a generic error
                    // dialog.
                    if(api_status.equals("success")){
                        String customer_id = mObject.get("customer_id").getAsString();

                        // Passes the merged mobile number, the server's customer id and the
                        // "registration" marker as the previous page. Finishing afterwards keeps
                        // the form off the back stack.
                        Intent intent = new Intent(this, OTPActivity.class);
                        intent.putExtra("mobile_number", mobileNumber);
                        intent.putExtra("key_cust_id", customer_id);
                        intent.putExtra("key_prev_page", "registration");
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    } else if(api_status.equals("fail")){
                        api_message = mObject.get("message").getAsString();
                        String api_title = mObject.get("title").getAsString();
                        showDialog_APIError("", "", true, api_message, api_title, "", "OK");
                    }
                    else {
                        api_message = getResources().getString(R.string.error_something_went_wrong);
                        showDialog_main("", "", true, api_message, "", "", "OK");
                    }
                    // Each callback returns null to meet its Unit-returning callback type.
                    return null;
                }, error -> {
                    // On a request error only a fixed error code is shown; the form stays filled
                    // so the user can tap register again.
                    hideProgress();
                    showDialog_APIError("", "", true, "ED118", "", "OK");
                    return null;
                });
    }

    private void initCurrentLocation() {
        getCurrentLocation(getContext());
    }

    private void initPreviousActivity() {
        // Starts LoginOrRegAcivity explicitly instead of only finishing, with no transition
        // animation either way.
        startActivity(new Intent(getContext(), LoginOrRegAcivity.class));
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);

    }

    @Override
    protected void onDialogDismiss(String call, String btn) {
        // On "button_ok" this opens OTPActivity with no extras and finishes registration.
        switch (call) {
            case "button_ok":
                Intent intent1 = new Intent(this, OTPActivity.class);
                startActivity(intent1);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    protected void onUpdateLocation(String call, String locationData) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume()");
    }

    private void initToolBar() {
        // Same gesture handling as the other screens: consuming ACTION_DOWN makes ACTION_UP arrive
        // here, which restores the background and leaves the screen.
        LinearLayout_left.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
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
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                initPreviousActivity();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
