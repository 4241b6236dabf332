// Stand-in for the app's backend server, which can't be had here: EDFood. Restaurants
// near the drop-off point, their menus (categories, items, add-on categories with min, max and
// mandatory) and reviews come from the "edfood" key of seed.json with the fee rules, vouchers and
// riders. Each customer's orders live in the account's records under ORDERS: status 0 is the basket
// (one per restaurant, unplaced), 1 placed, then 2 accepted, 3 rider on the way to the restaurant,
// 4 picked up, 5 arriving, 6 delivered, 10 cancelled. A placed order adds its row to the Food log
// (LogsApi.EDFOOD); moveOrder is the stand-in's control that moves an order along and returns the
// push (FCM data message) a real backend sends.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EdFoodApi {
    public static final String ORDERS = "edfood_orders";
    static final String NO_DATA = "No data available.";
    static final String NOT_RATED = "Please try again!";
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private static final BigDecimal KM_PER_MILE = new BigDecimal("1.609344");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final State s;
    private final JsonObject seed;
    private int nextBookedId = 1001;
    private int nextLineId = 1;

    public EdFoodApi(State s) {
        this.s = s;
        seed = s.seed.getAsJsonObject("edfood");
    }

    public void register(Backend b) {
        b.on("/api/restaurant", this::restaurants);
        b.on("/api/booked/check/unplaced/order", r -> {
            JsonObject basket = null;
            for (JsonObject o : s.customer(r).records(ORDERS)) {
                if (status(o) == 0) basket = o;
            }
            JsonObject reply = Reply.ok(basket == null ? "No unplaced order." : "You have an unplaced order.");
            reply.addProperty("booked_record", basket == null ? "0" : "1");
            reply.addProperty("booked_id", basket == null ? "" : State.str(basket, "booked_id"));
            return reply;
        });
        b.on("/api/booked/remove/order", r -> {
            JsonObject o = basket(r, r.param("booked_id"));
            owner(o).records(ORDERS).remove(o);
            return Reply.ok("Your unplaced order was discarded.");
        });
        b.on("/api/order/check", r -> {
            for (JsonObject o : s.customer(r).records(ORDERS)) {
                if (status(o) == 0 && State.str(o, "restaurant_id").equals(r.param("restaurant_id"))) {
                    JsonObject data = new JsonObject();
                    data.addProperty("booked_order_id", State.str(o, "booked_id"));
                    return Reply.ok("Unplaced order.", data);
                }
            }
            throw new Reply.Fail("Cart", NO_DATA);
        });
        b.on("/api/restaurant/food", r -> {
            JsonArray menu = new JsonArray();
            for (JsonElement e : restaurant(r.param("restaurant_id")).getAsJsonArray("menu")) menu.add(food(e.getAsJsonObject()));
            return Reply.ok("Menu.", menu);
        });
        b.on("/api/review", this::reviews);
        b.on("/api/order/create", this::createLine);
        b.on("/api/order/cart", this::cart);
        b.on("/api/order/cart/update", this::updateLine);
        b.on("/api/order/cart/remove", this::removeLine);
        b.on("/api/customer/promo-code/check", this::checkVoucher);
        b.on("/api/order/cart/checkout", this::checkout);
        b.on("/api/booked/customer/order/status/update", this::place);
        b.on("/api/customer/history/details", r -> {
            JsonArray booked = new JsonArray();
            booked.add(details(placed(r, r.param("booked_id"))));
            JsonObject reply = Reply.ok("Order details.");
            reply.add("booked", booked);
            return reply;
        });
        b.on("/api/review/check/rider", r -> rating(r, "rider_rating"));
        b.on("/api/review/check/restaurant", r -> rating(r, "restaurant_rating"));
        b.on("/api/review/create", this::createReview);
        b.on("/api/customer/dispute/report", this::report);
    }

    // ---- restaurants, menus, reviews

    private JsonObject restaurants(Req r) {
        JsonObject service = s.services.get("EDFOOD");
        if (!"1".equals(service.get("status").toString())) {
            throw new Reply.Fail(State.str(service, "title"), State.str(service, "reason"));
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(r.param("latitude"));
            lng = Double.parseDouble(r.param("longitude"));
        } catch (NumberFormatException e) {
            throw new Reply.Fail("Delivery Location", "Please set your delivery location.");
        }
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("restaurants")) {
            JsonObject o = e.getAsJsonObject();
            double km = km(lat, lng, o.get("lat").getAsDouble(), o.get("lng").getAsDouble());
            if (km > seed.get("radius_km").getAsDouble()) continue;
            JsonObject row = listing(o);
            row.addProperty("distance_from_customer", BigDecimal.valueOf(km).divide(KM_PER_MILE, 2, RoundingMode.HALF_UP).toPlainString());
            near.add(row);
        }
        if (near.isEmpty()) throw new Reply.Fail("Service not Available", "EDFood does not deliver to this area yet.");
        String search = r.param("search").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : near) {
            JsonObject o = restaurant(State.str(row, "restaurant_id"));
            StringBuilder text = new StringBuilder(State.str(o, "name") + "\n" + State.str(o, "short_description"));
            for (JsonElement e : o.getAsJsonArray("menu")) {
                text.append('\n').append(State.str(e.getAsJsonObject(), "food_name")).append('\n').append(State.str(e.getAsJsonObject(), "category"));
            }
            if (text.toString().toLowerCase(Locale.ROOT).contains(search)) found.add(row);
        }
        if (found.isEmpty()) throw new Reply.Fail("EDFood", NO_DATA);
        found.sort((x, y) -> Double.compare(x.get("distance_from_customer").getAsDouble(), y.get("distance_from_customer").getAsDouble()));
        return Reply.ok("Restaurants near you.", State.array(found));
    }

    private JsonObject listing(JsonObject o) {
        JsonObject row = new JsonObject();
        row.addProperty("restaurant_id", State.str(o, "id"));
        row.addProperty("restaurant_name", State.str(o, "name"));
        row.addProperty("address", State.str(o, "address"));
        row.addProperty("short_description", State.str(o, "short_description"));
        row.addProperty("about", State.str(o, "about"));
        row.addProperty("restaurant_photo", Backend.media(State.str(o, "photo")));
        row.addProperty("rating", State.str(summary(State.str(o, "id")), "average_rating"));
        JsonArray hours = new JsonArray();
        for (String day : DAYS) {
            JsonObject h = new JsonObject();
            h.addProperty("day", day);
            h.addProperty("opening", o.getAsJsonArray("hours").get(0).getAsString());
            h.addProperty("closing", o.getAsJsonArray("hours").get(1).getAsString());
            hours.add(h);
        }
        row.add("operating_info", hours);
        return row;
    }

    private JsonObject restaurant(String id) {
        for (JsonElement e : seed.getAsJsonArray("restaurants")) {
            if (State.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        throw new Reply.Fail("Restaurant", "This restaurant is not available.");
    }

    /** A menu item as the app reads it: prices as amounts, images as URLs. */
    private static JsonObject food(JsonObject item) {
        JsonObject o = item.deepCopy();
        o.addProperty("food_price", State.grouped(money(item, "food_price")));
        o.addProperty("container_price", State.grouped(money(item, "container_price")));
        o.addProperty("food_photo", Backend.media(State.str(item, "food_photo")));
        for (JsonElement c : o.getAsJsonArray("add_ons_category")) {
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("addons")) {
                a.getAsJsonObject().addProperty("addon_price", State.grouped(money(a.getAsJsonObject(), "addon_price")));
            }
        }
        return o;
    }

    /** The restaurant's reviews: the seeded ones, then each rated order's, newest first. */
    private List<JsonObject> reviewsOf(String restaurantId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("reviews")) {
            if (State.str(e.getAsJsonObject(), "restaurant_id").equals(restaurantId)) list.add(e.getAsJsonObject());
        }
        for (Account a : s.accounts.values()) {
            for (JsonObject o : a.records(ORDERS)) {
                if (o.has("restaurant_rating") && State.str(o, "restaurant_id").equals(restaurantId)) {
                    JsonObject review = new JsonObject();
                    review.addProperty("customer", a.firstName + " " + (a.lastName.isEmpty() ? "" : a.lastName.charAt(0) + "."));
                    review.addProperty("rating", State.str(o, "restaurant_rating"));
                    review.addProperty("review_date", State.str(o, "restaurant_review_date"));
                    review.addProperty("review", State.str(o, "restaurant_review"));
                    list.add(review);
                }
            }
        }
        list.sort((x, y) -> State.str(y, "review_date").compareTo(State.str(x, "review_date")));
        return list;
    }

    private JsonObject summary(String restaurantId) {
        List<JsonObject> list = reviewsOf(restaurantId);
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonObject o : list) sum = sum.add(money(o, "rating"));
        JsonObject data = new JsonObject();
        data.addProperty("average_rating", list.isEmpty() ? "0.0" : sum.divide(BigDecimal.valueOf(list.size()), 1, RoundingMode.HALF_UP).toPlainString());
        data.addProperty("review_count", String.valueOf(list.size()));
        data.add("reviews", State.array(list));
        return data;
    }

    private JsonObject reviews(Req r) {
        if (!"RESTAURANT".equals(r.param("review_type"))) throw new Reply.Fail("Reviews", "Unknown review type.");
        return Reply.ok("Reviews.", summary(restaurant(r.param("reviewee_id")).get("id").getAsString()));
    }

    // ---- the basket

    /** An item into the customer's basket for the restaurant (made on the first item). */
    private JsonObject createLine(Req r) {
        String title = "Add to Cart";
        Account a = s.customer(r);
        JsonObject restaurant = restaurant(r.param("restaurant_id"));
        JsonObject item = null;
        for (JsonElement e : restaurant.getAsJsonArray("menu")) {
            if (State.str(e.getAsJsonObject(), "food_id").equals(r.param("food_id"))) item = e.getAsJsonObject();
        }
        if (item == null) throw new Reply.Fail(title, "This item is no longer on the menu.");
        int quantity = quantity(r.param("food_quantity"), title);
        if (quantity < 1) throw new Reply.Fail(title, "The quantity must be at least 1.");
        JsonArray chosen;
        try {
            chosen = JsonParser.parseString(r.param("addons").isEmpty() ? "[]" : r.param("addons")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Reply.Fail(title, "The add-ons could not be read.");
        }
        JsonArray addons = new JsonArray();
        for (JsonElement c : item.getAsJsonArray("add_ons_category")) {
            JsonObject category = c.getAsJsonObject();
            int count = 0;
            for (JsonElement ad : category.getAsJsonArray("addons")) {
                for (JsonElement x : chosen) {
                    if (State.str(x.getAsJsonObject(), "id").equals(State.str(ad.getAsJsonObject(), "id"))) {
                        addons.add(ad.getAsJsonObject().deepCopy());
                        count++;
                    }
                }
            }
            String name = State.str(category, "addon_category_name");
            if ("1".equals(State.str(category, "mandatory")) && count < category.get("min").getAsInt()) {
                throw new Reply.Fail(title, "Please choose at least " + category.get("min").getAsInt() + " from " + name + ".");
            }
            int max = category.get("max").getAsInt();
            if (max != 0 && count > max) throw new Reply.Fail(title, "Please choose at most " + max + " from " + name + ".");
        }
        if (addons.size() != chosen.size()) throw new Reply.Fail(title, "An add-on is not offered with this item.");

        JsonObject basket = null;
        for (JsonObject o : a.records(ORDERS)) {
            if (status(o) == 0 && State.str(o, "restaurant_id").equals(State.str(restaurant, "id"))
                && (r.param("booked_id").isEmpty() || State.str(o, "booked_id").equals(r.param("booked_id")))) basket = o;
        }
        if (basket == null) {
            basket = new JsonObject();
            basket.addProperty("booked_id", nextBookedId++);
            basket.addProperty("customer_id", a.id);
            basket.addProperty("restaurant_id", State.str(restaurant, "id"));
            basket.addProperty("status", 0);
            basket.add("lines", new JsonArray());
            a.records(ORDERS).add(basket);
        }
        basket.addProperty("booked_location", r.param("booked_location"));
        JsonObject line = new JsonObject();
        line.addProperty("order_id", nextLineId++);
        for (String k : new String[]{"food_id", "food_name", "food_photo", "category", "food_price", "container_price"}) {
            line.addProperty(k, State.str(item, k));
        }
        line.addProperty("food_quantity", quantity);
        line.addProperty("special_notes", r.param("special_notes"));
        line.add("addons", addons);
        basket.getAsJsonArray("lines").add(line);
        basket.remove("checked_out");
        return Reply.ok(State.str(item, "food_name") + " was added to your cart.");
    }

    private JsonObject cart(Req r) {
        JsonObject o = basket(r, r.param("booked_id"));
        if (!State.str(o, "customer_id").equals(r.param("customer_id"))) throw new Reply.Fail("Cart", NO_DATA);
        o.addProperty("country_name", r.param("country_name"));
        o.addProperty("distance_km", r.param("distance_km"));
        JsonObject q = quote(o, null);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.addProperty("title", "Cart");
        reply.addProperty("message", "Your cart.");
        for (Map.Entry<String, JsonElement> e : q.entrySet()) reply.add(e.getKey(), e.getValue());
        JsonObject restaurant = restaurant(State.str(o, "restaurant_id"));
        JsonObject info = new JsonObject();
        info.addProperty("restaurant_id", State.str(restaurant, "id"));
        info.addProperty("restaurant_name", State.str(restaurant, "name"));
        info.addProperty("restaurant_address", State.str(restaurant, "address"));
        reply.add("resto_info", info);
        JsonArray order = new JsonArray();
        JsonArray foodAddons = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("order_id", line.get("order_id").getAsInt());
            row.addProperty("food_name", State.str(line, "food_name"));
            row.addProperty("food_photo", Backend.media(State.str(line, "food_photo")));
            row.addProperty("food_price", State.grouped(money(line, "food_price")));
            row.addProperty("food_quantity", line.get("food_quantity").getAsInt());
            row.addProperty("food_total_quantity_price", State.grouped(lineTotal(line)));
            order.add(row);
            JsonArray addons = new JsonArray();
            for (JsonElement ad : line.getAsJsonArray("addons")) {
                JsonObject x = new JsonObject();
                x.addProperty("order_list_id", line.get("order_id").getAsInt());
                x.addProperty("food_addon", State.str(ad.getAsJsonObject(), "addon_name"));
                x.addProperty("addon_price", State.grouped(money(ad.getAsJsonObject(), "addon_price")));
                addons.add(x);
            }
            foodAddons.add(addons);
        }
        reply.add("order", order);
        reply.add("food_addons", foodAddons);
        return reply;
    }

    private JsonObject updateLine(Req r) {
        Object[] found = line(r, r.param("order_id"));
        JsonObject basket = (JsonObject) found[0];
        JsonObject line = (JsonObject) found[1];
        int quantity = quantity(r.param("food_quantity"), "Cart");
        if (quantity < 1) {
            dropLine(basket, line);
            return Reply.ok(State.str(line, "food_name") + " was removed from your cart.");
        }
        line.addProperty("food_quantity", quantity);
        basket.remove("checked_out");
        return Reply.ok("Your cart was updated.");
    }

    private JsonObject removeLine(Req r) {
        if (r.param("order_id").isEmpty()) {
            Account a = s.customer(r);
            a.records(ORDERS).removeIf(o -> status(o) == 0 && State.str(o, "restaurant_id").equals(r.param("restaurant_id")));
            return Reply.ok("Your cart was emptied.", new JsonObject());
        }
        Object[] found = line(r, r.param("order_id"));
        if (!r.param("booked_id").isEmpty() && !State.str((JsonObject) found[0], "booked_id").equals(r.param("booked_id"))) {
            throw new Reply.Fail("Cart", "This item is not in your cart.");
        }
        dropLine((JsonObject) found[0], (JsonObject) found[1]);
        return Reply.ok(State.str((JsonObject) found[1], "food_name") + " was removed from your cart.");
    }

    /** The last item's removal discards the basket. */
    private void dropLine(JsonObject basket, JsonObject line) {
        basket.getAsJsonArray("lines").remove(line);
        basket.remove("checked_out");
        if (basket.getAsJsonArray("lines").size() == 0) owner(basket).records(ORDERS).remove(basket);
    }

    // ---- vouchers, fees, checkout, payment

    private JsonObject checkVoucher(Req r) {
        Account a = s.customer(r);
        BigDecimal subTotal = null;
        for (JsonObject o : a.records(ORDERS)) {
            if (status(o) == 0 && State.str(o, "restaurant_id").equals(r.param("restaurant_id"))) subTotal = foodTotal(o);
        }
        if (subTotal == null) subTotal = amount(r.param("total_purchased"));
        JsonObject v = voucher(r.param("promo_code"), r.param("restaurant_id"), subTotal);
        BigDecimal discount = discount(v, subTotal);
        JsonObject data = new JsonObject();
        data.addProperty("promo_id", State.str(v, "promo_id"));
        data.addProperty("promo_name", State.str(v, "name"));
        data.addProperty("discount_value", State.grouped(discount));
        data.addProperty("free_container", v.get("free_container").getAsInt());
        data.addProperty("free_delivery", v.get("free_delivery").getAsInt());
        data.addProperty("total_purchased_with_discount", State.grouped(subTotal.subtract(discount)));
        return Reply.ok("The voucher was applied.", data);
    }

    /** The voucher of the code, usable for the restaurant and the food total, or a fail answer. */
    private JsonObject voucher(String code, String restaurantId, BigDecimal subTotal) {
        for (JsonElement e : seed.getAsJsonArray("vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (!State.str(v, "code").equalsIgnoreCase(code.trim())) continue;
            if (State.str(v, "valid_until").compareTo(State.today()) < 0) throw new Reply.Fail("Voucher Expired", "This voucher has expired.");
            if (v.has("restaurant_id") && !State.str(v, "restaurant_id").equals(restaurantId)) {
                throw new Reply.Fail("Voucher Not Applicable", "This voucher is not valid for this restaurant.");
            }
            if (subTotal.compareTo(money(v, "min_purchase")) < 0) {
                throw new Reply.Fail("Minimum Order Not Met", "This voucher needs a food total of at least " + State.grouped(money(v, "min_purchase")) + ".");
            }
            return v;
        }
        throw new Reply.Fail("Invalid Voucher", "This voucher code does not exist.");
    }

    private static BigDecimal discount(JsonObject v, BigDecimal subTotal) {
        BigDecimal d = v.has("percent")
            ? subTotal.multiply(money(v, "percent")).divide(HUNDRED, 2, RoundingMode.HALF_UP).min(money(v, "max_discount"))
            : money(v, "amount");
        return d.min(subTotal);
    }

    /** The cart's amounts by the fee rules (with the voucher, if any): the fields /api/order/cart answers with. */
    private JsonObject quote(JsonObject o, JsonObject voucher) {
        JsonObject fees = seed.getAsJsonObject("fees");
        if (!State.str(fees, "country_name").equalsIgnoreCase(State.str(o, "country_name"))) {
            throw new Reply.Fail("Service not Available", "EDFood does not deliver to " + State.str(o, "country_name") + " yet.");
        }
        BigDecimal food = foodTotal(o);
        BigDecimal container = BigDecimal.ZERO;
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            container = container.add(money(line, "container_price").multiply(BigDecimal.valueOf(line.get("food_quantity").getAsInt())));
        }
        BigDecimal km = amount(State.str(o, "distance_km"));
        BigDecimal delivery = money(fees, "delivery_base").add(money(fees, "delivery_per_km").multiply(km)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal service = food.multiply(money(fees, "service_fee_percentage")).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        BigDecimal vat = food.multiply(money(fees, "vat")).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        BigDecimal discount = BigDecimal.ZERO;
        if (voucher != null) {
            discount = discount(voucher, food);
            if (voucher.get("free_container").getAsInt() == 1) container = BigDecimal.ZERO;
            if (voucher.get("free_delivery").getAsInt() == 1) delivery = BigDecimal.ZERO;
        }
        JsonObject q = new JsonObject();
        q.addProperty("original_sub_total", State.grouped(food));
        q.addProperty("sub_total", State.grouped(food));
        q.addProperty("container_fee", State.grouped(container));
        q.addProperty("delivery_fee", State.grouped(delivery));
        q.addProperty("service_fee_percentage", State.str(fees, "service_fee_percentage"));
        q.addProperty("service_fee", State.grouped(service));
        q.addProperty("vat", State.str(fees, "vat"));
        q.addProperty("vat_amount", State.grouped(vat));
        q.addProperty("discount", State.grouped(discount));
        q.addProperty("total", State.grouped(food.subtract(discount).add(container).add(delivery).add(service).add(vat)));
        q.addProperty("country_id", State.str(fees, "country_id"));
        return q;
    }

    private JsonObject checkout(Req r) {
        JsonObject o = basket(r, r.param("booked_id"));
        if (!State.str(o, "customer_id").equals(r.param("customer_id"))) throw new Reply.Fail("Checkout", "This cart is not yours.");
        if (!o.has("country_name")) throw new Reply.Fail("Checkout", "Please review your cart first.");
        JsonObject v = null;
        o.remove("promo_id");
        if (!r.param("promo_id").isEmpty()) {
            for (JsonElement e : seed.getAsJsonArray("vouchers")) {
                if (State.str(e.getAsJsonObject(), "promo_id").equals(r.param("promo_id"))) v = e.getAsJsonObject();
            }
            if (v == null) throw new Reply.Fail("Invalid Voucher", "This voucher code does not exist.");
            voucher(State.str(v, "code"), State.str(o, "restaurant_id"), foodTotal(o));
            o.addProperty("promo_id", State.str(v, "promo_id"));
        }
        o.add("totals", quote(o, v));
        o.addProperty("special_notes", r.param("special_notes"));
        o.addProperty("checked_out", true);
        return Reply.ok("Please choose how to pay " + State.str(o.getAsJsonObject("totals"), "total") + ".");
    }

    /** Places the checked-out basket: cash on delivery (1), or the wallet (2), which is debited. */
    private JsonObject place(Req r) {
        String title = "Place Order";
        JsonObject o = basket(r, r.param("booked_id"));
        Account a = owner(o);
        if (!String.valueOf(a.id).equals(r.param("approver_id"))) throw new Reply.Fail(title, "This order is not yours.");
        if (!"1".equals(r.param("booked_status"))) throw new Reply.Fail(title, "An order can only be placed.");
        if (!o.has("checked_out")) throw new Reply.Fail(title, "Your cart has changed. Please check out again.");
        BigDecimal total = money(o.getAsJsonObject("totals"), "total");
        String payment;
        if ("1".equals(r.param("payment_type"))) {
            payment = "Cash on Delivery / POS";
        } else if ("2".equals(r.param("payment_type"))) {
            payment = "EDPAY";
            s.debit(a, total, "EDPAY Payment");
        } else {
            throw new Reply.Fail(title, "This payment method is not available.");
        }
        String date = State.timestamp();
        o.addProperty("status", 1);
        o.addProperty("payment_type", payment);
        o.addProperty("booked_date", date);
        o.add("disputes", new JsonArray());
        JsonObject row = new JsonObject();
        row.addProperty("booked_id", State.str(o, "booked_id"));
        row.addProperty("total", State.grouped(total));
        row.addProperty("booked_date", date);
        row.addProperty("booked_status", "1");
        a.records(LogsApi.EDFOOD).add(row);
        return Reply.ok("Your order #" + State.str(o, "booked_id") + " was placed.");
    }

    // ---- after the order: details, ratings, disputes

    private JsonObject details(JsonObject o) {
        JsonObject d = new JsonObject();
        for (String k : new String[]{"booked_id", "booked_date", "payment_type", "booked_location"}) d.addProperty(k, State.str(o, k));
        d.add("special_notes", note(State.str(o, "special_notes")));
        d.addProperty("booked_status", State.str(o, "status"));
        JsonObject t = o.getAsJsonObject("totals");
        JsonObject total = new JsonObject();
        for (String k : new String[]{"total", "sub_total", "container_fee", "delivery_fee", "vat", "vat_amount", "service_fee", "discount"}) {
            total.addProperty(k, State.str(t, k));
        }
        d.add("food_total", total);
        JsonObject restaurant = restaurant(State.str(o, "restaurant_id"));
        JsonObject rd = new JsonObject();
        rd.addProperty("id", State.str(restaurant, "id"));
        rd.addProperty("restaurant_name", State.str(restaurant, "name"));
        rd.addProperty("address", State.str(restaurant, "address"));
        d.add("restaurant_details", rd);
        if (o.has("rider")) {
            JsonObject dispatch = new JsonObject();
            dispatch.add("rider_info", o.get("rider").deepCopy());
            d.add("rider_dispatch_details", dispatch);
        } else {
            d.add("rider_dispatch_details", JsonNull.INSTANCE);
        }
        JsonObject reported = new JsonObject();
        reported.addProperty("rider", o.has("rider_dispute") ? 1 : 0);
        reported.addProperty("restaurant", o.has("restaurant_dispute") ? 1 : 0);
        d.add("reported_dispute", reported);
        JsonArray orders = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("food_name", State.str(line, "food_name"));
            row.addProperty("order_price", State.grouped(lineTotal(line)));
            row.addProperty("food_quantity", State.str(line, "food_quantity"));
            row.add("special_notes", note(State.str(line, "special_notes")));
            JsonArray addons = new JsonArray();
            for (JsonElement ad : line.getAsJsonArray("addons")) {
                JsonObject x = new JsonObject();
                x.addProperty("food_addon", State.str(ad.getAsJsonObject(), "addon_name"));
                x.addProperty("price", State.grouped(money(ad.getAsJsonObject(), "addon_price")));
                addons.add(x);
            }
            row.add("addons", addons);
            orders.add(row);
        }
        d.add("orders", orders);
        return d;
    }

    private JsonObject rating(Req r, String field) {
        JsonObject o = placed(r, r.param("booked_order_id"));
        if (!o.has(field)) throw new Reply.Fail("Rating", NOT_RATED);
        JsonObject data = new JsonObject();
        data.addProperty("rating", State.str(o, field));
        return Reply.ok("Rating.", data);
    }

    private JsonObject createReview(Req r) {
        String title = "Rating";
        JsonObject o = placed(r, r.param("booked_order_id"));
        if (status(o) != 6) throw new Reply.Fail(title, "You can rate an order once it is delivered.");
        String type = r.param("review_type").toLowerCase(Locale.ROOT);
        if (!type.equals("rider") && !type.equals("restaurant")) throw new Reply.Fail(title, "Unknown review type.");
        if (type.equals("rider") && !o.has("rider")) throw new Reply.Fail(title, "No rider delivered this order.");
        if (o.has(type + "_rating")) throw new Reply.Fail(title, "You have already rated this " + type + ".");
        BigDecimal stars = amount(r.param("rating"));
        if (stars.compareTo(BigDecimal.ONE) < 0 || stars.compareTo(BigDecimal.valueOf(5)) > 0) {
            throw new Reply.Fail("Rating Required", "Please rate from 1 to 5 stars.");
        }
        o.addProperty(type + "_rating", stars.setScale(1, RoundingMode.HALF_UP).toPlainString());
        o.addProperty(type + "_review", r.param("review"));
        o.addProperty(type + "_review_date", State.today());
        return Reply.ok("Thank you for your rating.");
    }

    private JsonObject report(Req r) {
        String title = "Report Issue";
        JsonObject o = placed(r, r.param("booked_order_id"));
        String type = r.param("dispute_type").toLowerCase(Locale.ROOT);
        if (!type.equals("rider") && !type.equals("restaurant")) throw new Reply.Fail(title, "Unknown report type.");
        if (type.equals("rider") && !o.has("rider")) throw new Reply.Fail(title, "No rider has been assigned to this order.");
        if (r.param("dispute_description").isEmpty()) throw new Reply.Fail(title, "Please tell us what went wrong.");
        if (o.has(type + "_dispute")) throw new Reply.Fail(title, "You have already reported this " + type + " for this order.");
        JsonObject d = new JsonObject();
        d.addProperty("dispute_title", r.param("dispute_title"));
        d.addProperty("dispute_description", r.param("dispute_description"));
        d.addProperty("created_date", State.timestamp());
        o.add(type + "_dispute", d);
        return Reply.ok("Your report was submitted.");
    }

    // ---- control surface for tests

    /**
     * Moves a placed order to a later status (a rider is dispatched from status 3 on) and returns
     * the push that a real backend sends to the customer's device: the FCM data message.
     */
    public static Map<String, String> moveOrder(State s, String bookedId, int status) {
        synchronized (s) {
            JsonObject o = find(s, bookedId);
            if (o == null || status(o) < 1 || status <= status(o)) throw new IllegalStateException("order " + bookedId + " cannot move to " + status);
            o.addProperty("status", status);
            if (status == 10 && "EDPAY".equals(State.str(o, "payment_type"))) {
                s.credit(owner(s, o), money(o.getAsJsonObject("totals"), "total"));
            }
            JsonArray riders = s.seed.getAsJsonObject("edfood").getAsJsonArray("riders");
            if (status >= 3 && status != 10 && !o.has("rider")) {
                o.add("rider", riders.get(Integer.parseInt(bookedId) % riders.size()).deepCopy());
            }
            for (JsonObject row : owner(s, o).records(LogsApi.EDFOOD)) {
                if (State.str(row, "booked_id").equals(bookedId)) row.addProperty("booked_status", String.valueOf(status));
            }
            JsonObject notif = new JsonObject();
            notif.addProperty("id", bookedId);
            notif.addProperty("type", "edfood");
            notif.addProperty("activity_status", "default");
            Map<String, String> push = new LinkedHashMap<>();
            push.put("title", "EDFood");
            push.put("body", "Order #" + bookedId + ": " + (status == 6 ? "delivered. Enjoy your meal!" : status == 10
                ? "cancelled." : status >= 3 ? "your rider " + State.str(o.getAsJsonObject("rider"), "first_name") + " is on the way." : "accepted by the restaurant."));
            push.put("notif_data", notif.toString());
            push.put("booked_id", bookedId);
            return push;
        }
    }

    // ---- lookups and amounts

    private static JsonObject find(State s, String bookedId) {
        for (Account a : s.accounts.values()) {
            for (JsonObject o : a.records(ORDERS)) {
                if (State.str(o, "booked_id").equals(bookedId)) return o;
            }
        }
        return null;
    }

    private static Account owner(State s, JsonObject o) {
        return s.accounts.get(o.get("customer_id").getAsInt());
    }

    private Account owner(JsonObject o) {
        return owner(s, o);
    }

    /** The order, if it is the signed-in customer's. */
    private JsonObject order(Req r, String bookedId) {
        JsonObject o = find(s, bookedId);
        if (o == null || (r.session != null && owner(o) != r.session)) throw new Reply.Fail("Order", "This order does not exist.");
        return o;
    }

    private JsonObject basket(Req r, String bookedId) {
        JsonObject o = find(s, bookedId);
        if (o == null || status(o) != 0 || (r.session != null && owner(o) != r.session)) throw new Reply.Fail("Cart", NO_DATA);
        return o;
    }

    private JsonObject placed(Req r, String bookedId) {
        JsonObject o = order(r, bookedId);
        if (status(o) == 0) throw new Reply.Fail("Order", "This order has not been placed.");
        return o;
    }

    /** The basket holding the item line, with the line. */
    private Object[] line(Req r, String orderId) {
        for (Account a : s.accounts.values()) {
            if (r.session != null && a != r.session) continue;
            for (JsonObject o : a.records(ORDERS)) {
                if (status(o) != 0) continue;
                for (JsonElement e : o.getAsJsonArray("lines")) {
                    if (State.str(e.getAsJsonObject(), "order_id").equals(orderId)) return new Object[]{o, e.getAsJsonObject()};
                }
            }
        }
        throw new Reply.Fail("Cart", "This item is not in your cart.");
    }

    private static int status(JsonObject o) {
        return o.get("status").getAsInt();
    }

    private static BigDecimal foodTotal(JsonObject o) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonElement e : o.getAsJsonArray("lines")) sum = sum.add(lineTotal(e.getAsJsonObject()));
        return sum;
    }

    /** (price + add-ons) × quantity. */
    private static BigDecimal lineTotal(JsonObject line) {
        BigDecimal unit = money(line, "food_price");
        for (JsonElement ad : line.getAsJsonArray("addons")) unit = unit.add(money(ad.getAsJsonObject(), "addon_price"));
        return unit.multiply(BigDecimal.valueOf(line.get("food_quantity").getAsInt()));
    }

    /** A note as the details give it: null when none was written. */
    private static JsonElement note(String text) {
        return text.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(text);
    }

    private static BigDecimal money(JsonObject o, String key) {
        return amount(State.str(o, key));
    }

    private static BigDecimal amount(String text) {
        try {
            return new BigDecimal(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static int quantity(String text, String title) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Reply.Fail(title, "The quantity is not valid.");
        }
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
}
