// Stand-in for the app's backend server, which can't be had here: one customer account.
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Account {
    public int id;
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    /** Stored as "+" and digits, e.g. +2348012345678. */
    public String mobile = "";
    public String referralCode = "";
    public String referredBy = "";
    /** Null until the customer creates a PIN. */
    public String pin;
    public boolean otpVerified;
    /** The latest session token; null when signed out. */
    public String apiToken;
    /** The device that holds the latest session (login's device_id is its push token). */
    public String deviceId = "";
    public String deviceUniqueId = "";

    public BigDecimal balance = BigDecimal.ZERO;
    public String currencyCode = "NGN";

    public int kycLevel;
    /** level_1..level_3 submissions, each {readable_status, rejection_cause, ...}; absent = none. */
    public JsonObject kyc = new JsonObject();

    /** A number change waiting for its OTP (account/update, update-mobile-number/send). */
    public String pendingMobile;

    /** Debits of today and earlier: {date yyyy-MM-dd, amount}, for the KYC daily limit. */
    public final List<Object[]> debits = new ArrayList<>();
    /** Log rows per kind (see LogsApi), added by each service's area as it does its work. */
    public final Map<String, List<JsonObject>> records = new HashMap<>();

    /** The fields that login, account and account/update answer with. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("first_name", firstName);
        o.addProperty("last_name", lastName);
        o.addProperty("email_address", email);
        o.addProperty("mobile_number", mobile);
        o.addProperty("referral_code", referralCode);
        o.addProperty("pin", pin == null ? "0" : "1");
        o.addProperty("otp_verified", otpVerified ? "1" : "0");
        return o;
    }

    public List<JsonObject> records(String kind) {
        List<JsonObject> list = records.get(kind);
        if (list == null) {
            list = new ArrayList<>();
            records.put(kind, list);
        }
        return list;
    }
}
