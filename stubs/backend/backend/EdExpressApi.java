// Stand-in for the app's backend server, which can't be had here: EDExpress parcel delivery.
// Parcel types, the fare rule (parcel fee + travel fee by distance, with a minimum
// charge), promo codes and riders come from the "edexpress" key of seed.json. Each booked delivery
// is a row of the account's Express log (LogsApi.EDEXPRESS) and holds its status 1-9: 1 searching,
// 2 rider found, 3 cancelled, 4 to pick-up, 5 at pick-up, 6 picked up, 7 to drop-off, 8 arrived,
// 9 delivered. The dispatcher and the rider's side are a control: moveDelivery advances a delivery,
// moves its rider and returns the push (FCM data message) a real backend sends to the device.
// Favourite addresses are served by FavoriteAddressApi.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class EdExpressApi {
    static final String INVALID_PROMO = "Promo code must be valid.";
    static final String NOT_RATED = "Please try again!";
    private static final String[] STATUS_TEXT = {"", "Looking for a rider", "Rider found", "Booking cancelled",
        "Rider is on the way to pick up your parcel", "Rider arrived at the pick up point", "Parcel picked up",
        "Rider is on the way to the drop off point", "Rider arrived at the drop off point", "Parcel delivered"};

    private final State s;
    private final JsonObject seed;
    private int nextId = 1001;

    public EdExpressApi(State s) {
        this.s = s;
        seed = s.seed.getAsJsonObject("edexpress");
    }

    public void register(Backend b) {
        b.on("/api/edexpress/parcel/list", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("parcel_types")) list.add(parcelType(e.getAsJsonObject()));
            return Reply.ok("Parcel types.", list);
        });
        b.on("/api/edexpress/delivery/estimate", r -> Reply.ok("Delivery estimate.", estimate(r)));
        b.on("/api/edexpress/delivery/create", this::create);
        b.on("/api/edexpress/delivery/details", r -> Reply.ok("Delivery details.", delivery(s, r.param("delivery_id"), r.session)));
        b.on("/api/edexpress/delivery/track", this::track);
        b.on("/api/edexpress/rate/review/details", this::ratingDetails);
        b.on("/api/edexpress/rate/review/create", this::rate);
        b.on("/api/edexpress/dispute/create", this::dispute);
    }

    /** A parcel type under both names the app reads: id/parcel_name and parcel_details_id/parcel_details_name. */
    private static JsonObject parcelType(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.addProperty("parcel_details_id", p.get("id").getAsInt());
        o.addProperty("parcel_details_name", State.str(p, "parcel_name"));
        o.addProperty("parcel_price", State.grouped(new BigDecimal(State.str(p, "parcel_price"))));
        if (!State.str(p, "parcel_photo").isEmpty()) o.addProperty("parcel_photo", Backend.media(State.str(p, "parcel_photo")));
        return o;
    }

    // ---- fare

    /** The fare of the asked route, parcel and promo code: amounts as the app shows them. */
    private JsonObject estimate(Req r) {
        BigDecimal[] f = fare(r);
        JsonObject o = new JsonObject();
        String[] keys = {"parcel_fee", "travel_fee", "sub_total", "discount", "minimum_charge", "total", "total_without_discount"};
        for (int i = 0; i < keys.length; i++) o.addProperty(keys[i], State.grouped(f[i]));
        return o;
    }

    /** {parcel fee, travel fee, sub-total, discount, minimum charge applied (0 if none), total, total without discount}. */
    private BigDecimal[] fare(Req r) {
        String title = "Service not Available";
        JsonObject parcel = find(seed.getAsJsonArray("parcel_types"), "id", r.param("parcel_details_id"));
        if (parcel == null) throw new Reply.Fail("Parcel Type", "Please choose a parcel type.");
        JsonObject rule = seed.getAsJsonObject("fare");
        double[] from = point(r, "pick_up");
        double[] to = point(r, "drop_off");
        if (from == null || to == null) throw new Reply.Fail("Missing fields", "Pick up and Drop off location is required");
        String country = State.str(rule, "country");
        if (!country.equals(r.param("pick_up_country")) || !country.equals(r.param("drop_off_country"))
                || km(from, to) > rule.get("service_radius_km").getAsDouble()) {
            throw new Reply.Fail(title, "Location is not yet in our service area.");
        }
        BigDecimal parcelFee = money(State.str(parcel, "parcel_price"));
        BigDecimal km = BigDecimal.valueOf(km(from, to)).setScale(1, RoundingMode.HALF_UP);
        BigDecimal travelFee = money(State.str(rule, "travel_base")).add(money(State.str(rule, "per_km")).multiply(km)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal subTotal = parcelFee.add(travelFee);
        BigDecimal discount = discount(r.param("promo_code"), subTotal);
        BigDecimal minimum = money(State.str(rule, "minimum_charge"));
        BigDecimal total = subTotal.subtract(discount).max(minimum);
        BigDecimal applied = subTotal.subtract(discount).compareTo(minimum) < 0 ? minimum : BigDecimal.ZERO;
        return new BigDecimal[]{parcelFee, travelFee, subTotal, discount, applied, total, subTotal.max(minimum)};
    }

    /** The promo code's discount on the sub-total; none for an empty code; an unknown or expired code is refused. */
    private BigDecimal discount(String code, BigDecimal subTotal) {
        if (code.isEmpty()) return BigDecimal.ZERO;
        JsonObject p = null;
        for (JsonElement e : seed.getAsJsonArray("promo_codes")) {
            if (State.str(e.getAsJsonObject(), "code").equalsIgnoreCase(code)) p = e.getAsJsonObject();
        }
        if (p == null || State.today().compareTo(State.str(p, "valid_until")) > 0) throw new Reply.Fail("Invalid Promo Code", INVALID_PROMO);
        BigDecimal d = p.has("percent")
            ? subTotal.multiply(money(State.str(p, "percent"))).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP).min(money(State.str(p, "max_discount")))
            : money(State.str(p, "amount"));
        return d.min(subTotal);
    }

    private static double[] point(Req r, String end) {
        try {
            return new double[]{Double.parseDouble(r.param(end + "_lat")), Double.parseDouble(r.param(end + "_lng"))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static BigDecimal money(String v) {
        return new BigDecimal(v.replace(",", "")).setScale(2, RoundingMode.HALF_UP);
    }

    // ---- booking

    private JsonObject create(Req r) {
        String title = "Booking failed";
        Account a = s.customer(r);
        for (String k : new String[]{"sender_name", "sender_mobile_number", "recipient_name", "recipient_mobile_number"}) {
            if (r.param(k).isEmpty()) throw new Reply.Fail(title, "Please give the sender's and the recipient's name and mobile number.");
        }
        BigDecimal[] f = fare(r);
        String method = r.param("payment_method");
        if (!method.equals("1") && !method.equals("2")) throw new Reply.Fail(title, "Please choose a payment method.");
        if (method.equals("2")) s.debit(a, f[5], title);
        JsonObject d = new JsonObject();
        d.addProperty("id", nextId++);
        d.addProperty("customer_id", a.id);
        d.addProperty("created_date", State.timestamp());
        for (String k : new String[]{"sender_name", "sender_mobile_number", "sender_landmark", "recipient_name", "recipient_mobile_number",
            "recipient_landmark", "note_to_rider", "pick_up_location", "pick_up_lat", "pick_up_lng", "drop_off_location", "drop_off_lat",
            "drop_off_lng", "parcel_value", "promo_code"}) {
            d.addProperty(k, r.param(k));
        }
        JsonObject type = find(seed.getAsJsonArray("parcel_types"), "id", r.param("parcel_details_id"));
        JsonObject parcel = new JsonObject();
        parcel.addProperty("parcel_name", State.str(type, "parcel_name"));
        parcel.addProperty("size", State.str(type, "parcel_size"));
        parcel.addProperty("weight", State.str(type, "parcel_weight"));
        parcel.addProperty("price", State.grouped(f[0]));
        d.add("parcel", parcel);
        String[] keys = {"parcel_delivery_fee", "travel_fee", "sub_total", "discount_amount", "minimum_charge", "total"};
        for (int i = 0; i < keys.length; i++) d.addProperty(keys[i], State.grouped(f[i]));
        d.addProperty("payment_method", method.equals("2") ? "EDPAY" : "Cash on Delivery");
        d.addProperty("paid", method.equals("2") ? State.plain(f[5]) : "0");
        d.add("assigned_rider", JsonNull.INSTANCE);
        d.addProperty("reported_dispute", 0);
        setStatus(d, 1, "");
        a.records(LogsApi.EDEXPRESS).add(d);
        JsonObject data = new JsonObject();
        data.addProperty("delivery_id", d.get("id").getAsInt());
        return Reply.ok("Your delivery is booked. We are looking for a rider.", data);
    }

    /** The delivery with this id, if the session's account (when known) booked it. */
    static JsonObject delivery(State s, String id, Account session) {
        for (Account a : s.accounts.values()) {
            if (session != null && session != a) continue;
            for (JsonObject d : a.records(LogsApi.EDEXPRESS)) {
                if (State.str(d, "id").equals(id)) return d;
            }
        }
        throw new Reply.Fail("Delivery not found", "This delivery does not exist.");
    }

    private static void setStatus(JsonObject d, int status, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("delivery_status", status);
        o.addProperty("status_text", STATUS_TEXT[status]);
        o.addProperty("cancellation_reason", reason);
        d.add("status", o);
    }

    private static int status(JsonObject d) {
        return d.getAsJsonObject("status").get("delivery_status").getAsInt();
    }

    private static JsonObject rider(JsonObject d) {
        return d.get("assigned_rider").isJsonNull() ? null : d.getAsJsonObject("assigned_rider").getAsJsonObject("rider");
    }

    private JsonObject track(Req r) {
        JsonObject rider = rider(delivery(s, r.param("delivery_id"), r.session));
        if (rider == null) throw new Reply.Fail("Tracking", "No rider is assigned to this delivery yet.");
        JsonObject at = new JsonObject();
        at.addProperty("lat", State.str(rider.getAsJsonObject("rider_location"), "latitude"));
        at.addProperty("lng", State.str(rider.getAsJsonObject("rider_location"), "longitude"));
        JsonObject data = new JsonObject();
        data.add("rider", at);
        return Reply.ok("Rider location.", data);
    }

    // ---- after the delivery

    private JsonObject ratingDetails(Req r) {
        JsonObject d = delivery(s, r.param("delivery_id"), r.session);
        if (!d.has("review")) throw new Reply.Fail("Rate your Rider", NOT_RATED);
        return Reply.ok("Rating.", d.get("review"));
    }

    private JsonObject rate(Req r) {
        String title = "Rate your Rider";
        JsonObject d = delivery(s, r.param("delivery_id"), s.customer(r));
        JsonObject rider = rider(d);
        if (status(d) != 9 || rider == null || !State.str(rider, "id").equals(r.param("rider_id"))) {
            throw new Reply.Fail(title, "Only a delivered parcel's rider can be rated.");
        }
        if (d.has("review")) throw new Reply.Fail(title, "You already rated this delivery.");
        double stars;
        try {
            stars = Double.parseDouble(r.param("rating"));
        } catch (NumberFormatException e) {
            stars = 0;
        }
        if (stars < 1 || stars > 5) throw new Reply.Fail(title, "Please rate your rider from 1 to 5 stars.");
        JsonObject review = new JsonObject();
        review.addProperty("rating", String.format(Locale.US, "%.1f", stars));
        review.addProperty("review", r.param("review"));
        review.addProperty("review_type", r.param("review_type"));
        d.add("review", review);
        JsonObject seedRider = find(seed.getAsJsonArray("riders"), "id", r.param("rider_id"));
        int count = seedRider.get("reviews").getAsInt();
        BigDecimal average = money(State.str(seedRider, "ed_express_rating")).multiply(new BigDecimal(count)).add(BigDecimal.valueOf(stars))
            .divide(new BigDecimal(count + 1), 1, RoundingMode.HALF_UP);
        seedRider.addProperty("reviews", count + 1);
        seedRider.addProperty("ed_express_rating", average.toPlainString());
        return Reply.ok("Thank you for rating your rider.");
    }

    private JsonObject dispute(Req r) {
        String title = "Report an Issue";
        JsonObject d = delivery(s, r.param("delivery_id"), s.customer(r));
        JsonObject rider = rider(d);
        if (rider == null || !State.str(rider, "id").equals(r.param("rider_id"))) throw new Reply.Fail(title, "This rider did not handle this delivery.");
        if (r.param("description").isEmpty()) throw new Reply.Fail(title, "Please tell us what went wrong.");
        if (d.get("reported_dispute").getAsInt() == 1) throw new Reply.Fail(title, "You already reported an issue with this delivery.");
        JsonObject o = new JsonObject();
        for (String k : new String[]{"type", "title", "description"}) o.addProperty(k, r.param(k));
        o.addProperty("created_date", State.timestamp());
        d.add("dispute", o);
        d.addProperty("reported_dispute", 1);
        return Reply.ok("Your report was submitted.");
    }

    // ---- control surface for tests: the dispatcher and the rider

    /**
     * Moves a delivery to a later status and returns the push a real backend sends to the device.
     * Status 2 assigns the free rider nearest to the pick-up point; the rider then heads to the
     * pick-up point (4: half way; 5, 6: there), to the drop-off point (7: half way; 8, 9: there).
     * Status 3 cancels the booking (no rider took it) and refunds an EDPay payment.
     */
    public static Map<String, String> moveDelivery(State s, String deliveryId, int status) {
        synchronized (s) {
            JsonObject d = delivery(s, deliveryId, null);
            int now = status(d);
            if (now == 3 || now == 9 || status <= now || status > 9 || (status == 3 && now > 2) || (status > 3 && now < 2)) {
                throw new IllegalStateException("delivery " + deliveryId + " cannot move from " + now + " to " + status);
            }
            Account owner = s.accounts.get(d.get("customer_id").getAsInt());
            double[] pickUp = {d.get("pick_up_lat").getAsDouble(), d.get("pick_up_lng").getAsDouble()};
            double[] dropOff = {d.get("drop_off_lat").getAsDouble(), d.get("drop_off_lng").getAsDouble()};
            if (status == 3) {
                setStatus(d, 3, "No rider is available near your pick up point. Please try again later.");
                s.credit(owner, money(State.str(d, "paid")));
            } else {
                setStatus(d, status, "");
                if (status == 2) d.add("assigned_rider", dispatch(s, pickUp));
                JsonObject rider = rider(d);
                double[] start = {rider.get("start_lat").getAsDouble(), rider.get("start_lng").getAsDouble()};
                double[] at = status == 2 ? start : status == 4 ? middle(start, pickUp) : status <= 6 ? pickUp : status == 7 ? middle(pickUp, dropOff) : dropOff;
                JsonObject location = new JsonObject();
                location.addProperty("latitude", String.format(Locale.US, "%.6f", at[0]));
                location.addProperty("longitude", String.format(Locale.US, "%.6f", at[1]));
                rider.add("rider_location", location);
            }
            JsonObject notif = new JsonObject();
            notif.addProperty("id", deliveryId);
            notif.addProperty("type", "edexpress");
            notif.addProperty("activity_status", "default");
            Map<String, String> push = new LinkedHashMap<>();
            push.put("title", "EDExpress");
            push.put("body", "Delivery #" + deliveryId + ": " + STATUS_TEXT[status] + ".");
            push.put("notif_data", notif.toString());
            push.put("delivery_id", deliveryId);
            return push;
        }
    }

    /** {rider: {...}} for the seed rider nearest to the point. */
    private static JsonObject dispatch(State s, double[] pickUp) {
        JsonObject best = null;
        for (JsonElement e : s.seed.getAsJsonObject("edexpress").getAsJsonArray("riders")) {
            JsonObject r = e.getAsJsonObject();
            if (best == null || km(latLng(r), pickUp) < km(latLng(best), pickUp)) best = r;
        }
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("vehicle_name", State.str(best, "vehicle_name"));
        vehicle.addProperty("plate_no", State.str(best, "plate_no"));
        JsonObject assign = new JsonObject();
        assign.add("assign_vehicle", vehicle);
        JsonObject rider = new JsonObject();
        rider.addProperty("id", best.get("id").getAsInt());
        for (String k : new String[]{"first_name", "last_name", "ed_express_rating"}) rider.addProperty(k, State.str(best, k));
        rider.add("rider_vehicle", assign);
        rider.addProperty("start_lat", State.str(best, "lat"));
        rider.addProperty("start_lng", State.str(best, "lng"));
        JsonObject o = new JsonObject();
        o.add("rider", rider);
        return o;
    }

    private static double[] latLng(JsonObject o) {
        return new double[]{o.get("lat").getAsDouble(), o.get("lng").getAsDouble()};
    }

    private static double[] middle(double[] a, double[] b) {
        return new double[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (State.str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }
}
