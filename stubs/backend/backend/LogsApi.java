// Stand-in for the app's backend server, which can't be had here: the activity logs.
// Each service's area adds its rows to Account.records(kind) as it does its work (a transfer adds
// its row to "transfer"); these endpoints list a customer's rows within the asked date range.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class LogsApi {
    /** Record kinds, the keys of Account.records. */
    public static final String EDPAY = "edpay";
    public static final String EDFOOD = "edfood";
    public static final String EDEXPRESS = "edexpress";
    public static final String TOPUP = "topup";
    public static final String TRANSFER = "transfer";
    public static final String EDBILL = "edbill";
    public static final String CASHBACK = "cashback";

    private final State s;

    public LogsApi(State s) {
        this.s = s;
    }

    public void register(Backend b) {
        // The empty answer is the one each caller takes silently: MainActivity matches
        // "No data available." (and "No data available" for top-ups); the food history wants
        // success without "booked"; the cashback screens want success with an empty list.
        b.on("/api/edpay/qr-transaction-logs", log(EDPAY, "data", "date_from", "date_to", "created_date", "No data available."));
        b.on("/api/customer/history", log(EDFOOD, "booked", "start_date", "end_date", "booked_date", ""));
        b.on("/api/edexpress/delivery", log(EDEXPRESS, "data", "date_from", "date_to", "created_date", "No data available."));
        b.on("/api/customer/wallet/topup/logs", log(TOPUP, "data", "date_from", "date_to", "created_date", "No data available"));
        b.on("/api/edcredit/transfer/logs", log(TRANSFER, "data", "date_from", "date_to", "created_date", "No data available."));
        b.on("/api/edbill/payment/transaction/logs", log(EDBILL, "data", "date_from", "date_to", "created_date", "No data available."));
        b.on("/api/edpay/cashback/transaction/logs", log(CASHBACK, "data", "date_from", "date_to", "created_date", null));
    }

    /**
     * A log endpoint: the customer's rows of the kind whose date (yyyy-MM-dd…) lies in the range,
     * newest first. emptyMessage: a fail message for no rows; "" = success without the list key;
     * null = success with an empty list.
     */
    private Backend.Handler log(String kind, String listKey, String fromParam, String toParam, String dateField,
                                String emptyMessage) {
        return r -> {
            Account a = s.customer(r);
            String from = r.param(fromParam);
            String to = r.param(toParam);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject row : a.records(kind)) {
                String date = State.str(row, dateField);
                String day = date.length() >= 10 ? date.substring(0, 10) : date;
                if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) rows.add(row);
            }
            rows.sort((x, y) -> State.str(y, dateField).compareTo(State.str(x, dateField)));
            if (rows.isEmpty() && emptyMessage != null) {
                if (emptyMessage.isEmpty()) return Reply.ok("No data available.");
                throw new Reply.Fail("Activity", emptyMessage);
            }
            JsonObject reply = Reply.ok("Activity logs.");
            reply.add(listKey, State.array(rows));
            return reply;
        };
    }
}
