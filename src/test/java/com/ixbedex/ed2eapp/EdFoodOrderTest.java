/*
 * Drives the app after an order is placed. Each test builds a cash-on-delivery order through
 * EdFoodTest's shared steps. It then pushes status changes made by EdFoodApi.moveOrder on the
 * Backend state into the app. Finally it checks the tracking map, the Food log, the details
 * screen, the rating dialog and the report screens against the order record the backend holds. The
 * delivered and moved steps chain placing the order, finding the Food log, pushing a status and
 * tapping the matching row, so a test starts with the details screen open. foodLog reads
 * EdFoodTest.main, so an order or sign-in must come before it.
 */
package com.ixbedex.ed2eapp;

import static com.ixbedex.ed2eapp.EdFoodTest.ADA;
import static com.ixbedex.ed2eapp.EdFoodTest.order;
import static com.ixbedex.ed2eapp.EdFoodTest.orders;
import static com.ixbedex.ed2eapp.EdFoodTest.press;
import static com.ixbedex.ed2eapp.EdFoodTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.ixbedex.ed2eapp.view.activity.main.MapActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodLogDetailsAcivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodOrderSuccessActivity;
import com.ixbedex.ed2eapp.view.activity.report.ReportActivity;
import com.ixbedex.ed2eapp.view.activity.report.ReportSelectionActivity;
import com.ixbedex.ed2eapp.view.fragment.main.activity.FoodActivityFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.EdFoodApi;

/** EDFood after the order: tracking, the Food log and details, ratings, reports. */
@Config(qualifiers = "w411dp-h891dp")
public class EdFoodOrderTest extends AppTestBase {

    @Test
    public void trackFromTheSuccessScreenFollowsTheOrder() {
        // The order id is read from the first order record of the account; each test expects the
        // order it just placed to be that record.
        EDFoodOrderSuccessActivity success = order(ADA, "123456");
        String id = orders(ADA).get(0).get("booked_id").getAsString();
        click(success, R.id.edfood_order_success_button_track_order);
        MapActivity map = next(success, MapActivity.class);
        assertEquals(id, text(map, R.id.activity_map_textview_booked_id));
        // Waiting for the total, the same 4412.50 the success screen shows for this basket, means
        // the order details have loaded before status and rider are checked.
        waitUntil("details", () -> text(map, R.id.activity_map_textview_total).equals("4412.50"));
        assertEquals("Pending", text(map, R.id.activity_map_textview_status));
        assertTrue(map.findViewById(R.id.activity_map_textview_no_rider).isShown());

        // After status 3 the backend record carries a rider object, and the map must replace its
        // no-rider text with that rider.
        push(EdFoodApi.moveOrder(Backend.state(), id, 3));
        JsonObject rider = orders(ADA).get(0).getAsJsonObject("rider");
        // Expected text is "first last - plate", built from the record so it holds whichever rider
        // was assigned.
        String shown = rider.get("first_name").getAsString() + " " + rider.get("last_name").getAsString() + " - " + rider.get("plate_no").getAsString();
        waitUntil("the rider", () -> map.findViewById(R.id.activity_map_textview_rider).isShown());
        assertEquals(shown, text(map, R.id.activity_map_textview_rider));
        assertFalse(map.findViewById(R.id.activity_map_textview_no_rider).isShown());

        foodLog();
        // In the log, the row still reads "Pending - EDFOOD" at status 3, even though the map
        // already shows a rider.
        tap(EdFoodTest.main, "Pending - EDFOOD", R.id.child_log_food_button_view);
        MapActivity fromLog = next(EdFoodTest.main, MapActivity.class);
        assertEquals(id, text(fromLog, R.id.activity_map_textview_booked_id));
        // A second map, opened from the log, must load the same rider as the first.
        waitUntil("the rider", () -> text(fromLog, R.id.activity_map_textview_rider).equals(shown));

        push(EdFoodApi.moveOrder(Backend.state(), id, 6));
        // The check runs on the first map, not the one opened from the log, so the pushed status
        // reaches a screen that is already open.
        waitUntil("delivered", () -> text(map, R.id.activity_map_textview_status).equals("Delivered"));
    }

