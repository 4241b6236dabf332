/*
 * Shows a form for reporting a rider or a merchant linked to an order, and posts the written
 * complaint to the server's dispute endpoint. onCreate reads the report target from the launching
 * intent into string fields, sets up the toolbar back button, then fills the header and attaches
 * the submit handler; initGUI depends on initData having run first. Submitting builds a
 * "key:value||key:value" request string, shows a progress indicator, and sends the reply to either
 * a success dialog or an error dialog. Dismissing the success dialog, pressing the back key and
 * tapping the toolbar button all close the screen with the same slide animation.
 */
package com.ixbedex.ed2eapp.view.activity.report;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

public class ReportActivity extends BaseActivity {
    @BindView(R.id.edfood_report_toolbar_LinearLayout_left) LinearLayout LinearLayout_left;
    @BindView(R.id.edfood_report_toolbar_LinearLayout_left_container) LinearLayout LinearLayout_left_container;
    @BindView(R.id.edfood_report_imageview_icon) ImageView imageview_icon;
    @BindView(R.id.edfood_report_textview_name) TextView textview_name;
    @BindView(R.id.edfood_report_textview_desc) TextView textview_desc;
    @BindView(R.id.edfood_report_editText_report) EditText editText_report;
    @BindView(R.id.edfood_report_button_report_issue) TextView button_report_issue;

