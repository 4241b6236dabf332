/*
 * Shows the user's stored referral code and copies it to the clipboard when its row is tapped.
 * onCreate binds the views, gets the AppPreference instance, and then wires the toolbar. It then
 * loads the code and shows it. initData must run before initGUI, or the text view would be set
 * from a null field. The toolbar's left area and the hardware back key both only finish the
 * activity.
 */
package com.ixbedex.ed2eapp.view.activity.referrals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;

public class ReferralsActivity extends BaseActivity {
    /**
     * Set by initData from the "referral_code" preference; it is the empty string when nothing was
     * stored, so the view then shows no text.
     */
    String referralCode;

    AppPreference preference;

    @BindView(R.id.referrals_toolbar_LinearLayout_left)
    LinearLayout LinearLayout_left;
    @BindView(R.id.referrals_toolbar_LinearLayout_left_container)
    LinearLayout LinearLayout_left_container;


    @BindView(R.id.referrals_linearLayout_code)
    LinearLayout linearLayout_code;
    @BindView(R.id.referrals_textView_code)
    TextView textView_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referrals);
        ButterKnife.bind(this);

        preference = AppPreference.getInstance(this);

        initToolBar();
        initData();
        initGUI();
    }

    private void initData(){
        referralCode = preference.getString("referral_code", "");
    }



    private void initGUI(){
        textView_code.setText(referralCode);
        // Copies the trimmed text currently shown in the view, not the field, so the clipboard
        // holds exactly what the user sees; a toast confirms each copy.
        linearLayout_code.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("referral-code",textView_code.getText().toString().trim());
            clipboard.setPrimaryClip(clip);
            showToast_short("Copied to clipboard");
        });
    }


    private void initPreviousActivity(){
        finish();
    }

    @Override
    protected void onDialogDismiss(String call, String btn) {
        switch (call) {
            case "button_ok":
                showToast_short("To Homescreen");
                break;
        }
    }


    private void initToolBar(){
        // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture, so
        // ACTION_UP arrives here, restores the normal background and closes the screen.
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

    @Override
    protected void onUpdateLocation(String call, String locationData) {

    }
}
