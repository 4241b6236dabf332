/*
 * Drives EDFood ordering end to end under Robolectric, from sign-in through the drop-off choice,
 * restaurant list, menu, item, cart and payment. Each test checks view text and also the records,
 * balance and service settings in Backend.state(). The static steps chain the screens: after each
 * click or tap, next(...) fetches the activity that was started. home stores the signed-in
 * MainActivity in the static main field, which EdFoodOrderTest also reads. tap finds a clickable
 * view by the text of its list row, press spaces clicks one second apart on the main looper, and
 * opened drops system intents before deciding whether a screen was launched.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.ixbedex.ed2eapp.view.activity.main.MapActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodCartActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodFavoriteAddressActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodItemDetailsActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodMerchantItemActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodMerchantsActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodMoreInfoActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodOrderSuccessActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodPaymentMethodActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodSavePlaceActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodSetLocationActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.EdFoodApi;
import backend.FavoriteAddressApi;
import backend.LogsApi;

/** EDFood ordering: from the home tile through the restaurants, the cart and payment. */
@Config(qualifiers = "w411dp-h891dp") // a phone of today: the menus and lists below the photos get room
public class EdFoodTest extends AppTestBase {
    /**
     * The mobile number every test signs in with; orders(ADA) and Backend.state().account(ADA)
     * read its records back.
     */
    static final String ADA = "+2348010000001";

    @Test
    public void dropOffFromPlaceSearchAndFavourites() {
        EDFoodMerchantsActivity merchants = home(ADA, "123456");
        click(merchants, R.id.edfood_merchants_layout_dropoff);
        EDFoodSetLocationActivity search = next(merchants, EDFoodSetLocationActivity.class);
        // The results list must have an adapter before typing, so the place search has somewhere
        // to show its rows.
        waitUntil("the search box", () -> ((RecyclerView) search.findViewById(R.id.edfood_set_location_recycleview_results)).getAdapter() != null);
        type(search, R.id.edfood_set_location_edittext_dropoff, "lekki phase");
        // The save-place button is taken from the result row whose text contains "Lekki Phase 1".
        tap(search, "Lekki Phase 1", R.id.child_set_location_layout_save_place);
        EDFoodSavePlaceActivity save = next(search, EDFoodSavePlaceActivity.class);
        type(save, R.id.edfood_save_place_edittext_address_alias, "Home");
        click(save, R.id.edfood_save_place_button_save);
        waitUntil("saved", () -> dialogTexts().contains("Favorite Address Created"));
        List<JsonObject> saved = Backend.state().account(ADA).records(FavoriteAddressApi.FAVORITES);
        assertEquals("Home", saved.get(0).get("alias").getAsString());
        // The saved favourite keeps the place's latitude as the string "6.4478".
        assertEquals("6.4478", saved.get(0).get("lat").getAsString());
        // Confirming the "Favorite Address Created" dialog leads the save screen to start the
        // set-location screen that next(save, ...) fetches.
        confirm();

        EDFoodSetLocationActivity again = next(save, EDFoodSetLocationActivity.class);
        tap(again, "Home", R.id.child_edfood_favorite_address_item_button_alias);
        EDFoodMerchantsActivity chosen = next(again, EDFoodMerchantsActivity.class);
        // Picking the saved alias goes back to the restaurant list, with the full address filled
        // in as the drop-off.
        waitUntil("restaurants near home", () -> texts(list(chosen)).contains("Mama Put Kitchen"));
        assertEquals("Lekki Phase 1, Lekki, Lagos, Nigeria", text(chosen, R.id.edfood_merchants_edittext_dropoff));

        click(chosen, R.id.edfood_merchants_layout_dropoff);
        EDFoodSetLocationActivity third = next(chosen, EDFoodSetLocationActivity.class);
        click(third, R.id.edfood_set_location_Layout_favorite_address);
        EDFoodFavoriteAddressActivity favourites = next(third, EDFoodFavoriteAddressActivity.class);
        tap(favourites, "Home", R.id.child_favorite_address_layout_delete);
        waitUntil("delete question", () -> dialogTexts().contains("Are you sure you want to delete this?"));
        confirm();
        // The deletion counts as done when the records read before are empty and the results
        // layout is GONE.
        waitUntil("deleted", () -> saved.isEmpty()
            && favourites.findViewById(R.id.edfood_favorite_address_layout_results).getVisibility() == View.GONE);
    }