    public static final String TAG = ReportActivity.class.getSimpleName();
    /**
     * Empty defaults give the fields a value before initData overwrites them.
     */
    private String orderID = "",disputeType = "",reportedID = "",reportedName = "",reportedDesc = "";
    ApiInterface apiInterface;
    AppPreference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edfood_report);
        // Binding has to follow setContentView, because the views are looked up in the layout it
        // inflates.
        ButterKnife.bind(this);

        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);
        // initData must run before initGUI, which reads disputeType and the reported name and
        // description.
        initData();
        initToolBar();
        initGUI();
    }

    private void initData(){
        //region ------------------------------------------------ Initialize Data
        Bundle extras = getIntent().getExtras();
        // With no extras every value stays empty, and the screen then treats the target as a
        // merchant because disputeType does not match "RIDER".
        if(extras == null) {
            orderID = "";
            disputeType = "";
            reportedID = "";
            reportedName = "";
            reportedDesc = "";
        }
        else {
            orderID = extras.getString("order_id");
            disputeType = extras.getString("key_dispute_type");
            reportedID = extras.getString("id");
            reportedName = extras.getString("key_reported_name");
            reportedDesc = extras.getString("key_reported_desc");
        }
        //endregion
    }

    private void initGUI(){
        // The match ignores case, so "rider" or "Rider" also pick the rider icon; any other type,
        // including an empty one, gets the merchant icon. Both branches load the drawable through
        // Glide at 720 by 720 pixels, center-cropped, showing the default user image while it
        // loads.
        if(disputeType.equalsIgnoreCase("RIDER")){
            Glide.with(getContext()).load(R.drawable.ic_profile_rider).apply(new RequestOptions().override(720,720).centerCrop().placeholder(R.drawable.ic_user_default)).into(imageview_icon);
        } else {
            Glide.with(getContext()).load(R.drawable.ic_profile_merchant).apply(new RequestOptions().override(720,720).centerCrop().placeholder(R.drawable.ic_user_default)).into(imageview_icon);
        }
        textview_name.setText(reportedName);
        textview_desc.setText(reportedDesc);

        button_report_issue.setOnClickListener(view -> {
            // Text made only of whitespace counts as empty, so the error dialog is shown and
            // nothing is sent.
            if(editText_report.getText().toString().trim().equalsIgnoreCase("")){
                showDialog_APIError("","",true,"ED88","","OK");
            } else {
                // The title sent to the server is chosen the same way as the icon, "Reporting
                // Rider" for a RIDER type and "Reporting Merchant" otherwise, and the body is the
                // trimmed text.
                if(disputeType.equalsIgnoreCase("RIDER")){
                    initAPISubmitReport(preference.getString("user_id"),orderID,disputeType,reportedID,"Reporting Rider",editText_report.getText().toString().trim());
                } else {
                    initAPISubmitReport(preference.getString("user_id"),orderID,disputeType,reportedID,"Reporting Merchant",editText_report.getText().toString().trim());
                }
            }
        });
    }

    //region ---------------------------------------------------- API
    private void initAPISubmitReport(String customerID, String bookingOrderID, String type, String id, String title, String body){
        // The request is a flat string of name:value pairs joined by "||". The reported id goes
        // into rider_id or restaurant_id depending on type, and the other slot is sent as "0"; for
        // example type "MERCHANT" with id "42" gives "...||rider_id:0||restaurant_id:42||...".
        // Only the description passes through apiInterface.fieldValue; the other values are joined
        // as they are.
        showProgress();
        String requestData;
        if(type.equalsIgnoreCase("RIDER")){
            requestData = "customer_id:"+ customerID +
                    "||booked_order_id:"+ bookingOrderID + "||dispute_type:" + type + "||rider_id:" + id +
                    "||restaurant_id:" + "0" + "||dispute_title:" + title + "||dispute_description:" + apiInterface.fieldValue(body);
        } else {
            requestData = "customer_id:"+ customerID +
                    "||booked_order_id:"+ bookingOrderID + "||dispute_type:" + type + "||rider_id:" + "0" +
                    "||restaurant_id:" + id + "||dispute_title:" + title + "||dispute_description:" + apiInterface.fieldValue(body);
        }
        // The URL is the stored base URL plus the dispute report path, and the stored access code
        // goes with it; the first callback receives the reply text and the second an error
        // message.
        apiInterface.parseAPI(preference.getString("access_code"),preference.getString("key_base_url")+"/api/customer/dispute/report",
                requestData, result -> {
                    // Progress is hidden before parsing, so the indicator goes away whatever the
                    // reply holds.
                    hideProgress();

                    JsonReader jsonReader = new JsonReader(new StringReader(result));
                    // Lenient mode lets the Gson reader accept text that is not strictly
                    // well-formed JSON, but the top-level value must still be an object.
                    jsonReader.setLenient(true);
                    JsonObject resultJSON = new JsonParser().parse(jsonReader).getAsJsonObject();

                    // Only a status of exactly "success" counts as success; any other status shows
                    // the server's own message and title.
                    if (resultJSON.get("status").getAsString().equals("success")) {
                        // onDialogDismiss matches this dialog tag to close the screen once the
                        // user acknowledges it.
                        showDialog_main("","tag_button_submit_report_back",false, getResources().getString(R.string.dialog_report_submitted_title),getResources().getString(R.string.dialog_report_submitted_message),"","OK");
                    } else {
                        showDialog_APIError("","",true,resultJSON.get("message").getAsString(),resultJSON.get("title").getAsString(),"","OK");
                    }

                    return null;
                }, errorMessage -> {
                    hideProgress();
                    // A failed request shows a fixed error code instead of a server message.
                    showDialog_APIError("","",true,"ED118","","OK");
                    return null;
                }
        );
    }
    //endregion

    //region ------------------------------------------------------ Dialog Listener
    @Override
    protected void onDialogDismiss(String dialogTag, String value) {
        // Only the success dialog's tag is handled, so dismissing any other dialog leaves the
        // screen open.
        switch (dialogTag){
            case "tag_button_submit_report_back":{
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } break;
        }
    }
    //endregion

    //region ------------------------------------------------ Button for Event
    @Override
    protected void onUpdateLocation(String latitude, String longitude) {

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled when the key is released and the event is consumed, so the screen closes
        // with the same slide animation as the toolbar button and not the default one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            initPreviousActivity();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    private void initPreviousActivity(){
        // The animation call comes after finish so that the transition applies to this closing.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    private void initToolBar(){
        LinearLayout_left.setOnTouchListener((v, event) -> {
            // Returning true on ACTION_DOWN keeps the gesture coming to this view, so it later
            // receives ACTION_UP; on release the normal background is restored before the screen
            // closes.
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
                default:
                    return false;
            }
        });
    }
    //endregion
}
