// Stand-in for the app's backend server, which can't be had here: its in-memory state, seeded
// from stubs/backend/seed.json, with the few control methods that tests use.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class State {
    public static final String OTP_REGISTER = "register";
    public static final String OTP_RESET_PIN = "reset-pin";
    public static final String OTP_NEW_MOBILE = "update-mobile-number";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The whole seed; each area reads its own section (merchants, billers, ...) from it. */
    public final JsonObject seed;
    public final String accessCode;
    public final String currencyCode;
    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    /** service_name → {service_name, status (number, 1 = available), reason, title}. */
    public final Map<String, JsonObject> services = new LinkedHashMap<>();
    public String topUpStatusCode;
    public final List<JsonObject> announcements = new ArrayList<>();
    public final JsonObject contactInfo;
    /** level_0..level_3 → {daily_limit, balance_limit}. */
    public final JsonObject kycLimits;
    /** The KYC images uploaded (KycApi): "customer id/part name" → the bytes. */
    public final Map<String, byte[]> kycImages = new HashMap<>();

    /** purpose|mobile → the code last sent for it. */
    private final Map<String, String> otps = new HashMap<>();
    /** mobile → the code last sent to it, whatever the purpose. */
    private final Map<String, String> lastOtp = new HashMap<>();
    /** Every token ever issued → its account id. */
    private final Map<String, Integer> tokens = new HashMap<>();
    private int nextId = 1;

    public State(Reader seedJson) {
        seed = JsonParser.parseReader(seedJson).getAsJsonObject();
        accessCode = str(seed, "access_code");
        currencyCode = str(seed, "currency_code");
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = o.get("id").getAsInt();
            a.firstName = str(o, "first_name");
            a.lastName = str(o, "last_name");
            a.email = str(o, "email_address");
            a.mobile = "+" + canon(str(o, "mobile_number"));
            a.referralCode = str(o, "referral_code");
            a.pin = o.has("pin") && !o.get("pin").isJsonNull() ? o.get("pin").getAsString() : null;
            a.otpVerified = "1".equals(str(o, "otp_verified"));
            a.balance = new BigDecimal(o.has("edpoints") ? o.get("edpoints").getAsString() : "0");
            a.currencyCode = o.has("currency_code") ? str(o, "currency_code") : currencyCode;
            a.kycLevel = o.has("kyc_level") ? o.get("kyc_level").getAsInt() : 0;
            if (o.has("kyc")) a.kyc = o.getAsJsonObject("kyc");
            accounts.put(a.id, a);
            nextId = Math.max(nextId, a.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("services")) {
            JsonObject o = e.getAsJsonObject();
            services.put(o.get("service_name").getAsString(), o);
        }
        topUpStatusCode = str(seed, "topup_status_code");
        for (JsonElement e : seed.getAsJsonArray("announcements")) announcements.add(e.getAsJsonObject());
        contactInfo = seed.getAsJsonObject("contact_info");
        kycLimits = seed.getAsJsonObject("kyc_limits");
    }

    // ---- accounts and sessions

    /** A mobile number reduced to its digits without leading zeros: "+234 801…" → "234801…". */
    public static String canon(String mobile) {
        String d = mobile == null ? "" : mobile.replaceAll("[^0-9]", "");
        return d.replaceFirst("^0+", "");
    }

    public Account byMobile(String mobile) {
        String c = canon(mobile);
        if (c.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (canon(a.mobile).equals(c)) return a;
        }
        return null;
    }

    public Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (!email.isEmpty() && a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    /** The account named by the customer_id parameter, or a fail answer. */
    public Account customer(Req r) {
        try {
            Account a = accounts.get(Integer.parseInt(r.param("customer_id")));
            if (a != null) return a;
        } catch (NumberFormatException ignored) {
            // falls through to the answer below
        }
        throw new Reply.Fail("Account not found", "The customer account does not exist.");
    }

    public Account newAccount() {
        Account a = new Account();
        a.id = nextId++;
        a.currencyCode = currencyCode;
        do {
            a.referralCode = "ED" + randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        } while (byReferralCode(a.referralCode) != null);
        accounts.put(a.id, a);
        return a;
    }

    public Account byReferralCode(String code) {
        for (Account a : accounts.values()) {
            if (a.referralCode.equalsIgnoreCase(code)) return a;
        }
        return null;
    }

    /** Starts a session: the new token is the account's latest, and every older one is stale. */
    public String newToken(Account a) {
        a.apiToken = randomCode("0123456789abcdef", 40);
        tokens.put(a.apiToken, a.id);
        return a.apiToken;
    }

    /** The account whose latest token this is; null for a stale or unknown token. */
    public Account sessionOf(String token) {
        Integer id = tokens.get(token);
        Account a = id == null ? null : accounts.get(id);
        return a != null && token.equals(a.apiToken) ? a : null;
    }

    // ---- one-time codes

    /** Makes a new code for the purpose and number (the older one no longer verifies) and "sends" it. */
    public String sendOtp(String purpose, String mobile, String otpType) {
        String code = randomCode("0123456789", 6);
        otps.put(purpose + "|" + canon(mobile), code);
        lastOtp.put(canon(mobile), code);
        System.out.println("[backend] " + ("1".equals(otpType) ? "CALL" : "SMS") + " to +" + canon(mobile)
                + ": your ED2E " + purpose + " code is " + code);
        return code;
    }

    public boolean checkOtp(String purpose, String mobile, String code) {
        String sent = otps.get(purpose + "|" + canon(mobile));
        return sent != null && sent.equals(code);
    }

    public void dropOtp(String purpose, String mobile) {
        otps.remove(purpose + "|" + canon(mobile));
    }

    // ---- money and KYC limits

    public static String plain(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static String grouped(BigDecimal v) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    public BigDecimal limit(int level, String which) {
        JsonObject l = kycLimits.getAsJsonObject("level_" + Math.max(0, Math.min(3, level)));
        return new BigDecimal(l.get(which).getAsString());
    }

    public static BigDecimal dailySpending(Account a) {
        BigDecimal sum = BigDecimal.ZERO;
        String today = today();
        for (Object[] d : a.debits) {
            if (today.equals(d[0])) sum = sum.add((BigDecimal) d[1]);
        }
        return sum;
    }

    /** Takes a payment from the wallet, within the balance and the KYC level's daily limit. */
    public void debit(Account a, BigDecimal amount, String title) {
        if (amount.signum() <= 0) throw new Reply.Fail(title, "The amount must be greater than zero.");
        if (a.balance.compareTo(amount) < 0) throw new Reply.Fail(title, "Insufficient balance.");
        if (dailySpending(a).add(amount).compareTo(limit(a.kycLevel, "daily_limit")) > 0) {
            throw new Reply.Fail(title, "This payment exceeds your daily limit of " + grouped(limit(a.kycLevel, "daily_limit")) + ".");
        }
        a.balance = a.balance.subtract(amount);
        a.debits.add(new Object[]{today(), amount});
    }

    public void credit(Account a, BigDecimal amount) {
        a.balance = a.balance.add(amount);
    }

    // ---- dates and codes

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String randomCode(String alphabet, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- control surface for tests (Backend holds the lock while handlers run)

    /** The code last sent to the number (any purpose), or null. */
    public synchronized String lastOtp(String mobile) {
        return lastOtp.get(canon(mobile));
    }

    public synchronized Account account(String mobile) {
        return byMobile(mobile);
    }

    public synchronized BigDecimal balance(String mobile) {
        return byMobile(mobile).balance;
    }

    public synchronized void setBalance(String mobile, String amount) {
        byMobile(mobile).balance = new BigDecimal(amount);
    }

    public synchronized void setKycLevel(String mobile, int level) {
        byMobile(mobile).kycLevel = level;
    }

    /** Switches a service (EDPAY, TOPUP, TRANSFER, EDFOOD, EDEXPRESS, EDBILL, KYC) on or off. */
    public synchronized void setService(String name, boolean available, String reason, String title) {
        JsonObject o = services.get(name);
        o.addProperty("status", available ? 1 : 0);
        o.addProperty("reason", reason);
        o.addProperty("title", title);
    }

    /** Signs the account in "on another device": the token the app holds becomes stale. */
    public synchronized String signInElsewhere(String mobile) {
        return newToken(byMobile(mobile));
    }

    public synchronized void clearAnnouncements() {
        announcements.clear();
    }

    public static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }
}