    @Test
    public void restaurantsNearestFirstAndBySearch() {
        EDFoodMerchantsActivity merchants = browse(ADA, "123456", "lekki phase");
        String listed = texts(list(merchants));
        // The index comparison checks the order: the nearer restaurant, at 0.36 mi, is listed
        // before the one at 3.54 mi.
        assertTrue(listed, listed.indexOf("Mama Put Kitchen") < listed.indexOf("Suya Spot"));
        // Ikeja Grill must not be listed for this drop-off at all.
        assertTrue(listed, listed.contains("0.36 mi") && listed.contains("3.54 mi") && !listed.contains("Ikeja Grill"));
        type(merchants, R.id.edfood_merchants_editText_search, "suya");
        // The search counts as applied once a restaurant that does not match "suya" drops off the
        // list.
        waitUntil("search results", () -> !texts(list(merchants)).contains("Mama Put Kitchen"));
        assertTrue(texts(list(merchants)).contains("Suya Spot"));
    }

    @Test
    public void menuReviewsAndMoreInfo() {
        EDFoodMerchantItemActivity menu = restaurant(browse(ADA, "123456", "lekki phase"), "Mama Put Kitchen");
        TabLayout tabs = menu.findViewById(R.id.edfood_merchant_item_tablayout_view);
        // The menu is ready when all three category tabs exist and an item is on screen.
        waitUntil("menu", () -> tabs.getTabCount() == 3 && texts(menu.getWindow().getDecorView()).contains("Jollof Rice"));
        assertEquals("Soups and Swallow", tabs.getTabAt(1).getText().toString());
        // The menu screen writes "rating" in lower case, while the more-info screen below writes
        // "Rating".
        waitUntil("rating", () -> "4.5 rating".equals(text(menu, R.id.edfood_merchant_item_textview_rating)));
        assertEquals("2 review(s)", text(menu, R.id.edfood_merchant_item_textview_review));
        assertEquals("Closing at 11:59 PM", text(menu, R.id.edfood_merchant_item_textview_closing_time));
        // The cart bar stays GONE while the basket is empty.
        assertEquals(View.GONE, menu.findViewById(R.id.edfood_merchant_item_layout_cart_items).getVisibility());

        click(menu, R.id.edfood_merchant_item_textview_more_info);
        EDFoodMoreInfoActivity info = next(menu, EDFoodMoreInfoActivity.class);
        String about = texts(info.getWindow().getDecorView());
        assertTrue(about, about.contains("Cooked fresh every day") && about.contains("Sunday") && about.contains("12:00 AM - 11:59 PM"));
        // the screen's own first load of the reviews ends before the tab is tapped
        waitUntil("first load", () -> "4.5 Rating".equals(text(info, R.id.edfood_merchant_more_info_reviews_textview_rating_average)));
        click(info, R.id.edfood_merchant_more_info_layout_tab_reviews);
        waitUntil("reviews", () -> texts(info.getWindow().getDecorView()).contains("Best jollof in Lekki."));
    }

    @Test
    public void itemWithAddOnsGoesIntoTheBasket() {
        EDFoodMerchantsActivity merchants = browse(ADA, "123456", "lekki phase");
        EDFoodMerchantItemActivity menu = restaurant(merchants, "Mama Put Kitchen");
        EDFoodItemDetailsActivity item = add(menu, "Jollof Rice", 2, "extra pepper", "Chicken", "Fried Plantain");
        // 7,200.00 is twice 3,600.00. The cart test shows Jollof Rice with Chicken alone at
        // 3,300.00, so Fried Plantain adds 300.00 per item.
        assertEquals("7,200.00", text(item, R.id.edfood_item_details_textview_total_amount));
        waitUntil("added", item::isFinishing);
        JsonObject basket = orders(ADA).get(0);
        // Status 0 marks a basket not yet placed; a placed order reads 1.
        assertEquals(0, basket.get("status").getAsInt());
        assertEquals(2, line(basket, 0).get("food_quantity").getAsInt());
        assertEquals("extra pepper", line(basket, 0).get("special_notes").getAsString());
        assertEquals(2, line(basket, 0).getAsJsonArray("addons").size());
        // The cart bar only shows the basket after the menu screen is resumed.
        back(menu);
        // The cart bar counts the quantity, 2, not the single line.
        assertEquals("2", text(menu, R.id.edfood_merchant_item_textview_cart_items));
        assertEquals("7,200.00", text(menu, R.id.edfood_merchant_item_textview_cart_amount));

        // Back on the list, opening a restaurant again discards the basket left unplaced.
        restaurant(merchants, "Mama Put Kitchen");
        assertTrue(orders(ADA).isEmpty());
    }

