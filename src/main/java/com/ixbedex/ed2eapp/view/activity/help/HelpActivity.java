/*
 * Shows four contact details (phone number, email address, website and location) fetched from the
 * contact-info endpoint, and makes each one a tap target that hands its value to another app.
 * onCreate binds the views and wires the toolbar. initData then reads the caller's key_prev_page
 * extra, starts the fetch and attaches the tap listeners. The fetch callbacks fill the TextViews
 * on success or blank them on failure, and the listeners read those TextViews only when tapped.
 * The toolbar back button and the hardware back key both go through initPreviousActivity.
 */
package com.ixbedex.ed2eapp.view.activity.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.ixbedex.ed2eapp.view.activity.registration.RegistrationAcivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import kotlin.Unit;

import timber.log.Timber;

public class HelpActivity extends BaseActivity {

    public static final String TAG = HelpActivity.class.getSimpleName();

    /**
     * LinearLayout_left receives the touches and LinearLayout_left_container shows the pressed or
     * normal background; see initToolBar.
     */
    @BindView(R.id.help_toolbar_LinearLayout_left) LinearLayout LinearLayout_left;
    @BindView(R.id.help_toolbar_LinearLayout_left_container) LinearLayout LinearLayout_left_container;

    // GUI ELEMENTS
    @BindView(R.id.help_LinearLayout_contact_num_container) LinearLayout LinearLayout_contact_num_container;
    @BindView(R.id.help_LinearLayout_email_container) LinearLayout LinearLayout_email_container;
    @BindView(R.id.help_LinearLayout_website_container) LinearLayout LinearLayout_website_container;
    @BindView(R.id.help_LinearLayout_location_container) LinearLayout LinearLayout_location_container;
    /**
     * Each TextView is both the displayed value and the value its container's listener sends, so a
     * tap always uses whatever text the last fetch left.
     */
    @BindView(R.id.help_textView_contact_num) TextView textView_contact_num;
    @BindView(R.id.help_textView_email_address) TextView textView_email_address;
    @BindView(R.id.help_textView_website) TextView textView_website;
    @BindView(R.id.help_textView_location) TextView textView_location;

    // GLOBAL VARIABLES
    AppPreference preference;
    ApiInterface apiInterface;
    public String[] help_label_values;
    /**
     * Screen to return to, from the key_prev_page extra; only "login" changes back navigation, and
     * any other value, including the empty default, just finishes.
     */
    String prevPage = "";
    /**
     * Shared by the four click listeners; each one overwrites it before starting an activity.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Binding must follow setContentView because it looks the views up in the layout just set,
        // and every listener below uses those fields.
        ButterKnife.bind(this);
        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);

        initToolBar();

        initData();
    }

    private void initData(){
        // A missing extras bundle and a bundle without key_prev_page both leave prevPage empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            this.prevPage = "";
        }else{
            this.prevPage = bundle.getString("key_prev_page", "");
        }

        // The order against initGUI doesn't matter to the listeners, which read the TextViews only
        // at tap time.
        initAPIHelpInfo();
        initGUI();
    }

    private void initGUI(){
        LinearLayout_contact_num_container.setOnClickListener(v -> {
            this.intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call;
            // a shown 5550100 becomes tel:5550100.
            this.intent.setData(Uri.parse("tel:" + textView_contact_num.getText().toString().trim()));
            startActivity(intent);
        });

        // The shown address is the single entry of EXTRA_EMAIL with type message/rfc822, and the
        // intent is wrapped in a chooser titled Send Email so the user picks the app.
        LinearLayout_email_container.setOnClickListener(v -> {
            this.intent = new Intent(Intent.ACTION_SEND);
            this.intent.setData(Uri.parse("email"));
            String[] s = {textView_email_address.getText().toString().trim()};
            this.intent.putExtra(Intent.EXTRA_EMAIL, s);
            this.intent.setType("message/rfc822");
            startActivity(Intent.createChooser(this.intent, "Send Email"));
        });

        LinearLayout_website_container.setOnClickListener(v -> {
            this.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + textView_website.getText().toString().trim()));
            startActivity(this.intent);
        });

        LinearLayout_location_container.setOnClickListener(v -> {
            this.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + textView_location.getText().toString().trim()));
            startActivity(this.intent);
        });
    }

    /**
     * Location updates are not used on this screen.
     */
    @Override
    protected void onUpdateLocation(String lat, String lng) {

    }

