/*
 * Shows a scrollable list of announcements fetched from the server, and routes the user onward
 * when certain dialogs close. onCreate binds the views, sets up the toolbar, then initGUI builds
 * the list and starts the request. parseResponse or parseErrorResponse runs when the request
 * finishes, filling modelList and handing it to the adapter. The static recyclerView holds the
 * list view found in initGUI, and onDestroy clears it only if it still belongs to this instance.
 * The toolbar's left button and the Back key both leave by finishing the activity.
 */
package com.ixbedex.ed2eapp.view.activity.announcements;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.adapter.AnnouncementListAdapter;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.model.Announcement;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.ixbedex.ed2eapp.view.activity.mpin.CreateMPinActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementsActivity extends BaseActivity {

    public static final String TAG = AnnouncementsActivity.class.getSimpleName();
    ApiInterface apiInterface;

    @BindView(R.id.announcement_list_home_recyclerview) RecyclerView recyclerview;
    @BindView(R.id.announcement_list_home_textview_message) TextView textview_message;
    @BindView(R.id.announcements_toolbar_LinearLayout_left) LinearLayout LinearLayout_left;
    @BindView(R.id.announcements_toolbar_LinearLayout_left_container) LinearLayout LinearLayout_left_container;

    AnnouncementListAdapter recyclerAdapter;
    AppPreference preference;
    /**
     * Static, so it outlives the activity instance that set it; onDestroy releases it.
     */
    static RecyclerView recyclerView;

    private String mobileNumber = "";
    private String customerID = "";
    private String prevPage = "";

    /**
     * Replaced by a new list each time parseResponse runs, whatever the status.
     */
    private List<Announcement> modelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_list);
        ButterKnife.bind(this);
        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);
        initData();
        initToolBar();
        initGUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check protects a newer instance's view: if another AnnouncementsActivity
        // has since run initGUI, the static field points to its list and is left alone.
        if (recyclerView == recyclerview) recyclerView = null;
    }

    /**
     * Reads key as a string and maps JSON null to "". A missing key throws JSONException, and a
     * non-string value such as a number fails the cast with ClassCastException, which is not a
     * JSONException.
     */
    private static String getStringOrEmpty(JSONObject obj, String key) throws JSONException {
        Object value = obj.get(key);
        return value == JSONObject.NULL ? "" : (String) value;
    }

    @Override
    protected void onDialogDismiss(String callback_tag, String callback_value) {
        // Each case starts the next screen and then finishes this one; forward moves slide in from
        // the right and backward moves slide in from the left. Unknown tags do nothing.
        switch (callback_tag){
            case "tag_register_success_button_ok":
            { if(prevPage.equalsIgnoreCase("registration")){
                Intent intent = new Intent(this, CreateMPinActivity.class);
                intent.putExtra("key_cust_id", customerID);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if(prevPage.equalsIgnoreCase("login")){
                Intent intent = new Intent(this, Login1Activity.class);
                // Strips every plus sign, so "+12345" becomes "12345".
                intent.putExtra("mobile_number", mobileNumber.replaceAll("\\+",""));
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Intent intent = new Intent(this, Login1Activity.class);
                intent.putExtra("mobile_number", mobileNumber.replaceAll("\\+",""));
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            break;
            }
            case "tag_otp_incomplete_button_ok":
            { if(prevPage.equalsIgnoreCase("registration")){
                startActivity(new Intent(getContext(), LoginOrRegAcivity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if(prevPage.equalsIgnoreCase("login")){
                startActivity(new Intent(getContext(), Login1Activity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                startActivity(new Intent(getContext(), Login1Activity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            break;
            }
            case "button_ok":
            { startActivity(new Intent(getContext(), CreateMPinActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            break;
            }
            default: { }
        }
    }

    @Override
    protected void onUpdateLocation(String lat, String lon) { }

    private void initData() { }

    private void initToolBar() {
        // Returning true on ACTION_DOWN is what lets the view receive the matching ACTION_UP. On
        // release the normal background is restored before the activity closes. Other actions
        // return false.
        LinearLayout_left.setOnTouchListener((v,event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: { LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed); return true; }
                case MotionEvent.ACTION_UP: { LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape); initPreviousActivity(); return true; }
            }
            return false;
        });
    }

    private void initPreviousActivity() {
        finish();
    }

    private void initGUI() {
        // Looks up the same view as the bound recyclerview field again, this time to fill the
        // static field.
        recyclerView = findViewById(R.id.announcement_list_home_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // modelList is still unassigned here; the records arrive later through setModelList in
        // parseResponse.
        recyclerAdapter = new AnnouncementListAdapter(this, modelList);
        recyclerView.setAdapter(recyclerAdapter);
        initAPIGetAnnouncementsList();
    }

    private void initAPIGetAnnouncementsList() {
        showProgress();
        // The URL is the stored base URL plus the records path. Results come back through the two
        // method references, which return Unit to fit the Kotlin function types.
        apiInterface.parseAPI(preference.getString("access_code"),preference.getString("key_base_url")+"/api/announcement/records","",this::parseResponse,this::parseErrorResponse);
    }

    /**
     * Hides the spinner and shows an error dialog with a fixed code; returning null satisfies the
     * Unit return type.
     */
    private Unit parseErrorResponse(Throwable throwable) {
        hideProgress();
        showDialog_APIError("","",true,"ED118","","OK");
        return null;
    }

    private Unit parseResponse(String response) {
        hideProgress();
        // The lenient reader accepts loosely formed JSON for the status check; the stricter
        // org.json parser below then reads the records from the same text. If status is missing,
        // json.get returns null and getAsString throws NullPointerException.
        JsonReader reader = new JsonReader(new StringReader(response));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(reader).getAsJsonObject();
        String status = json.get("status").getAsString();
        modelList = new ArrayList<>();
        modelList.clear();

        if(status.equals("success")){
            try {
                // If any record fails to parse, the catch still hands the records read so far to
                // the adapter and then shows the error dialog. For example, a failure on the third
                // record leaves the first two on screen.
                JSONObject jsonObj = new JSONObject(response);
                JSONArray announcementsArray = jsonObj.getJSONArray("announcement_records");
                // The empty-state message shows only when the array has no records. runOnUiThread
                // runs the change at once when already on the main thread.
                runOnUiThread(() -> {
                    if(announcementsArray.length()==0){
                        textview_message.setVisibility(View.VISIBLE);
                    } else {
                        textview_message.setVisibility(View.GONE);
                    }
                });

                for (int i = 0; i < announcementsArray.length(); i++) {
                    JSONObject obj = announcementsArray.getJSONObject(i);
                    String annID = "";
                    // An id held as a string is used as is. A numeric id fails the cast and is
                    // read with getInt, so 42 becomes "42". A null id fails both reads and ends in
                    // the JSONException handler.
                    try{ annID = "" + (String) obj.get("id"); } catch (Exception e) { annID = "" + obj.getInt("id"); }
                    String annTitle = getStringOrEmpty(obj, "title");
                    String annContent = getStringOrEmpty(obj, "content");
                    String annEventDate = getStringOrEmpty(obj, "event_date");
                    String annExpiryDate = getStringOrEmpty(obj, "expiry_date");
                    String annImage = getStringOrEmpty(obj, "image");
                    String annStatus = "";
                    // Uses the same string-or-integer read as the id.
                    try{ annStatus = "" + (String) obj.get("annc_status"); } catch (Exception e) { annStatus = "" + obj.getInt("annc_status"); }
                    // Passes "" for the seventh constructor argument.
                    Announcement announcementsModel = new Announcement(annID,annTitle,annContent,annEventDate,annExpiryDate,annImage,"",annStatus);
                    modelList.add(announcementsModel);
                }

                // The adapter gets the list only after every record has been parsed.
                runOnUiThread(() -> recyclerAdapter.setModelList(modelList));

            } catch (JSONException e) { e.printStackTrace(); runOnUiThread(() -> recyclerAdapter.setModelList(modelList)); parseErrorResponse(e); }
        } else {
            // For any status other than "success", the server's message and title are shown
            // instead, and both fields must be present or getAsString fails.
            String message = json.get("message").getAsString();
            String title = json.get("title").getAsString();
            showDialog_APIError("","",true,message,title,"","OK");
        }
        return null;
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed here, so the activity simply finishes, with no transition, unlike the
        // details screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) { initPreviousActivity();
            return true;
        } return super.onKeyUp(keyCode, event);
    }

    private void initGetCountryFlag() { }
}