    @Test
    public void cartQuantitiesVoucherAndCheckout() {
        EDFoodMerchantItemActivity menu = restaurant(browse(ADA, "123456", "lekki phase"), "Mama Put Kitchen");
        // The method reference binds to the item screen returned by add, and the wait is on that
        // screen finishing.
        waitUntil("jollof", add(menu, "Jollof Rice", 1, null, "Chicken")::isFinishing);
        ((TabLayout) menu.findViewById(R.id.edfood_merchant_item_tablayout_view)).getTabAt(2).select();
        waitUntil("chapman", add(menu, "Chapman", 1, null)::isFinishing);
        EDFoodCartActivity cart = cart(menu);
        assertEquals("12 Admiralty Way, Lekki Phase 1, Lagos", text(cart, R.id.activity_food_cart_textview_merchant_address));
        assertEquals("4,500.00", text(cart, R.id.actvity_edfood_cart_subtotal));
        // 4,500.00 is the 3,300.00 Jollof line plus the 1,200.00 Chapman. The total adds 1,262.50
        // on top of that subtotal.
        assertEquals("5,762.50", text(cart, R.id.activity_food_cart_textview_total_amount));
        tap(cart, "Chapman", R.id.child_edfood_cart_item_button_add);
        // Plus makes two Chapman (3,300 + 2 × 1,200 = 5,700). Minus brings it back to 4,500, and
        // remove leaves the 3,300 Jollof line.
        waitUntil("two chapman", () -> "5,700.00".equals(text(cart, R.id.actvity_edfood_cart_subtotal)));
        tap(cart, "Chapman", R.id.child_edfood_cart_item_button_minus);
        waitUntil("one chapman", () -> "4,500.00".equals(text(cart, R.id.actvity_edfood_cart_subtotal)));
        tap(cart, "Chapman", R.id.child_edfood_cart_item_button_remove);
        waitUntil("no chapman", () -> "3,300.00".equals(text(cart, R.id.actvity_edfood_cart_subtotal)));
        assertEquals(1, orders(ADA).get(0).getAsJsonArray("lines").size());

        type(cart, R.id.activity_food_cart_edittext_voucher, "edfood10");
        click(cart, R.id.child_edfood_menu_item_button_apply);
        // "edfood10" takes 330.00 off the 3,300.00 subtotal, which is ten percent. The 4,412.50
        // total then drops to 4,082.50.
        waitUntil("voucher", () -> text(cart, R.id.activity_food_cart_textview_voucher_status).contains("less discount - 330.00"));
        assertEquals("4,082.50", text(cart, R.id.activity_food_cart_textview_total_amount));
        click(cart, R.id.activity_food_cart_button_place_order);
        waitUntil("payment methods", () -> opened(cart));
        EDFoodPaymentMethodActivity pay = next(cart, EDFoodPaymentMethodActivity.class);
        // The intent extra has no thousands separator, while the backend totals keep the comma.
        assertEquals("4082.50", pay.getIntent().getStringExtra("total"));
        JsonObject totals = orders(ADA).get(0).getAsJsonObject("totals");
        assertEquals("4,082.50", totals.get("total").getAsString());
        assertEquals("330.00", totals.get("discount").getAsString());
    }

    @Test
    public void walletPaymentPlacesTheOrderAndTrackCloses() {
        EDFoodMerchantsActivity merchants = browse(ADA, "123456", "lekki phase");
        EDFoodMerchantItemActivity menu = restaurant(merchants, "Mama Put Kitchen");
        waitUntil("jollof", add(menu, "Jollof Rice", 1, null, "Chicken")::isFinishing);
        EDFoodCartActivity cart = cart(menu);
        EDFoodPaymentMethodActivity pay = checkout(cart, true);
        waitUntil("placed", () -> opened(pay));
        EDFoodOrderSuccessActivity success = next(pay, EDFoodOrderSuccessActivity.class);
        JsonObject order = orders(ADA).get(0);
        String id = order.get("booked_id").getAsString();
        assertEquals(id, text(success, R.id.edfood_order_success_textView_orderID));
        // The success screen shows the amount without a thousands separator.
        assertEquals("4412.50", text(success, R.id.edfood_order_success_textView_orderAmount));
        assertEquals("EDPAY", text(success, R.id.edfood_order_success_textView_paymentMethod));
        assertEquals(1, order.get("status").getAsInt());
        // The wallet is debited by the 4412.50 total: 20587.50 plus 4412.50 is 25000.00.
        assertEquals("20587.50", Backend.state().balance(ADA).toPlainString());
        assertEquals(id, Backend.state().account(ADA).records(LogsApi.EDFOOD).get(0).get("booked_id").getAsString());

        click(success, R.id.edfood_order_success_button_track_order);
        MapActivity map = next(success, MapActivity.class);
        assertEquals(id, text(map, R.id.activity_map_textview_booked_id));
        // Tracking from the success screen closes the menu, cart and restaurant list behind it.
        assertTrue(menu.isFinishing() && cart.isFinishing() && merchants.isFinishing());
    }

