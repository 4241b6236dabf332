/*
 * Covers what follows a booking: the tracking screen, the Express list on the home screen's
 * Activity tab, and the details screen with its rating and issue report. Each test books through
 * the shared steps, moves the delivery on in the backend, then checks the screens and the stored
 * delivery record. Some changes are passed to push and watched on an open screen. Others are made
 * straight in the backend state and only show once the app loads them again, on resume or through
 * expressLog().
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.ixbedex.ed2eapp.view.activity.main.home.edexpress.*;
import com.ixbedex.ed2eapp.view.fragment.main.activity.ExpressActivityFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.EdExpressApi;

/** EDExpress after booking: live tracking, the Express log, delivery details and rating, reporting an issue. */
public class EdExpressTrackTest extends EdExpressSteps {

    @Test
    public void trackTheRiderThenRateOnDelivery() {
        // False books with cash on delivery.
        String id = booked(false);
        push(EdExpressApi.moveDelivery(Backend.state(), id, 2));
        // The confirmation screen starts tracking once the rider is found.
        EDExpressTrackDeliveryActivity track = to(confirm, EDExpressTrackDeliveryActivity.class);
        waitUntil("rider", () -> text(track, R.id.edexpress_track_delivery_textview_rider_name).equals("Tunde Bakare"));
        // After moving on with 4, the bottom sheet shows a 10-minute ETA to the pick-up.
        push(EdExpressApi.moveDelivery(Backend.state(), id, 4));
        waitUntil("rider's ETA", () -> text(track, R.id.bottom_sheet_map_tracking_edexpress_textview_holder).equals("Rider will pick up parcel in 10 mins"));
        // After moving on with 7, the ETA switches to the drop-off.
        push(EdExpressApi.moveDelivery(Backend.state(), id, 7));
        waitUntil("ETA to the drop-off", () -> text(track, R.id.bottom_sheet_map_tracking_edexpress_textview_holder).equals("Rider will deliver parcel in 26 mins"));
        click(track, R.id.edexpress_track_delivery_button_need_help);
        // The first help option opens the contact-us screen, whose web view loads the contact
        // page.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edexpress_need_help_button_1).performClick();
        EDExpressContactUsActivity contact = to(track, EDExpressContactUsActivity.class);
        assertEquals("https://company.example/contact-us", shadowOf((WebView) contact.findViewById(R.id.edexpress_contact_us_webview)).getLastLoadedUrl());

        // After moving on with 9, the parcel is delivered and the rating dialog opens over the
        // tracking screen.
        push(EdExpressApi.moveDelivery(Backend.state(), id, 9));
        waitUntil("rate the rider", () -> dialogTexts().contains("Parcel Delivered"));
        Dialog rate = ShadowDialog.getLatestDialog();
        ((SimpleRatingBar) rate.findViewById(R.id.dialog_edexpress_rate_rider_simpleratingbar)).setRating(4);
        ((TextView) rate.findViewById(R.id.dialog_edexpress_rate_rider_edittext_review)).setText("Fast and careful");
        // Submitting the review leads on to the delivery details screen.
        rate.findViewById(R.id.dialog_edexpress_rate_rider_button_1).performClick();
        to(track, EDExpressDeliveryHistoryActivity.class);
        JsonObject delivery = Backend.state().account(ADA).records("edexpress").get(0);
        // The review is stored on the delivery, with the rating as a string with one decimal
        // place.
        assertEquals("{\"rating\":\"4.0\",\"review\":\"Fast and careful\",\"review_type\":\"RIDER\"}", delivery.get("review").toString());
        assertEquals("4.3", Backend.state().seed.getAsJsonObject("edexpress").getAsJsonArray("riders").get(0).getAsJsonObject().get("ed_express_rating").getAsString());
    }

    @Test
    public void expressLogRoutesByStatus() {
        String id = booked(false);
        // The booking shows as Pending while no rider has been found.
        RecyclerView rows = expressLog();
        waitUntil("the delivery", () -> texts(rows).contains("Booking ID - " + id) && texts(rows).contains("Pending"));
        // Viewing a pending delivery opens the rider-search dialog on the home screen rather than
        // a new screen.
        rows.getChildAt(0).findViewById(R.id.child_log_express_button_view).performClick();
        waitUntil("searching", () -> home.getDialogRiderSearch() != null && home.getDialogRiderSearch().isShowing());
        // The change is made in the state only and not passed to push.
        EdExpressApi.moveDelivery(Backend.state(), id, 2);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home); // back on the home screen: the pending delivery is looked up again
        waitUntil("rider found", () -> dialogTexts().contains("Tunde Bakare") && dialogTexts().contains("EST: 21 mins"));
        // Once the rider is found, the home screen starts tracking.
        to(home, EDExpressTrackDeliveryActivity.class);

