package com.ixbedex.ed2eapp.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.util.NetworkChangeReceiver;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public abstract class BaseActivity extends AppCompatActivity {

    //-----Progress Dialog-----------------------------------------------------------------------------------------------------
    protected Dialog progressDialog;

    /**
     * Two slots for custom dialogs built from dialog_main: showDialog_main and both
     * showDialog_APIError variants fill dialog, while the methods ending in 2 fill dialog2. Each
     * of these show methods dismisses both slots before building a new one, so when only these
     * methods are used, at most one of the two is on screen.
     */
    protected Dialog dialog;
    protected Dialog dialog2;

    /**
     * Both analytics objects are created in onCreate, so logFBEvent and logFirebaseAnalytics can
     * only be called after it.
     */
    AppEventsLogger logger;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created in onCreate and replaced by a fresh client each time requestNewLocationData runs.
     */
    FusedLocationProviderClient mFusedLocationClient;

    /**
     * Request code sent with the permission prompt in requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    int PERMISSION_ID_LOCATION = 44;
    /**
     * Trimmed text of the watched EditText, kept current by the text watcher and handed to
     * onDialogDismiss by the custom dialog buttons. showDialog_main and showDialog_main2 reset it
     * to "" before showing; the API error dialogs do not, so they pass on whatever text was stored
     * last.
     */
    String input_data = "";

    /**
     * Network-change receiver instance, created in onCreate.
     */
    private BroadcastReceiver mNetworkReceiver = null;

    @Override
    protected void  onCreate(Bundle savedLogin1InstanceState) {
        // super.onCreate must run before any window, dialog or service work below.
        super.onCreate(savedLogin1InstanceState);
        mNetworkReceiver = new NetworkChangeReceiver();
        logger = AppEventsLogger.newLogger(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // All preference reads and writes in this class (session checks, error_list lookups, the
        // location cache, getServerURL) go through this instance, so they need onCreate to have
        // run.
        preference = AppPreference.getInstance(this);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // onCreate already runs on the main thread, so runOnUiThread executes this block at once
        // rather than queuing it, and progressDialog exists by the time onCreate returns.
        runOnUiThread(() -> {
            //-----Progress Dialog-----------------------------------------------------------------------------------------------------
            progressDialog = new Dialog(getContext(), android.R.style.Theme_Light_NoTitleBar);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (progressDialog.getWindow() != null) {
                // A transparent window background lets the loading layout sit over the current
                // screen without a dialog frame.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setContentView(R.layout.dialog_progress_loading);
            ImageView img = progressDialog.findViewById(R.id.dialog_progress_loading_imageview);
            // Not cancelable, so the back key cannot close the overlay; only hideProgress
            // dismisses it.
            progressDialog.setCancelable(false);
            // Glide loads the loading drawable into the dialog's image view.
            Glide.with(getContext()).load(R.drawable.ic_loading).into(img);
        });
    }

    /**
     * Called when a custom dialog button is pressed: tagDismiss or tagConfirm from the show call,
     * plus the current input_data. The AlertDialog in showDialogError passes "" as the input
     * instead.
     */
    protected abstract void onDialogDismiss(String tagDismiss, String input_data);

    /**
     * Coordinates arrive as Java double-to-text strings, e.g. 14.5995 becomes "14.5995". Called
     * from getLastLocation, getCurrentLocation and the one-shot mLocationCallback.
     */
    protected abstract void onUpdateLocation(String lat, String lng);

    private void registerNetworkBroadcastForNougat() {
        //-----Network Receiver--------------------------------------------------
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            registerReceiver(mNetworkReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty hook: setupToolBar sends navigation-arrow clicks here, so pressing the arrow does
     * nothing unless a subclass overrides it.
     */
    protected void onToolbarBackPress() {
    }

    /**
     * Installs the toolbar with the given id as the action bar, shows a white left arrow in place
     * of the title and routes its clicks to onToolbarBackPress. If no action bar results, the
     * styling and click listener are skipped but the toolbar is still returned.
     */
    public Toolbar setupToolBar(int id) {
        Toolbar toolBar = (Toolbar) findViewById(id);
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolBar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_left_arrow_white));
            toolBar.setNavigationOnClickListener(v -> onToolbarBackPress());
        }

        return toolBar;
    }

    /**
     * Shows the shared overlay built in onCreate; the runOnUiThread hop lets network callbacks
     * call this from worker threads. Nothing happens if the dialog has not been created.
     */
    public void showProgress() {
        if (getContext() != null) {
            if (progressDialog != null) {
                try {
                    runOnUiThread(() -> progressDialog.show());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void hideProgress() {
        if (getContext() != null) {
            runOnUiThread(() -> {
                // isShowing is checked inside the UI-thread block, so repeated or unmatched hide
                // calls do nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void showToast_short(String text) {
        // Posting through runOnUiThread lets background callbacks show toasts.
        runOnUiThread(() -> Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show());
    }

    public void showToast_long(String text) {
        runOnUiThread(() -> Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show());
    }

    /**
     * After every edit input_data takes the trimmed field text, e.g. typing " abc " stores "abc",
     * which the dialog buttons then hand to onDialogDismiss.
     */
    private void inputAddTextChangedListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                input_data = editText.getText().toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * MD5 over the UTF-8 bytes of the input gives a 16-byte digest, which convertToHex turns into
     * 32 hex characters.
     */
    public static String getHash(String input) {
        byte[] byteData = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            byteData =  digest.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return convertToHex(byteData);
    }

    // Writes each byte as two lowercase hex digits, high nibble first
    private static String convertToHex(byte[] data) {
        // Worked trace for the byte -89 (0xA7): in the >>> shift the byte is first widened with
        // its sign to 0xFFFFFFA7, shifting gives 0x0FFFFFFA, and the 0x0F mask keeps only 0xA,
        // which prints as 'a'. The second pass takes the low nibble 7, so the pair is "a7".
        StringBuffer buffer = new StringBuffer();

        for (byte byteData : data) {
            int tempA = (byteData >>> 4) & 0x0F;
            int count = 0;

            // The loop test count++ < 1 sees 0 and then 1, so the body runs exactly twice per
            // byte: once for the high nibble, once for the low.
            do {
                if (tempA >= 0 && tempA <= 9) {
                    buffer.append((char) ('0' + tempA));
                } else {
                    // Nibbles 10 to 15 map to 'a' to 'f'.
                    buffer.append((char) ('a' + (tempA - 10)));
                }
                tempA = byteData & 0x0F;
            } while (count++ < 1);
        }
        return buffer.toString();
    }

    @SuppressLint("MissingPermission")
    public void getLastLocation(final Context ctx) {
        // Permission is checked first, then whether any location provider is on; only when both
        // pass is the fused client asked for its last known fix.
        Timber.d("checkPermissions %s", checkPermissions());

        if (checkPermissions()) {
            if (isLocationEnabled()) {
                mFusedLocationClient.getLastLocation().addOnCompleteListener(
                        task -> {
                            Location location = task.getResult();
                            if (location == null) {
                                // With no cached fix, one fresh update is requested; its result
                                // reaches onUpdateLocation through mLocationCallback rather than
                                // through this listener.
                                requestNewLocationData();
                            } else {
                                // The geocoder lookup runs before the subclass hook, so its log
                                // line comes first.
                                getCountryName(ctx, location.getLatitude(), location.getLongitude());
                                onUpdateLocation("" + location.getLatitude(), "" + location.getLongitude());
                            }
                        }
                );
            } else {
                // With location services off the user is sent to the system location settings, and
                // onUpdateLocation is not called on this path.
                Toast.makeText(this, "Turn on location", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        } else {
            // Shows the permission prompt; this method does not resume the lookup once the user
            // answers.
            requestPermissions();
        }
    }

    /**
     * Reverse-geocodes the point and logs the country name of the first match; any geocoder
     * exception is swallowed.
     */
    public void getCountryName(Context ctx, double latitude, double longitude) {
        String countryName = "";
        Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());

        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                countryName = addresses.get(0).getCountryName();
                Timber.d("LASTLOCATION: " + countryName);
            }
        } catch (Exception e) {}
    }

    /**
     * Written by getCurrentLocation's listener: the last fix it received and the JSON text it
     * cached.
     */
    String finalLocation = "";
    double locLatitude = 0.0;
    double locLongitude = 0.0;

    @SuppressLint("MissingPermission")
    public void getCurrentLocation(final Context ctx) {
        // Cleared before the asynchronous lookup, so they only ever hold values from this request.
        locLatitude = 0.0;
        locLongitude = 0.0;
        finalLocation = "";

        Timber.d("getCurrentLocation(): " + ctx + " checkPermissions %s", checkPermissions());

        if (checkPermissions()) {
            if (isLocationEnabled()) {
                mFusedLocationClient.getLastLocation().addOnCompleteListener(
                        task -> {
                            Location location = task.getResult();
                            if (location == null) {
                                // On this fallback path nothing is cached; the fresh fix goes
                                // straight to onUpdateLocation through mLocationCallback.
                                requestNewLocationData();
                            } else {
                                locLatitude = location.getLatitude();
                                locLongitude = location.getLongitude();

                                Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());

                                try {
                                    // Only the best single match is requested.
                                    List<Address> addresses = geocoder.getFromLocation(locLatitude, locLongitude, 1);

                                    // With an empty address list nothing is cached, but the
                                    // coordinates still reach onUpdateLocation below.
                                    Timber.d("Current Location Address: " + addresses.toString());

                                    if (addresses != null && !addresses.isEmpty()) {
                                        Timber.d("Current Location Address: " + addresses.get(0).getAddressLine(0));
                                        // The cached record is a JSON object of five string
                                        // fields: latitude, longitude, country_name, country_code
                                        // and address.
                                        JsonObject locationJson = new JsonObject();
                                        locationJson.addProperty("latitude", "" + locLatitude);
                                        locationJson.addProperty("longitude", "" + locLongitude);
                                        locationJson.addProperty("country_name", "" + addresses.get(0).getCountryName());
                                        locationJson.addProperty("country_code", "" + addresses.get(0).getCountryCode());
                                        // "" + value turns a null address line into the text
                                        // "null"; getCurrentLocationData maps that back to "".
                                        locationJson.addProperty("address", "" + addresses.get(0).getAddressLine(0));
                                        finalLocation = locationJson.toString();
                                        Timber.d("Current Location: " + finalLocation);
                                        // Stored under key_current_location, the key
                                        // getCurrentLocationData reads.
                                        preference.putString("key_current_location", finalLocation);
                                        Timber.d("Current Location: (Pref) " + preference.getString("key_current_location", ""));

                                    }
                                } catch (Exception e) {}
                                // Placed after the try/catch so the coordinates are reported even
                                // when geocoding throws; a null address list throws at the
                                // toString call above and is swallowed the same way.
                                onUpdateLocation("" + locLatitude, "" + locLongitude);
                            }
                        }
                );
            } else {
                Toast.makeText(this, "Turn on location", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        } else {
            requestPermissions();
        }
    }

    /**
     * Reads the JSON record cached by getCurrentLocation and returns the field named by the type
     * tag. It returns null when nothing is cached or when the tag matches none of the five cases.
     */
    public String getCurrentLocationData(String type, Activity activity) {
        if (preference.getString("key_current_location", "") != null && !preference.getString("key_current_location", "").equalsIgnoreCase("")) {

            Timber.d("Current Location Data: (Pref) %s", preference.getString("key_current_location", ""));
            // Expects the object written by getCurrentLocation; each of latitude, longitude,
            // country_name and country_code must be present for the get calls below.
            JsonObject jsonObject = new JsonParser().parse(preference.getString("key_current_location", "")).getAsJsonObject();
            String latitude = jsonObject.get("latitude").getAsString();
            String longitude = jsonObject.get("longitude").getAsString();
            String country_name = jsonObject.get("country_name").getAsString();
            String country_code = jsonObject.get("country_code").getAsString();
            String address = "";
            // toString on a JSON string includes its quotes, so the "" and "{}" tests compare raw
            // JSON text. The getAsString check for "null" catches the text stored when the address
            // line was null.
            if (jsonObject.get("address") != null && !jsonObject.get("address").toString().equals("") && !jsonObject.get("address").toString().equals("{}") && !jsonObject.get("address").getAsString().equals("null")) {
                address = jsonObject.get("address").getAsString();
            }

            switch (type) {
                case "tag_current_location_latitude":
                    return latitude;
                case "tag_current_location_longitude":
                    return longitude;
                case "tag_current_location_country_name":
                    return country_name;
                case "tag_current_location_country_code":
                    return country_code;
                case "tag_current_location_address":
                    return address;
            }

            return null;
        } else {
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    public void requestNewLocationData() {
        // One high-accuracy fix as soon as possible: zero intervals and a single update, after
        // which the request ends.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The callback is delivered on the calling thread's Looper, so this must be called from a
        // thread that has one, such as the main thread.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
    }

    /**
     * Receives the one-shot update and passes its most recent location to onUpdateLocation; no
     * geocoding or caching happens here, so key_current_location keeps its previous value.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location mLastLocation = locationResult.getLastLocation();
            onUpdateLocation("" + mLastLocation.getLatitude(), "" + mLastLocation.getLongitude());
        }
    };

    public boolean checkPermissions() {
        Timber.d("checkPermissions()");
        // Both coarse and fine location must be granted; coarse alone counts as not granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        Timber.d("requestPermissions()");
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_ID_LOCATION);
    }

    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for the location request code are considered.
        if (requestCode == PERMISSION_ID_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    /**
     * Shows a standard AlertDialog. message doubles as an error_list lookup key: on a match, the
     * stored title and message replace the ones passed in.
     */
    public void showDialogError(String tagDismiss, String message, String title){
        // When set, "error_list" must hold a JSON array of objects, each with error_code, error_title
        // and error_message.
        JsonArray array = preference.getString("error_list") != null ? new JsonParser().parse(preference.getString("error_list")).getAsJsonArray() : new JsonArray();

        String newMessage = message;
        String newTitle = title;

        // The loop does not stop at a match, so if two entries share an error_code, the later one
        // wins.
        for (int i=0; i<array.size(); i++) {
            JsonObject jsonObj_ = array.get(i).getAsJsonObject();
            if (message.equals(jsonObj_.get("error_code").getAsString())) {
                Timber.d("errorCodeHandler jsonObj %s", jsonObj_);
                newTitle = jsonObj_.get("error_title").getAsString();
                newMessage = jsonObj_.get("error_message").getAsString();
            }
        }

        String finalTitle = newTitle;
        String finalMessage = newMessage;
        // Posted to the main looper so network callbacks can call this directly. The dialog cannot
        // be cancelled, so OK is the only way out, and it reports tagDismiss with empty input.
        new Handler(Looper.getMainLooper()).post(() -> {
            new AlertDialog.Builder(this)
                    .setTitle(finalTitle)
                    .setMessage(finalMessage)
                    .setPositiveButton("OK", (dialog, which) -> {
                        onDialogDismiss(tagDismiss, "");
                    })
                    .setCancelable(false)
                    .show();
        });
    }

    /**
     * Same lookup as above with the fixed title "Something went wrong!". For example, message
     * "E101" with no matching entry shows that title and "E101" as the text.
     */
    public void showDialogError(String tagDismiss, String message){
        JsonArray array = preference.getString("error_list") != null ? new JsonParser().parse(preference.getString("error_list")).getAsJsonArray() : new JsonArray();

        String newMessage = message;
        String newTitle = "Something went wrong!";

        for (int i=0; i<array.size(); i++) {
            JsonObject jsonObj_ = array.get(i).getAsJsonObject();
            if (message.equals(jsonObj_.get("error_code").getAsString())) {
                Timber.d("errorCodeHandler jsonObj %s", jsonObj_);
                newTitle = jsonObj_.get("error_title").getAsString();
                newMessage = jsonObj_.get("error_message").getAsString();
            }
        }

        String finalTitle = newTitle;
        String finalMessage = newMessage;
        new Handler(Looper.getMainLooper()).post(() -> {
            new AlertDialog.Builder(this)
                    .setTitle(finalTitle)
                    .setMessage(finalMessage)
                    .setPositiveButton("OK", (dialog, which) -> {
                        onDialogDismiss(tagDismiss, "");
                    })
                    .setCancelable(false)
                    .show();
        });
    }

    public void showDialog_APIError(final String tagDismiss, final String tagConfirm, boolean isCancelable, String key_response_error_code, String btn_cancel_text, String btn_confirm_text) {
        // Moves to the UI thread, then builds a custom dialog in the dialog slot.
        runOnUiThread(() -> showApiErrorDialog(key_response_error_code, btn_cancel_text, btn_confirm_text, tagDismiss, tagConfirm, isCancelable));
    }

    private void showApiErrorDialog(String key_response_error_code, String btn_cancel_text, String btn_confirm_text, final String tagDismiss, final String tagConfirm, boolean isCancelable) {
        Timber.d("Response Error: CODE - " + key_response_error_code);

        String newMessage = key_response_error_code;
        String newTitle = "Something went wrong!";

        // The lookup only runs when an error list is stored; without one the raw code is shown as
        // the message.
        if (preference.getString("error_list") != null) {

            JsonArray array = new JsonParser().parse(preference.getString("error_list")).getAsJsonArray();

            for (int i=0; i<array.size(); i++) {
                JsonObject jsonObj_ = array.get(i).getAsJsonObject();
                if (key_response_error_code.equals(jsonObj_.get("error_code").getAsString())) {
                    Timber.d("errorCodeHandler jsonObj %s", jsonObj_);
                    newTitle = jsonObj_.get("error_title").getAsString();
                    newMessage = jsonObj_.get("error_message").getAsString();
                }
            }

            // The code parameter is reused as the displayed message; an unmatched code keeps its
            // own value, because newMessage started as that code.
            key_response_error_code = newMessage;
        }

        // Both slots are dismissed before dialog is reassigned; otherwise the older Dialog object
        // would be lost while still on screen.
        if (dialog != null) {    hideDialog();    }
        if (dialog2 != null) {   hideDialog2();   }

        dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.dialog_main);

        TextView dialog_main_textView_title = dialog.findViewById(R.id.dialog_main_textView_title);
        TextView dialog_main_textView_message = dialog.findViewById(R.id.dialog_main_textView_message);
        TextView dialog_main_textView_cancel = dialog.findViewById(R.id.dialog_main_textView_cancel);
        TextView dialog_main_textView_confirm = dialog.findViewById(R.id.dialog_main_textView_confirm);
        // Every view is made visible first, and then any view whose text is empty is hidden, so
        // the layout's default visibility never matters.
        dialog_main_textView_title.setVisibility(View.VISIBLE);
        dialog_main_textView_message.setVisibility(View.VISIBLE);
        dialog_main_textView_cancel.setVisibility(View.VISIBLE);
        dialog_main_textView_confirm.setVisibility(View.VISIBLE);
        // equalsIgnoreCase("") is true only for the empty string, so a title of spaces is still
        // shown.
        if (newTitle.equalsIgnoreCase("")) {dialog_main_textView_title.setVisibility(View.GONE);}
        if (key_response_error_code.equalsIgnoreCase("")) {dialog_main_textView_message.setVisibility(View.GONE);}
        if (btn_cancel_text.equalsIgnoreCase("")) {dialog_main_textView_cancel.setVisibility(View.GONE);}
        if (btn_confirm_text.equalsIgnoreCase("")) {dialog_main_textView_confirm.setVisibility(View.GONE);}
        dialog_main_textView_title.setText(newTitle);
        dialog_main_textView_message.setText(key_response_error_code);
        // Button labels are upper-cased, e.g. "Cancel" shows as "CANCEL".
        dialog_main_textView_cancel.setText(btn_cancel_text.toUpperCase());
        dialog_main_textView_confirm.setText(btn_confirm_text.toUpperCase());
        // Both buttons close this dialog and then report their own tag, with the text captured in
        // input_data.
        dialog_main_textView_cancel.setOnClickListener(v -> {
            // hideDialog runs before the callback, so a dialog the callback opens is not
            // dismissed here.
            hideDialog();
            onDialogDismiss(tagDismiss, input_data);
        });
        dialog_main_textView_confirm.setOnClickListener(v -> {
            hideDialog();
            onDialogDismiss(tagConfirm, input_data);
        });
        // isCancelable controls the back key; a touch outside never closes the dialog.
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(false);

        try {
            // show is wrapped because it can throw when the activity's window is no longer valid.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the six-argument variant, except the title is passed in and no error_list lookup is
     * done. One exact title string switches the dialog into a re-login prompt.
     */
    public void showDialog_APIError(String tagDismiss, final String tagConfirm, boolean isCancelable, String key_response_error_code, String title, final String btn_cancel_text, final String btn_confirm_text) {

        runOnUiThread(() -> {
            Timber.d("Response Error: TITLE - " + title);
            Timber.d("Response Error: MESSAGE - " + key_response_error_code);

            if (dialog != null) {    hideDialog();    }
            if (dialog2 != null) {   hideDialog2();   }

            dialog = new Dialog(this, R.style.DialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setContentView(R.layout.dialog_main);

            TextView dialog_main_textView_title = dialog.findViewById(R.id.dialog_main_textView_title);
            TextView dialog_main_textView_message = dialog.findViewById(R.id.dialog_main_textView_message);
            TextView dialog_main_textView_cancel = dialog.findViewById(R.id.dialog_main_textView_cancel);
            TextView dialog_main_textView_confirm = dialog.findViewById(R.id.dialog_main_textView_confirm);
            dialog_main_textView_title.setVisibility(View.VISIBLE);
            dialog_main_textView_message.setVisibility(View.VISIBLE);
            dialog_main_textView_cancel.setVisibility(View.VISIBLE);
            dialog_main_textView_confirm.setVisibility(View.VISIBLE);
            if (title.equalsIgnoreCase("")) {dialog_main_textView_title.setVisibility(View.GONE);}
            if (key_response_error_code.equalsIgnoreCase("")) {dialog_main_textView_message.setVisibility(View.GONE);}
            if (btn_cancel_text.equalsIgnoreCase("")) {dialog_main_textView_cancel.setVisibility(View.GONE);}
            if (btn_confirm_text.equalsIgnoreCase("")) {dialog_main_textView_confirm.setVisibility(View.GONE);}
            dialog_main_textView_title.setText(title);
            dialog_main_textView_message.setText(key_response_error_code);
            dialog_main_textView_cancel.setText(btn_cancel_text.toUpperCase());
            dialog_main_textView_confirm.setText(btn_confirm_text.toUpperCase());
            dialog_main_textView_cancel.setOnClickListener(v -> {
                hideDialog();
                onDialogDismiss(tagDismiss, input_data);
            });
            dialog_main_textView_confirm.setOnClickListener(v -> {
                hideDialog();
                // The title is matched exactly and case-sensitively; any other wording takes the
                // normal confirm path.
                if (title.equals("You are logged in from another device")) {
                    Intent intent = new Intent(this, Login1Activity.class);
                    // With CLEAR_TOP, if the login screen is already in the task, the activities
                    // above it are closed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    onDialogDismiss(tagConfirm, input_data);
                }
            });
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(false);

            // This block runs after setCancelable(isCancelable), so it overrides the caller's
            // choice. It also forces the confirm button visible and relabels it even when
            // btn_confirm_text is empty.
            if (title.equals("You are logged in from another device")) {
                dialog_main_textView_confirm.setVisibility(View.VISIBLE);
                dialog_main_textView_cancel.setVisibility(View.GONE);
                dialog_main_textView_confirm.setText("RE-LOGIN");
                dialog.setCancelable(false);
            }

            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void showDialog_APIError2(final String tagDismiss, final String tagConfirm, boolean isCancelable, String key_response_error_code, String btn_cancel_text, String btn_confirm_text) {

        // Same flow as showDialog_APIError with six arguments, but the dialog is built in the
        // dialog2 slot.
        runOnUiThread(() -> showApiErrorDialog2(key_response_error_code, btn_cancel_text, btn_confirm_text, tagDismiss, tagConfirm, isCancelable));
    }

    private void showApiErrorDialog2(String key_response_error_code, String btn_cancel_text, String btn_confirm_text, final String tagDismiss, final String tagConfirm, boolean isCancelable) {
        Timber.d("Response Error Code: " + key_response_error_code);

        String newMessage = key_response_error_code;
        String newTitle = "Something went wrong!";

        if (preference.getString("error_list") != null) {

            JsonArray array = new JsonParser().parse(preference.getString("error_list")).getAsJsonArray();

            for (int i=0; i<array.size(); i++) {
                JsonObject jsonObj_ = array.get(i).getAsJsonObject();
                if (key_response_error_code.equals(jsonObj_.get("error_code").getAsString())) {
                    Timber.d("errorCodeHandler jsonObj %s", jsonObj_);
                    newTitle = jsonObj_.get("error_title").getAsString();
                    newMessage = jsonObj_.get("error_message").getAsString();
                }
            }

            key_response_error_code = newMessage;
        }

        // Both slots are cleared before dialog2 is replaced, just as the dialog-slot variants do.
        if (dialog != null) {    hideDialog();    }
        if (dialog2 != null) {   hideDialog2();   }

        dialog2 = new Dialog(this, R.style.DialogTheme);
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog2.getWindow() != null) {
            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog2.setContentView(R.layout.dialog_main);

        TextView dialog_main_textView_title = dialog2.findViewById(R.id.dialog_main_textView_title);
        TextView dialog_main_textView_message = dialog2.findViewById(R.id.dialog_main_textView_message);
        TextView dialog_main_textView_cancel = dialog2.findViewById(R.id.dialog_main_textView_cancel);
        TextView dialog_main_textView_confirm = dialog2.findViewById(R.id.dialog_main_textView_confirm);
        dialog_main_textView_title.setVisibility(View.VISIBLE);
        dialog_main_textView_message.setVisibility(View.VISIBLE);
        dialog_main_textView_cancel.setVisibility(View.VISIBLE);
        dialog_main_textView_confirm.setVisibility(View.VISIBLE);
        if (newTitle.equalsIgnoreCase("")) {dialog_main_textView_title.setVisibility(View.GONE);}
        if (key_response_error_code.equalsIgnoreCase("")) {dialog_main_textView_message.setVisibility(View.GONE);}
        if (btn_cancel_text.equalsIgnoreCase("")) {dialog_main_textView_cancel.setVisibility(View.GONE);}
        if (btn_confirm_text.equalsIgnoreCase("")) {dialog_main_textView_confirm.setVisibility(View.GONE);}
        dialog_main_textView_title.setText(newTitle);
        dialog_main_textView_message.setText(key_response_error_code);
        dialog_main_textView_cancel.setText(btn_cancel_text.toUpperCase());
        dialog_main_textView_confirm.setText(btn_confirm_text.toUpperCase());
        // These buttons close dialog2 through hideDialog2, leaving the dialog slot untouched.
        dialog_main_textView_cancel.setOnClickListener(v -> {
            hideDialog2();
            onDialogDismiss(tagDismiss, input_data);
        });
        dialog_main_textView_confirm.setOnClickListener(v -> {
            hideDialog2();
            onDialogDismiss(tagConfirm, input_data);
        });
        dialog2.setCancelable(isCancelable);
        dialog2.setCanceledOnTouchOutside(false);

        try {
            dialog2.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic dialog in the dialog slot, taking the title, message and button labels directly; any
     * empty one is hidden.
     */
    public void showDialog_main(final String tagDismiss, final String tagConfirm, boolean isCancelable, String title, String message, String btn_cancel_text, String btn_confirm_text) {
        runOnUiThread(() -> {
            if (dialog != null) {    hideDialog();    }
            if (dialog2 != null) {   hideDialog2();   }

            // input_data is cleared first, so the callback only receives text typed while this
            // dialog is open.
            input_data = "";
            dialog = new Dialog(this, R.style.DialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setContentView(R.layout.dialog_main);
            TextView dialog_main_textView_title = dialog.findViewById(R.id.dialog_main_textView_title);
            TextView dialog_main_textView_message = dialog.findViewById(R.id.dialog_main_textView_message);
            TextView dialog_main_textView_cancel = dialog.findViewById(R.id.dialog_main_textView_cancel);
            TextView dialog_main_textView_confirm = dialog.findViewById(R.id.dialog_main_textView_confirm);

            dialog_main_textView_title.setVisibility(View.VISIBLE);
            dialog_main_textView_message.setVisibility(View.VISIBLE);
            dialog_main_textView_cancel.setVisibility(View.VISIBLE);
            dialog_main_textView_confirm.setVisibility(View.VISIBLE);

            if (title.equalsIgnoreCase("")) {                   dialog_main_textView_title.setVisibility(View.GONE);      }
            if (message.equalsIgnoreCase("")) {                 dialog_main_textView_message.setVisibility(View.GONE);    }
            if (btn_cancel_text.equalsIgnoreCase("")) {         dialog_main_textView_cancel.setVisibility(View.GONE);     }
            if (btn_confirm_text.equalsIgnoreCase("")) {        dialog_main_textView_confirm.setVisibility(View.GONE);    }
            dialog_main_textView_title.setText(title);
            dialog_main_textView_message.setText(message);
            dialog_main_textView_cancel.setText(btn_cancel_text.toUpperCase());
            dialog_main_textView_confirm.setText(btn_confirm_text.toUpperCase());
            dialog_main_textView_cancel.setOnClickListener(v -> {
                hideDialog();
                onDialogDismiss(tagDismiss, input_data);
            });
            dialog_main_textView_confirm.setOnClickListener(v -> {
                hideDialog();
                onDialogDismiss(tagConfirm, input_data);
            });
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Dismisses the dialog slot; any exception, including the one from a slot that was never
     * filled, is caught and printed.
     */
    public void hideDialog() {
         try {
             dialog.dismiss();
         } catch (Exception e) {
             e.printStackTrace();
         }
    }

    /**
     * Same as showDialog_main, but built in the dialog2 slot and closed through hideDialog2.
     */
    public void showDialog_main2(final String tagDismiss, final String tagConfirm, boolean isCancelable, String title, String message, String btn_cancel_text, String btn_confirm_text) {
        runOnUiThread(() -> {
            if (dialog != null) {    hideDialog();    }
            if (dialog2 != null) {   hideDialog2();   }

            input_data = "";
            dialog2 = new Dialog(this, R.style.DialogTheme);
            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (dialog2.getWindow() != null) {
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog2.setContentView(R.layout.dialog_main);
            TextView dialog_main_textView_title = dialog2.findViewById(R.id.dialog_main_textView_title);
            TextView dialog_main_textView_message = dialog2.findViewById(R.id.dialog_main_textView_message);
            TextView dialog_main_textView_cancel = dialog2.findViewById(R.id.dialog_main_textView_cancel);
            TextView dialog_main_textView_confirm = dialog2.findViewById(R.id.dialog_main_textView_confirm);

            dialog_main_textView_title.setVisibility(View.VISIBLE);
            dialog_main_textView_message.setVisibility(View.VISIBLE);
            dialog_main_textView_cancel.setVisibility(View.VISIBLE);
            dialog_main_textView_confirm.setVisibility(View.VISIBLE);

            if (title.equalsIgnoreCase("")) {                   dialog_main_textView_title.setVisibility(View.GONE);      }
            if (message.equalsIgnoreCase("")) {                 dialog_main_textView_message.setVisibility(View.GONE);    }
            if (btn_cancel_text.equalsIgnoreCase("")) {         dialog_main_textView_cancel.setVisibility(View.GONE);     }
            if (btn_confirm_text.equalsIgnoreCase("")) {        dialog_main_textView_confirm.setVisibility(View.GONE);    }
            dialog_main_textView_title.setText(title);
            dialog_main_textView_message.setText(message);
            dialog_main_textView_cancel.setText(btn_cancel_text.toUpperCase());
            dialog_main_textView_confirm.setText(btn_confirm_text.toUpperCase());

            dialog_main_textView_cancel.setOnClickListener(v -> {
                hideDialog2();
                onDialogDismiss(tagDismiss, input_data);
            });
            dialog_main_textView_confirm.setOnClickListener(v -> {
                hideDialog2();
                onDialogDismiss(tagConfirm, input_data);
            });
            dialog2.setCancelable(isCancelable);
            dialog2.setCanceledOnTouchOutside(false);
            try {
                dialog2.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Dismisses dialog2 in the same guarded way as hideDialog.
     */
    public void hideDialog2() {
        try {
            dialog2.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isEmailValid(String email) {
        // Empty input is rejected first, then the whole string must match Android's EMAIL_ADDRESS
        // pattern.
        if (email.isEmpty()) {
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return false;
        }
        return true;
    }

    public static boolean isNameValid(String name) {
        if (name.isEmpty()) {
            return false;
        }
        // Accepts one or more ASCII letters only: "Ana" passes, while "Ana Maria", "O'Neil" and
        // names with accented letters fail.
        if (!Pattern.matches("[a-zA-Z]+", name)) {
            return false;
        }
        return true;
    }

    public void closeKeyBoard() {
        // Hides the keyboard only when some view has focus; otherwise it does nothing.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Walks the view tree recursively. Each view that is neither an EditText nor a ScrollView gets
     * a touch listener that hides the keyboard and returns false, so the touch still reaches
     * normal handling. This replaces any touch listener already set on those views, and children
     * of a ScrollView are still visited.
     */
    public static void setHideKeyboardOnTouch(final Context context, View view) {
        try {
            if (!(view instanceof EditText) && !(view instanceof ScrollView)) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        InputMethodManager in = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return false;
                    }
                });
            }

            //If a layout container, iterate over children and seed recursion.
            if (view instanceof ViewGroup) {
                for (int i=0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setHideKeyboardOnTouch(context, innerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When nothing has focus, a new View is created so that there is a view to take a window token
     * from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();

        if(v == null)
            v = new View(activity);

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText editText, Context context) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so if the keyboard is already open, this call
        // hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); // show
    }

    public void logFBEvent(String event_name, Bundle parameter) {
        Timber.d("logFBEvent: " + event_name);
        // Uses the logger created in onCreate.
        logger.logEvent(event_name, parameter);
    }

    //---- APP PREFERENCES ----------------------------------------------------------------------------------------

    AppPreference preference;

    /**
     * The eight session keys are set to "" rather than removed; isUserSessionLoggedIn treats ""
     * the same as a missing value.
     */
    public void logoutUserSession(){
        preference.putString("user_id", "");
        preference.putString("user_data", "");
        preference.putString("first_name", "");
        preference.putString("last_name", "");
        preference.putString("email_address", "");
        preference.putString("mobile_number", "");
        preference.putString("referral_code", "");
        preference.putString("api_token", "");
    }

    /**
     * The session counts only when all eight keys are present and non-empty. Otherwise all eight
     * are wiped; for example, a stored user with no api_token is cleared, and false is returned.
     * Calling this can therefore change stored data.
     */
    public boolean isUserSessionLoggedIn() {
        Timber.d("checkLoggedInSession()");
        boolean isUserLoggedIn = true;

        if ( preference.getString("user_id") != null && !preference.getString("user_id").equalsIgnoreCase("") &&
                preference.getString("user_data") != null && !preference.getString("user_data").equalsIgnoreCase("") &&
                preference.getString("first_name") != null && !preference.getString("first_name").equalsIgnoreCase("") &&
                preference.getString("last_name") != null && !preference.getString("last_name").equalsIgnoreCase("") &&
                preference.getString("email_address") != null && !preference.getString("email_address").equalsIgnoreCase("") &&
                preference.getString("mobile_number") != null && !preference.getString("mobile_number").equalsIgnoreCase("") &&
                preference.getString("referral_code") != null && !preference.getString("referral_code").equalsIgnoreCase("") &&
                preference.getString("api_token") != null && !preference.getString("api_token").equalsIgnoreCase("")
        ) {
            isUserLoggedIn = true;

        } else {
            logoutUserSession();
            isUserLoggedIn = false;
        }

        Timber.d("isUserSessionLoggedIn() key_user_id: " + preference.getString("user_id"));
        Timber.d("isUserSessionLoggedIn() key_user_data: " + preference.getString("user_data"));
        Timber.d("isUserSessionLoggedIn() key_first_name: " + preference.getString("first_name"));
        Timber.d("isUserSessionLoggedIn() key_last_name: " + preference.getString("last_name"));
        Timber.d("isUserSessionLoggedIn() key_email_address: " + preference.getString("email_address"));
        Timber.d("isUserSessionLoggedIn() key_mobile_number: " + preference.getString("mobile_number"));
        Timber.d("isUserSessionLoggedIn() key_referral_code: " + preference.getString("referral_code"));
        // The token itself is not logged, only whether it is set.
        Timber.d("isUserSessionLoggedIn() key_api_token: " + (preference.getString("api_token") != null && !preference.getString("api_token").equalsIgnoreCase("") ? "<set>" : "<empty>"));

        return isUserLoggedIn;
    }

    /**
     * Maps the stored base URL to a label, Live, Beta or Staging; any other stored value gives
     * "N/A".
     */
    public String getServerURL() {
        String serverName;
        switch (preference.getString("key_base_url")) {
            case "https://api.sample.example":
                serverName = "Live";
                break;
            case "https://betaapi.sample.example":
                serverName = "Beta";
                break;
            case "http://203.0.113.10:8085":
                serverName = "Staging";
                break;
            default:
                serverName = "N/A";
                break;
        }
        return serverName;
    }

    public void setStatusBarColor(Context mContext, int color) {
        // color is a color resource id resolved through ContextCompat.getColor. Below Lollipop
        // nothing changes; otherwise the translucent flag is cleared and the bar-drawing flag is
        // set, because the window only paints a status bar color with those flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(mContext,color));
        }
    }

    public void logFirebaseAnalytics(String event_name, Bundle bundle){
        Timber.d("logFirebaseAnalytics: " + event_name);
        // Uses the Firebase instance created in onCreate.
        mFirebaseAnalytics.logEvent(event_name, bundle);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC and formats in the device zone, so 03:04:05 UTC shows as
     * 11:04 AM on a UTC+8 device. Unparseable input returns "".
     */
    public String convertServerDate_format1(String date){
        // Server timestamps are read as UTC; Locale.ENGLISH keeps parsing independent of the
        // device locale.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date result = null;
        try {
            result = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The output has the full English month name and a 12-hour clock with AM or PM.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());

        if (result != null) {
            return sdf.format(result);
        } else {
            return "";
        }
    }

    public static String commaSeparated2(String given, int d) {
        // The pattern gets d zero digits after the point. For example, "1234567.891" with d = 2
        // uses "#,##0.00" and gives "1,234,567.89", and with d = 0 it uses "#,##0" and gives
        // "1,234,568". A negative d behaves like 0.
        StringBuilder pattern = new StringBuilder(d > 0 ? "#,##0." : "#,##0");

        for(int i=0; i<d; i++) {
            pattern.append("0");
        }

        try {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            // BigDecimal keeps the string's exact decimal value, and US symbols fix the comma
            // grouping and dot decimal whatever the device locale is.
            String output = new DecimalFormat(pattern.toString(), symbols).format(new BigDecimal(given));
            return output;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return null;
    }

    //---- FIREBASE AUTHENTICATION ----------------------------------------------------------------------------------------

    public String getCurrentFirebaseAuthUser(){
        // Returns a one-line summary of the signed-in Firebase user (uid, name, email,
        // verification flag and photo URI), or null when no one is signed in.
        Timber.d("Firebase Auth - getCurrentFirebaseAuthUser()");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        Timber.d("Firebase Auth - Check current user: " + user);

        if (user != null) {
            String name = user.getDisplayName();
            String email = user.getEmail();
            Uri photoUrl = user.getPhotoUrl();
            boolean emailVerified = user.isEmailVerified();
            String uid = user.getUid();
            String getUserData = "ID: " + uid + " | Name: " + name + " | Email: " + email + " | Email Verified: " + emailVerified + " | Photo: " + photoUrl;

            Timber.d("Firebase Auth - User Data: " + getUserData);

            return getUserData;

        } else {
            return null;
        }
    }

    public void signOutCurrentFirebaseAuthUser(){
        Timber.d("Firebase Auth - signOutCurrentFirebaseAuthUser()");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        Timber.d("Firebase Auth - Check current user: " + user);

        // Sign-out is only called when a user is signed in.
        if (user != null) {
            FirebaseAuth.getInstance().signOut();
        }
    }

    //---- GET ANDROID DEVICE INFO ----------------------------------------------------------------------------------------

    public static String getDeviceInfo(int position) {

        // 1 gives the app's Linux process uid, 2 gives "Android <release> (SDK <level>)", and 3
        // gives "<model> (<manufacturer>)". Any other position returns "".
        String device_info = "";

        switch (position) {
            case 1:
                device_info = String.valueOf(android.os.Process.myUid());
                break;
            case 2:
                device_info = "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
                break;
            case 3:
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                device_info = model + " (" + manufacturer + ")";
                break;
        }

        return device_info;
    }

    /**
     * Returns the activity itself; the dialog, toast and Glide calls above use it as their
     * Context.
     */
    public Context getContext() {
        return this;
    }

}
