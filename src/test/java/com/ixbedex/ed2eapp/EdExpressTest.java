/*
 * Drives the EDExpress delivery screens end to end under Robolectric, against a backend whose
 * state the tests read and change directly. EdExpressSteps holds the shared steps: each one opens
 * a screen with a click, then passes the started intent to to(), which builds the next activity
 * and destroys the one that finished. A chain such as route, sender, recipient and book therefore
 * walks the same screens a user would. The tests check shown text, the draft saved in preferences,
 * and backend balances and records. The signed-in home screen and the last confirmation screen are
 * kept in fields so later steps and the cleanup after each test can reach them.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbedex.ed2eapp.view.activity.main.home.edexpress.*;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import backend.Backend;
import backend.EdExpressApi;

/** EDExpress booking: places, sender and parcel, recipient, estimate and promo, book and wait for a rider. */
public class EdExpressTest extends EdExpressSteps {
    @Test
    public void onboardingOnFirstOpenOnly() {
        // Signs in first, so the home screen exists for the second open at the end of the test.
        EDExpressMainActivity main = openExpress();
        Dialog onboarding = main.getDialogOnboarding();
        assertTrue(onboarding.isShowing());
        assertTrue(texts(onboarding.getWindow().getDecorView()).contains("Introducing ED-EXPRESS"));
        onboarding.findViewById(R.id.dialog_edexpress_onboarding_textview_button_2).performClick(); // Next
        assertTrue(texts(onboarding.getWindow().getDecorView()).contains("Features"));
        // Ticking don't-show before OK is what makes the later open skip the dialog, so the final
        // assertion depends on this order.
        onboarding.findViewById(R.id.dialog_edexpress_onboarding_layout_checkbox_dont_show).performClick();
        onboarding.findViewById(R.id.dialog_edexpress_onboarding_textview_button_2).performClick(); // OK
        assertFalse(onboarding.isShowing());
        // The second open reuses the signed-in home screen without a new sign-in, so the
        // don't-show choice must carry over on its own.
        main.finish();
        assertEquals(null, openExpressAgain().getDialogOnboarding());
    }