        EdExpressApi.moveDelivery(Backend.state(), id, 9);
        // The list is loaded again so the delivered status shows.
        RecyclerView again = expressLog();
        waitUntil("delivered", () -> texts(again).contains("Delivered"));
        again.getChildAt(0).findViewById(R.id.child_log_express_button_view).performClick();
        // A delivered row opens the details screen instead.
        to(home, EDExpressDeliveryHistoryActivity.class);
    }

    @Test
    public void deliveryDetailsAndRating() {
        EDExpressDeliveryHistoryActivity details = delivered();
        String shown = texts(details.getWindow().getDecorView());
        // The page text is the failure message; 3,404.00 is the Small Box total from Lekki Phase 1
        // to Allen Avenue.
        assertTrue(shown, shown.contains("Delivered") && shown.contains("Tunde Bakare") && shown.contains("Small Box") && shown.contains("3,404.00"));
        click(details, R.id.edexpress_delivery_history_button_rate_rider);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((SimpleRatingBar) rate.findViewById(R.id.dialog_edexpress_rate_rider_simpleratingbar)).setRating(5);
        rate.findViewById(R.id.dialog_edexpress_rate_rider_button_1).performClick();
        // Waits for a new dialog, the submitted notice, to replace the rating dialog.
        waitUntil("submitted", () -> ShadowDialog.getLatestDialog() != rate && dialogTexts().length() > 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edexpress_rate_rider_submitted_button_back).performClick();
        RatingBar stars = details.findViewById(R.id.edexpress_delivery_history_ratingbar_rating);
        // A rated delivery hides the rate button.
        waitUntil("rated", () -> !details.findViewById(R.id.edexpress_delivery_history_button_rate_rider).isShown());
        assertEquals(5f, stars.getRating(), 0f);
        // Five stars are stored as 5.0.
        assertEquals("5.0", Backend.state().account(ADA).records("edexpress").get(0).getAsJsonObject("review").get("rating").getAsString());
    }

    @Test
    public void reportAnIssue() {
        EDExpressDeliveryHistoryActivity details = delivered();
        click(details, R.id.edexpress_delivery_history_button_report_issue);
        EDExpressReportIssueActivity report = to(details, EDExpressReportIssueActivity.class);
        // The reason contains ||, which the stored description shows as | |.
        type(report, R.id.edexpress_report_issues_edittext_other_reason, "The box was crushed || lid torn");
        click(report, R.id.edexpress_report_issue_button_submit);
        waitUntil("submitted", () -> dialogTexts().contains("Report Submitted"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_confirm).performClick();
        EDExpressDeliveryHistoryActivity back = to(report, EDExpressDeliveryHistoryActivity.class);
        // The report-submitted note replaces the report button.
        waitUntil("reported", () -> back.findViewById(R.id.edexpress_delivery_history_textview_report_submitted).isShown());
        assertFalse(back.findViewById(R.id.edexpress_delivery_history_button_report_issue).isShown());
        assertEquals("The box was crushed | | lid torn", Backend.state().account(ADA).records("edexpress").get(0)
            .getAsJsonObject("dispute").get("description").getAsString());
    }

    @Test
    public void ratingNeedsStarsAndAReportNeedsAReason() {
        EDExpressDeliveryHistoryActivity details = delivered();
        click(details, R.id.edexpress_delivery_history_button_rate_rider);
        // Submitting with no stars is caught by the dialog's own check.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edexpress_rate_rider_button_1).performClick();
        waitUntil("no stars", () -> dialogTexts().contains("Please rate your rider from 1 to 5 stars."));
        click(details, R.id.edexpress_delivery_history_button_report_issue);
        EDExpressReportIssueActivity report = to(details, EDExpressReportIssueActivity.class);
        click(report, R.id.edexpress_report_issue_button_submit);
        assertEquals("Please give a reason", String.valueOf(((TextView) report.findViewById(R.id.edexpress_report_issues_edittext_other_reason)).getError()));
        JsonObject delivery = Backend.state().account(ADA).records("edexpress").get(0);
        // Neither failed attempt stored a review or a dispute.
        assertFalse(delivery.has("review") || delivery.has("dispute"));
    }

    /** A delivered booking's details, opened from the Express log. */
    EDExpressDeliveryHistoryActivity delivered() {
        String id = booked(false);
        // Moved on with 2 and then 9 without push; the log loaded below reads the delivered state.
        EdExpressApi.moveDelivery(Backend.state(), id, 2);
        EdExpressApi.moveDelivery(Backend.state(), id, 9);
        RecyclerView rows = expressLog();
        waitUntil("delivered", () -> texts(rows).contains("Delivered"));
        rows.getChildAt(0).findViewById(R.id.child_log_express_button_view).performClick();
        EDExpressDeliveryHistoryActivity details = to(home, EDExpressDeliveryHistoryActivity.class);
        // Waits for this booking's details to load before checking the rate button.
        waitUntil("details", () -> text(details, R.id.edexpress_delivery_history_textview_booking_id).equals("Booking ID - " + id));
        waitUntil("not rated yet", () -> details.findViewById(R.id.edexpress_delivery_history_button_rate_rider).isShown());
        return details;
    }

    /** The Activity tab's Express list. */
    RecyclerView expressLog() {
        ((BottomNavigationView) home.findViewById(R.id.main_bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_activity);
        // Idling the main looper runs the pending fragment change so the Activity tab exists
        // before its tabs are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) home.findViewById(R.id.fragment_activity_tablayout_view)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Only added fragments are searched for children, as asking a fragment that is not
            // added for its child manager can throw.
            for (Fragment child : f.isAdded() ? f.getChildFragmentManager().getFragments() : java.util.Collections.<Fragment>emptyList()) {
                if (child instanceof ExpressActivityFragment && child.getView() != null) {
                    ((ExpressActivityFragment) child).setUserVisibleHint(true); // reloads the list
                    return child.requireView().findViewById(R.id.fragment_activity_logs_recyclerview);
                }
            }
        }
        // Reached when no Express fragment with a view is found, which fails the test.
        throw new AssertionError("no Express log");
    }
}
