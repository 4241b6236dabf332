// Stand-in for the app's backend server, which can't be had here: the KYC applications for levels
// 1 to 3. Level 1 checks the BVN against a registry (seed "kyc_bvn"), levels 2 and 3
// take the uploaded ID, address, passport and utility bill. Each submission waits as Pending until
// the stand-in's own control (verify / reject) decides it. HomeApi answers the level and limits.
package backend;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class KycApi {
    private static final String[] ROMAN = {"0", "I", "II", "III"};

    private final State s;
    /** BVN → {first_name, middle_name, last_name, mobile_number}. */
    private final JsonObject bvns;

    public KycApi(State s) {
        this.s = s;
        bvns = s.seed.getAsJsonObject("kyc_bvn");
    }

    public void register(Backend b) {
        b.on("/api/customer/kyc/level-1", this::level1);
        b.on("/api/customer/kyc/level-2", r -> upload(r, 2, "full_address", "id_type", "id_front", "id_back"));
        b.on("/api/customer/kyc/level-3", r -> upload(r, 3, null, null, "passport", "utility_bill"));
    }

    private JsonObject level1(Req r) {
        Account a = s.customer(r);
        JsonObject sub = open(a, 1);
        String bvn = r.param("bank_verification_number");
        JsonObject record = bvns.has(bvn) ? bvns.getAsJsonObject(bvn) : null;
        if (!bvn.matches("\\d{11}") || record == null) {
            throw new Reply.Fail("BVN validation failed", "The BVN " + bvn + " could not be validated. Please check it and apply again.");
        }
        if (!State.str(record, "first_name").equalsIgnoreCase(r.param("first_name"))
                || !State.str(record, "last_name").equalsIgnoreCase(r.param("last_name"))
                || !State.canon(State.str(record, "mobile_number")).equals(State.canon(r.param("mobile_number")))) {
            throw new Reply.Fail("BVN confirmation failed", "Your name or mobile number does not match the records of this BVN.");
        }
        for (String key : new String[] {"first_name", "middle_name", "last_name", "mobile_number", "bank_verification_number"}) {
            sub.addProperty(key, r.param(key));
        }
        a.kyc.add("level_1", sub);
        return Reply.ok("Your Level I application was received and is pending review.");
    }

    /** Levels 2 and 3: two images (and for level 2 the address and ID type). */
    private JsonObject upload(Req r, int level, String text1, String text2, String image1, String image2) {
        Account a = s.customer(r);
        JsonObject sub = open(a, level);
        for (String key : new String[] {text1, text2}) {
            if (key == null) continue;
            if (r.param(key).isEmpty()) throw new Reply.Fail("Incomplete application", "Please fill in the " + key.replace('_', ' ') + ".");
            sub.addProperty(key, r.param(key));
        }
        for (String part : new String[] {image1, image2}) {
            byte[] bytes = r.files.get(part);
            if (!isImage(bytes)) {
                throw new Reply.Fail("Invalid image", "The " + part.replace('_', ' ') + " is missing or is not a readable image.");
            }
            s.kycImages.put(a.id + "/" + part, bytes);
            sub.addProperty(part, bytes.length + " bytes");
        }
        a.kyc.add("level_" + level, sub);
        return Reply.ok("Your Level " + ROMAN[level] + " application was received and is pending review.");
    }

    /** A new Pending submission for the level, if the account may apply for it now. */
    private static JsonObject open(Account a, int level) {
        if (a.kycLevel < level - 1) {
            throw new Reply.Fail("Level not available", "Please complete Level " + ROMAN[level - 1] + " first.");
        }
        String status = status(a, level);
        if (a.kycLevel >= level || "Verified".equals(status)) {
            throw new Reply.Fail("Already verified", "Your account is already verified for Level " + ROMAN[level] + ".");
        }
        if ("Pending".equals(status)) {
            throw new Reply.Fail("Application pending", "Your Level " + ROMAN[level] + " application is still under review.");
        }
        JsonObject sub = new JsonObject();
        sub.addProperty("readable_status", "Pending");
        sub.add("rejection_cause", JsonNull.INSTANCE);
        sub.addProperty("submitted_at", State.timestamp());
        return sub;
    }

    private static String status(Account a, int level) {
        JsonObject sub = a.kyc.has("level_" + level) && a.kyc.get("level_" + level).isJsonObject()
            ? a.kyc.getAsJsonObject("level_" + level) : null;
        return sub == null ? "" : State.str(sub, "readable_status");
    }

    private static boolean isImage(byte[] bytes) {
        try {
            return bytes != null && bytes.length > 0 && ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- the stand-in's own control: the review of a pending submission

    /** Verifies the pending submission: the account is at that level from now on. */
    public static void verify(State s, String mobile, int level) {
        decide(s, mobile, level, null);
    }

    /** Rejects the pending submission with its cause; the customer may apply again. */
    public static void reject(State s, String mobile, int level, String cause) {
        decide(s, mobile, level, cause);
    }

    private static void decide(State s, String mobile, int level, String cause) {
        synchronized (s) {
            Account a = s.byMobile(mobile);
            if (!"Pending".equals(status(a, level))) {
                throw new IllegalStateException("no pending Level " + ROMAN[level] + " application for " + mobile);
            }
            JsonObject sub = a.kyc.getAsJsonObject("level_" + level);
            sub.addProperty("readable_status", cause == null ? "Verified" : "Rejected");
            sub.addProperty("rejection_cause", cause);
            if (cause == null) a.kycLevel = Math.max(a.kycLevel, level);
        }
    }
}
