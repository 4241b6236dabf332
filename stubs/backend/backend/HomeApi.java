// Stand-in for the app's backend server, which can't be had here: the wallet, the service
// switches, the KYC level and limits, announcements and contact info.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class HomeApi {
    private final State s;

    public HomeApi(State s) {
        this.s = s;
    }

    public void register(Backend b) {
        b.on("/api/customer/wallet", this::wallet);
        b.on("/api/services", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject o : s.services.values()) list.add(o);
            return Reply.ok("Services.", list);
        });
        b.on("/api/customer/topup/creditcard/availability", r -> {
            JsonObject o = Reply.ok("Top-up availability.");
            o.addProperty("status_code", s.topUpStatusCode);
            return o;
        });
        b.on("/api/customer/kyc", this::kyc);
        b.on("/api/announcement/records", this::announcements);
        b.open("/api/contact/info", r -> Reply.ok("Contact information.", s.contactInfo));
    }

    private JsonObject wallet(Req r) {
        Account a = s.customer(r);
        JsonObject o = Reply.ok("Wallet balance.");
        o.addProperty("edpoints", State.plain(a.balance));
        o.addProperty("currency_code", a.currencyCode);
        return o;
    }

    private JsonObject kyc(Req r) {
        Account a = s.customer(r);
        JsonObject data = new JsonObject();
        data.addProperty("level", a.kycLevel);

        BigDecimal dailyLimit = s.limit(a.kycLevel, "daily_limit");
        BigDecimal spending = State.dailySpending(a);
        BigDecimal balanceLimit = s.limit(a.kycLevel, "balance_limit");
        JsonObject daily = new JsonObject();
        daily.addProperty("limit", State.grouped(dailyLimit));
        daily.addProperty("spending", State.grouped(spending));
        daily.addProperty("percentage", percent(spending, dailyLimit));
        JsonObject balance = new JsonObject();
        balance.addProperty("limit", State.grouped(balanceLimit));
        balance.addProperty("amount", State.grouped(a.balance));
        balance.addProperty("percentage", percent(a.balance, balanceLimit));
        JsonObject limit = new JsonObject();
        limit.add("daily_limit", daily);
        limit.add("balance_limit", balance);
        data.add("limit", limit);

        JsonObject table = new JsonObject();
        for (int level = 0; level <= 3; level++) {
            JsonObject row = new JsonObject();
            row.addProperty("daily_limit", State.grouped(s.limit(level, "daily_limit")));
            row.addProperty("balance_limit", State.grouped(s.limit(level, "balance_limit")));
            table.add("level_" + level, row);
        }
        data.add("account_limit", table);

        JsonObject kyc = new JsonObject();
        for (int level = 1; level <= 3; level++) {
            JsonElement sub = a.kyc.get("level_" + level);
            kyc.add("level_" + level, sub == null ? JsonNull.INSTANCE : sub);
        }
        data.add("kyc", kyc);
        return Reply.ok("KYC status.", data);
    }

    private static int percent(BigDecimal part, BigDecimal whole) {
        if (whole.signum() <= 0) return 0;
        int p = part.multiply(BigDecimal.valueOf(100)).divide(whole, 0, RoundingMode.HALF_UP).intValue();
        return Math.max(0, Math.min(100, p));
    }

    /** The active announcements that have not expired, newest event first as seeded. */
    private JsonObject announcements(Req r) {
        String today = State.today();
        JsonArray list = new JsonArray();
        for (JsonObject o : s.announcements) {
            if (!"1".equals(State.str(o, "annc_status")) || State.str(o, "expiry_date").compareTo(today) < 0) continue;
            JsonObject row = o.deepCopy();
            row.addProperty("image", Backend.media(State.str(o, "image")));
            list.add(row);
        }
        JsonObject reply = Reply.ok("Announcements.");
        reply.add("announcement_records", list);
        return reply;
    }
}
