/*
 * Shows a restaurant's detail screen, built from a JSON string passed in the launching intent's
 * "data" extra, with an About panel and a Reviews panel. onCreate binds the views, copies the
 * extra into restaurant_data and wires the back control. initGUI then parses that JSON to fill the
 * name, distance, descriptions, address, photo and one inflated row per operating_info entry. It
 * ends by requesting the restaurant's reviews. The response fills the rating header, chooses the
 * visible panel and hands a freshly built review list to the adapter. The parsed id is kept in
 * rest_id so the Reviews tab can fetch again later, and both the back key and the toolbar control
 * close the screen with a slide animation.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.adapter.ReviewsAdapter;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.model.Reviews;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EDFoodMoreInfoActivity extends BaseActivity {
    public static final String TAG = EDFoodMoreInfoActivity.class.getSimpleName();

    /**
     * restaurant_data holds the raw JSON from the intent; rest_id is the id parsed from it, kept
     * so the Reviews tab listener can fetch again after initGUI's locals are gone.
     */
    private String restaurant_data = "", rest_id = "";
    private Boolean hasReviews = false;

    /**
     * Created in onCreate; every reviews request goes through it.
     */
    ApiInterface apiInterface;
    /**
     * Supplies the access_code token and key_base_url read by initAPIGetReviewsList, so it must be
     * set before initGUI runs.
     */
    AppPreference preference;

    /**
     * The touch target for going back; its container only swaps between pressed and normal
     * backgrounds.
     */
    @BindView(R.id.edfood_merchant_more_info_toolbar_LinearLayout_left)
    LinearLayout LinearLayout_left;
    @BindView(R.id.edfood_merchant_more_info_toolbar_LinearLayout_left_container)
    LinearLayout LinearLayout_left_container;

    @BindView(R.id.edfood_merchant_more_info_layout_tab_about)
    LinearLayout layout_tab_about;
    @BindView(R.id.edfood_merchant_more_info_layout_tab_reviews)
    LinearLayout layout_tab_reviews;

    /**
     * Content panels; the tab handlers and the reviews callback show one of these three at a time,
     * except while a Reviews request is pending, when all three can be hidden.
     */
    @BindView(R.id.edfood_merchant_more_info_layout_about)
    LinearLayout layout_about;
    @BindView(R.id.edfood_merchant_more_info_layout_reviews)
    LinearLayout layout_reviews;
    @BindView(R.id.edfood_merchant_more_info_layout_no_reviews)
    LinearLayout layout_no_reviews;

    /**
     * addLayout appends one inflated row here per operating_info entry, in array order.
     */
    @BindView(R.id.edfood_merchant_more_info_about_layout_operating_hours)
    LinearLayout layout_operating_hours;

    @BindView(R.id.edfood_merchant_more_info_imageview_display)
    ImageView imageView_display;

    @BindView(R.id.edfood_merchant_more_info_textview_name)
    TextView textView_name;
    @BindView(R.id.edfood_merchant_more_info_textview_distance)
    TextView textView_distance;
    @BindView(R.id.edfood_merchant_more_info_textview_short_desc)
    TextView textView_short_desc;
    @BindView(R.id.edfood_merchant_more_info_textview_rating_average)
    TextView textView_rating_average;
    @BindView(R.id.edfood_merchant_more_info_textview_review_count)
    TextView textView_review_count;

    @BindView(R.id.edfood_merchant_more_info_about_textview_name)
    TextView about_textView_name;
    @BindView(R.id.edfood_merchant_more_info_about_textview_long_desc)
    TextView about_textView_long_desc;
    @BindView(R.id.edfood_merchant_more_info_about_textview_address)
    TextView about_textView_address;

    @BindView(R.id.edfood_merchant_more_info_ratingbar)
    RatingBar ratingbar;
    @BindView(R.id.edfood_merchant_more_info_reviews_textview_rating_average)
    TextView reviews_textView_rating_average;

    /**
     * Bound to the same view id that initGUI looks up again into recyclerView; the adapter is
     * attached through recyclerView.
     */
    @BindView(R.id.edfood_merchant_more_info_reviews_recyclerview_rating)
    RecyclerView recyclerview;

    /**
     * Not yet assigned when initGUI builds the adapter; each successful reviews response replaces
     * it with a new list and passes that list to the adapter.
     */
    private List<Reviews> modelList;
    RecyclerView recyclerView;
    ReviewsAdapter recyclerAdapter;

    /**
     * Location updates have no effect on this screen.
     */
    @Override
    protected void onUpdateLocation(String lat_value, String lng_value) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the bind must come before any use of the bound fields, initData must
        // fill restaurant_data before initGUI parses it, and preference must exist before initGUI
        // starts the reviews request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edfood_merchant_more_info);
        ButterKnife.bind(this);
        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);
        initData();
        initToolBar();
        initGUI();
    }

    /**
     * If there are no extras, restaurant_data stays empty, the JSONObject constructor in initGUI
     * throws JSONException, that exception is caught, and every text field is left empty.
     */
    private void initData(){
        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            restaurant_data = "";
        } else {
            restaurant_data  = extras.getString("data");
        }
    }

    private void initGUI(){
        //View gui
        recyclerView = findViewById(R.id.edfood_merchant_more_info_reviews_recyclerview_rating);

        // A vertical list, one row per review.
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerAdapter = new ReviewsAdapter(EDFoodMoreInfoActivity.this, modelList);

        recyclerView.setAdapter(recyclerAdapter);

        //Init gui
        layout_about.setVisibility(View.VISIBLE);
        layout_reviews.setVisibility(View.GONE);
        layout_no_reviews.setVisibility(View.GONE);

        // The screen opens on the About tab, matching the visibility set just above.
        setTabSelected(0);

        // Defaults that survive a parse failure; a key that fails partway leaves the fields read
        // before it filled and the later ones empty.
        String restaurant_id = "";
        String restaurant_name = "";
        String distance_from_customer = "";
        String short_description = "";
        String long_desc = "";
        String address = "";

        try {
            JSONObject jsonObject = new JSONObject(restaurant_data);

            //Restaurant ID
            try{
                // Appending "" turns whatever JSON value is stored into text, so 42 gives "42" and
                // 42.5 gives "42.5". The getDouble fallback only runs if get throws, and a missing
                // key then throws again into the outer catch.
                restaurant_id = jsonObject.get("restaurant_id")+"";
            } catch (Exception e) {
                double restaurant_id2 = jsonObject.getDouble("restaurant_id");
                restaurant_id = restaurant_id2+"";
            }
            // The listener at the end of initGUI reads this field, not the local.
            rest_id = restaurant_id;

            //Name
            restaurant_name = (String) jsonObject.get("restaurant_name");

            //Distance from customer
            try{
                // Read as text here and turned into a number only when it is formatted for display
                // below.
                distance_from_customer = jsonObject.get("distance_from_customer")+"";
            }catch(Exception e){
                double distance_from_customer2 = jsonObject.getDouble("distance_from_customer");
                distance_from_customer = distance_from_customer2+"";
            }

            //Short desc
            short_description = (String) jsonObject.get("short_description");

            //Long desc
            long_desc = (String) jsonObject.get("about");

            //Address
            address = (String) jsonObject.get("address");

            //Image
            if(jsonObject.get("restaurant_photo") == null || jsonObject.get("restaurant_photo").toString().equals("") || jsonObject.get("restaurant_photo").toString().equals("{}") || jsonObject.get("restaurant_photo").toString().equals("null")) {
                // An empty, "{}" or "null" photo value loads the default drawable; both branches
                // request a 720x720 center crop with the same placeholder.
                Glide.with(getContext())
                        .load(R.drawable.ic_default_merchant)
                        .apply(new RequestOptions().override(720, 720).centerCrop().placeholder(R.drawable.ic_default_merchant))
                        .into(imageView_display);
            }
            else{
                String image_url = (String) jsonObject.get("restaurant_photo");
                Glide.with(getContext())
                        .load(image_url)
                        .apply(new RequestOptions().override(720, 720).centerCrop().placeholder(R.drawable.ic_default_merchant))
                        .into(imageView_display);
            }

            //Get from operating info
            JSONArray array_operating_info = jsonObject.getJSONArray("operating_info");
            for(int j=0; j<array_operating_info.length(); j++){
                JSONObject jsonObject_operating_info = array_operating_info.getJSONObject(j);
                String day = "";
                day = (String) jsonObject_operating_info.get("day");

                String opening_time = "";
                opening_time = (String) jsonObject_operating_info.get("opening");

                String closing_time = "";
                closing_time = (String) jsonObject_operating_info.get("closing");


                addLayout(day, opening_time, closing_time);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //Populate gui
        textView_name.setText(restaurant_name);
        about_textView_name.setText(restaurant_name);
        // The US locale fixes '.' as the decimal mark and ',' as the grouping mark whatever the
        // device locale; for example "1234.5" shows as "1,234.50 mi".
        DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        df.applyPattern("###,##0.00");
        try {
            // An empty or non-numeric distance throws NumberFormatException, which is caught, and
            // the distance view keeps its layout text.
            textView_distance.setText(df.format(Double.parseDouble(distance_from_customer))+" mi");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        textView_short_desc.setText(short_description);
        about_textView_long_desc.setText(long_desc);
        about_textView_address.setText(address);

        // selectTab is false, so the response leaves the About panel in place and only fills the
        // rating header and the list.
        initAPIGetReviewsList(restaurant_id, false);

        //Listeners
        layout_tab_about.setOnClickListener(v -> {
            layout_about.setVisibility(View.VISIBLE);
            layout_reviews.setVisibility(View.GONE);
            layout_no_reviews.setVisibility(View.GONE);

            setTabSelected(0);
        });

        // About is hidden at once, but whether the list or the no-reviews panel appears waits for
        // the fresh response, which gets selectTab true.
        layout_tab_reviews.setOnClickListener(v -> {
            layout_about.setVisibility(View.GONE);

            setTabSelected(1);

            initAPIGetReviewsList(rest_id,true);
        });
    }

    /**
     * 0 highlights About and 1 highlights Reviews; any other value is treated like 0.
     */
    private void setTabSelected(int tab_num){
        switch(tab_num){
            case 0:
                layout_tab_about.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_tab_selected_background_red));
                layout_tab_reviews.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_tab_deselected));
                break;
            case 1:
                layout_tab_about.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_tab_deselected));
                layout_tab_reviews.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_tab_selected_background_red));
                break;
            default:
                layout_tab_about.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_tab_selected_background_red));
                layout_tab_reviews.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_tab_deselected));
        }
    }

    //Add child view
    private void addLayout(String day, String time_open, String time_closing){
        // Inflating with the parent but attachToRoot false gives the row its layout params; it is
        // attached at the end of the method.
        View v = LayoutInflater.from(this).inflate(R.layout.child_edfood_merchant_more_info_operating_hours, layout_operating_hours, false);

        TextView textView_day , textView_time;
        textView_day = (TextView) v.findViewById(R.id.child_operting_hours_textview_weekday);
        textView_time = (TextView) v.findViewById(R.id.child_operting_hours_textview_time);


        // Server times must be 24-hour "HH:mm:ss". For example, "13:30:00" becomes "1:30 PM", and
        // the upper-casing gives a capital AM/PM marker. If either time fails to parse, both stay
        // empty and the row reads " - ".
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("h:mm a");

        String time1 = "";
        String time2 = "";

        try {
            Date date1 = sdf.parse(time_open);
            Date date2 = sdf.parse(time_closing);

            time1 = sdf2.format(date1).toUpperCase();
            time2 = sdf2.format(date2).toUpperCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        textView_day.setText(day);
        textView_time.setText(time1 + " - " + time2);


        layout_operating_hours.addView(v);
    }

    /**
     * Builds the request body as "review_type:RESTAURANT||reviewee_id:<id>". The success and error
     * lambdas both return null to satisfy their return type. View changes inside the success path
     * are posted through runOnUiThread.
     */
    private void initAPIGetReviewsList(String rest_id, Boolean selectTab) {
        String access_code_token = preference.getString("access_code");
        String fetch_url = preference.getString("key_base_url") + "/api/review";

        String append_data ="review_type:RESTAURANT||reviewee_id:" + rest_id;

        apiInterface.parseAPI(access_code_token, fetch_url, append_data,
                callback -> {
                    hideProgress();
                    // Gson parses leniently here only to read status and, on failure, message and
                    // title; the success path parses the same text again with org.json.
                    JsonReader jsonReader = new JsonReader(new StringReader(callback));
                    jsonReader.setLenient(true);
                    JsonElement jsonElement = new JsonParser().parse(jsonReader);
                    JsonObject jsonObject = jsonElement.getAsJsonObject();

                    String status_raw = jsonObject.get("status").getAsString();

                    // A new list for every response, so the adapter never gets a list that is
                    // still being built here.
                    modelList = new ArrayList<>();
                    modelList.clear();

                    if(status_raw.equals("success")){
                        try {
                            JSONObject jsonObject1 = new JSONObject(callback);
                            JSONObject jsonObject_data = jsonObject1.getJSONObject("data");

                            String average_rating;
                            String review_count;

                            JSONArray array_reviews = jsonObject_data.getJSONArray("reviews");

                            try{
                                // The same stringify-then-fallback pattern as in initGUI. The text
                                // is later fed to Float.parseFloat, so a non-numeric average such
                                // as a JSON null would fail there.
                                average_rating = jsonObject_data.get("average_rating")+"";
                            }catch(Exception e){
                                average_rating = jsonObject_data.getDouble("average_rating")+"";
                            }

                            try{
                                review_count = jsonObject_data.get("review_count")+"";
                            }catch(Exception e){
                                review_count = jsonObject_data.getDouble("review_count")+"";
                            }

                            final String final_average_rating = average_rating;
                            final String final_review_count = review_count;
                            runOnUiThread(() -> {
                                textView_rating_average.setText(final_average_rating + " rating");
                                textView_review_count.setText(final_review_count + " review(s)");
                                reviews_textView_rating_average.setText(final_average_rating+" Rating");
                                ratingbar.setRating(Float.parseFloat(final_average_rating));

                                // The check is on the tab header's visibility, not the panel's.
                                // With selectTab false the About panel stays. With true, a
                                // review_count of "0" or "0.0" parses to 0 and shows the
                                // no-reviews panel; any other count shows the list.
                                if(layout_tab_about.getVisibility() == View.VISIBLE && selectTab == false) {
                                    layout_about.setVisibility(View.VISIBLE);
                                    layout_reviews.setVisibility(View.GONE);
                                    layout_no_reviews.setVisibility(View.GONE);

                                    setTabSelected(0);
                                }
                                else{
                                    setTabSelected(1);

                                    if(Double.parseDouble(final_review_count) == 0) {
                                        layout_about.setVisibility(View.GONE);
                                        layout_reviews.setVisibility(View.GONE);
                                        layout_no_reviews.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        layout_about.setVisibility(View.GONE);
                                        layout_reviews.setVisibility(View.VISIBLE);
                                        layout_no_reviews.setVisibility(View.GONE);
                                    }
                                }
                            });

                            // Each review object needs customer, rating, review_date and review; a
                            // review text of JSON null or an empty string is stored as "".
                            for(int j=0; j<array_reviews.length(); j++){
                                JSONObject jsonObject_review = array_reviews.getJSONObject(j);

                                String full_name = "";
                                String rating_num = "";
                                String date_review = "";
                                String review_desc = "";

                                full_name = (String) jsonObject_review.get("customer");

                                try{
                                    rating_num = (String) jsonObject_review.get("rating")+"";
                                }catch(Exception e){
                                    rating_num = jsonObject_review.getDouble("rating")+"";
                                }

                                date_review = (String) jsonObject_review.get("review_date");

                                if(jsonObject_review.get("review").toString() == null || jsonObject_review.get("review").toString().equalsIgnoreCase("null") || jsonObject_review.get("review").toString().equalsIgnoreCase("")) {
                                    review_desc = "";
                                }
                                else{
                                    review_desc = (String) jsonObject_review.get("review");
                                }

                                Reviews model = new Reviews(full_name, rating_num, date_review, review_desc);
                                modelList.add(model);
                            }

                            // The adapter gets the list only once all entries are added.
                            runOnUiThread(() -> {
                                recyclerAdapter.setModelList(modelList);
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        // A non-success status shows the server's own message and title in the
                        // error dialog.
                        String message = jsonObject.get("message").getAsString();
                        final String tag_error = "";
                        String title = jsonObject.get("title").getAsString();

                        showDialog_APIError(tag_error, "", true, message, title, "", "OK");
                    }

                    return null;
                }, error -> {
                    // A failed request shows the error dialog with the fixed code "ED118" and no
                    // title.
                    hideProgress();
                    final String tag_error = "";
                    String code_error = "ED118";
                    showDialog_APIError(tag_error, "", true, code_error, "", "OK");
                    return null;
                });
    }

    /**
     * No dialog result needs handling on this screen.
     */
    @Override
    protected void onDialogDismiss(String result, String tag)
    {
        switch(result)
        {
            default : break;
        }
    }

    /**
     * Back is handled on key release and leaves by the same path as the toolbar control.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                initPreviousActivity();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initPreviousActivity() {
        // The transition override after finish makes the screen slide out to the right.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initToolBar() {
        // Returning true on ACTION_DOWN keeps the gesture's later events coming, so ACTION_UP
        // arrives; the UP event restores the normal background and closes the screen.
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
            return false;
        });
    }
}