    @Test
    public void deliveredOrderRefreshesTheFoodLogAndShowsItsDetails() {
        EDFoodLogDetailsAcivity details = delivered();
        String id = orders(ADA).get(0).get("booked_id").getAsString();
        // Either name is accepted, so the check holds for whichever of the two riders the backend
        // assigned.
        waitUntil("details", () -> text(details, R.id.edfood_log_details_textview_plate_rider_name).equals("Musa Bello")
            || text(details, R.id.edfood_log_details_textview_plate_rider_name).equals("Emeka Obi"));
        String shown = texts(details.getWindow().getDecorView());
        // Every text on the screen is joined, so one check covers header, restaurant, item and
        // totals. No "Note:" line may appear because order() adds the item with null notes.
        assertTrue(shown, shown.contains("ORDER # " + id) && shown.contains("Delivered - ") && shown.contains("Mama Put Kitchen")
            && shown.contains("Jollof Rice") && shown.contains("w/ Chicken") && shown.contains("600.00") && shown.contains("4412.50")
            && !shown.contains("Note:"));
        assertEquals("N/A", text(details, R.id.edfood_log_details_textview_rider_note));
        // order() checks out with wallet false, the cash-on-delivery option, and this label must
        // match it.
        assertEquals("Cash on Delivery / POS", text(details, R.id.edfood_log_details_textview_payment_type));
    }

    @Test
    public void rateTheRiderThenTheStarsShow() {
        EDFoodLogDetailsAcivity details = delivered();
        // The rider's stars stay hidden until a rating exists.
        waitUntil("not rated yet", () -> !details.findViewById(R.id.edfood_log_details_ratingBar_rider).isShown());
        press(details, R.id.edfood_log_details_button_rate_rider);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((SimpleRatingBar) rate.findViewById(R.id.dialog_rating_review_ratingbar)).setRating(4);
        rate.findViewById(R.id.dialog_rating_review_button_submit).performClick();
        waitUntil("submitted", () -> dialogTexts().contains("Thank you for your rating"));
        JsonObject order = orders(ADA).get(0);
        // The backend keeps the 4-star rating as the string "4.0".
        assertEquals("4.0", order.get("rider_rating").getAsString());

        tap(EdFoodTest.main, "Delivered - EDFOOD", R.id.child_log_food_button_view);
        EDFoodLogDetailsAcivity again = next(EdFoodTest.main, EDFoodLogDetailsAcivity.class);
        RatingBar stars = again.findViewById(R.id.edfood_log_details_ratingBar_rider);
        // The stars replace the rate button, while the merchant, still unrated, keeps its button.
        waitUntil("the rider's stars", () -> stars.isShown() && stars.getRating() == 4f);
        assertFalse(again.findViewById(R.id.edfood_log_details_button_rate_rider).isShown());
        waitUntil("the merchant not rated yet", () -> again.findViewById(R.id.edfood_log_details_button_rate_merchant).isShown());
    }

    @Test
    public void reportTheRider() {
        EDFoodLogDetailsAcivity details = delivered();
        // A non-empty plate number shows the details have loaded before the report button is
        // pressed.
        waitUntil("details", () -> !text(details, R.id.edfood_log_details_textview_plate_no).isEmpty());
        press(details, R.id.edfood_log_details_button_report_issue);
        ReportSelectionActivity selection = next(details, ReportSelectionActivity.class);
        // The report-rider button appears only while the rider has not been reported.
        waitUntil("not reported yet", () -> selection.findViewById(R.id.edfood_report_selection_button_report_rider).isShown());
        click(selection, R.id.edfood_report_selection_button_report_rider);
        ReportActivity report = next(selection, ReportActivity.class);
        type(report, R.id.edfood_report_editText_report, "The rider asked for a tip before handing over the food.");
        click(report, R.id.edfood_report_button_report_issue);
        waitUntil("submitted", () -> dialogTexts().contains("Report Submitted"));
        assertTrue(orders(ADA).get(0).has("rider_dispute"));
        // Confirming the "Report Submitted" dialog is what finishes the report screen.
        EdFoodTest.confirm();
        assertTrue(report.isFinishing());

        // Pausing and resuming the selection screen acts as returning to it, so it reloads and
        // shows the rider as reported, while the merchant can still be reported.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(selection);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(selection);
        waitUntil("reported", () -> selection.findViewById(R.id.edfood_report_selection_textview_report_submitted_rider).isShown());
        assertFalse(selection.findViewById(R.id.edfood_report_selection_button_report_rider).isShown());
        assertTrue(selection.findViewById(R.id.edfood_report_selection_button_report_merchant).isShown());
    }

