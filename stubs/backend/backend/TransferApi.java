// Stand-in for the app's backend server, which can't be had here: EDCredit transfers between two
// registered accounts. A transfer debits the sender within the balance and the KYC
// daily limit, credits the receiver within the balance limit of the receiver's KYC level, and adds
// a row to each side's Transfer log (LogsApi.TRANSFER).
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public class TransferApi {
    private static final String TITLE = "Transfer Failed";

    private final State s;

    public TransferApi(State s) {
        this.s = s;
    }

    public void register(Backend b) {
        b.on("/api/edcredit/check/mobile-number", r -> {
            Account receiver = receiver(sender(r), r.param("mobile_number"), "Transfer");
            return Reply.ok("The mobile number is registered.", receiverJson(receiver));
        });
        b.on("/api/edcredit/transfer", this::transfer);
    }

    private Account sender(Req r) {
        try {
            Account a = s.accounts.get(Integer.parseInt(r.param("sender_id")));
            if (a != null) return a;
        } catch (NumberFormatException ignored) {
            // falls through to the answer below
        }
        throw new Reply.Fail("Account not found", "The customer account does not exist.");
    }

    /** The account that a transfer can go to: registered (its PIN made), and not the sender's own. */
    private Account receiver(Account sender, String mobile, String title) {
        Account a = s.byMobile(mobile);
        if (a == null || a.pin == null) {
            throw new Reply.Fail(title, "The mobile number " + mobile + " is not registered with ED2E.");
        }
        if (a == sender) throw new Reply.Fail(title, "You cannot transfer to your own account.");
        return a;
    }

    private static JsonObject receiverJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("name", a.firstName + " " + a.lastName);
        o.addProperty("mobile_number", a.mobile);
        o.addProperty("email", a.email);
        return o;
    }

    private JsonObject transfer(Req r) {
        Account sender = sender(r);
        Account receiver = receiver(sender, r.param("mobile_number"), TITLE);
        if (sender.pin == null || !sender.pin.equals(r.param("pin"))) {
            throw new Reply.Fail("Incorrect PIN", "Incorrect PIN. Please try again.");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(r.param("amount").replace(",", ""));
        } catch (NumberFormatException e) {
            throw new Reply.Fail(TITLE, "Please enter a valid amount.");
        }
        BigDecimal limit = s.limit(receiver.kycLevel, "balance_limit");
        if (receiver.balance.add(amount).compareTo(limit) > 0) {
            throw new Reply.Fail(TITLE, "The receiver's wallet cannot hold more than " + State.grouped(limit) + ".");
        }
        s.debit(sender, amount, TITLE);
        s.credit(receiver, amount);

        String no = "EDT" + State.randomCode("0123456789", 10);
        String date = State.timestamp();
        sender.records(LogsApi.TRANSFER).add(row("Transfer to " + receiver.firstName + " " + receiver.lastName,
                "-" + State.grouped(amount), no, date));
        receiver.records(LogsApi.TRANSFER).add(row("Transfer from " + sender.firstName + " " + sender.lastName,
                "+" + State.grouped(amount), no, date));

        JsonObject data = receiverJson(receiver);
        data.addProperty("receiver_name", data.remove("name").getAsString());
        data.addProperty("amount_transferred", State.grouped(amount));
        data.addProperty("transaction_no", no);
        data.addProperty("created_date", date);
        return Reply.ok("Transfer successful.", data);
    }

    private static JsonObject row(String description, String amount, String no, String date) {
        JsonObject o = new JsonObject();
        o.addProperty("description", description);
        o.addProperty("amount", amount);
        o.addProperty("transaction_no", no);
        o.addProperty("created_date", date);
        return o;
    }
}
