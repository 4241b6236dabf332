/*
 * Drives the bill-payment feature: home tile, category and biller lists, the generated pay form,
 * confirmation, PIN payment, receipt, shake reward, bill log and push notification. Screens are
 * compared against the backend's records and balances. openBills, form and confirm chain next and
 * waitUntil to reach each screen, and row finds a list row by its text so that fill, choose and
 * tapRow can act on it. settle and press move the main looper's clock, because selection listeners
 * fire during layout and buttons accept one click a second. EdBillApi.setOnline takes a biller
 * offline to create a pending bill.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.ixbedex.ed2eapp.adapter.ViewPagerAdapter;
import com.ixbedex.ed2eapp.firebase.MyFirebaseMessagingService;
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillBillerListActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillConfirmationActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillLogDetailsActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillMainActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillPayBillActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillSuccessActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayShakeReward;
import com.ixbedex.ed2eapp.view.activity.notification.NotificationActivity;
import com.ixbedex.ed2eapp.view.fragment.main.activity.BillActivityFragment;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import backend.Backend;
import backend.EdBillApi;

/** A tall screen, so that each form shows all its rows. */
@Config(qualifiers = "h1000dp")
public class EdBillTest extends AppTestBase {
    /**
     * A seeded account's mobile, used both to sign in and to look up balance and records.
     */
    private static final String ADA = "+2348010000001";