    @Test
    public void aRatingWithoutStarsAndAnEmptyReportAreRefused() {
        EDFoodLogDetailsAcivity details = delivered();
        waitUntil("not rated yet", () -> !details.findViewById(R.id.edfood_log_details_ratingBar_merchant).isShown());
        press(details, R.id.edfood_log_details_button_rate_merchant);
        // Submit is clicked without any stars being set.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_review_button_submit).performClick();
        waitUntil("no stars", () -> dialogTexts().contains("Please rate from 1 to 5 stars."));
        // No restaurant_rating appears on the record after the refused rating.
        assertFalse(orders(ADA).get(0).has("restaurant_rating"));

        press(details, R.id.edfood_log_details_button_report_issue);
        ReportSelectionActivity selection = next(details, ReportSelectionActivity.class);
        waitUntil("not reported yet", () -> selection.findViewById(R.id.edfood_report_selection_button_report_merchant).isShown());
        click(selection, R.id.edfood_report_selection_button_report_merchant);
        ReportActivity report = next(selection, ReportActivity.class);
        // Text of spaces only must be refused as if it were empty.
        type(report, R.id.edfood_report_editText_report, "   ");
        click(report, R.id.edfood_report_button_report_issue);
        // The refusal is checked right after the click, with no wait.
        assertTrue(dialogTexts(), dialogTexts().contains("Please enter a valid value."));
        assertFalse(orders(ADA).get(0).has("restaurant_dispute"));
    }

    @Test
    public void aCancelledOrderOffersNoRating() {
        // Status 10 shows in the log as "Cancelled - EDFOOD".
        EDFoodLogDetailsAcivity details = moved(10, "Cancelled - EDFOOD");
        waitUntil("details", () -> text(details, R.id.edfood_log_details_textview_status_date).startsWith("Cancelled - "));
        assertFalse(details.findViewById(R.id.edfood_log_details_button_rate_rider).isShown());
        assertFalse(details.findViewById(R.id.edfood_log_details_button_rate_merchant).isShown());
    }

    // ---- steps

    /**
     * An order placed through the app, moved to delivered by the stand-in, whose push reaches the
     * app as the push host would deliver it: the Food log refreshes, and its row opens the details.
     */
    static EDFoodLogDetailsAcivity delivered() {
        // Status 6 and the row label that a delivered order shows in the Food log.
        return moved(6, "Delivered - EDFOOD");
    }

    /**
     * The row label must be the one the log shows for the given status; otherwise the wait for it
     * never ends.
     */
    static EDFoodLogDetailsAcivity moved(int status, String row) {
        order(ADA, "123456");
        RecyclerView log = foodLog();
        // Waiting for the Pending row before pushing shows the log had loaded, so the later wait
        // sees the refresh caused by the push.
        waitUntil("pending", () -> texts(log).contains("Pending - EDFOOD"));
        String id = orders(ADA).get(0).get("booked_id").getAsString();
        push(EdFoodApi.moveOrder(Backend.state(), id, status));
        waitUntil(row, () -> texts(log).contains(row));
        tap(EdFoodTest.main, row, R.id.child_log_food_button_view);
        return next(EdFoodTest.main, EDFoodLogDetailsAcivity.class);
    }

    /** The Activity tab's Food list of the home screen. */
    static RecyclerView foodLog() {
        // main is the home screen kept by EdFoodTest.home during the last sign-in.
        MainActivity main = EdFoodTest.main;
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_activity);
        // The looper is idled after each selection so the fragment transactions run before the
        // next lookup.
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) main.findViewById(R.id.fragment_activity_tablayout_view)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The search covers the child fragments of each added top-level fragment and takes the
        // first FoodActivityFragment whose view exists.
        for (Fragment page : EdFoodTest.main.getSupportFragmentManager().getFragments()) {
            if (!page.isAdded()) continue;
            for (Fragment child : page.getChildFragmentManager().getFragments()) {
                if (child instanceof FoodActivityFragment && child.getView() != null) {
                    return child.requireView().findViewById(R.id.fragment_activity_logs_recyclerview);
                }
            }
        }
        // Reached when no FoodActivityFragment with a view was created after the tab switches.
        throw new AssertionError("no Food log");
    }
}
