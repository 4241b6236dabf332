/*
 * Fills in a mobile number, checks it on Next, and hands it to the PIN step. The prefill comes
 * from the launch extras, or from the preference store when the extra is absent or empty. Any "+"
 * is stripped for editing and added back as a single leading "+" when sending. onCreate must find
 * the views and get the preference store before the init methods run, since each of them reads
 * those fields. The toolbar's left button and the back key both lead to initPreviousActivity,
 * which replaces this screen with LoginOrRegAcivity.
 */
package com.ixbedex.ed2eapp.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;

/**
 * Mobile-number login step. The number comes from the "mobile_number" extra (digits, no "+") or
 * the last logged-in number; it opens LoginMPinActivity with "mobile_number" and "key_cust_id".
 */
public class Login1Activity extends BaseActivity {

    // CUSTOM TOOLBAR
    LinearLayout LinearLayout_left;
    LinearLayout LinearLayout_left_container;

    // GUI ELEMENTS
    EditText editText_mobile_number;
    Button button_next;

    // GLOBAL VARIABLES
    AppPreference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login1);
        LinearLayout_left = findViewById(R.id.login1_toolbar_LinearLayout_left);
        LinearLayout_left_container = findViewById(R.id.login1_toolbar_LinearLayout_left_container);
        editText_mobile_number = findViewById(R.id.login1_edittext_mobile_number);
        button_next = findViewById(R.id.login1_button_next);
        // The preference store is assigned before initData, which reads the saved number from it.
        preference = AppPreference.getInstance(this);

        initData();
        initToolBar();
        initGUI();
    }

    private void initData(){
        Bundle bundle = getIntent().getExtras();
        // With no extras at all, bundle is null and the saved number is used instead.
        String mobileNumber = bundle == null ? null : bundle.getString("mobile_number");

        // An empty extra counts as absent, so it also falls back to the last logged-in number.
        if (mobileNumber == null || mobileNumber.equals("")) {
            mobileNumber = preference.getString("key_last_logged_in_mobile_num");
        }
        // Every "+" is removed, e.g. "+2348012345678" shows as "2348012345678". A number that was
        // never stored leaves the field empty.
        editText_mobile_number.setText(mobileNumber == null ? "" : mobileNumber.replaceAll("\\+", ""));
    }

    private void initGUI(){
        button_next.setOnClickListener(v -> {
            // The text is trimmed first and then loses every "+". A field holding only spaces or
            // "+" signs therefore ends up empty and gets the missing-field dialog.
            String mobileNumber = editText_mobile_number.getText().toString().trim().replaceAll("\\+", "");

            if (mobileNumber.equals("")) {
                showDialog_main("", "", true, getResources().getString(R.string.dialog_missing_field_title),
                        getResources().getString(R.string.dialog_missing_field_message), "", "OK");
            } else {
                // Numbers are stored with a leading "+", e.g. "+2348012345678".
                Intent intent = new Intent(Login1Activity.this, LoginMPinActivity.class);
                intent.putExtra("mobile_number", "+" + mobileNumber);
                // If "user_id" was never stored, this extra is null.
                intent.putExtra("key_cust_id", preference.getString("user_id"));
                startActivity(intent);
                // Finishing here keeps this screen off the back stack once the PIN step opens.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @Override
    protected void onUpdateLocation(String lat, String lng) {

    }

    @Override
    protected void onDialogDismiss(String tag, String dialog_data) {

    }

    /**
     * Opens the login-or-register screen and closes this one with no animation.
     */
    private void initPreviousActivity(){
        startActivity(new Intent(getContext(), LoginOrRegAcivity.class));
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    private void initToolBar(){
        // Returning true on ACTION_DOWN is what lets this view receive the matching ACTION_UP. Any
        // other action returns false.
        LinearLayout_left.setOnTouchListener((v, event) -> {
            switch (event.getAction()){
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
        // Back is handled when the key is released. Every other key goes to the default handling.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                initPreviousActivity();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
