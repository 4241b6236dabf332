/*
 * Runs the EDPay customer journeys end to end under Robolectric, driving the real screens while
 * reading and seeding the backend through Backend.state(). Every test signs in as the same
 * account, opens EDPay, and walks the screens through shared helpers: openEdPay, then scan or
 * showQr, then payFrom, and optionally shake. The balance checks assume the account starts at
 * 25000.00, as the rejected-charge test confirms. EDPay's ViewPager pages are picked by position:
 * 0 is scanning, 1 is showing the customer's QR, and 2 is browsing merchants.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixbedex.ed2eapp.view.EDPayActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayInputAmountActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayLogDetailsActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayMerchantDetails2Activity;
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayPINAcivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayShakeReward;
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPaySuccess;
import com.ixbedex.ed2eapp.view.activity.shakerewards.ShakeRewardsLogsActivity;
import com.ixbedex.ed2eapp.view.fragment.main.activity.PayActivityFragment;
import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ScanMerchantFragment;
import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ShowQRFragment;
import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ViewMerchantFragment;
import com.notbytes.barcode_reader.BarcodeReaderFragment;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import backend.Backend;
import backend.EdPayApi;
import backend.Reply;

/** EDPay: pay a merchant, browse, promo codes, two-way QR, shake for cashback, rewards, Pay log. */
public class EdPayTest extends AppTestBase {
    /**
     * Phone number of the signed-in customer; it is also the key for every Backend.state() balance
     * and record lookup.
     */
    private static final String ADA = "+2348010000001";

    /**
     * Home screen saved by openEdPay, so tests can tap home tiles after pay() returns; it stays
     * null until openEdPay has run in that test.
     */
    private MainActivity main;

    @Test
    public void payByScanningAMerchantQr() throws Exception {
        // Paying 1500 from 25000.00 leaves 23500.00; the receipt must show the merchant, the
        // amount with thousands grouping, and the EDCredits wording.
        EDPaySuccess receipt = pay("EDM-10001", "1500", null, "123456");
        String shown = texts(receipt.getWindow().getDecorView());
        // The full screen text is passed as the message, so a failure prints everything that was
        // shown.
        assertTrue(shown, shown.contains("Mama Put Kitchen") && shown.contains("NGN 1,500.00") && shown.contains("EDCredits"));
        assertEquals(new BigDecimal("23500.00"), Backend.state().balance(ADA));
    }

    @Test
    public void browseMerchantsAndPay() {
        EDPayActivity edpay = openEdPay();
        // Position 2 is the browse page; its categories and merchants load asynchronously, so each
        // step waits for the list sizes it expects.
        ViewMerchantFragment page = page(edpay, ViewMerchantFragment.class, 2);
        RecyclerView categories = page.requireView().findViewById(R.id.fragment_view_merchant_recyclerview_categories);
        waitUntil("categories", () -> categories.getChildCount() == 3);
        assertTrue(texts(categories).contains("Groceries"));
        categories.getChildAt(0).performClick(); // Restaurants
        RecyclerView merchants = page.requireView().findViewById(R.id.fragment_view_merchant_recyclerview);
        waitUntil("restaurants", () -> merchants.isShown() && merchants.getChildCount() == 2);
        type(edpay, R.id.fragment_view_merchant_edittext_search, "suya");
        // The search narrows the two restaurants down to one row, which is then the only child to
        // click.
        waitUntil("search", () -> merchants.getChildCount() == 1 && texts(merchants).contains("Suya Spot"));
        merchants.getChildAt(0).performClick();
        EDPayMerchantDetails2Activity details = next(edpay, EDPayMerchantDetails2Activity.class);
        // Details load after the screen opens; the address shows that they have arrived.
        waitUntil("details", () -> texts(details.getWindow().getDecorView()).contains("4 Allen Avenue"));
        click(details, R.id.edpay_merchant_details_button_pay);
        EDPayInputAmountActivity input = next(details, EDPayInputAmountActivity.class);
        EDPaySuccess receipt = payFrom(input, "2000", null, "123456");
        assertTrue(texts(receipt.getWindow().getDecorView()).contains("Suya Spot"));
        // 25000.00 minus 2000 leaves 23000.00.
        assertEquals(new BigDecimal("23000.00"), Backend.state().balance(ADA));
    }

    @Test
    public void promoCodeDiscountsThePayment() throws Exception {
        EDPaySuccess receipt = pay("EDM-10001", "2000", "EDPAY10", "123456");
        String shown = texts(receipt.getWindow().getDecorView());
        // With EDPAY10 on 2000, the receipt shows a 200.00 discount and an 1800.00 charge, and
        // 25000.00 minus 1800 leaves 23200.00.
        assertTrue(shown, shown.contains("EDPAY10") && shown.contains("-200.00") && shown.contains("NGN 1,800.00"));
        assertEquals(new BigDecimal("23200.00"), Backend.state().balance(ADA));
    }

