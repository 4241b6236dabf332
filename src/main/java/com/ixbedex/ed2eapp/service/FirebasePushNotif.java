/*
 * Sends a push message through the Firebase Cloud Messaging HTTP send endpoint to a list of
 * registration tokens. Both public methods build the same JSON body and differ only in the data
 * payload's id value, "merchant" or "distributor". The body holds the tokens under
 * registration_ids, high priority, content_available, a notification object carrying only a
 * category, and a data object with picture, url, message, notif_type, custid and icon. The POST
 * runs synchronously on the calling thread, so callers must stay off the Android main thread,
 * where network I/O throws. The response is read and discarded, and JSON or I/O failures are
 * printed rather than rethrown.
 */
package com.ixbedex.ed2eapp.service;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePushNotif {
    /**
     * Sent in the Authorization header as "key=" followed by this value.
     */
    public static final String FIREBASE_SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * The FIREBASE_KEY_* constants are member names used inside the JSON data object.
     */
    public static final String FIREBASE_KEY_ID = "id";
    public static final String FIREBASE_KEY_TOKEN = "token";
    public static final String FIREBASE_KEY_APP_VER = "app_ver";
    public static final String FIREBASE_KEY_TITLE = "title";
    public static final String FIREBASE_KEY_MESSAGE = "message";
    public static final String FIREBASE_KEY_PICTURE = "picture";
    public static final String FIREBASE_KEY_URL = "url";
    public static final String FIREBASE_KEY_ICON = "icon";
    public static final String FIREBASE_KEY_NOTIFTYPE = "notif_type";
    public static final String FIREBASE_KEY_CUSTID = "custid";
    public static final String FIREBASE_KEY_TICKETING = "ticketing";
    public static final String FIREBASE_KEY_CATEGORY = "category";
    /**
     * Equal to the literal id values the two push methods write into the data payload.
     */
    public static final String DISTRIBUTOR = "distributor";
    public static final String MERCHANT = "merchant";

    public static final String TAG = FirebasePushNotif.class.getSimpleName();
    /**
     * Builds and sends the merchant-targeted request. A null registration_ids list throws
     * NullPointerException from the loop, which escapes because only JSONException and IOException
     * are caught; an empty list sends an empty array.
     */
    public static void pushNotificationMerchant(String custId, ArrayList<String> registration_ids, String message, String picture, String icon, String url, String notifType) {
        JSONObject json_data = new JSONObject();
        JSONObject json_data2 = new JSONObject();
        JSONObject notification = new JSONObject();

        try {
            notification.put(FIREBASE_KEY_CATEGORY, "edpointsNotifCategory");
            json_data2.put(FIREBASE_KEY_ID, "merchant");
            json_data2.put(FIREBASE_KEY_PICTURE, picture);
            json_data2.put(FIREBASE_KEY_URL, url);
            json_data2.put(FIREBASE_KEY_MESSAGE, message);
            json_data2.put(FIREBASE_KEY_NOTIFTYPE, notifType);
            json_data2.put(FIREBASE_KEY_CUSTID, custId);
            json_data2.put(FIREBASE_KEY_ICON, icon);

            // Tokens are copied in list order, and duplicates are kept.
            JSONArray regId = new JSONArray();
            for (String token : registration_ids) {
                regId.put(token);
            }

            json_data.put("registration_ids", regId);
            json_data.put("priority", "high");
            json_data.put("data", json_data2);
            json_data.put("content_available", true);
            json_data.put("notification",notification);

            URL url1 = new URL("https://fcm.googleapis.com/fcm/send");
            HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "key=" + FIREBASE_SERVER_KEY);
            conn.setRequestProperty("Content-Type", "application/json");
            // Required before getOutputStream so the connection sends a request body with the
            // POST.
            conn.setDoOutput(true);

            try {
                try (OutputStream os = conn.getOutputStream()) {
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    os.write((json_data.toString().getBytes()));
                }

                // Reading the response completes the exchange. HttpURLConnection throws
                // IOException here for an error status such as 401, and that exception reaches the
                // catch below.
                try (InputStream is = conn.getInputStream()) {
                    convertStreamToString(is);
                }
            } finally {
                // Runs even when writing or reading throws, so the connection is released on
                // failure too.
                conn.disconnect();
            }

            new Handler(Looper.getMainLooper()).post(() -> {
            });


        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to pushNotificationMerchant except that the data id is "distributor"; any change
     * to the body or the request should be mirrored in both methods.
     */
    public static void pushNotificationDistributor(String custId, ArrayList<String> registration_ids, String message, String picture, String icon, String url, String notifType) {
        JSONObject json_data = new JSONObject();
        JSONObject json_data2 = new JSONObject();
        JSONObject notification = new JSONObject();

        try {
            notification.put(FIREBASE_KEY_CATEGORY, "edpointsNotifCategory");
            json_data2.put(FIREBASE_KEY_ID, "distributor");
            json_data2.put(FIREBASE_KEY_PICTURE, picture);
            json_data2.put(FIREBASE_KEY_URL, url);
            json_data2.put(FIREBASE_KEY_MESSAGE, message);
            json_data2.put(FIREBASE_KEY_NOTIFTYPE, notifType);
            json_data2.put(FIREBASE_KEY_CUSTID, custId);
            json_data2.put(FIREBASE_KEY_ICON, icon);

            JSONArray regId = new JSONArray();
            for (String token : registration_ids) {
                regId.put(token);
            }

            json_data.put("registration_ids", regId);
            json_data.put("priority", "high");
            json_data.put("data", json_data2);
            json_data.put("content_available", true);
            json_data.put("notification",notification);


            URL url1 = new URL("https://fcm.googleapis.com/fcm/send");
            HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "key=" + FIREBASE_SERVER_KEY);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            try {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write((json_data.toString().getBytes()));
                }

                try (InputStream is = conn.getInputStream()) {
                    convertStreamToString(is);
                }
            } finally {
                conn.disconnect();
            }

            new Handler(Looper.getMainLooper()).post(() -> {
            });


        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as a single token. A newline is added after every comma, so {"a":1,"b":2} becomes
     * {"a":1,\n"b":2}. An empty stream yields "".
     */
    private static String convertStreamToString(InputStream is){
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next().replace(",",",\n") : "";
    }
}