    @Test
    public void addOnAndVoucherRules() {
        EDFoodMerchantItemActivity menu = restaurant(browse(ADA, "123456", "lekki phase"), "Mama Put Kitchen");
        EDFoodItemDetailsActivity item = add(menu, "Jollof Rice", 1, null);
        // With no add-on ticked, the cart button is refused until a protein is chosen.
        waitUntil("protein required", () -> dialogTexts().contains("Add-on Required"));
        // Beef plus three extras is four add-ons, which is refused. Unticking Moi Moi leaves
        // three, which is accepted.
        for (String addon : new String[]{"Beef", "Fried Plantain", "Coleslaw", "Moi Moi"}) tap(item, addon, R.id.child_edfood_addon_item_checkbox);
        press(item, R.id.edfood_item_details_button_cart);
        waitUntil("too many extras", () -> dialogTexts().contains("Too Many Add-ons"));
        tap(item, "Moi Moi", R.id.child_edfood_addon_item_checkbox);
        press(item, R.id.edfood_item_details_button_cart);
        waitUntil("added", item::isFinishing);
        assertEquals(3, line(orders(ADA).get(0), 0).getAsJsonArray("addons").size());

        EDFoodCartActivity cart = cart(menu);
        // Each voucher code is paired with the status text the cart must show for it.
        for (String[] code : new String[][]{{"NOPE", "Invalid Voucher"}, {"JAN2020", "Voucher Expired"}, {"SUYA500", "Voucher Not Applicable"}}) {
            type(cart, R.id.activity_food_cart_edittext_voucher, code[0]);
            click(cart, R.id.child_edfood_menu_item_button_apply);
            waitUntil(code[1], () -> code[1].equals(text(cart, R.id.activity_food_cart_textview_voucher_status)));
        }
        click(cart, R.id.activity_food_cart_button_place_order);
        // The last, non-applicable voucher stays in the field, so placing the order is refused and
        // checked_out is never set.
        assertTrue(dialogTexts(), dialogTexts().contains("This voucher code is invalid or has expired."));
        assertFalse(orders(ADA).get(0).has("checked_out"));
    }

    @Test
    public void shortBalanceEmptiedCartAndServiceOff() {
        EDFoodMerchantsActivity merchants = browse(ADA, "123456", "lekki phase");
        EDFoodMerchantItemActivity menu = restaurant(merchants, "Mama Put Kitchen");
        waitUntil("jollof", add(menu, "Jollof Rice", 1, null, "Chicken")::isFinishing);
        EDFoodCartActivity cart = cart(menu);
        // The balance is lowered only after the cart is built, to 1000.00, below the 4,412.50
        // total.
        Backend.state().setBalance(ADA, "1000.00");
        EDFoodPaymentMethodActivity pay = checkout(cart, true);
        waitUntil("refused", () -> dialogTexts().contains("Insufficient balance."));
        click(pay, R.id.edfood_payment_method_radioButton_creditCard);
        click(pay, R.id.edfood_payment_method_button_place_order);
        // Confirms the second order attempt, now with the card option selected.
        confirm();
        waitUntil("no card payment here", () -> dialogTexts().contains("This payment method is not available."));
        // Both refused payments leave the basket at status 0 and the balance unchanged.
        assertEquals(0, orders(ADA).get(0).get("status").getAsInt());
        assertEquals("1000.00", Backend.state().balance(ADA).toPlainString());

        tap(cart, "Jollof Rice", R.id.child_edfood_cart_item_button_remove);
        // Removing the only line closes the cart and deletes the basket record.
        waitUntil("the emptied cart closes", cart::isFinishing);
        assertTrue(orders(ADA).isEmpty());

        // With the service turned off, the next search shows the configured message and the
        // no-data layout instead of restaurants.
        Backend.state().setService("EDFOOD", false, "EDFood is resting today.", "Service not Available");
        type(merchants, R.id.edfood_merchants_editText_search, "rice");
        waitUntil("service off", () -> dialogTexts().contains("EDFood is resting today."));
        assertEquals(View.VISIBLE, merchants.findViewById(R.id.edfood_merchants_layout_no_data).getVisibility());
    }

