/*
 * Runs a change-password screen with three password fields, each with a show/hide toggle, and a
 * live checklist of requirements for the new password. onCreate sets the layout, binds the views,
 * creates the API client and preference store, reads the customer id from the intent, then wires
 * the toolbar and field listeners, in that order. Each toggle flips its own Boolean flag, swaps
 * the field's input type and reapplies the shared font. Every edit of the new-password field
 * re-evaluates three requirement icons. A PIN-creation request shows a dialog whose tag, when
 * dismissed, opens the login screen.
 */
package com.ixbedex.ed2eapp.view.activity.myaccount;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordActivity extends BaseActivity {

    public static final String TAG=ChangePasswordActivity.class.getSimpleName();

    @BindView(R.id.change_password_toolbar_LinearLayout_left)
    LinearLayout LinearLayout_left;

    @BindView(R.id.change_password_toolbar_LinearLayout_left_container)
    LinearLayout LinearLayout_left_container;

    @BindView(R.id.change_password_editText_current_password)
    EditText editText_current_password;

    @BindView(R.id.change_password_editText_new_password)
    EditText editText_new_password;

    @BindView(R.id.change_password_editText_retype_new_password)
    EditText editText_retype_new_password;

    @BindView(R.id.change_password_linearLayout_current_password_visibility)
    LinearLayout linearLayout_current_password_visibility;

    @BindView(R.id.change_password_linearLayout_new_password_visibility)
    LinearLayout linearLayout_new_password_visibility;

    @BindView(R.id.change_password_linearLayout_retype_retype_new_password_visibility)
    LinearLayout linearLayout_retype_retype_new_password_visibility;

    @BindView(R.id.change_password_textView_current_password_visibility)
    TextView textView_current_password_visibility;

    @BindView(R.id.change_password_textView_new_password_visibility)
    TextView textView_new_password_visibility;

    @BindView(R.id.change_password_textView_retype_new_password_visibility)
    TextView textView_retype_new_password_visibility;

    @BindView(R.id.change_password_imageView_req1)
    ImageView imageView_req1;

    @BindView(R.id.change_password_imageView_req2)
    ImageView imageView_req2;

    @BindView(R.id.change_password_imageView_req3)
    ImageView imageView_req3;

    @BindView(R.id.change_password_button_save)
    Button button_save;

    //API Interface
    ApiInterface apiInterface;

    /**
     * Supplies the access token and base URL that initAPICreateMPin reads by key.
     */
    AppPreference preference;

    /**
     * Stays empty when the activity starts without extras.
     */
    private String customerID="";

    /**
     * One flag per field, in the order current, new, retype; TRUE means the field is treated as
     * masked, so the first tap on its toggle reveals the text and sets the label to "Hide".
     */
    private Boolean isPasswordHidden1=Boolean.TRUE,isPasswordHidden2=Boolean.TRUE,isPasswordHidden3=Boolean.TRUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Must follow setContentView, because binding looks views up in the window's decor view,
        // and must precede initToolBar and initGUI, which dereference the bound fields.
        ButterKnife.bind(this);

        //Initialize API
        apiInterface=new ApiInterface();

        //initiate AppPreference
        preference= AppPreference.getInstance(this);

        //Initialize Data
        initData();

        //Toolbar
        initToolBar();

        //GUI
        initGUI();
    }

    private void initData() {
        // getExtras returns null when the starting intent carried no extras.
        Bundle bundle=getIntent().getExtras();

        if(bundle==null){
            customerID="";
        }else{
            // Bundle.getString returns null if extras exist but lack this key, so customerID can
            // be null here.
            customerID=bundle.getString("key_cust_id");
        }
    }

    private void initGUI() {

        // The three toggle listeners are identical apart from the field, label and flag they
        // touch.
        linearLayout_current_password_visibility.setOnClickListener(v1 -> {
            if (isPasswordHidden1) {
                isPasswordHidden1 = Boolean.FALSE;
                textView_current_password_visibility.setText("Hide");
                editText_current_password.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Changing the input type can move the caret, so it is put back at the end of the
                // current text.
                editText_current_password.setSelection(editText_current_password.getText().length());

            } else {
                isPasswordHidden1 = Boolean.TRUE;
                textView_current_password_visibility.setText("Show");
                editText_current_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText_current_password.setSelection(editText_current_password.getText().length());
            }
            // Switching input type can change a field's typeface, so the asset font and size are
            // reapplied after every toggle; this restyles all three fields, not only the toggled
            // one.
            setTextViewStyle();
        });
        linearLayout_new_password_visibility.setOnClickListener(v1 -> {
            if (isPasswordHidden2) {
                isPasswordHidden2 = Boolean.FALSE;
                textView_new_password_visibility.setText("Hide");
                editText_new_password.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText_new_password.setSelection(editText_new_password.getText().length());

            } else {
                isPasswordHidden2 = Boolean.TRUE;
                textView_new_password_visibility.setText("Show");
                editText_new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText_new_password.setSelection(editText_new_password.getText().length());
            }
            setTextViewStyle();
        });
        linearLayout_retype_retype_new_password_visibility.setOnClickListener(v1 -> {
            if (isPasswordHidden3) {
                isPasswordHidden3 = Boolean.FALSE;
                textView_retype_new_password_visibility.setText("Hide");
                editText_retype_new_password.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText_retype_new_password.setSelection(editText_retype_new_password.getText().length());

            } else {
                isPasswordHidden3 = Boolean.TRUE;
                textView_retype_new_password_visibility.setText("Show");
                editText_retype_new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText_retype_new_password.setSelection(editText_retype_new_password.getText().length());
            }
            setTextViewStyle();
        });

        editText_new_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Rereads the whole field text rather than using the changed range, so the
                // checklist always reflects the full current value, on every keystroke and paste.
                checkPasswordRequirements(editText_new_password.getText().toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setTextViewStyle() {
        // The font is loaded from assets again on each call.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Poppins-Regular.ttf");

        editText_current_password.setTypeface(typeface);
        editText_current_password.setTextSize(18);

        editText_new_password.setTypeface(typeface);
        editText_new_password.setTextSize(18);

        editText_retype_new_password.setTypeface(typeface);
        editText_retype_new_password.setTextSize(18);
    }

    /**
     * Decides the three icons from the given string alone; it keeps no state between calls, so
     * deleting characters turns icons back to grey.
     */
    private void checkPasswordRequirements(String password) {

        char myPassword[]= password.toCharArray();

        boolean checkPassword=false;

        // Each character is tested on its own as a one-character string; checkPassword becomes
        // true as soon as any character matches the uppercase pattern and never resets within a
        // call.
        for(int n=0;n<myPassword.length;n++){
            Pattern lowerCasePattern = Pattern.compile("^[a-z]+$");
            Pattern upperCasePattern = Pattern.compile("^[A-Z]+$");
            Pattern digitCasePattern = Pattern.compile("^[0-9]+$");
            Pattern specialCharPattern = Pattern.compile("^\\W+$");

            Matcher matcherLowerCase = lowerCasePattern.matcher(String.valueOf(myPassword[n]));
            Matcher matcherUpperCase = upperCasePattern.matcher(String.valueOf(myPassword[n]));
            Matcher matcherDigitCase = digitCasePattern.matcher(String.valueOf(myPassword[n]));
            Matcher matcherSpecialChar = specialCharPattern.matcher(String.valueOf(myPassword[n]));

            // Only ASCII A to Z count: for "abc1D" the last character sets the flag, while "abcé1"
            // leaves it false.
            if(matcherUpperCase.matches()){
                checkPassword=true;
            }

            if(String.valueOf(myPassword[n]).equalsIgnoreCase("_")){
            }

        }

        //check for not empty password
        if(!password.equalsIgnoreCase("")){
            // Any non-empty text passes, including a single space.
            imageView_req1.setImageResource(R.drawable.ic_circle_blue_check);
        }else{
            imageView_req1.setImageResource(R.drawable.ic_circle_grey);
        }

        //check for length 8 above
        if(password.length()>=8){
            // For example "Passw0rd" has 8 characters and passes, "Pass1" has 5 and stays grey.
            imageView_req2.setImageResource(R.drawable.ic_circle_blue_check);
        }else{
            imageView_req2.setImageResource(R.drawable.ic_circle_grey);
        }

        //check for at least one uppercase letter
        if(checkPassword){
            // An empty password never enters the loop, so all three icons are grey.
            imageView_req3.setImageResource(R.drawable.ic_circle_blue_check);
        }else{
            imageView_req3.setImageResource(R.drawable.ic_circle_grey);
        }

    }

    /**
     * Shows progress, then posts the customer id and PIN to the create-pin endpoint under the
     * stored base URL, authorised with the stored access token.
     */
    private void initAPICreateMPin(String customerID, String mpin) {
        showProgress();

        String token=preference.getString("access_code");
        String url=preference.getString("key_base_url") + "/api/customer/pin/create";
        // Fields are joined as name:value pairs separated by "||"; for id 42 and pin 1234 this
        // gives "customer_id:42||pin:1234".
        String parameter="customer_id:"+customerID+"||pin:"+mpin;

        apiInterface.parseAPI(token, url, parameter, data -> {
            // Both the success and the error callbacks call hideProgress first, pairing the
            // showProgress above.
            hideProgress();

            //create lenient json reader for the response
            JsonReader jsonReader = new JsonReader(new StringReader(data));
            // Lenient mode lets Gson accept JSON that strict parsing would reject.
            jsonReader.setLenient(true);

            //json Parser
            JsonParser jsonParser = new JsonParser();

            //Parse json data
            JsonElement jsonElement= jsonParser.parse(jsonReader);

            //Create response object
            JsonObject jsonObject=jsonElement.getAsJsonObject();

            // Any status other than "success" takes the error branch, which reads message and
            // title from the same response object.
            if(jsonObject.get("status").getAsString().equals("success")){
                // This tag is the one onDialogDismiss matches to move on to the login screen.
                showDialog_main("","tag_mpin_success_button_log_in", false,getResources().getString(R.string.dialog_mpin_success_title), getResources().getString(R.string.dialog_mpin_success_message),"","LOG IN");
            }else{
                showDialog_APIError("","",true,jsonObject.get("message").getAsString(),jsonObject.get("title").getAsString(),"","OK");
            }

            return null;
        }, error -> {
            hideProgress();

            // Network or client failures show the exception message under a generic title.
            showDialog_main("","",true,getResources().getString(R.string.error_something_went_wrong), error.getMessage(), "","OK");
            return null;
        });
    }

    /**
     * Location updates are ignored on this screen.
     */
    @Override
    protected void onUpdateLocation(String longitude, String latitude) {

    }

    /**
     * The toolbar back control and the hardware back key both close the screen through this
     * method.
     */
    private void initPreviousActivity() {
        finish();
    }

    @Override
    protected void onDialogDismiss(String dialogTag, String message) {
        // Only the PIN-success tag is handled; dismissing any other dialog does nothing.
        switch (dialogTag) {
            case "tag_mpin_success_button_log_in": {
                Intent intent = new Intent(getContext(), Login1Activity.class);

                startActivity(intent);
                // Finishing removes this screen from the back stack, so back from the login screen
                // does not return here.
                finish();

                // Called after startActivity and finish so the slide animation applies to this
                // transition.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }
        }
    }

    private void initToolBar() {
        // Returning true on ACTION_DOWN is what lets the listener receive the matching ACTION_UP;
        // the pressed background shows while the finger is down, and the screen closes on release.
        LinearLayout_left.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);
                    initPreviousActivity();
                    return true;
                }
            }
            // Other actions, such as moves, are not consumed.
            return false;
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release and consumed, so the superclass never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            initPreviousActivity();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
