/*
 * Shows a customer's cashback reward log for a date range picked on two buttons, along with the
 * summed reward. onCreate binds the views, builds the list and its adapter, seeds the from and to
 * buttons and runs the first fetch. Each date pick, and each resume after the first, fetches
 * again. The buttons' dd/MM/yyyy text is the shared state that holds the range.
 * initAPIGetRewardsHistory posts the range, turns the response into sorted Cashback entries plus a
 * total, and pushes both to the screen; on failure it shows an empty list and 0.00. The toolbar's
 * left area and the Back key both close the screen.
 */
package com.ixbedex.ed2eapp.view.activity.shakerewards;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.adapter.RewardsLogAdapter;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.model.Cashback;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.util.dateFormat;
import com.ixbedex.ed2eapp.util.get30DaysBeforeDate;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.ixbedex.ed2eapp.view.activity.mpin.CreateMPinActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ShakeRewardsLogsActivity extends BaseActivity {

    public static final String TAG = ShakeRewardsLogsActivity.class.getSimpleName();

    AppPreference preference;

    ApiInterface apiInterface;

    @BindView(R.id.activity_edpay_shake_reward_logs_textview_message) TextView textview_message;

    @BindView(R.id.button_date_from) Button button_date_from;
    @BindView(R.id.button_date_to) Button button_date_to;

    @BindView(R.id.textview_reward_amount) TextView textview_reward_amount;

    /**
     * Lets onResume skip the resume that follows onCreate, because initGUI has already fetched the
     * log by then.
     */
    private Boolean onFirstLoad = true;

    RecyclerView recyclerView;
    RewardsLogAdapter recyclerAdapter;

    /**
     * Null when the adapter is first built; each response replaces it with a new list, which is
     * then handed to the adapter.
     */
    private List<Cashback> modelList;

    @BindView(R.id.LinearLayout_left) LinearLayout LinearLayout_left;
    @BindView(R.id.LinearLayout_left_container) LinearLayout LinearLayout_left_container;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edpay_shake_reward_logs);

        ButterKnife.bind(this);

        onFirstLoad = true;

        // Use the legacy merge sort for Collections.sort
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);

        initData();
        initToolBar();

        initGUI();
    }

    private void initData() {
        Timber.d("initData() triggered");
    }

    private void initGUI() {
        // Not bound through ButterKnife, so it is looked up here, after ButterKnife.bind has run
        // in onCreate.
        recyclerView = (RecyclerView) findViewById(R.id.activity_edpay_shake_reward_logs_recylerview_reward_logs);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerAdapter = new RewardsLogAdapter(this, modelList);
        recyclerView.setAdapter(recyclerAdapter);

        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String formattedDate = simpleDateFormat.format(currentDate);


        // Both buttons must hold dd/MM/yyyy text, because the pickers and the request body parse
        // exactly that pattern.
        button_date_from.setText(new get30DaysBeforeDate().asString());
        button_date_to.setText(formattedDate);

        // The picker opens on the current from date and cannot go past the current to date, so
        // from never runs later than to.
        button_date_from.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

            Date minDate = new Date();
            try {
                // If the text does not parse, the picker opens on today instead.
                minDate = dateFormatter.parse(button_date_from.getText().toString().trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // One Calendar serves two purposes: it seeds the dialog's start values, then it is
            // reset to the to date for setMaxDate. The pick callback later reuses it, but
            // setDateToButton overwrites year, month and day, so the reset leaves no trace in the
            // chosen date.
            calendar.setTime(minDate);

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    this,
                    (datePicker, year, monthOfYear, dayOfMonth) -> {
                        String from = setDateToButton(calendar, year, monthOfYear, dayOfMonth, button_date_from);
                        String to = button_date_to.getText().toString().trim();
                        // Date picks send "NG" as the country code, whereas the first load and
                        // resumes send the stored location code.
                        initAPIGetRewardsHistory(preference.getString("user_id"), "NG", from, to);
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );

            Date maxDate = new Date();
            try {
                maxDate = dateFormatter.parse(button_date_to.getText().toString().trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.setTime(maxDate);
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            datePickerDialog.show();
        });

        // Mirrors the from button: the picker opens on the to date and cannot go before the from
        // date.
        button_date_to.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

            Date maxDate = new Date();
            try {
                maxDate = dateFormatter.parse(button_date_to.getText().toString().trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.setTime(maxDate);

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    this,
                    (datePicker, year, monthOfYear, dayOfMonth) -> {
                        String from = button_date_from.getText().toString().trim();
                        String to = setDateToButton(calendar, year, monthOfYear, dayOfMonth, button_date_to);
                        initAPIGetRewardsHistory(preference.getString("user_id"), "NG", from, to);
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );

            Date minDate = new Date();
            try {
                minDate = dateFormatter.parse(button_date_from.getText().toString().trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.setTime(minDate);
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

            datePickerDialog.show();
        });

        // First fetch, using the range just written to the buttons.
        initAPIGetRewardsHistory(preference.getString("user_id"), getCurrentLocationData("tag_current_location_country_code", this), button_date_from.getText().toString().trim(), button_date_to.getText().toString().trim());
    }

    @SuppressLint({"SetTextI18n", "BinaryOperationInTimber"})
    private void initAPIGetRewardsHistory(String customerId, String countryCode, String dateFrom, String dateTo) {
        showProgress();

        // Builds a pipe-separated body of the form
        // customer_id:ID||date_from:yyyy-MM-dd||date_to:yyyy-MM-dd, with each button date
        // converted from dd/MM/yyyy.
        String body = "customer_id:" + customerId + "||" +
                "date_from:" + (new dateFormat(dateFrom, "dd/MM/yyyy", "yyyy-MM-dd")).asString() + "||" +
                "date_to:" + (new dateFormat(dateTo, "dd/MM/yyyy", "yyyy-MM-dd")).asString();

        //Getting the user token
        String access_code_token = preference.getString("access_code");

        //Getting the base url
        String url = preference.getString("key_base_url") + "/api/edpay/cashback/transaction/logs";
        // The first lambda handles a response body and the second a request error. Both hide the
        // progress shown above and send their view changes through runOnUiThread.
        this.apiInterface.parseAPI(
                access_code_token,
                url,
                body, response -> {
                    hideProgress();

                    //Parse the API response leniently
                    JsonReader reader = new JsonReader(new StringReader(response));
                    // Gson reads the response leniently only to get status (and message and title
                    // when it is not success); the data array is read separately with org.json.
                    reader.setLenient(true);
                    JsonElement element = new JsonParser().parse(reader);
                    JsonObject jsonObject = element.getAsJsonObject();

                    String status = jsonObject.get("status").getAsString();

                    //Initialize a new model list
                    modelList = new ArrayList<>();
                    modelList.clear();

                    if (status.equals("success")) {
                        runOnUiThread(() -> textview_message.setVisibility(View.GONE));

                        try {
                            JSONObject jsonObject_main = new JSONObject(response);
                            final JSONArray jsonArray_history = jsonObject_main.getJSONArray("data");

                            runOnUiThread(() -> {
                                // The "no rewards" message is shown only when data is an empty
                                // array.
                                if (jsonArray_history.length() == 0) textview_message.setVisibility(View.VISIBLE);
                                else textview_message.setVisibility(View.GONE);
                            });

                            double reward_total = 0.0;
                            for (int i = 0; i < jsonArray_history.length(); i++) {
                                JSONObject jsonObject_history = jsonArray_history.getJSONObject(i);

                                String transaction_id = "";
                                try {
                                    // get accepts any JSON type and concatenation turns it into
                                    // text, so both string and numeric IDs work; a JSON null
                                    // becomes the text "null".
                                    transaction_id = "" + jsonObject_history.get("transaction_id");
                                } catch (Exception string_exception) {
                                    transaction_id =  "" + jsonObject_history.getInt("transaction_id");
                                }

                                String transaction_booked_id = "";
                                try {
                                    transaction_booked_id = "" + jsonObject_history.get("transaction_booked_id");
                                } catch (Exception string_exception) {
                                    transaction_booked_id =  "" + jsonObject_history.getInt("transaction_booked_id");
                                }

                                String transaction_no = "";
                                try {
                                    transaction_no = "" + jsonObject_history.get("transaction_no");
                                } catch (Exception string_exception) {
                                    transaction_no =  "" + jsonObject_history.getInt("transaction_no");
                                }

                                String payment_type = "";
                                try {
                                    payment_type = "" + jsonObject_history.get("payment_type");
                                } catch (Exception string_exception) {
                                    payment_type =  "" + jsonObject_history.getInt("payment_type");
                                }

                                // isNull is true for a missing key as well as a JSON null, and
                                // either case gives an empty string.
                                final String description = jsonObject_history.isNull("description") ? "" : (String) jsonObject_history.get("description");
                                final String created_date_and_time = jsonObject_history.isNull("created_date") ? "" : (String) jsonObject_history.get("created_date");
                                // A JSON null here becomes the text "null", which the check below
                                // treats as "no cashback" so it adds nothing to the total.
                                final String cashback = jsonObject_history.get("cashback").toString();

                                if (!cashback.equalsIgnoreCase("null")) {
                                    try {
                                        // The cashback field holds a JSON object whose inner
                                        // cashback amount may contain thousands separators; for
                                        // example "1,250.50" becomes 1250.50 before it is added.
                                        // If the object does not parse, that entry still goes in
                                        // the list but adds nothing.
                                        JSONObject jsonObject_cashback = new JSONObject(cashback);
                                        reward_total += Double.parseDouble(jsonObject_cashback.get("cashback").toString().replaceAll(",", ""));
                                    } catch (JSONException err) {
                                        err.printStackTrace();
                                    }
                                }

                                modelList.add(new Cashback(transaction_id, transaction_booked_id, transaction_no, payment_type, description, created_date_and_time, cashback));
                            }

                            // Sorts by created date as text in reverse order, ignoring case;
                            // entries with no date are empty strings and so end up last.
                            Collections.sort(modelList, (cashback1, cashback2) -> cashback2.getCreated_date().compareToIgnoreCase(cashback1.getCreated_date()));

                            DecimalFormat format = (DecimalFormat)DecimalFormat.getNumberInstance(Locale.US);
                            // US grouping with two decimals: a total of 1250.5 shows as
                            // "1,250.50", and 0 shows as "0.00".
                            format.applyPattern("###,##0.00");

                            // A final copy, because the lambda below cannot capture the loop's
                            // running total.
                            final double final_reward_total = reward_total;

                            runOnUiThread(() -> {
                                recyclerAdapter.setModelList(modelList);
                                textview_reward_amount.setText(format.format(final_reward_total) + "");
                            });
                        } catch (JSONException e) {
                            // The adapter is emptied here so the list matches the reset total.
                            e.printStackTrace();

                            Timber.d("JSON (ERROR): %s", e.getLocalizedMessage());

                            runOnUiThread(() -> {
                                textview_message.setVisibility(View.GONE);
                                recyclerAdapter.setModelList(new ArrayList<>());
                                textview_reward_amount.setText("0.00");
                            });

                            showDialog_main("", "", true, getResources().getString(R.string.error_something_went_wrong), e.getLocalizedMessage(), "", "OK");
                        }
                    } else {
                        String message = jsonObject.get("message").getAsString();
                        String title = jsonObject.get("title").getAsString();

                        runOnUiThread(() -> {
                            // "No data available" is an expected answer, so it gets no dialog;
                            // every other message does, with the screen reset to an empty list and
                            // 0.00 either way.
                            if (!message.equalsIgnoreCase("No data available")) showDialog_APIError("", "", true, message, title, "", "OK");
                            textview_message.setVisibility(View.VISIBLE);
                            // modelList was freshly emptied above, so this clears the adapter.
                            recyclerAdapter.setModelList(modelList);
                            textview_reward_amount.setText("0.00");
                        });
                    }
                    return null;
                }, error -> {
                    hideProgress();
                    runOnUiThread(() -> {
                        //Initialize a new model list
                        modelList = new ArrayList<>();
                        modelList.clear();

                        textview_message.setVisibility(View.VISIBLE);
                        recyclerAdapter.setModelList(modelList);
                        textview_reward_amount.setText("0.00");
                    });
                    Timber.d("RESPONSE (ERROR 1):" + error);
                    // No dialog when the error text is the one Java's sort raises for a comparator
                    // that breaks its contract; any other error shows the ED118 dialog.
                    if (!error.getLocalizedMessage().contains("Comparison method violates its general contract!")) showDialog_APIError("", "", true, "ED118", "", "OK");
                    return null;
                });
    }

    /**
     * Sets the picked year, month and day on the given calendar, writes the result to the button
     * as dd/MM/yyyy, and returns the button's new text for use in the request. monthOfYear is
     * zero-based, the same as Calendar.MONTH.
     */
    private String setDateToButton(Calendar calendar, int year, int monthOfYear, int dayOfMonth, Button button) {
        String selectedDate = " ";
        String pattern = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        selectedDate = sdf.format(calendar.getTime());
        button.setText(selectedDate);

        return button.getText().toString();
    }

    @Override
    protected void onDialogDismiss(String tag, String value) {
        // Each known dialog tag leads to another screen and closes this one; any other tag does
        // nothing.
        switch (tag) {
            case "tag_otp_incomplete_button_ok":
                startActivity(new Intent(getContext(), Login1Activity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case "tag_register_success_button_ok":
                Intent intent = new Intent(this, Login1Activity.class);
                intent.putExtra("mobile_number", "".replaceAll("\\+", ""));
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case "button_ok":
                startActivity(new Intent(getContext(), CreateMPinActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes refetch the range the buttons currently show.
        if (onFirstLoad) onFirstLoad = false;
        else initAPIGetRewardsHistory(preference.getString("user_id"), getCurrentLocationData("tag_current_location_country_code", this), button_date_from.getText().toString().trim(), button_date_to.getText().toString().trim());

    }

    @Override
    protected void onUpdateLocation(String country_code, String country_name) {

    }

    private void initPreviousActivity() {
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initToolBar() {
        LinearLayout_left.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press shows the pressed background and a release restores it and closes the
                // screen. Both events are consumed; every other action returns false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed);

                        return true;
                    case MotionEvent.ACTION_UP:
                        LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);

                        initPreviousActivity();

                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the screen on key release.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            initPreviousActivity();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