    @Test
    public void introShowsOnFirstOpenUntilDontShowAgain() {
        MainActivity home = signIn(ADA, "123456");
        EDBillMainActivity bills = openBills(home);
        // A handle to the intro is kept, because later dialogs replace what getLatestDialog
        // returns.
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("Introducing ED-BILLS"));
        // From the intro page the second button moves to the features page. With don't-show
        // ticked, pressing it again closes the dialog and stores the choice, so the second open
        // below shows no intro.
        tap(intro, R.id.dialog_edexpress_onboarding_textview_button_2);
        assertTrue(dialogTexts().contains("Features"));
        tap(intro, R.id.dialog_edexpress_onboarding_layout_checkbox_dont_show);
        tap(intro, R.id.dialog_edexpress_onboarding_textview_button_2);
        assertFalse(intro.isShowing());
        waitUntil("categories", () -> row(bills, R.id.edbill_main_recyclerview, "Cable TV") != null);
        assertFalse(bills.findViewById(R.id.edbill_main_toolbar_LinearLayout_right).isShown());
        // Opening the bills screen a second time checks that the stored choice holds and that the
        // categories still load.
        EDBillMainActivity again = openBills(home);
        waitUntil("categories", () -> row(again, R.id.edbill_main_recyclerview, "E-PIN") != null);
        assertFalse(dialogTexts().contains("Introducing"));
    }

    @Test
    public void categoryThenBillerFoundBySearchOpensItsForm() {
        EDBillMainActivity bills = openBills(signIn(ADA, "123456"));
        skipIntro();
        tapRow(bills, R.id.edbill_main_recyclerview, "Airtime");
        EDBillBillerListActivity list = next(bills, EDBillBillerListActivity.class);
        waitUntil("billers", () -> row(list, R.id.edbill_biller_list_recyclerview, "MTN Airtime") != null);
        // Typing filters the biller list. Once the first biller's row is gone, the filter has run,
        // and the searched biller's row can be tapped.
        type(list, R.id.edbill_biller_list_edittext_search, "glo");
        waitUntil("the search", () -> row(list, R.id.edbill_biller_list_recyclerview, "MTN Airtime") == null);
        tapRow(list, R.id.edbill_biller_list_recyclerview, "Glo Airtime");
        EDBillPayBillActivity pay = next(list, EDBillPayBillActivity.class);
        waitUntil("the form", () -> row(pay, R.id.edbill_pay_bill_recyclerview, "Amount") != null);
        // The form shows the biller's name and then its first field title, joined by the newlines
        // that texts puts after each text.
        assertTrue(texts(pay.getWindow().getDecorView()).contains("Glo Airtime\nMobile Number\n"));
    }

    @Test
    public void dataBundleFormWithItsSelectionsConfirms() {
        EDBillPayBillActivity pay = form(signIn(ADA, "123456"), "Data Bundle", "MTN Data");
        fill(pay, "Mobile Number", "08031234567");
        // Choosing a validity makes the form load its plans, so the test waits for the plan option
        // before confirming.
        choose(pay, "Validity", "Monthly");
        waitUntil("the plans", () -> row(pay, R.id.edbill_pay_bill_recyclerview, "10GB - 3,000.00") != null);
        String confirmation = texts(confirm(pay).getWindow().getDecorView());
        // The confirmation lists each selection as a title followed by its value, and the total
        // equals the chosen plan's price, NGN 3,000.00.
        assertTrue(confirmation, confirmation.contains("Validity\nMonthly\nPlan\n10GB - 3,000.00\nTotal Amount\nNGN 3,000.00"));
    }

    @Test
    public void cableTvShowsItsAddOnsBeforeConfirming() {
        EDBillPayBillActivity pay = form(signIn(ADA, "123456"), "Cable TV", "DStv");
        fill(pay, "Smartcard Number", "1234567890");
        choose(pay, "Package", "Compact");
        // Booking after the package is chosen loads that package's add-ons into the form instead
        // of confirming, so the add-on can be chosen only after this press.
        press(pay, R.id.edbill_pay_bill_button_book);
        waitUntil("the add-ons", () -> row(pay, R.id.edbill_pay_bill_recyclerview, "Add-on - ") != null);
        choose(pay, "Add-on", "French Touch");
        String confirmation = texts(confirm(pay).getWindow().getDecorView());
        // The total is the package plus the add-on: 10,500.00 + 3,500.00 = 14,000.00.
        assertTrue(confirmation, confirmation.contains("Package\nCompact\nDuration\n1 month - 10,500.00\n"
            + "Add-on\nFrench Touch\nAdd-on duration\n1 month - 3,500.00\nTotal Amount\nNGN 14,000.00"));
    }

    @Test
    public void payWithThePinShowsTheTokenAndShakeOpensTheReward() {
        EDBillConfirmationActivity confirm = electricity(signIn(ADA, "123456"));
        payWithPin(confirm, "123456");
        waitUntil("the receipt", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        EDBillSuccessActivity receipt = next(confirm, EDBillSuccessActivity.class);
        JsonObject row = Backend.state().account(ADA).records("edbill").get(0);
        String shown = texts(receipt.getWindow().getDecorView());
        // The token must be five groups of four digits joined by dashes, and the transaction
        // number must match the backend record.
        assertTrue(shown, shown.contains("Transaction No.\n" + row.get("transaction_no").getAsString() + "\n")
            && shown.contains("Meter Number\n45678901234\n") && shown.matches("(?s).*Token\n\\d{4}(-\\d{4}){4}\n.*"));
        // 22,500.00 is the balance after the 2,500 payment. Together with the 18,000.00 left after
        // 7,000.00 in the pending-bill test, this fits a 25,000.00 starting balance with no fee.
        assertEquals(new BigDecimal("22500.00"), Backend.state().balance(ADA));
        assertEquals("success", row.get("status").getAsString());

        SensorManager sensors = (SensorManager) receipt.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before done is clicked, because clicking done must find a
        // sensor to register its listener on.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        click(receipt, R.id.edbill_success_button_done);
        // Five readings 40 ms apart (timestamps in nanoseconds), each with a magnitude of about
        // 21.4 m/s², compared with 9.8 for gravity at rest. Sent in a row, they read as a shake,
        // which starts the reward screen.
        for (int i = 0; i < 5; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(i * 40_000_000L).setValues(new float[]{18f, 6f, 9.8f}).build());
        }
        EDPayShakeReward reward = next(receipt, EDPayShakeReward.class);
        assertEquals(row.get("transaction_no").getAsString(), reward.getIntent().getStringExtra("transaction_no"));
        // Six seconds pass on the looper's clock with no real wait, so the reward screen's delayed
        // steps run before the cashback is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil("cashback", () -> texts(reward.getWindow().getDecorView()).contains("NGN 50.00"));
        // The cashback is credited: 22,500.00 + 50.00 = 22,550.00.
        assertEquals(new BigDecimal("22550.00"), Backend.state().balance(ADA));
    }

    @Test
    public void billLogShowsAPendingBillWhoseRetryDeliversIt() {
        // With this biller offline the payment is taken but stays pending.
        EdBillApi.setOnline(Backend.state(), "WAEC Result Checker", false);
        MainActivity home = signIn(ADA, "123456");
        EDBillPayBillActivity pay = form(home, "E-PIN", "WAEC Result Checker");
        fill(pay, "Mobile Number", "08031234567");
        choose(pay, "Quantity", "2 PINs - 7,000.00");
        EDBillConfirmationActivity confirm = confirm(pay);
        payWithPin(confirm, "123456");
        waitUntil("the receipt", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        // The two PINs cost 7,000.00, debited at once even though the bill is pending.
        assertEquals(new BigDecimal("18000.00"), Backend.state().balance(ADA));

        // The log row's text starts with the status, so the title names both the status and the
        // biller.
        EDBillLogDetailsActivity details = billLogDetails(home, "pending - WAEC Result Checker");
        waitUntil("Retry", () -> details.findViewById(R.id.edbill_log_details_layout_button).isShown());
        // The first retry runs while the biller is still offline and is refused as unconfirmed.
        // The second runs after the biller is back online and delivers.
        press(details, R.id.edbill_log_details_button_retry);
        waitUntil("still pending", () -> dialogTexts().contains("The biller has not confirmed this payment yet."));
        EdBillApi.setOnline(Backend.state(), "WAEC Result Checker", true);
        press(details, R.id.edbill_log_details_button_retry);
        waitUntil("the PINs", () -> texts(details.getWindow().getDecorView()).contains("PINs\n"));
        // Two twelve-digit PINs separated by a comma, one for each PIN ordered.
        assertTrue(texts(details.getWindow().getDecorView()).matches("(?s).*Transaction successful.*PINs\n\\d{12}, \\d{12}\n.*"));
        assertFalse(details.findViewById(R.id.edbill_log_details_layout_button).isShown());
        assertEquals("success", Backend.state().account(ADA).records("edbill").get(0).get("status").getAsString());
    }

    @Test
    public void edbillPushOpensTheBillsDetails() {
        MainActivity home = signIn(ADA, "123456");
        payWithPin(electricity(home), "123456");
        waitUntil("the bill", () -> !Backend.state().account(ADA).records("edbill").isEmpty());
        // The bill id is read from the backend's first record, so the push refers to a real bill.
        int id = Backend.state().account(ADA).records("edbill").get(0).get("id").getAsInt();
        Bundle data = new Bundle();
        data.putString("title", "EDBill");
        data.putString("body", "Your electricity token is ready.");
        // notif_data carries JSON with the bill's id, type and status, and edbill_id repeats the
        // id as a separate field.
        data.putString("notif_data", "{\"id\":" + id + ",\"type\":\"edbill\",\"activity_status\":\"success\"}");
        data.putString("edbill_id", String.valueOf(id));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest posted notification's content intent is opened as if tapped, by building the
        // screen from its saved intent.
        NotificationActivity note = Robolectric.buildActivity(NotificationActivity.class,
            shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent()).setup().get();
        assertTrue(dialogTexts().contains("Your electricity token is ready."));
        tap(ShadowDialog.getLatestDialog(), R.id.dialog_main_textView_confirm);
        EDBillLogDetailsActivity details = next(note, EDBillLogDetailsActivity.class);
        // Confirming starts the details and then home. next took the details, so the intent left
        // in the queue is home.
        assertEquals(MainActivity.class.getName(), shadowOf(note).getNextStartedActivity().getComponent().getClassName());
        waitUntil("the details", () -> texts(details.getWindow().getDecorView()).contains("Transaction successful"));
        assertTrue(texts(details.getWindow().getDecorView()).contains("Ikeja Electric Prepaid\n"));
    }

    @Test
    public void formsAndPaymentsRefuseWhatTheRulesForbid() {
        MainActivity home = signIn(ADA, "123456");
        EDBillPayBillActivity pay = form(home, "Airtime", "MTN Airtime");
        fill(pay, "Mobile Number", "08031234567");
        press(pay, R.id.edbill_pay_bill_button_book);
        // An empty amount is refused by name.
        waitUntil("the refusal", () -> dialogTexts().contains("Please fill in Amount."));
        fill(pay, "Amount", "20");
        press(pay, R.id.edbill_pay_bill_button_book);
        // 20 is below the 50.00 minimum.
        waitUntil("the refusal", () -> dialogTexts().contains("The amount must be between 50.00 and 50,000.00."));
        fill(pay, "Amount", "1000");
        EDBillConfirmationActivity confirm = confirm(pay);
        payWithPin(confirm, "111111");
        waitUntil("the wrong PIN", () -> dialogTexts().contains("Incorrect PIN. Please try again."));
        // 500.00 is less than the 1,000 bill, so a correct PIN is refused too.
        Backend.state().setBalance(ADA, "500.00");
        payWithPin(confirm, "123456");
        waitUntil("the short balance", () -> dialogTexts().contains("Insufficient balance."));
        // Neither refusal deducted money or created a bill record.
        assertEquals(new BigDecimal("500.00"), Backend.state().balance(ADA));
        assertTrue(Backend.state().account(ADA).records("edbill").isEmpty());

        EDBillPayBillActivity pins = form(home, "E-PIN", "MTN Recharge PIN");
        // This E-PIN biller is refused as soon as its form opens, and confirming sends the user
        // back to the biller list.
        waitUntil("the refusal", () -> dialogTexts().contains("Select another EPIN provider."));
        tap(ShadowDialog.getLatestDialog(), R.id.dialog_main_textView_confirm);
        next(pins, EDBillBillerListActivity.class);
    }

    // ---- the screens, as the user goes through them

    /** Home tile → service gate → the bills screen. */
    private static EDBillMainActivity openBills(MainActivity home) {
        click(home, R.id.fragment_home_layout_button_edbill);
        // The tile passes through a service check before starting the bills screen, so the test
        // waits for the start instead of expecting it at once.
        waitUntil("the bills screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        return next(home, EDBillMainActivity.class);
    }

    /** Walks through the first-use intro, if it shows. */
    private static void skipIntro() {
        // Without don't-show ticked, the two presses close the intro for this open only.
        if (dialogTexts().contains("Introducing ED-BILLS")) {
            Dialog intro = ShadowDialog.getLatestDialog();
            tap(intro, R.id.dialog_edexpress_onboarding_textview_button_2);
            tap(intro, R.id.dialog_edexpress_onboarding_textview_button_2);
        }
    }

    /** A category, then a biller: its form once prepared. */
    private static EDBillPayBillActivity form(MainActivity home, String category, String biller) {
        EDBillMainActivity bills = openBills(home);
        skipIntro();
        tapRow(bills, R.id.edbill_main_recyclerview, category);
        EDBillBillerListActivity list = next(bills, EDBillBillerListActivity.class);
        tapRow(list, R.id.edbill_biller_list_recyclerview, biller);
        EDBillPayBillActivity pay = next(list, EDBillPayBillActivity.class);
        // The form counts as ready once it has rows, or once a dialog with OK shows, as for a
        // biller that is refused.
        waitUntil("the form", () -> ((RecyclerView) pay.findViewById(R.id.edbill_pay_bill_recyclerview)).getChildCount() > 0
            || dialogTexts().contains("OK"));
        // settle lets the rows bind and their selection listeners fire before the caller fills
        // them in.
        settle();
        return pay;
    }

    private static EDBillConfirmationActivity electricity(MainActivity home) {
        EDBillPayBillActivity pay = form(home, "Electricity", "Ikeja Electric Prepaid");
        // Meter number, customer name and an amount of 2,500 are the fields this electricity form
        // needs to book.
        fill(pay, "Meter Number", "45678901234");
        fill(pay, "Customer Name", "Ada Okafor");
        fill(pay, "Amount", "2500");
        return confirm(pay);
    }

    /** Books the filled form: the confirmation screen. */
    private static EDBillConfirmationActivity confirm(EDBillPayBillActivity pay) {
        // press waits a second first, so a booking soon after an earlier click isn't ignored.
        press(pay, R.id.edbill_pay_bill_button_book);
        waitUntil("the confirmation", () -> shadowOf(pay).peekNextStartedActivity() != null);
        // settle again so the slide control is laid out before payWithPin drags it.
        EDBillConfirmationActivity confirm = next(pay, EDBillConfirmationActivity.class);
        settle();
        return confirm;
    }

    /** Slides to pay, then types the PIN into the dialog (six digits send it). */
    private static void payWithPin(EDBillConfirmationActivity confirm, String pin) {
        // The slide needs real width and height from layout, and the PIN dialog only exists after
        // the slide's work runs.
        settle();
        slide(confirm.findViewById(R.id.edbill_confirmation_button_slide_to_pay));
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edbill_mobile_pin_pinview)).setText(pin);
    }

    /** Activity tab → Bill → the row's View: its details. */
    private static EDBillLogDetailsActivity billLogDetails(MainActivity home, String title) {
        ((BottomNavigationView) home.findViewById(R.id.main_bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_activity);
        // settle lets the activity tab attach its pager before it is looked up.
        settle();
        ViewPager tabs = home.findViewById(R.id.fragment_activity_view_pager);
        // Page 5 is the bill tab. Its fragment is reached through the adapter so its list can be
        // read directly.
        tabs.setCurrentItem(5);
        RecyclerView log = ((BillActivityFragment) ((ViewPagerAdapter) tabs.getAdapter()).getItem(5)).recyclerView;
        // The poll itself settles, because the log rows bind only on layout frames. Only the first
        // row is checked against the title.
        waitUntil("the bill log", () -> {
            settle();
            return log.getChildCount() > 0 && texts(log.getChildAt(0)).contains(title);
        });
        log.getChildAt(0).findViewById(R.id.child_log_bill_button_view).performClick();
        waitUntil("the details", () -> shadowOf(home).peekNextStartedActivity() != null);
        return next(home, EDBillLogDetailsActivity.class);
    }

    /**
     * Returns the first row whose texts contain the text, or null. Only bound children count, so
     * rows off-screen are never found, which is why the class asks for a tall screen.
     */
    private static View row(Activity screen, int list, String text) {
        RecyclerView rows = screen.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        }
        return null;
    }

    private static void tapRow(Activity screen, int list, String text) {
        // The row is waited for before clicking, because lists fill from backend answers.
        waitUntil(text, () -> row(screen, list, text) != null);
        row(screen, list, text).performClick();
        settle();
    }

    private static void fill(Activity pay, String title, String value) {
        // Title plus a newline matches an input row titled exactly that, not a selection row,
        // whose title is followed by " - ".
        View row = row(pay, R.id.edbill_pay_bill_recyclerview, title + "\n");
        assertTrue(texts(pay.getWindow().getDecorView()), row != null);
        ((EditText) row.findViewById(R.id.child_edbill_pay_bill_edittext_input)).setText(value);
    }

    /** Picks an option of a selection row, as from its drop-down. */
    private static void choose(Activity pay, String title, String option) {
        // Every position whose item equals the option is selected, so the last match wins and no
        // match selects nothing. A missing row fails with a null pointer.
        Spinner spinner = row(pay, R.id.edbill_pay_bill_recyclerview, title + " - ").findViewById(R.id.child_edbill_pay_bill_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (option.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        settle();
    }

    /** A click a second after the last one: the buttons take one click a second. */
    private static void press(Activity screen, int id) {
        // idleFor moves the looper's clock forward, so the one-second gap costs no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(screen, id);
    }

    private static void tap(Dialog dialog, int id) {
        // settle after the click lets the dialog's work run, such as closing it or moving to its
        // next page.
        dialog.findViewById(id).performClick();
        settle();
    }

    /** Lets the main looper run, with its frames (layout fires the selection listeners). */
    private static void settle() {
        // Five 50 ms steps give 250 ms of looper time, which lets several frames and the work they
        // post run in order.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
