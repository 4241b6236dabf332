// Stand-in for the app's backend server, which can't be had here: EDPay. Offline
// merchants, categories, promo codes and the cashback rule come from the seed's "edpay" section;
// payments debit the wallet and add their rows to the Pay and cashback logs (LogsApi); two-way QR
// codes and the merchant charges against them are kept in the account's records. The merchant's
// side of a two-way payment (scanning the customer's QR) is a control: merchantCharges.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EdPayApi {
    /** Account.records kinds of this area besides the logs: the latest two-way QR, the charges on it. */
    static final String QR = "edpay_qr";
    static final String TWO_WAY = "edpay_two_way";
    static final long QR_LIFETIME_MILLIS = 60_000;
    static final String INVALID_PROMO = "Promo code must be valid.";

    private final State s;
    private final JsonObject seed;

    public EdPayApi(State s) {
        this.s = s;
        seed = s.seed.getAsJsonObject("edpay");
    }

    public void register(Backend b) {
        b.on("/api/edpay/offline-merchant/scan", this::scan);
        b.on("/api/edpay/offline-merchant/categories", r -> Reply.ok("Categories.", list("categories", null, "")));
        b.on("/api/edpay/offline-merchant", this::merchants);
        b.on("/api/edpay/offline-merchant/merchant", r -> Reply.ok("Merchant.", merchant("id", r.param("offline_merchant_id"))));
        b.on("/api/edpay/promo-code/check", this::promoCheck);
        b.on("/api/edpay/qr-transact", this::qrTransact);
        b.on("/api/edpay/two-way/generate-qr", this::generateQr);
        b.on("/api/edpay/two-way/confirmation", this::confirmation);
        b.on("/api/edpay/cashback", this::cashback);
    }

    // ---- merchants

    /** The seed's rows of a list (categories, merchants) whose field equals the value (all when null), images as URLs. */
    private JsonArray list(String name, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray(name)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (field != null && !value.equals(State.str(o, field))) continue;
            for (String image : new String[]{"shop_facade", "category_photo"}) {
                if (o.has(image) && !o.get(image).isJsonNull()) o.addProperty(image, Backend.media(State.str(o, image)));
            }
            out.add(o);
        }
        return out;
    }

    private JsonObject merchant(String field, String value) {
        JsonArray found = list("merchants", field, value);
        if (found.size() == 0) throw new Reply.Fail("Merchant not found", "This merchant is not registered with EDPay.");
        return found.get(0).getAsJsonObject();
    }

    private JsonObject scan(Req r) {
        JsonArray found = list("merchants", "merchant_code", r.param("merchant_code"));
        if (found.size() == 0) throw new Reply.Fail("Invalid QR Code", "This QR code does not belong to an EDPay merchant.");
        return Reply.ok("Merchant found.", found.get(0));
    }

    private JsonObject merchants(Req r) {
        String category = r.param("category_id");
        String search = r.param("search").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : list("merchants", category.isEmpty() ? null : "category_id", category)) {
            JsonObject o = e.getAsJsonObject();
            String text = (State.str(o, "trade_name") + " " + State.str(o, "product_services")).toLowerCase();
            if (text.contains(search)) out.add(o);
        }
        if (out.size() == 0) throw new Reply.Fail("Merchants", "No data available.");
        return Reply.ok("Merchants.", out);
    }

    // ---- promo codes and payments

    /** The promo named by the code, valid today for the merchant and the amount; a fail answer otherwise. */
    private JsonObject promo(String code, String merchantId, BigDecimal total) {
        for (JsonElement e : seed.getAsJsonArray("promo_codes")) {
            JsonObject p = e.getAsJsonObject();
            if (!State.str(p, "name").equalsIgnoreCase(code)) continue;
            boolean merchantOk = !p.has("merchant_ids") || p.getAsJsonArray("merchant_ids").size() == 0;
            for (JsonElement id : p.has("merchant_ids") ? p.getAsJsonArray("merchant_ids") : new JsonArray()) {
                merchantOk |= id.getAsString().equals(merchantId);
            }
            if (merchantOk && State.str(p, "valid_until").compareTo(State.today()) >= 0
                    && total.compareTo(new BigDecimal(State.str(p, "min_purchase"))) >= 0) {
                return p;
            }
        }
        throw new Reply.Fail("Invalid Promo Code", INVALID_PROMO);
    }

    /** The promo's discount on the total: a percentage up to max_discount, or a fixed amount; never more than the total. */
    private static BigDecimal discount(JsonObject promo, BigDecimal total) {
        BigDecimal value = new BigDecimal(State.str(promo, "value"));
        BigDecimal d = value;
        if ("percent".equals(State.str(promo, "type"))) {
            d = total.multiply(value).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                    .min(new BigDecimal(State.str(promo, "max_discount")));
        }
        return d.min(total).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal amount(Req r, String name) {
        try {
            return new BigDecimal(r.param(name).replace(",", ""));
        } catch (NumberFormatException e) {
            throw new Reply.Fail("Invalid amount", "Please enter a valid amount.");
        }
    }

    private JsonObject promoCheck(Req r) {
        s.customer(r);
        BigDecimal total = amount(r, "total_purchased");
        JsonObject p = promo(r.param("promo_code"), r.param("merchant_id"), total);
        BigDecimal d = discount(p, total);
        JsonObject data = new JsonObject();
        data.addProperty("promo_name", State.str(p, "name"));
        data.addProperty("discount_value", State.plain(d));
        data.addProperty("total_purchased_with_discount", State.plain(total.subtract(d)));
        return Reply.ok("Promo code applied.", data);
    }

    private static void checkPin(Account a, String pin) {
        if (a.pin == null || !a.pin.equals(pin)) throw new Reply.Fail("Incorrect PIN", "Incorrect PIN. Please try again.");
    }

    private JsonObject qrTransact(Req r) {
        Account a = s.customer(r);
        JsonObject m = merchant("merchant_code", r.param("merchant_code"));
        checkPin(a, r.param("pin"));
        BigDecimal total = amount(r, "amount");
        String code = r.param("promo_code");
        BigDecimal d = code.isEmpty() ? BigDecimal.ZERO : discount(promo(code, State.str(m, "id"), total), total);
        return Reply.ok("Payment successful.", pay(a, m, total, d, code));
    }

    /**
     * Debits the wallet with the total less the discount, and adds the payment to the Pay log and
     * an unclaimed row to the cashback log. Returns the receipt that EDPaySuccess reads.
     */
    private JsonObject pay(Account a, JsonObject m, BigDecimal total, BigDecimal discount, String promoCode) {
        BigDecimal paid = total.subtract(discount);
        s.debit(a, paid, "Payment Failed");
        String no = "EDP" + State.randomCode("0123456789", 10);
        String date = State.timestamp();
        JsonObject merchant = new JsonObject();
        merchant.addProperty("trade_name", State.str(m, "trade_name"));
        JsonObject country = new JsonObject();
        country.addProperty("currency_code", a.currencyCode);
        JsonObject method = new JsonObject();
        method.addProperty("payment_method", "EDCredits");
        JsonObject row = new JsonObject();
        row.addProperty("transaction_no", no);
        row.addProperty("created_date", date);
        row.add("offline_merchant", merchant);
        row.addProperty("charging_amount", State.grouped(total));
        row.addProperty("discount", State.grouped(discount));
        row.addProperty("promo_code", promoCode);
        row.addProperty("paid_amount", State.grouped(paid));
        row.add("country", country);
        row.add("payment_type", method);
        row.add("cashback", JsonNull.INSTANCE);
        a.records(LogsApi.EDPAY).add(row);
        addCashbackRow(a, no, "0", "EDPay - " + State.str(m, "trade_name"), paid);

        JsonObject receipt = new JsonObject();
        receipt.addProperty("trade_name", State.str(m, "trade_name"));
        receipt.add("shop_facade", m.get("shop_facade"));
        receipt.addProperty("currency_code", a.currencyCode);
        receipt.addProperty("payment_method", "EDCredits");
        receipt.addProperty("transaction_no", no);
        receipt.addProperty("transaction_date", date);
        receipt.addProperty("charging_amount", State.grouped(total));
        receipt.addProperty("discount_amount", State.grouped(discount));
        receipt.addProperty("promo_code", promoCode);
        receipt.addProperty("sub_total_with_discount", State.grouped(paid));
        receipt.addProperty("paid_amount", State.grouped(paid));
        return receipt;
    }

    // ---- cashback

    /**
     * An unclaimed row of the rewards log for a payment that earns cashback: payment_type "0" EDPay,
     * "1" EDFood order, "2" EDExpress booking, "3" EDBill. amount is what the cashback is a share of.
     */
    public static void addCashbackRow(Account a, String transactionNo, String paymentType, String description, BigDecimal amount) {
        List<JsonObject> rows = a.records(LogsApi.CASHBACK);
        JsonObject row = new JsonObject();
        row.addProperty("transaction_id", rows.size() + 1);
        row.addProperty("transaction_booked_id", transactionNo);
        row.addProperty("transaction_no", transactionNo);
        row.addProperty("payment_type", paymentType);
        row.addProperty("description", description);
        row.addProperty("created_date", State.timestamp());
        row.addProperty("amount", State.plain(amount));
        row.add("cashback", JsonNull.INSTANCE);
        rows.add(row);
    }

    /** Claims the cashback of one payment, once: a share of its amount (seed "cashback" rule), credited to the wallet. */
    private JsonObject cashback(Req r) {
        Account a = s.customer(r);
        String no = r.param("transaction_no");
        JsonObject row = null;
        for (JsonObject o : a.records(LogsApi.CASHBACK)) {
            if (State.str(o, "transaction_no").equals(no) && State.str(o, "payment_type").equals(r.param("payment_type"))) row = o;
        }
        if (row == null) throw new Reply.Fail("Cashback", "There is no cashback for this transaction.");
        if (!row.get("cashback").isJsonNull()) throw new Reply.Fail("Cashback", "The cashback for this transaction has already been claimed.");
        JsonObject rule = seed.getAsJsonObject("cashback");
        BigDecimal amount = new BigDecimal(State.str(row, "amount"))
                .multiply(new BigDecimal(State.str(rule, "percent"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                .min(new BigDecimal(State.str(rule, "max")));
        s.credit(a, amount);
        JsonObject claimed = new JsonObject();
        claimed.addProperty("cashback", State.plain(amount));
        row.add("cashback", claimed);
        for (JsonObject pay : a.records(LogsApi.EDPAY)) {
            if (State.str(pay, "transaction_no").equals(no)) pay.add("cashback", claimed);
        }
        JsonObject o = Reply.ok("Cashback credited.");
        o.addProperty("cashback_amount", State.plain(amount));
        return o;
    }

    // ---- two-way QR

    private JsonObject generateQr(Req r) {
        Account a = s.customer(r);
        checkPin(a, r.param("pin"));
        JsonObject qr = new JsonObject();
        qr.addProperty("qr_code", "ED2W" + State.randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 16));
        qr.addProperty("expires_at", System.currentTimeMillis() + QR_LIFETIME_MILLIS);
        a.records(QR).clear(); // a new code replaces the older one
        a.records(QR).add(qr);
        JsonObject data = new JsonObject();
        data.addProperty("qr_code", State.str(qr, "qr_code"));
        data.addProperty("expires_in", QR_LIFETIME_MILLIS / 1000);
        return Reply.ok("QR code generated.", data);
    }

    private JsonObject confirmation(Req r) {
        Account a = s.customer(r);
        JsonObject charge = null;
        for (JsonObject o : a.records(TWO_WAY)) {
            if (State.str(o, "two_way_transaction_id").equals(r.param("two_way_transaction_id"))) charge = o;
        }
        if (charge == null || !"pending".equals(State.str(charge, "status"))) {
            throw new Reply.Fail("Transaction not found", "This payment request is no longer waiting for your approval.");
        }
        JsonObject m = merchant("id", State.str(charge, "merchant_id"));
        if (!"1".equals(r.param("choice"))) {
            charge.addProperty("status", "rejected");
            throw new Reply.Fail("Transaction Rejected", "You rejected the payment to " + State.str(m, "trade_name") + ".");
        }
        JsonObject receipt = pay(a, m, new BigDecimal(State.str(charge, "amount")), BigDecimal.ZERO, "");
        charge.addProperty("status", "approved");
        return Reply.ok("Payment successful.", receipt);
    }

    // ---- control surface for tests: the merchant's side

    /**
     * A merchant scans the customer's two-way QR code and charges the amount. Returns the push data
     * that the backend sends to the customer's device; fails when the code is unknown or expired.
     */
    public static Map<String, String> merchantCharges(State s, String merchantCode, String qrCode, String amount) {
        synchronized (s) {
            JsonObject m = new EdPayApi(s).merchant("merchant_code", merchantCode);
            for (Account a : s.accounts.values()) {
                for (JsonObject qr : a.records(QR)) {
                    if (!State.str(qr, "qr_code").equals(qrCode)) continue;
                    if (qr.get("expires_at").getAsLong() < System.currentTimeMillis()) break;
                    JsonObject charge = new JsonObject();
                    String id = String.valueOf(1000 + a.records(TWO_WAY).size() + 1);
                    charge.addProperty("two_way_transaction_id", id);
                    charge.addProperty("merchant_id", State.str(m, "id"));
                    charge.addProperty("amount", State.plain(new BigDecimal(amount)));
                    charge.addProperty("status", "pending");
                    a.records(TWO_WAY).add(charge);
                    Map<String, String> push = new LinkedHashMap<>();
                    push.put("title", "Confirm Transaction");
                    push.put("body", State.str(m, "trade_name") + " is charging you " + a.currencyCode + " "
                            + State.grouped(new BigDecimal(amount)) + ".");
                    push.put("notif_data", "{\"id\":\"" + id + "\",\"type\":\"edpay\",\"activity_status\":\"default\"}");
                    push.put("two_way_transaction_id", id);
                    System.out.println("[backend] PUSH to device " + a.deviceId + ": " + push);
                    return push;
                }
            }
            throw new Reply.Fail("Invalid QR Code", "This QR code is not valid or has expired.");
        }
    }
}
