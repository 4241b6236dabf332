// Stand-in for the app's backend server, which can't be had here: wallet top-up by card.
// /api/flutterwave-topup/topup records the top-up in the customer's Top-up log (LogsApi.TOPUP) and
// answers the link of the card-payment page. That page belongs to a billing service, which is not
// rebuilt: its plain stand-in (/checkout) takes no card and answers unpaid, then sends the WebView
// back to the backend's return URL (.../exitme), which closes the app's screen. Only a paid top-up
// is credited.
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TopUpApi {
    /** The card-payment service's answer on a payment reference and its amount: paid or not. */
    public interface CardPayments {
        boolean pay(String txRef, BigDecimal amount);
    }

    /** The billing service's plain stand-in: nothing is charged here, so every payment is unpaid. */
    public static final CardPayments UNPAID = (txRef, amount) -> false;

    /** The card-payment service in use; each start of the stand-in begins with UNPAID. */
    public static CardPayments cardPayments = UNPAID;

    private static final String TITLE = "Top Up";

    private final State s;
    /** topup_id → the account whose top-up it is. */
    private final Map<String, Account> owners = new HashMap<>();
    /** topup_id → the card-payment service's answer, once its page has been opened. */
    private final Map<String, Boolean> paid = new HashMap<>();

    public TopUpApi(State s) {
        this.s = s;
        cardPayments = UNPAID;
    }

    public void register(Backend b) {
        b.on("/api/flutterwave-topup/topup", this::topUp);
        b.page("/checkout", this::checkout);
        b.page("/api/flutterwave-topup/exitme", this::paymentReturn);
    }

    private JsonObject topUp(Req r) {
        Account a = s.customer(r);
        BigDecimal amount;
        try {
            amount = new BigDecimal(r.param("topup_amount").replace(",", ""));
        } catch (NumberFormatException e) {
            throw new Reply.Fail(TITLE, "Please enter a valid amount.");
        }
        if (amount.signum() <= 0) throw new Reply.Fail(TITLE, "The amount must be greater than zero.");
        BigDecimal limit = s.limit(a.kycLevel, "balance_limit");
        if (a.balance.add(amount).compareTo(limit) > 0) {
            throw new Reply.Fail(TITLE, "Your wallet cannot hold more than " + State.grouped(limit) + " at your KYC level.");
        }
        String id = "TU" + State.randomCode("0123456789", 10);
        JsonObject row = new JsonObject();
        row.addProperty("topup_id", id);
        row.addProperty("payment_method", "Card - Pending");
        row.addProperty("topup_amount", State.grouped(amount));
        row.addProperty("created_date", State.timestamp());
        a.records(LogsApi.TOPUP).add(row);
        owners.put(id, a);

        JsonObject data = new JsonObject();
        data.addProperty("topup_id", id);
        data.addProperty("link", Backend.baseUrl() + "/checkout?tx_ref=" + id);
        return Reply.ok("Proceed to payment.", data);
    }

    /** The card-payment page: asks the service once per reference, then goes back to the backend. */
    private String checkout(Req r) {
        String id = r.param("tx_ref");
        JsonObject row = row(id);
        if (row != null && !paid.containsKey(id)) {
            paid.put(id, cardPayments.pay(id, new BigDecimal(State.str(row, "topup_amount").replace(",", ""))));
        }
        boolean ok = Boolean.TRUE.equals(paid.get(id));
        return Backend.baseUrl() + "/api/flutterwave-topup/exitme?tx_ref=" + id + "&status=" + (ok ? "successful" : "cancelled");
    }

    /** The return from the payment page: credits a paid top-up once; the status in the URL is not trusted. */
    private String paymentReturn(Req r) {
        String id = r.param("tx_ref");
        JsonObject row = row(id);
        if (row == null) return "<html><body>Unknown top-up.</body></html>";
        if (State.str(row, "payment_method").endsWith("Pending") && paid.containsKey(id)) {
            if (paid.get(id)) {
                s.credit(owners.get(id), new BigDecimal(State.str(row, "topup_amount").replace(",", "")));
                row.addProperty("payment_method", "Card - Paid");
            } else {
                row.addProperty("payment_method", "Card - Unpaid");
            }
        }
        return "<html><body>Top-up " + id + ": " + State.str(row, "payment_method") + "</body></html>";
    }

    private JsonObject row(String id) {
        Account a = owners.get(id);
        if (a == null) return null;
        for (JsonObject o : a.records(LogsApi.TOPUP)) {
            if (State.str(o, "topup_id").equals(id)) return o;
        }
        return null;
    }
}