    @Test
    public void pickUpBySearchDropOffByFavourite() throws Exception {
        // Lekki Phase 1 becomes the pick-up, taken from the first search result.
        EDExpressMainActivity main = place(openExpress(), true, "lekki phase");
        // save Allen Avenue as a favourite from the drop-off search, then choose it
        click(main, R.id.edexpress_main_Layout_dropoff);
        EDExpressSetLocationActivity search = to(main, EDExpressSetLocationActivity.class);
        RecyclerView results = results(search, R.id.edexpress_set_location_edittext_dropoff, "allen");
        // The save icon on the first row opens the save-place screen instead of choosing the
        // place.
        results.getChildAt(0).findViewById(R.id.child_set_location_layout_save_place).performClick();
        EDExpressSavePlaceActivity save = to(search, EDExpressSavePlaceActivity.class);
        type(save, R.id.edexpress_save_place_edittext_address_alias, "Office");
        click(save, R.id.edexpress_save_place_button_save);
        waitUntil("saved", () -> dialogTexts().contains("Favorite Address Created"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_confirm).performClick();
        // Confirming the dialog leaves the save screen and goes back to search, so to() takes the
        // search screen from the save screen's started intent.
        search = to(save, EDExpressSetLocationActivity.class);
        click(search, R.id.edexpress_set_location_Layout_favorite_address);
        EDExpressFavoriteAddressActivity favourites = to(search, EDExpressFavoriteAddressActivity.class);
        RecyclerView list = favourites.findViewById(R.id.edexpress_favorite_address_recycleview_results);
        waitUntil("favourites", () -> texts(list).contains("Office"));
        // The search was opened from the drop-off field, so choosing the favourite sets the
        // drop-off and returns to the main screen.
        list.getChildAt(0).findViewById(R.id.child_favorite_address_layout_main).performClick();
        main = to(favourites, EDExpressMainActivity.class);
        assertEquals("Allen Avenue, Ikeja, Lagos, Nigeria", text(main, R.id.edexpress_main_edittext_dropoff));
        assertEquals("Lekki Phase 1, Lekki, Lagos, Nigeria", text(main, R.id.edexpress_main_edittext_pickup));
        // The draft is also kept in shared preferences as JSON; a missing key gives an empty
        // string, and parsing that throws.
        JSONObject draft = new JSONObject(prefs().getString("key_edexpress_delivery_data", ""));
        assertEquals("6.6018", draft.getString("drop_off_lat"));
        assertEquals("NG", draft.getString("pick_up_area"));
        // delete it
        click(main, R.id.edexpress_main_Layout_pickup);
        search = to(main, EDExpressSetLocationActivity.class);
        click(search, R.id.edexpress_set_location_Layout_favorite_address);
        EDExpressFavoriteAddressActivity again = to(search, EDExpressFavoriteAddressActivity.class);
        RecyclerView rows = again.findViewById(R.id.edexpress_favorite_address_recycleview_results);
        // Exactly one row is expected: the Office favourite saved earlier in this test.
        waitUntil("favourites", () -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.child_favorite_address_layout_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_confirm).performClick();
        // With the only favourite gone, the results layout is hidden.
        waitUntil("deleted", () -> !again.findViewById(R.id.edexpress_favorite_address_layout_results).isShown());
    }

    @Test
    public void senderParcelAndPayment() {
        // Parcel row 1 is the Small Box and true chooses EDPAY, as the summary row then shows.
        EDExpressMainActivity main = sender(route(openExpress(), "allen"), 1, "Ada Okafor", "8010000001", true);
        waitUntil("sender row", () -> text(main, R.id.edexpress_main_textview_sender_details).equals("Ada Okafor | Small Box | EDPAY"));
    }

    @Test
    public void recipientDetails() {
        EDExpressMainActivity main = recipient(route(openExpress(), "allen"), "Bola Adeyemi", "8010000002");
        // The mobile is typed without its prefix and shown with +234 in front.
        assertEquals("Bola Adeyemi | +2348010000002", text(main, R.id.edexpress_main_textview_recipient_details));
    }

    @Test
    public void estimateWithPromoCodeAndMinimumCharge() {
        EDExpressMainActivity main = ready(openExpress(), "allen", 1, true);
        // Fees read as delivery|travel|subtotal|total: 600.00 + 2,804.00 = 3,404.00, and the total
        // equals the subtotal because no promo is applied yet.
        assertEquals("600.00|2,804.00|3,404.00|3,404.00", fees(main));
        type(main, R.id.edexpress_main_edittext_promo_code, "EDX20");
        click(main, R.id.edexpress_main_button_apply);
        // The discount is one fifth of 3,404.00, which is 680.80, leaving 3,404.00 - 680.80 =
        // 2,723.20.
        waitUntil("discount", () -> text(main, R.id.edexpress_main_textview_total).equals("2,723.20"));
        assertEquals("680.80", text(main, R.id.edexpress_main_textview_discount));
        // The hidden minimum-charge row shows the subtotal was already above the minimum.
        assertFalse(main.findViewById(R.id.edexpress_main_layout_minimum_charge).isShown());

        // A second draft, to Admiralty with parcel row 0 and cash on delivery, gives a subtotal
        // below the minimum charge.
        EDExpressMainActivity near = ready(openExpressAgain(), "admiralty", 0, false);
        // 300.00 + 320.00 = 620.00 is under 1,000.00, so the total is raised to the minimum
        // charge.
        assertEquals("300.00|320.00|620.00|1,000.00", fees(near));
        assertTrue(near.findViewById(R.id.edexpress_main_layout_minimum_charge).isShown());
        assertEquals("1,000.00", text(near, R.id.edexpress_main_textview_minimum_charge));
    }

    @Test
    public void bookPaysAndARiderIsFound() {
        // EDPAY booking, so the fee comes out of the account balance when booking.
        String id = booked(true);
        // 21,596.00 is 25,000.00, the balance the refund test ends with, less the 3,404.00 total.
        assertEquals(new BigDecimal("21596.00"), Backend.state().balance(ADA));
        assertTrue(confirm.getDialogRiderSearch().isShowing());
        // Moving the delivery on with 2 and pushing the result is what makes the rider-search
        // dialog show the rider.
        push(EdExpressApi.moveDelivery(Backend.state(), id, 2));
        waitUntil("rider found", () -> dialogTexts().contains("Tunde Bakare"));
        assertTrue(dialogTexts().contains("EST: 21 mins"));
        // After showing the rider, the confirmation screen starts the tracking screen on its own.
        waitUntil("tracking", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        to(confirm, EDExpressTrackDeliveryActivity.class);
    }

    @Test
    public void cancelledBookingIsRefunded() {
        String id = booked(true);
        // After moving on with 3, the delivery ends without a rider.
        push(EdExpressApi.moveDelivery(Backend.state(), id, 3));
        waitUntil("cancelled", () -> dialogTexts().contains("No rider is available near your pick up point."));
        // The full 3,404.00 is back, which restores 25,000.00.
        assertEquals(new BigDecimal("25000.00"), Backend.state().balance(ADA));
        // The confirmation screen finishes itself after the cancellation.
        waitUntil("closed", confirm::isFinishing);
    }

    @Test
    public void checksBeforeTheEstimateAndTheBooking() {
        EDExpressMainActivity main = openExpress();
        // Sender details are refused with a dialog while no route is set.
        click(main, R.id.edexpress_main_Layout_sender_details);
        assertTrue(dialogTexts().contains("Pick up and Drop off location is required"));
        main = route(main, "allen");
        click(main, R.id.edexpress_main_Layout_sender_details);
        EDExpressSenderDetailsActivity sender = to(main, EDExpressSenderDetailsActivity.class);
        // Submitting the empty form stops on the name field's error.
        click(sender, R.id.edexpress_sender_details_button_submit);
        assertEquals("Full name is required", String.valueOf(((TextView) sender.findViewById(R.id.edexpress_sender_details_edittext_sender_name)).getError()));
        // The back key returns to the main screen, which main() then takes from the sender
        // screen's started intent.
        sender.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        main = sender(main(sender), 0, "Ada Okafor", "8010000001", true);
        click(main, R.id.edexpress_main_Layout_recipient_details);
        EDExpressRecipientDetailsActivity recipient = to(main, EDExpressRecipientDetailsActivity.class);
        click(recipient, R.id.edexpress_recipient_details_button_submit);
        assertEquals("Full name is required", String.valueOf(((TextView) recipient.findViewById(R.id.edexpress_recipient_details_edittext_recipient_name)).getError()));
        recipient.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        // An empty name means same as the sender, so the checkbox is ticked instead of typing.
        EDExpressMainActivity m = recipient(main(recipient), "", "");
        waitUntil("estimate", () -> !text(m, R.id.edexpress_main_textview_total).equals("(Amount)"));
        type(m, R.id.edexpress_main_edittext_promo_code, "XMAS2019"); // expired
        click(m, R.id.edexpress_main_button_apply);
        waitUntil("invalid promo", () -> text(m, R.id.edexpress_main_textview_promo_code_status).equals("Invalid Promo Code"));
        // With the invalid promo still in the field, Book is refused with a dialog before the
        // confirmation screen opens.
        click(m, R.id.edexpress_main_button_book);
        assertTrue(dialogTexts().contains("Invalid Voucher"));
        // A balance below the estimate makes the next booking fail on funds.
        Backend.state().setBalance(ADA, "100.00");
        // Clearing the promo takes the voucher out of the way so the balance check is reached.
        type(m, R.id.edexpress_main_edittext_promo_code, "");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // Book takes one tap a second
        book(m);
        waitUntil("refused", () -> dialogTexts().contains("Insufficient balance."));
        // A refused booking creates no delivery record.
        assertTrue(Backend.state().account(ADA).records("edexpress").isEmpty());
    }
}

/** The booking steps through the app's screens, shared by the EDExpress tests. */
abstract class EdExpressSteps extends AppTestBase {
    /**
     * Mobile number of the signed-in account, also used as the key for balance and record lookups
     * in the backend state.
     */
    static final String ADA = "+2348010000001";

    /**
     * Controller of each activity built by to(), so a screen that finished can be destroyed and
     * every screen can be closed after the test.
     */
    final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    /**
     * Signed-in home screen, set by openExpress(); openExpressAgain() and the Express-log steps
     * need it.
     */
    MainActivity home;
    /**
     * Confirmation screen of the last booking made by booked(), kept for tests that watch its
     * dialogs.
     */
    EDExpressConfirmBookingActivity confirm;

    /**
     * Signs in as ADA and opens EDExpress from the new home screen.
     */
    EDExpressMainActivity openExpress() {
        home = signIn(ADA, "123456");
        return openExpressAgain();
    }

    /**
     * Waits for the home screen to start an activity before to() builds it; calling this before
     * openExpress() leaves home null.
     */
    EDExpressMainActivity openExpressAgain() {
        click(home, R.id.fragment_home_layout_button_edexpress);
        waitUntil("EDExpress", () -> shadowOf(home).peekNextStartedActivity() != null);
        return to(home, EDExpressMainActivity.class);
    }

    /** Job 2: searches the place and picks the first result. */
    EDExpressMainActivity place(EDExpressMainActivity main, boolean pickUp, String query) {
        // The field clicked decides which end of the route the chosen result fills.
        click(main, pickUp ? R.id.edexpress_main_Layout_pickup : R.id.edexpress_main_Layout_dropoff);
        EDExpressSetLocationActivity search = to(main, EDExpressSetLocationActivity.class);
        RecyclerView results = results(search, pickUp ? R.id.edexpress_set_location_edittext_pickup : R.id.edexpress_set_location_edittext_dropoff, query);
        // The row's main layout chooses the place; the same row's save layout would open the save
        // screen instead.
        results.getChildAt(0).findViewById(R.id.child_set_location_layout_main).performClick();
        return main(search);
    }

    /**
     * Waits for the results adapter before typing, so the query reaches a ready list, then waits
     * for at least one row; a query with no results never ends that wait.
     */
    RecyclerView results(EDExpressSetLocationActivity search, int field, String query) {
        RecyclerView results = search.findViewById(R.id.edexpress_set_location_recycleview_results);
        waitUntil("the search box", () -> results.getAdapter() != null);
        type(search, field, query);
        waitUntil("places", () -> results.getChildCount() > 0);
        return results;
    }

    EDExpressMainActivity route(EDExpressMainActivity main, String dropOff) {
        // The pick-up is always Lekki Phase 1; only the drop-off query varies.
        return place(place(main, true, "lekki phase"), false, dropOff);
    }

    /** Job 3: the sender, the parcel type (row index) and the payment method. */
    EDExpressMainActivity sender(EDExpressMainActivity main, int parcel, String name, String mobile, boolean edPay) {
        click(main, R.id.edexpress_main_Layout_sender_details);
        EDExpressSenderDetailsActivity sender = to(main, EDExpressSenderDetailsActivity.class);
        ViewGroup parcels = sender.findViewById(R.id.edexpress_sender_details_layout_parcel_list);
        // Three parcel rows are expected before one is chosen, so a row index above 2 finds no
        // child.
        waitUntil("parcel types", () -> parcels.getChildCount() == 3);
        parcels.getChildAt(parcel).findViewById(R.id.child_parcel_item_layout_main).performClick();
        type(sender, R.id.edexpress_sender_details_edittext_sender_name, name);
        type(sender, R.id.edexpress_sender_details_edittext_sender_mobile_number, mobile);
        // The parcel value is 5000 for every draft.
        type(sender, R.id.edexpress_sender_details_edittext_parcel_value, "5000");
        // True ticks EDPAY, false cash on delivery.
        click(sender, edPay ? R.id.edexpress_sender_details_layout_edcredits : R.id.edexpress_sender_details_layout_cod);
        click(sender, R.id.edexpress_sender_details_button_submit);
        return main(sender);
    }

    /** Job 4: the recipient ("" = same as the sender). */
    EDExpressMainActivity recipient(EDExpressMainActivity main, String name, String mobile) {
        click(main, R.id.edexpress_main_Layout_recipient_details);
        EDExpressRecipientDetailsActivity recipient = to(main, EDExpressRecipientDetailsActivity.class);
        if (name.isEmpty()) {
            click(recipient, R.id.edexpress_recipient_details_layout_checkbox_same_as_sender);
        } else {
            type(recipient, R.id.edexpress_recipient_details_edittext_recipient_name, name);
            type(recipient, R.id.edexpress_recipient_details_edittext_recipient_mobile_number, mobile);
        }
        click(recipient, R.id.edexpress_recipient_details_button_submit);
        return main(recipient);
    }

    /** Jobs 2-5: a full draft from Lekki Phase 1, and its estimate. */
    EDExpressMainActivity ready(EDExpressMainActivity start, String dropOff, int parcel, boolean edPay) {
        EDExpressMainActivity main = recipient(sender(route(start, dropOff), parcel, "Ada Okafor", "8010000001", edPay), "Bola Adeyemi", "8010000002");
        // The total reads (Amount) until the estimate arrives.
        waitUntil("estimate", () -> !text(main, R.id.edexpress_main_textview_total).equals("(Amount)"));
        return main;
    }

    /** Job 6: Book, then Book on the confirmation screen. */
    EDExpressConfirmBookingActivity book(EDExpressMainActivity main) {
        click(main, R.id.edexpress_main_button_book);
        EDExpressConfirmBookingActivity confirm = to(main, EDExpressConfirmBookingActivity.class);
        click(confirm, R.id.edexpress_confirm_booking_button_book);
        // Ends on either outcome: a rider-search dialog for an accepted booking, or dialog text
        // such as a refusal.
        waitUntil("booked", () -> confirm.getDialogRiderSearch() != null || dialogTexts().length() > 0);
        return confirm;
    }

    /** A booking from Lekki Phase 1 to Allen Avenue (Small Box) through the screens; its delivery id. */
    String booked(boolean edPay) {
        // The result is kept in the confirm field so tests can watch its dialogs.
        confirm = book(ready(openExpress(), "allen", 1, edPay));
        // Takes the first edexpress record of ADA, which is the booking just made when the account
        // had no earlier delivery.
        return Backend.state().account(ADA).records("edexpress").get(0).get("id").getAsString();
    }

    EDExpressMainActivity main(Activity from) {
        return to(from, EDExpressMainActivity.class);
    }

    /**
     * The screen that {@code from} started, past the system screens it asked for (location
     * permission, settings); a screen that finished itself is destroyed, as the system would.
     */
    <T extends Activity> T to(Activity from, Class<T> screen) {
        // Polls under the screen's name until a started activity with a component is queued.
        waitUntil(screen.getSimpleName(), () -> {
            // Intents with no component are dropped so they are not taken for the next screen.
            while (shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
            }
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        // setup() runs create, start, resume and visible, so the screen is ready for clicks.
        ActivityController<T> opened = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup();
        // The old screen is destroyed only once it has finished; for an activity not built here,
        // get returns null, which close() ignores.
        if (from.isFinishing()) close(screens.get(from));
        screens.put(opened.get(), opened);
        return opened.get();
    }

    @After
    public void closeScreens() {
        // Runs after every test so no screen built by to() is left alive.
        screens.values().forEach(EdExpressSteps::close);
    }

    static void close(ActivityController<?> screen) {
        // Skips screens already destroyed, so a screen closed by to() is not destroyed again.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
    }

    /**
     * Joins the four fee texts with |, for example 600.00|2,804.00|3,404.00|3,404.00.
     */
    static String fees(EDExpressMainActivity main) {
        return text(main, R.id.edexpress_main_textview_parcel_delivery_fee) + "|" + text(main, R.id.edexpress_main_textview_travel_fee)
            + "|" + text(main, R.id.edexpress_main_textview_subtotal) + "|" + text(main, R.id.edexpress_main_textview_total);
    }
}
