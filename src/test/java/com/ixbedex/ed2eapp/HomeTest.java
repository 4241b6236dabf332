/*
 * Runs Robolectric tests of the signed-in home and its tabs: balance masking, the service tiles,
 * KYC gating, refusal reasons, announcements, the activity log's date ranges, profile rows,
 * sign-out, and closing the app on back. Tests steer the server by changing Backend.state() before
 * or during a test. opens() taps a view and returns the simple class name of the screen it
 * started, and row() waits until a list position has a bound view.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.ixbedex.ed2eapp.adapter.ViewPagerAdapter;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;
import com.ixbedex.ed2eapp.view.activity.announcements.AnnouncementsActivity;
import com.ixbedex.ed2eapp.view.activity.announcements.AnnouncementsDetailsActivity;
import com.ixbedex.ed2eapp.view.activity.splash.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class HomeTest extends AppTestBase {

    /**
     * The verified account; the second account used below, with PIN 654321, is unverified, and its
     * KYC level is asserted to be 0.
     */
    private static final String ADA = "+2348010000001";

    /** Taps a view and returns the simple name of the screen that the activity started. */
    private static String opens(Activity screen, View view) {
        view.performClick();
        // The main looper is idled on each poll, so work posted by the tap can run before the
        // started activity is checked.
        waitUntil("a screen from the tap", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        // getNextStartedActivity consumes the intent, so a later call sees only the screen started
        // after it; "com.x.TopUpActivity" yields "TopUpActivity".
        Intent intent = shadowOf(screen).getNextStartedActivity();
        String name = intent.getComponent().getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String opens(Activity screen, int id) {
        return opens(screen, screen.findViewById(id));
    }

    /**
     * Acts on the most recently shown dialog only.
     */
    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity screen, int list, int position) {
        RecyclerView rv = screen.findViewById(list);
        // The view holder is null until the row has been bound, so the test waits for it.
        waitUntil("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the Profile tab and waits for the name and the KYC badge (level 1). */
    private static void profile(MainActivity home) {
        // The KYC badge is checked by the drawable resource it was created from, which must be
        // ic_kyc_level_1.
        click(home, R.id.bottom_navigation_item_profile);
        waitUntil("name", () -> texts(home.findViewById(R.id.fragment_profile_textview_name)).contains("Ada Okafor"));
        ImageView badge = home.findViewById(R.id.fragment_profile_imageview_kyc_level);
        waitUntil("badge", () -> badge.getDrawable() != null
                && shadowOf(badge.getDrawable()).getCreatedFromResId() == R.drawable.ic_kyc_level_1);
    }

    @Test
    public void homeShowsTheBalanceAndTheEyeHidesIt() {
        MainActivity home = signIn(ADA, "123456");
        // The home shows the balance formatted as NGN 25,000.00, while the backend holds 25000.00.
        waitUntil("balance", () -> texts(home.findViewById(R.id.fragment_home_textview_credits)).contains("NGN 25,000.00"));
        click(home, R.id.fragment_home_imageview_eye);
        assertEquals(View.GONE, home.findViewById(R.id.fragment_home_textview_credits).getVisibility());
        // The first eye tap hides the amount and shows six stars; the second tap brings the amount
        // back, and the backend balance is unchanged.
        assertEquals("******\n", texts(home.findViewById(R.id.fragment_home_textview_stars)));
        click(home, R.id.fragment_home_imageview_eye);
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_home_textview_credits).getVisibility());
        assertEquals("25000.00", Backend.state().balance(ADA).toPlainString());
    }

    @Test
    public void eachAvailableTileOpensItsScreen() {
        MainActivity home = signIn(ADA, "123456");
        // Each call consumes its own started intent, so every assertion checks only the screen its
        // own tile opened.
        assertEquals("EDPayActivity", opens(home, R.id.fragment_home_button_pay));
        assertEquals("TopUpActivity", opens(home, R.id.fragment_home_button_top_up));
        assertEquals("TransferMainActivity", opens(home, R.id.fragment_home_button_transfer));
        assertEquals("EDFoodMerchantsActivity", opens(home, R.id.fragment_home_layout_button_edfood));
        assertEquals("EDExpressMainActivity", opens(home, R.id.fragment_home_layout_button_edexpress));
        assertEquals("EDBillMainActivity", opens(home, R.id.fragment_home_layout_button_edbill));
        assertEquals("ShakeRewardsLogsActivity", opens(home, R.id.fragment_home_button_reward));
    }

    @Test
    public void unverifiedAccountIsToldToGetVerifiedForTopUpAndTransfer() {
        MainActivity home = signIn("+2348010000002", "654321");
        click(home, R.id.fragment_home_button_top_up);
        waitUntil("get-verified dialog", () -> dialogTexts().contains("TOP-UP"));
        assertTrue(dialogTexts().contains("Top-up feature is now only available for users with verified account."));
        // Button 1 leaves the top-up dialog; after it, the transfer tile raises its own dialog,
        // whose button 2 opens KYC.
        clickInDialog(R.id.dialog_kyc_get_verified_textview_button_1);
        click(home, R.id.fragment_home_button_transfer);
        waitUntil("get-verified dialog", () -> dialogTexts().contains("TRANSFER"));
        assertEquals("KYCMainActivity", opens(home, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_kyc_get_verified_textview_button_2)));
        assertEquals(0, Backend.state().account("+2348010000002").kycLevel);
    }

    @Test
    public void refusedServicesShowTheirReasons() {
        MainActivity home = signIn(ADA, "123456");
        // Disables EDBILL with a message and a title; the refusal dialog must show both.
        Backend.state().setService("EDBILL", false, "Bills are paused for maintenance.", "Service not Available");
        click(home, R.id.fragment_home_layout_button_edbill);
        waitUntil("reason", () -> dialogTexts().contains("Bills are paused for maintenance."));
        assertTrue(dialogTexts().contains("Service not Available"));
        // A top-up status code of "0" must yield the Temporarily Unavailable dialog.
        Backend.state().topUpStatusCode = "0";
        click(home, R.id.fragment_home_button_top_up);
        waitUntil("top-up unavailable", () -> dialogTexts().contains("Temporarily Unavailable"));
        // With the backend stopped, the pay tile must report a connection error.
        Backend.stop();
        click(home, R.id.fragment_home_button_pay);
        waitUntil("ED118", () -> dialogTexts().contains("Connection Error"));
        assertTrue(dialogTexts().contains("Please check your internet connection and try again."));
        // None of the refused taps started a screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void announcementsShowOnHomeInTheListAndInDetail() {
        MainActivity home = signIn(ADA, "123456");
        waitUntil("carousel", () -> texts(home.findViewById(R.id.fragment_home_recyclerView_announcements)).contains("EDFood now delivers"));
        View cell = row(home, R.id.fragment_home_recyclerView_announcements, 0);
        assertEquals("AnnouncementsDetailsActivity", opens(home, cell.findViewById(R.id.child_announcement_inearLayout_container)));

        click(home, R.id.fragment_home_textView_see_all);
        AnnouncementsActivity list = next(home, AnnouncementsActivity.class);
        waitUntil("list", () -> texts(list.findViewById(R.id.announcement_list_home_recyclerview)).contains("Pay with EDPay"));
        row(list, R.id.announcement_list_home_recyclerview, 0).findViewById(R.id.child_announcement_inearLayout_container).performClick();
        AnnouncementsDetailsActivity details = next(list, AnnouncementsDetailsActivity.class);
        String shown = texts(details.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Pay with EDPay, shake for cashback") && shown.contains("2024-01-15")
                && shown.contains("Scan a merchant's QR code"));
        // The image extra is the backend's base URL plus the announcement's media path.
        assertEquals(Backend.baseUrl() + "/media/announcement-1.png", details.getIntent().getStringExtra("announcement_image"));

        Backend.state().clearAnnouncements();
        // Leaving the home tab and coming back reloads it, so the cleared list now shows the
        // no-announcements message.
        click(home, R.id.bottom_navigation_item_activity);
        click(home, R.id.bottom_navigation_item_home);
        waitUntil("no announcements", () -> home.findViewById(R.id.fragment_home_textView_message).getVisibility() == View.VISIBLE);
    }

    @Test
    public void activityTabsLoadTheirRangesAndPickDates() {
        // Seeds a transfer dated 40 days back, in yyyy-MM-dd HH:mm:ss, which falls outside every
        // tab's default range.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DATE, -40);
        JsonObject log = new JsonObject();
        log.addProperty("description", "Sent to Bola");
        log.addProperty("amount", "500.00");
        log.addProperty("transaction_no", "TR-OLD-1");
        log.addProperty("created_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(old.getTime()));
        Backend.state().account(ADA).records("transfer").add(log);

        MainActivity home = signIn(ADA, "123456");
        click(home, R.id.bottom_navigation_item_activity);
        TabLayout tabs = home.findViewById(R.id.fragment_activity_tablayout_view);
        ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) home.findViewById(R.id.fragment_activity_view_pager)).getAdapter();
        assertEquals(6, tabs.getTabCount());
        // All six tabs must show their empty state, proving the default ranges leave out the
        // 40-day-old transfer.
        for (int i = 0; i < 6; i++) {
            tabs.getTabAt(i).select();
            View page = pages.getItem(i).requireView();
            waitUntil("empty state of tab " + i, () -> page.findViewById(R.id.fragment_activity_logs_layout_no_data).getVisibility() == View.VISIBLE);
        }
        // Tab index 4 is the transfer log, whose default end date is today in dd/MM/yyyy.
        View transfers = pages.getItem(4).requireView();
        SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        assertEquals(shown.format(Calendar.getInstance().getTime()), texts(transfers.findViewById(R.id.fragment_activity_logs_button_date_to)).trim());

        transfers.findViewById(R.id.fragment_activity_logs_button_date_from).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Moves the start date 5 days further back, to 45 days ago, which puts the seeded transfer
        // inside the range.
        old.add(Calendar.DATE, -5);
        // DatePickerDialog takes a zero-based month, the same as Calendar.MONTH, so the value
        // passes straight through.
        picker.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the older transfer", () -> texts(transfers).contains("TR-OLD-1"));
        assertEquals(shown.format(old.getTime()), texts(transfers.findViewById(R.id.fragment_activity_logs_button_date_from)).trim());
    }

    @Test
    public void profileShowsNameAndBadgeAndOpensItsRows() {
        MainActivity home = signIn(ADA, "123456");
        profile(home);
        // Profile rows 0 to 2 open screens; row 3 is the sign-out used in the next test.
        assertEquals("MyAccountActivity", opens(home, row(home, R.id.fragment_profile_recyclerview_list, 0)));
        assertEquals("ReferralsActivity", opens(home, row(home, R.id.fragment_profile_recyclerview_list, 1)));
        assertEquals("HelpActivity", opens(home, row(home, R.id.fragment_profile_recyclerview_list, 2)));
        assertEquals("KYCMainActivity", opens(home, R.id.fragment_profile_button_kyc));
    }

    @Test
    public void signOutEndsTheSession() {
        MainActivity home = signIn(ADA, "123456");
        profile(home);
        row(home, R.id.fragment_profile_recyclerview_list, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("Are you sure you want to logout?"));
        // Confirming sign-out opens Login1Activity, clears the server token, leaves api_token as
        // an empty string rather than removing it, and finishes the home screen.
        assertEquals("Login1Activity", opens(home, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_confirm)));
        assertNull(Backend.state().account(ADA).apiToken);
        assertEquals("", prefs().getString("api_token", null));
        assertTrue(home.isFinishing());
        // A fresh splash screen now goes to the login-or-register screen.
        next(launch(SplashActivity.class), LoginOrRegAcivity.class);
    }

    @Test
    public void backOnHomeOffersToCloseTheApp() {
        MainActivity again = signIn(ADA, "123456");
        // Both onBackPressed and a hardware back press (key down, then key up) must show the close
        // prompt without finishing; only the confirm button finishes the screen.
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("Do you want to close the app?"));
        assertFalse(again.isFinishing());
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("Do you want to close the app?"));
        clickInDialog(R.id.dialog_main_textView_confirm);
        assertTrue(again.isFinishing());
    }
}