    @Test
    public void twoWayQrChargedByTheMerchantAndApproved() {
        EDPayActivity edpay = openEdPay();
        String code = showQr(edpay);
        // The merchant charges the customer's one-time code from the server side; the app must
        // then ask for approval, naming the merchant and the amount.
        push(EdPayApi.merchantCharges(Backend.state(), "EDM-20001", code, "750"));
        waitUntil("approve dialog", () -> dialogTexts().contains("FreshMart Groceries is charging you NGN 750.00."));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_confirm).performClick();
        // The receipt starts asynchronously after the confirm tap, so the test waits for a started
        // activity before next() looks for it.
        waitUntil("receipt", () -> shadowOf(edpay).peekNextStartedActivity() != null);
        EDPaySuccess receipt = next(edpay, EDPaySuccess.class);
        assertTrue(texts(receipt.getWindow().getDecorView()).contains("NGN 750.00"));
        // Approving 750 takes 25000.00 down to 24250.00.
        assertEquals(new BigDecimal("24250.00"), Backend.state().balance(ADA));
    }

    @Test
    public void shakeForCashbackAfterPaying() throws Exception {
        EDPaySuccess receipt = pay("EDM-10001", "1500", null, "123456");
        EDPayShakeReward reward = shake(receipt);
        waitUntil("cashback", () -> texts(reward.getWindow().getDecorView()).contains("NGN 30.00"));
        // A 30.00 cashback on a 1500 payment takes the balance from 23500.00 to 23530.00.
        assertEquals(new BigDecimal("23530.00"), Backend.state().balance(ADA));
    }

    @Test
    public void rewardsListTheCashbackAndShakeClaimsIt() throws Exception {
        pay("EDM-10001", "1500", null, "123456");
        click(main, R.id.fragment_home_button_reward);
        ShakeRewardsLogsActivity rewards = next(main, ShakeRewardsLogsActivity.class);
        RecyclerView rows = rewards.findViewById(R.id.activity_edpay_shake_reward_logs_recylerview_reward_logs);
        // Exactly one reward row is expected: the single payment made above.
        waitUntil("reward rows", () -> rows.getChildCount() == 1);
        assertTrue(texts(rows).contains("EDPay - Mama Put Kitchen"));
        rows.getChildAt(0).findViewById(R.id.child_rewards_log_button_shake).performClick();
        EDPayShakeReward reward = next(rewards, EDPayShakeReward.class);
        // Lets the reward screen's 5 s wait pass before the cashback text is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil("cashback", () -> texts(reward.getWindow().getDecorView()).contains("NGN 30.00"));
        click(main, R.id.fragment_home_button_reward);
        ShakeRewardsLogsActivity again = next(main, ShakeRewardsLogsActivity.class);
        RecyclerView claimed = again.findViewById(R.id.activity_edpay_shake_reward_logs_recylerview_reward_logs);
        // texts() ends each piece of text with a newline, hence "30.00\n"; after the claim the
        // total reads 30.00 and the row stays listed.
        waitUntil("claimed", () -> texts(again.findViewById(R.id.textview_reward_amount)).equals("30.00\n") && claimed.getChildCount() == 1);
        // A claimed reward hides its shake button, and the balance shows the cashback was credited
        // only once.
        assertFalse(claimed.getChildAt(0).findViewById(R.id.child_rewards_log_button_shake).isShown());
        assertEquals(new BigDecimal("23530.00"), Backend.state().balance(ADA));
    }

    @Test
    public void payLogListsThePaymentAndOpensItsDetails() throws Exception {
        pay("EDM-10001", "1500", null, "123456");
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_activity);
        // Runs the tab switch so the activity tab's fragments exist before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = null;
        // PayActivityFragment is a child of a top-level fragment, so the search goes two levels
        // deep; if more than one matches, the last one wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof PayActivityFragment) rows = child.requireView().findViewById(R.id.fragment_activity_logs_recyclerview);
            }
        }
        assertNotNull(rows);
        // Copied into a final local because the lambda below can't capture rows, which is
        // reassigned.
        RecyclerView payRows = rows;
        waitUntil("pay log", () -> payRows.getChildCount() == 1 && texts(payRows).contains("Mama Put Kitchen"));
        payRows.getChildAt(0).findViewById(R.id.child_log_pay_button_view).performClick();
        EDPayLogDetailsActivity details = next(main, EDPayLogDetailsActivity.class);
        assertTrue(texts(details.getWindow().getDecorView()).contains("NGN 1,500.00"));
    }

    @Test
    public void paymentChecksRefuseBadInput() throws Exception {
        EDPayActivity edpay = openEdPay();
        // An unknown merchant code must only raise a dialog; the valid scan after it is what opens
        // the amount screen.
        scan(edpay, "EDM-99999");
        waitUntil("unknown merchant", () -> dialogTexts().contains("This QR code does not belong to an EDPay merchant."));
        scan(edpay, "EDM-10001");
        waitUntil("amount screen", () -> shadowOf(edpay).peekNextStartedActivity() != null);
        EDPayInputAmountActivity input = next(edpay, EDPayInputAmountActivity.class);
        // Confirming with an empty amount is refused with a dialog.
        click(input, R.id.edpay_input_amount_button_confirm);
        assertTrue(dialogTexts().contains("Please enter a valid value."));
        type(input, R.id.edpay_input_amount_edittext_amount, "1500");
        click(input, R.id.edpay_input_amount_button_confirm);
        type(input, R.id.edpay_input_amount_edittext_promo, "NEWYEAR20"); // expired
        click(input, R.id.edpay_input_amount_button_apply);
        waitUntil("invalid promo", () -> texts(input.getWindow().getDecorView()).contains("Invalid Promo Code"));
        // An expired promo is reported inline on the screen, not through a dialog.
        assertFalse(dialogTexts().contains("Promo code must be valid."));
        // Clearing the promo lets the slide go on to the PIN screen without it.
        type(input, R.id.edpay_input_amount_edittext_promo, "");
        slide(input.findViewById(R.id.edpay_input_amount_button_slide_to_pay));
        EDPayPINAcivity pin = next(input, EDPayPINAcivity.class);
        type(pin, R.id.edpay_pin_input, "111111");
        waitUntil("wrong PIN", () -> dialogTexts().contains("Incorrect PIN. Please try again."));
        // Drops the balance to 100.00, below the 1500 payment, so that the correct PIN now fails
        // on funds.
        Backend.state().setBalance(ADA, "100.00");
        type(pin, R.id.edpay_pin_input, "123456");
        waitUntil("short balance", () -> dialogTexts().contains("Insufficient balance."));
        assertEquals(new BigDecimal("100.00"), Backend.state().balance(ADA));
        // Neither refusal charged the account or wrote an edpay record.
        assertTrue(Backend.state().account(ADA).records("edpay").isEmpty());
    }

    @Test
    public void twoWayQrRejectedThenRenewedEveryMinute() {
        EDPayActivity edpay = openEdPay();
        // The page is fetched before showQr so the same fragment's timer and QR text can be read
        // later.
        ShowQRFragment page = page(edpay, ShowQRFragment.class, 1);
        String code = showQr(edpay);
        push(EdPayApi.merchantCharges(Backend.state(), "EDM-10002", code, "900"));
        waitUntil("approve dialog", () -> dialogTexts().contains("Suya Spot is charging you NGN 900.00."));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_cancel).performClick();
        waitUntil("rejected", () -> dialogTexts().contains("You rejected the payment to Suya Spot."));
        // Rejecting the charge leaves the starting 25000.00 untouched.
        assertEquals(new BigDecimal("25000.00"), Backend.state().balance(ADA));
        TextView timer = page.requireView().findViewById(R.id.fragment_show_qr_textview_timer);
        // After 20 s the countdown reads 40, so the code lasts 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("40 second(s).", timer.getText().toString());
        // Another 41 s makes 61 s in all, past the minute, so a new ED2W code must replace the old
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        TextView shown = page.requireView().findViewById(R.id.fragment_show_qr_textview_qr);
        waitUntil("a new QR", () -> shown.getText().toString().startsWith("ED2W") && !shown.getText().toString().equals(code));
        try {
            // Charging the old code directly against the backend must fail with a Reply.Fail that
            // mentions expiry.
            EdPayApi.merchantCharges(Backend.state(), "EDM-10001", code, "500");
            fail("an expired QR was charged");
        } catch (Reply.Fail expected) {
            assertTrue(expected.getMessage().contains("expired"));
        }
    }

    // ---- the steps of the jobs, through the app's screens

    /** Signs Ada in and opens EDPay from its home tile, through the service gate. */
    private EDPayActivity openEdPay() {
        main = signIn(ADA, "123456");
        click(main, R.id.fragment_home_button_pay);
        // EDPay opens asynchronously after the service check, so the test waits for the start
        // before next() fetches the screen.
        waitUntil("EDPay", () -> shadowOf(main).peekNextStartedActivity() != null);
        return next(main, EDPayActivity.class);
    }

    /** Job 1: scans the merchant's QR, then enters the amount, the promo code and the PIN. */
    private EDPaySuccess pay(String merchantCode, String amount, String promo, String pin) throws Exception {
        EDPayActivity edpay = openEdPay();
        scan(edpay, merchantCode);
        waitUntil("amount screen", () -> shadowOf(edpay).peekNextStartedActivity() != null);
        // The amount screen opens only after the scanned code has been accepted.
        return payFrom(next(edpay, EDPayInputAmountActivity.class), amount, promo, pin);
    }

    /**
     * Drives the amount, optional promo, and PIN screens and returns the receipt; a null promo
     * skips the promo step.
     */
    private static EDPaySuccess payFrom(EDPayInputAmountActivity input, String amount, String promo, String pin) {
        type(input, R.id.edpay_input_amount_edittext_amount, amount);
        // The amount is confirmed before any promo, matching the screen's order.
        click(input, R.id.edpay_input_amount_button_confirm);
        if (promo != null) {
            type(input, R.id.edpay_input_amount_edittext_promo, promo);
            click(input, R.id.edpay_input_amount_button_apply);
            // The promo status view appears for both valid and invalid codes, so this wait only
            // marks that the check has finished.
            waitUntil("promo", () -> input.findViewById(R.id.edpay_input_amount_textView_promo_status).isShown());
        }
        slide(input.findViewById(R.id.edpay_input_amount_button_slide_to_pay));
        EDPayPINAcivity pinScreen = next(input, EDPayPINAcivity.class);
        // Typing the PIN alone triggers the payment; no button is pressed.
        type(pinScreen, R.id.edpay_pin_input, pin);
        waitUntil("receipt", () -> shadowOf(pinScreen).peekNextStartedActivity() != null);
        return next(pinScreen, EDPaySuccess.class);
    }

    /** Hands the scan page's camera one frame showing the QR code, as the camera would. */
    private static void scan(EDPayActivity edpay, String text) throws Exception {
        // Page 0 holds the scanner; its camera is the barcode fragment nested inside that page.
        ScanMerchantFragment page = page(edpay, ScanMerchantFragment.class, 0);
        BarcodeReaderFragment camera = (BarcodeReaderFragment) page.getChildFragmentManager().findFragmentById(R.id.barcode_fragment);
        camera.onFrame(qrFrame(text));
        // Runs the work posted from the frame, such as the merchant lookup and any dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 4: the Show QR page, the PIN dialog, and the customer's QR with its code. */
    private static String showQr(EDPayActivity edpay) {
        // Tapping the page opens a PIN dialog, and the QR image and its text appear only after the
        // PIN is accepted.
        ShowQRFragment page = page(edpay, ShowQRFragment.class, 1);
        page.requireView().findViewById(R.id.fragment_show_qr_layout_tap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The first EditText and the first Button found depth-first in the dialog are taken as the
        // PIN field and its submit button.
        find(dialog, EditText.class).setText("123456");
        find(dialog, Button.class).performClick();
        ImageView qr = page.requireView().findViewById(R.id.fragment_show_qr_imageview_qr);
        waitUntil("QR", () -> qr.isShown() && qr.getDrawable() != null);
        String code = ((TextView) page.requireView().findViewById(R.id.fragment_show_qr_textview_qr)).getText().toString();
        // Customer codes begin with ED2W; the expiry test relies on this prefix too.
        assertTrue(code, code.startsWith("ED2W"));
        return code;
    }

    /** Job 5: the receipt's Done, then a shake of the phone (accelerometer samples), then the reward screen's 5 s. */
    private static EDPayShakeReward shake(EDPaySuccess receipt) {
        SensorManager sensors = (SensorManager) receipt.getSystemService(Context.SENSOR_SERVICE);
        // The shadow manager has no accelerometer until one is added, so it is added before Done
        // for the app to find when it listens.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        click(receipt, R.id.edpay_success_button_done);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Six samples 50 ms apart (50_000_000 ns), each with magnitude √(18²+15²+12²) ≈ 26.3 m/s²,
        // far above gravity's 9.8.
        for (int i = 0; i < 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 50_000_000L).setValues(new float[]{18f, -15f, 12f}).build());
        }
        EDPayShakeReward reward = next(receipt, EDPayShakeReward.class);
        // 6 s covers the reward screen's 5 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return reward;
    }

    /**
     * Selects the pager position so its fragment gets created, then returns the first fragment of
     * the requested type; it throws AssertionError if none exists, and the cast is checked by
     * isInstance just before.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(FragmentActivity screen, Class<T> type, int position) {
        ((ViewPager) screen.findViewById(R.id.edpay_view_pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Depth-first search that returns root itself if it matches, otherwise the first match among
     * its descendants, or null; views that are not groups end the loop at once.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