    /**
     * Sends the stored access_code with an empty body to /api/contact/info under the stored
     * key_base_url, then fills or clears the four TextViews from the reply.
     */
    private void initAPIHelpInfo(){
        // CALL THE API
        showProgress();

        apiInterface.parseAPI(preference.getString("access_code"),
                preference.getString("key_base_url") + "/api/contact/info",
                "",
                response -> {
                    hideProgress();
                    Timber.d("URL: " + "/api/contact/info");
                    Timber.d("RESPONSE: " + response);

                    JsonReader reader = new JsonReader(new StringReader(response));
                    // Lenient mode lets Gson accept slightly malformed JSON instead of throwing,
                    // but the top level must still be an object for getAsJsonObject.
                    reader.setLenient(true);

                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    JsonElement status = jsonObject.get("status");
                    String status_value = status.getAsString();

                    // Only the exact, case-sensitive value success fills the fields, and any other
                    // status takes the error branch.
                    if(status_value.equals("success")){
                        JsonObject jsonObject_data = jsonObject.get("data").getAsJsonObject();
                        JsonElement jsonElement_contactNum = jsonObject_data.get("contact_no");
                        JsonElement jsonElement_emailAdd = jsonObject_data.get("email_address");
                        JsonElement jsonElement_website = jsonObject_data.get("website");
                        JsonElement jsonElement_location = jsonObject_data.get("location");

                        // All four keys must be present in data, since get returns null for an
                        // absent key and getAsString is called on each.
                        String contactNum = jsonElement_contactNum.getAsString();
                        String emailAdd = jsonElement_emailAdd.getAsString();
                        String website = jsonElement_website.getAsString();
                        String location = jsonElement_location.getAsString();

                        // Text updates are posted with runOnUiThread so they run on the main
                        // thread whichever thread delivers the callback.
                        runOnUiThread(() -> {
                            textView_contact_num.setText(contactNum);
                            textView_email_address.setText(emailAdd);
                            textView_website.setText(website);
                            textView_location.setText(location);
                        });
                    }else{
                        // A non-success reply must carry message and title, which become the
                        // dialog's message and title with a single OK button and no left button.
                        JsonElement message = jsonObject.get("message");
                        JsonElement title = jsonObject.get("title");

                        String message_value = message.getAsString();
                        String title_value = title.getAsString();

                        String tag_dialog = "";
                        boolean is_cancel_button_visible = true;
                        String message_value_dialog = message_value;
                        String title_value_dialog = title_value;
                        String button_left_value = "";
                        String button_right_value = "OK";

                        showDialog_APIError(tag_dialog,
                                "",
                                is_cancel_button_visible,
                                message_value_dialog,
                                title_value_dialog,
                                button_left_value,
                                button_right_value);

                        // Blanking the fields leaves nothing old visible or tappable after a
                        // failed fetch.
                        runOnUiThread(() -> {
                            textView_contact_num.setText("");
                            textView_email_address.setText("");
                            textView_website.setText("");
                            textView_location.setText("");
                        });
                    }

                    // The callback has a return value, so each path ends by returning null.
                    return null;
                },
                error -> {
                    // Transport failure leaves no reply to parse, so a dialog with a fixed message
                    // code and an OK button is shown and the fields are blanked as in the failure
                    // branch.
                    hideProgress();

                    String tag_dialog = "";
                    boolean is_cancel_button_visible = true;
                    String message_value_dialog = "ED118";
                    String title_value_dialog = "";
                    String button_right_value = "OK";

                    showDialog_APIError(tag_dialog,
                            "",
                            is_cancel_button_visible,
                            message_value_dialog,
                            title_value_dialog,
                            button_right_value);

                    runOnUiThread(() -> {
                        textView_contact_num.setText("");
                        textView_email_address.setText("");
                        textView_website.setText("");
                        textView_location.setText("");
                    });

                    return null;
                });
    }

    private void initCurrentLocation(){
        getCurrentLocation(getContext());
        initData();
        initAPIHelpInfo();
    }

    /**
     * When opened from login this starts Login1Activity with a slide-right transition; for any
     * other prevPage it only finishes, uncovering whatever lies beneath in the task.
     */
    private void initPreviousActivity(){
        Intent intent;
        switch (this.prevPage){
            case "login":
                intent = new Intent(getContext(), Login1Activity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            default:
                finish();
                break;
        }

    }

    /**
     * Only the button_register tag leads anywhere, opening RegistrationAcivity with a slide-up;
     * other tags, such as the empty ones passed by this screen's dialogs, are ignored.
     */
    @Override
    protected void onDialogDismiss(String tag, String dialog_data) {
        Intent intent;
        switch (tag){
            case "button_register":
                intent = new Intent(HelpActivity.this, RegistrationAcivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
                break;
        }
    }

    /**
     * Returning true on ACTION_DOWN is what lets the view receive the later ACTION_UP, which
     * restores the background and navigates back; other actions return false.
     */
    private void initToolBar(){
        LinearLayout_left.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action){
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

    /**
     * Back is consumed on key up by returning true, so the superclass's back handling doesn't also
     * run; other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                initPreviousActivity();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