    // ---- steps through the screens, shared with EdFoodOrderTest

    /** Signs in and opens EDFood from the home tile (through the service gate). */
    static EDFoodMerchantsActivity home(String mobile, String pin) {
        // main is set here, and later steps and EdFoodOrderTest read it.
        main = signIn(mobile, pin);
        click(main, R.id.fragment_home_layout_button_edfood);
        // Waits until the home screen has started an activity, after the service check.
        waitUntil("EDFood", () -> opened(main));
        return next(main, EDFoodMerchantsActivity.class);
    }

    /** The home screen of the last sign-in. */
    static MainActivity main;

    /** Home, then the drop-off chosen by place search: the restaurants around it. */
    static EDFoodMerchantsActivity browse(String mobile, String pin, String place) {
        EDFoodMerchantsActivity merchants = home(mobile, pin);
        click(merchants, R.id.edfood_merchants_layout_dropoff);
        EDFoodSetLocationActivity search = next(merchants, EDFoodSetLocationActivity.class);
        waitUntil("the search box", () -> ((RecyclerView) search.findViewById(R.id.edfood_set_location_recycleview_results)).getAdapter() != null);
        type(search, R.id.edfood_set_location_edittext_dropoff, place);
        // Takes the first result row in view order whose text contains "Lagos".
        tap(search, "Lagos", R.id.child_set_location_layout_main);
        // Picking a place finishes the search screen, which returns to the restaurant list.
        waitUntil("back to the restaurants", search::isFinishing);
        EDFoodMerchantsActivity near = next(search, EDFoodMerchantsActivity.class);
        // Either restaurant rows or the no-data layout count as loaded, so drop-offs with no
        // restaurants don't stall the wait.
        waitUntil("restaurants", () -> list(near).getChildCount() > 0
            || near.findViewById(R.id.edfood_merchants_layout_no_data).getVisibility() == View.VISIBLE);
        return near;
    }

    static EDFoodMerchantItemActivity restaurant(EDFoodMerchantsActivity merchants, String name) {
        tap(merchants, name, R.id.child_edfood_merchant_layout_merchant);
        waitUntil("the menu of " + name, () -> opened(merchants));
        return next(merchants, EDFoodMerchantItemActivity.class);
    }

    /** Opens the item, ticks the add-ons, sets the quantity and notes, and adds it to the cart. */
    static EDFoodItemDetailsActivity add(EDFoodMerchantItemActivity menu, String food, int quantity, String notes, String... addons) {
        tap(menu, food, R.id.child_edfood_menu_item_button_add);
        EDFoodItemDetailsActivity item = next(menu, EDFoodItemDetailsActivity.class);
        // Each add-on is ticked by clicking its checkbox; clicking an already ticked one again
        // unticks it.
        for (String addon : addons) tap(item, addon, R.id.child_edfood_addon_item_checkbox);
        // The count starts at 1, so quantity 1 clicks nothing and quantity 2 clicks once. Zero or
        // negative quantities also click nothing.
        for (int i = 1; i < quantity; i++) click(item, R.id.edfood_item_details_button_add);
        if (notes != null) type(item, R.id.edfood_item_details_edittext_special_notes, notes);
        // Returns without waiting; callers wait either for the screen to finish or for a refusal
        // dialog.
        press(item, R.id.edfood_item_details_button_cart);
        return item;
    }

