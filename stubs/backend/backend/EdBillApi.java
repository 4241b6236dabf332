// Stand-in for the app's backend server, which can't be had here: EDBill. Bill
// categories and billers come from the seed's "edbill" section with each biller's form; a bill is
// confirmed from the filled form (each value checked against the form), paid with the PIN from the
// wallet, delivered by its biller (a token or PINs) or left pending while the biller is offline
// until a requery finds it back; each paid bill is a row of the account's "edbill" log.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdBillApi {
    /** baxi_code of a delivered bill, and of a paid one that the biller has not confirmed (the app offers Retry). */
    public static final String DELIVERED = "BX0000";
    public static final String AWAITING_BILLER = "BX0019";
    private static final String[] CATEGORIES = {"airtime", "epin", "cabletv", "electricity", "databundle"};
    private static final String TITLE = "Bill Payment";
    private static final String PAY_FAILED = "Payment Failed";

    private final State s;
    private final JsonObject seed;
    private final Map<Integer, Bill> bills = new HashMap<>();
    private int nextId = 1;

    /** One bill: confirmed (waiting for the PIN), then paid: pending with the biller, or success. */
    private static final class Bill {
        int id;
        Account account;
        JsonObject biller;
        /** The filled fields as shown back, {key: {input, title, value}} in form order. */
        final JsonObject fields = new JsonObject();
        /** What the biller delivered: the token or the PINs. */
        final JsonObject output = new JsonObject();
        int quantity = 1;
        BigDecimal amount = BigDecimal.ZERO;
        String status = "confirmation";
        String baxiCode = "";
        String statusMessage = "Waiting for payment.";
        String createdDate = State.timestamp();
        String transactionNo = "";
        JsonObject row;
    }

    public EdBillApi(State s) {
        this.s = s;
        seed = s.seed.getAsJsonObject("edbill");
    }

    public void register(Backend b) {
        b.on("/api/edbill/billers/all-categories", r -> Reply.ok("Bill categories.", seed.getAsJsonArray("categories")));
        b.on("/api/edbill/billers/filtered-category", this::billers);
        for (String c : CATEGORIES) {
            b.on("/api/edbill/transaction/" + c + "/prepare", r -> prepare(r, c));
            b.on("/api/edbill/transaction/" + c + "/confirm", r -> confirm(r, c, true));
            b.on("/api/edbill/transaction/" + c + "/pay", r -> pay(r, c));
        }
        b.on("/api/edbill/transaction/cabletv/prepare/addon-confirm", r -> confirm(r, "cabletv", false));
        b.on("/api/edbill/payment/transaction/log-details", r -> Reply.ok("Transaction details.", view(paidBill(r))));
        b.on("/api/edbill/transaction/requery", this::requery);
    }

    /** Test control: takes a biller offline (bills paid meanwhile stay pending) or back online. */
    public static void setOnline(State s, String serviceName, boolean online) {
        synchronized (s) {
            for (JsonElement e : s.seed.getAsJsonObject("edbill").getAsJsonArray("billers")) {
                JsonObject o = e.getAsJsonObject();
                if (State.str(o, "service_name").equals(serviceName)) o.addProperty("online", online);
            }
        }
    }

    private JsonObject billers(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("billers")) {
            JsonObject o = e.getAsJsonObject();
            if (State.str(o, "service_category").equals(r.param("service_type"))) list.add(shown(o));
        }
        if (list.size() == 0) throw new Reply.Fail("Billers", "No data available.");
        return Reply.ok("Billers.", list);
    }

    /** The biller as the app lists it and sends it back (as "biller"): without the form and switches. */
    private static JsonObject shown(JsonObject o) {
        JsonObject p = new JsonObject();
        for (String k : new String[]{"id", "biller_name", "service_name", "service_category"}) p.add(k, o.get(k));
        String image = State.str(o, "biller_image");
        p.add("biller_image", image.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(Backend.media(image)));
        return p;
    }

    /** The seed biller that the "biller" parameter names, within the path's category. */
    private JsonObject biller(Req r, String category) {
        try {
            int id = JsonParser.parseString(r.param("biller")).getAsJsonObject().get("id").getAsInt();
            for (JsonElement e : seed.getAsJsonArray("billers")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("id").getAsInt() == id && State.str(o, "service_category").equals(category)) return o;
            }
        } catch (RuntimeException notABiller) {
            // answered below
        }
        throw new Reply.Fail(TITLE, "The biller is not available.");
    }

    private JsonObject form(JsonObject biller, String which) {
        return seed.getAsJsonObject("forms").getAsJsonObject(State.str(biller, which));
    }

    private JsonObject info(JsonObject biller) {
        JsonObject i = new JsonObject();
        i.addProperty("name", State.str(biller, "biller_name"));
        String type = State.str(biller, "service_category");
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            if (type.equals(State.str(e.getAsJsonObject(), "service_type"))) type = State.str(e.getAsJsonObject(), "name");
        }
        i.addProperty("type", type);
        i.addProperty("service_name", State.str(biller, "service_name"));
        return i;
    }

    /** A form for the app to fill: data.info (with the biller to send back) and data.form. */
    private JsonObject formReply(String message, JsonObject biller, JsonObject form) {
        JsonObject info = info(biller);
        info.add("biller", shown(biller));
        JsonObject data = new JsonObject();
        data.add("info", info);
        data.add("form", form.deepCopy());
        return Reply.ok(message, data);
    }

    private JsonObject prepare(Req r, String category) {
        JsonObject biller = biller(r, category);
        if (biller.has("in_stock") && !biller.get("in_stock").getAsBoolean()) {
            throw new Reply.Fail(TITLE, "Select another EPIN provider.");
        }
        return formReply("Fill in the bill details.", biller, form(biller, "form"));
    }

    /**
     * Checks the filled form and keeps the bill for payment. A cable TV biller with add-ons answers
     * the first pass (addon-confirm) with its add-on form; the second pass checks both forms.
     */
    private JsonObject confirm(Req r, String category, boolean last) {
        Account a = s.customer(r);
        JsonObject biller = biller(r, category);
        Bill b = new Bill();
        fill(b, form(biller, "form"), r);
        if (biller.has("addons")) {
            if (!last) return formReply("Addons available for your package.", biller, form(biller, "addons"));
            fill(b, form(biller, "addons"), r);
        }
        b.id = nextId++;
        b.account = a;
        b.biller = biller;
        bills.put(b.id, b);
        return Reply.ok("Please confirm your payment.", view(b));
    }

    /** Each field's value from the request, checked; selections and the "amount" field add to the amount. */
    private static void fill(Bill b, JsonObject form, Req r) {
        String parentCode = null;
        for (Map.Entry<String, JsonElement> e : form.entrySet()) {
            JsonObject f = e.getValue().getAsJsonObject();
            String input = State.str(f, "input");
            String title = State.str(f, "title");
            String v = r.param(e.getKey());
            String shown = v;
            if ("static".equals(input)) {
                shown = State.str(f, "value");
            } else if (v.isEmpty()) {
                throw new Reply.Fail(TITLE, "Please fill in " + title + ".");
            } else if (input.startsWith("selection")) {
                JsonObject item = pick(f, v, "selection_child".equals(input) ? parentCode : null);
                if (item == null) throw new Reply.Fail(TITLE, "Please choose a valid " + title + ".");
                if ("selection_parent".equals(input)) parentCode = State.str(item, "code");
                shown = State.str(item, "title");
                if (item.has("amount")) b.amount = b.amount.add(new BigDecimal(item.get("amount").getAsString()));
                if (item.has("quantity")) b.quantity = item.get("quantity").getAsInt();
            } else if ("number".equals(input)) {
                boolean amount = "amount".equals(e.getKey());
                if (!v.matches(amount ? "\\d+(\\.\\d{1,2})?" : "\\d+")
                    || f.has("length") && v.length() != f.get("length").getAsInt()) {
                    throw new Reply.Fail(TITLE, "Please enter a valid " + title + ".");
                }
                if (amount) {
                    BigDecimal value = new BigDecimal(v);
                    BigDecimal min = new BigDecimal(State.str(f, "min"));
                    BigDecimal max = new BigDecimal(State.str(f, "max"));
                    if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                        throw new Reply.Fail(TITLE, "The amount must be between " + State.grouped(min) + " and " + State.grouped(max) + ".");
                    }
                    b.amount = b.amount.add(value);
                    shown = State.grouped(value);
                }
            }
            field(b.fields, e.getKey(), title, shown);
        }
    }

    /** The option of a selection that the value (the option's JSON, or its code) names; a child's must match its parent's code. */
    private static JsonObject pick(JsonObject field, String value, String parentCode) {
        JsonObject chosen;
        try {
            chosen = JsonParser.parseString(value).getAsJsonObject();
        } catch (RuntimeException plainCode) {
            chosen = new JsonObject();
            chosen.addProperty("code", value);
        }
        for (JsonElement e : field.getAsJsonArray("selection_data")) {
            JsonObject item = e.getAsJsonObject();
            if (State.str(item, "code").equals(State.str(chosen, "code"))
                && (!chosen.has("title") || State.str(item, "title").equals(State.str(chosen, "title")))
                && (parentCode == null || parentCode.equals(State.str(item, "code")))) {
                return item;
            }
        }
        return null;
    }

    private static void field(JsonObject form, String key, String title, String value) {
        JsonObject f = new JsonObject();
        f.addProperty("input", "static");
        f.addProperty("title", title);
        f.addProperty("value", value);
        form.add(key, f);
    }

    /** The bill as the confirmation, receipt and details screens read it: data.info and data.form. */
    private JsonObject view(Bill b) {
        JsonObject info = info(b.biller);
        info.addProperty("edbill_id", b.id);
        info.addProperty("status", b.status);
        info.addProperty("baxi_code", b.baxiCode);
        info.addProperty("status_message", b.statusMessage);
        info.addProperty("created_date", b.createdDate);
        JsonObject form = new JsonObject();
        if (!b.transactionNo.isEmpty()) field(form, "transaction_no", "Transaction No.", b.transactionNo);
        for (Map.Entry<String, JsonElement> e : b.fields.entrySet()) form.add(e.getKey(), e.getValue());
        field(form, "total", "Total Amount", b.account.currencyCode + " " + State.grouped(b.amount));
        for (Map.Entry<String, JsonElement> e : b.output.entrySet()) form.add(e.getKey(), e.getValue());
        JsonObject data = new JsonObject();
        data.add("info", info);
        data.add("form", form);
        return data;
    }

    private JsonObject pay(Req r, String category) {
        Account a = s.customer(r);
        Bill b = null;
        try {
            b = bills.get(Integer.parseInt(r.param("edbill_id")));
        } catch (NumberFormatException ignored) {
            // answered below
        }
        if (b == null || b.account != a || !category.equals(State.str(b.biller, "service_category"))) {
            throw new Reply.Fail(PAY_FAILED, "The bill was not found.");
        }
        if (!"confirmation".equals(b.status)) throw new Reply.Fail(PAY_FAILED, "This bill has already been paid.");
        if (a.pin == null || !a.pin.equals(r.param("pin"))) throw new Reply.Fail(PAY_FAILED, "Incorrect PIN. Please try again.");
        s.debit(a, b.amount, PAY_FAILED);
        b.transactionNo = "EDB" + State.randomCode("0123456789", 10);
        b.createdDate = State.timestamp();
        b.row = new JsonObject();
        b.row.addProperty("id", b.id);
        b.row.addProperty("service_name", State.str(b.biller, "service_name"));
        b.row.addProperty("amount", State.plain(b.amount));
        b.row.addProperty("transaction_no", b.transactionNo);
        b.row.addProperty("created_date", b.createdDate);
        a.records(LogsApi.EDBILL).add(b.row);
        EdPayApi.addCashbackRow(a, b.transactionNo, "3", "EDBill - " + State.str(b.biller, "service_name"), b.amount);
        deliver(b);
        return Reply.ok("success".equals(b.status) ? "Payment successful." : "Your payment is being processed by the biller.", view(b));
    }

    /** The biller delivers a paid bill when it is online (an electricity token, e-PINs); else it stays pending. */
    private static void deliver(Bill b) {
        if (b.biller.has("online") && !b.biller.get("online").getAsBoolean()) {
            status(b, "pending", AWAITING_BILLER, "Awaiting confirmation from the biller.");
            return;
        }
        String category = State.str(b.biller, "service_category");
        if ("electricity".equals(category)) {
            field(b.output, "token", "Token", State.randomCode("0123456789", 20).replaceAll("(\\d{4})(?!$)", "$1-"));
        } else if ("epin".equals(category)) {
            List<String> pins = new ArrayList<>();
            for (int i = 0; i < b.quantity; i++) pins.add(State.randomCode("0123456789", 12));
            field(b.output, "pin", b.quantity > 1 ? "PINs" : "PIN", String.join(", ", pins));
        }
        status(b, "success", DELIVERED, "Transaction successful.");
    }

    private static void status(Bill b, String status, String baxiCode, String message) {
        b.status = status;
        b.baxiCode = baxiCode;
        b.statusMessage = message;
        b.row.addProperty("status", status);
    }

    /** A paid bill of the signed-in customer, named by edbill_id. */
    private Bill paidBill(Req r) {
        Bill b = null;
        try {
            b = bills.get(Integer.parseInt(r.param("edbill_id")));
        } catch (NumberFormatException ignored) {
            // answered below
        }
        if (b == null || b.transactionNo.isEmpty() || r.session != null && r.session != b.account) {
            throw new Reply.Fail("Transaction Details", "The transaction was not found.");
        }
        return b;
    }

    /** Asks the biller again about a pending bill: delivered now, or still pending. */
    private JsonObject requery(Req r) {
        Bill b = paidBill(r);
        if ("pending".equals(b.status)) {
            deliver(b);
            if ("pending".equals(b.status)) {
                throw new Reply.Fail("Transaction Pending", "The biller has not confirmed this payment yet. Please try again later.");
            }
        }
        return Reply.ok("Transaction details.", view(b));
    }
}