    /** Back on the menu, as after the item screen closes: the cart bar shows the basket. */
    static void back(EDFoodMerchantItemActivity menu) {
        // Pausing then resuming runs the menu's resume handling, as when the item screen closes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        waitUntil("the cart bar", () -> menu.findViewById(R.id.edfood_merchant_item_layout_cart_items).getVisibility() == View.VISIBLE
            && !text(menu, R.id.edfood_merchant_item_textview_cart_amount).isEmpty());
    }

    static EDFoodCartActivity cart(EDFoodMerchantItemActivity menu) {
        back(menu);
        click(menu, R.id.edfood_merchant_item_layout_cart_items);
        EDFoodCartActivity cart = next(menu, EDFoodCartActivity.class);
        // The cart counts as loaded once its list has at least one row.
        waitUntil("the cart", () -> ((RecyclerView) cart.findViewById(R.id.activity_food_cart_recyclerview_orders)).getChildCount() > 0);
        return cart;
    }

    /** Checks out the cart and pays: by wallet (EDPAY) or cash on delivery. */
    static EDFoodPaymentMethodActivity checkout(EDFoodCartActivity cart, boolean wallet) {
        click(cart, R.id.activity_food_cart_button_place_order);
        waitUntil("payment methods", () -> opened(cart));
        EDFoodPaymentMethodActivity pay = next(cart, EDFoodPaymentMethodActivity.class);
        click(pay, wallet ? R.id.edfood_payment_method_radioButton_edcredits : R.id.edfood_payment_method_radioButton_COD);
        click(pay, R.id.edfood_payment_method_button_place_order);
        // Confirms the dialog that follows placing the order.
        confirm();
        return pay;
    }

    /** A Jollof Rice with chicken ordered (cash on delivery) from Mama Put Kitchen: its success screen. */
    static EDFoodOrderSuccessActivity order(String mobile, String pin) {
        EDFoodMerchantItemActivity menu = restaurant(browse(mobile, pin, "lekki phase"), "Mama Put Kitchen");
        waitUntil("finished", add(menu, "Jollof Rice", 1, null, "Chicken")::isFinishing);
        EDFoodPaymentMethodActivity pay = checkout(cart(menu), false);
        waitUntil("placed", () -> opened(pay));
        return next(pay, EDFoodOrderSuccessActivity.class);
    }

    static List<JsonObject> orders(String mobile) {
        // Reads the account's EdFoodApi.ORDERS records; tests treat index 0 as the current basket
        // or order.
        return Backend.state().account(mobile).records(EdFoodApi.ORDERS);
    }

    static JsonObject line(JsonObject order, int i) {
        // Returns the i-th entry of the order's "lines" array.
        return order.getAsJsonArray("lines").get(i).getAsJsonObject();
    }

    // ---- views

    static RecyclerView list(EDFoodMerchantsActivity merchants) {
        return merchants.findViewById(R.id.edfood_merchants_recycleview);
    }

    /** Waits for the view with the id in the list row that shows the text, then clicks it. */
    static void tap(Activity screen, String rowText, int id) {
        // A one-element array lets the lambda hand the found view out, since captured locals must
        // be effectively final.
        View[] hit = new View[1];
        // Each check searches the whole window again, so rows bound after the first check are
        // still found.
        waitUntil(rowText, () -> (hit[0] = inRow(screen.getWindow().getDecorView(), rowText, id)) != null);
        press(hit[0]);
    }

    /** Clicks at a person's pace: the app's buttons take one click a second. */
    static void press(View view) {
        // Moving the main looper's clock forward one second before the click keeps clicks a second
        // apart; the idle afterwards runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(Activity screen, int id) {
        press(screen.findViewById(id));
    }

    private static View inRow(View view, String rowText, int id) {
        // Only a shown view with the id counts. Its row is the ancestor just below a RecyclerView,
        // or just below the saved-places button container.
        if (view.getId() == id && view.isShown()) {
            View row = view;
            // The climb also stops when the parent is not a View, so a view outside any list uses
            // its topmost View ancestor as its row.
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)
                && !(row.getParent() instanceof ViewGroup && ((View) row.getParent()).getId() == R.id.edfood_set_location_layout_saved_places_buttons)) {
                row = (View) row.getParent();
            }
            // The row text only has to contain rowText, so the first match in depth-first,
            // child-index order wins.
            if (texts(row).contains(rowText)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = inRow(((ViewGroup) view).getChildAt(i), rowText, id);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Whether the screen started another one (system requests, such as for permissions, aside). */
    static boolean opened(Activity from) {
        Intent intent;
        // Started intents with no component, such as system requests, are consumed and skipped.
        // The first intent with a component is only peeked and stays queued.
        while ((intent = shadowOf(from).peekNextStartedActivity()) != null && intent.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
        }
        return intent != null;
    }

    /** Presses the confirming button of the dialog on top. */
    static void confirm() {
        // The dialog on top must have the confirm view; otherwise findViewById returns null and
        // the click throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_main_textView_confirm).performClick();
        // Idling runs the work the confirm click posted before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
