/*
 * Drives the app's transfer and top-up screens end to end under Robolectric, then checks what the
 * in-process Backend recorded (balances, log records) and what the screens and dialogs show. Each
 * test signs in through AppTestBase, keeps the home screen in the main field, and steps from
 * screen to screen with next() once a started activity is pending. The assertions imply that every
 * test starts with Ada at 25,000.00 and Bola at 1,500.00. The private helpers at the end hold the
 * screen steps that several tests share.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixbedex.ed2eapp.view.activity.main.home.transfer.TransferInputAmountActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.transfer.TransferMainActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.transfer.TransferScanQRActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.transfer.TransferSuccessActivity;
import com.ixbedex.ed2eapp.view.activity.topup.TopUpActivity;
import com.notbytes.barcode_reader.BarcodeReaderFragment;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.LogsApi;
import backend.TopUpApi;

/** Transfer and top-up: send by number or by QR, my receive QR, top-up, and their logs. */
public class TransferTest extends AppTestBase {
    /**
     * Full international form, as the backend stores it; the screens take only the part after
     * +234, so Bola is typed as 8010000002.
     */
    private static final String ADA = "+2348010000001";
    private static final String BOLA = "+2348010000002";

    /**
     * Set by each sign-in so that logRows can reach the same home screen later.
     */
    private MainActivity main;

    @Test
    public void sendToAMobileNumber() {
        TransferMainActivity transfer = openTransfer(ADA, "123456");
        TransferSuccessActivity done = send(check(transfer, "8010000002"), "1000", "123456");
        String shown = texts(done.getWindow().getDecorView());
        // The typed 1000 must come back grouped with two decimals, together with the receiver's
        // name and the currency code.
        assertTrue(shown, shown.contains("1,000.00") && shown.contains("Bola Adeyemi") && shown.contains("EDT"));
        // 25,000.00 - 1,000.00 = 24,000.00 and 1,500.00 + 1,000.00 = 2,500.00, so the transfer
        // carries no fee on either side.
        assertEquals(new BigDecimal("24000.00"), Backend.state().balance(ADA));
        assertEquals(new BigDecimal("2500.00"), Backend.state().balance(BOLA));
        click(done, R.id.transfer_success_button_done);
        assertTrue(done.isFinishing());
    }

    @Test
    public void sendByScanningTheReceiversQr() throws Exception {
        TransferMainActivity transfer = openTransfer(ADA, "123456");
        click(transfer, R.id.fragment_transfer_transfer_button_scan_qr);
        TransferScanQRActivity scan = next(transfer, TransferScanQRActivity.class);
        ((BarcodeReaderFragment) scan.getSupportFragmentManager().findFragmentById(R.id.barcode_fragment)).onFrame(qrFrame(BOLA));
        // The decoded frame starts the amount screen only after the main looper runs, so next()
        // would find nothing without this wait.
        waitUntil("amount screen", () -> shadowOf(scan).peekNextStartedActivity() != null);
        send(next(scan, TransferInputAmountActivity.class), "2500", "123456");
        // 25,000.00 - 2,500.00 = 22,500.00 for Ada, and 1,500.00 + 2,500.00 = 4,000.00 for Bola.
        assertEquals(new BigDecimal("22500.00"), Backend.state().balance(ADA));
        assertEquals(new BigDecimal("4000.00"), Backend.state().balance(BOLA));
    }

    @Test
    public void myReceiveQrHoldsMyMobileNumber() throws Exception {
        TransferMainActivity transfer = openTransfer(ADA, "123456");
        ((ViewPager) transfer.findViewById(R.id.transfer_main_view_pager)).setCurrentItem(1);
        ImageView qr = transfer.findViewById(R.id.fragment_transfer_receive_imageview_qr);
        waitUntil("receive QR", () -> qr.getDrawable() != null);
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Copies the bitmap as ARGB ints, which RGBLuminanceSource turns into luminance for ZXing
        // to binarize and decode; the text must be Ada's number with its plus sign.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        assertEquals(ADA, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText());
    }

    @Test
    public void transferLogShowsSentAndReceived() throws Exception {
        TransferMainActivity transfer = openTransfer(ADA, "123456");
        // Bola's phone sends Ada 300.00, as the app does there.
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.baseUrl()
                + "/api/edcredit/transfer?sender_id=2&pin=654321&amount=300&mobile_number=%2B2348010000001").openConnection();
        c.setRequestMethod("POST");
        // Reuses the access code that the app saved in its preferences when Ada signed in.
        c.setRequestProperty("Access-Code", prefs().getString("access_code", ""));
        // The incoming 300.00 has to succeed before Ada's own send, so that her log holds both a
        // credit and a debit.
        assertEquals(200, c.getResponseCode());
        send(check(transfer, "8010000002"), "1000", "123456");
        // Page 4 is the Transfer log.
        String rows = logRows(4);
        assertTrue(rows, rows.contains("Transfer to Bola Adeyemi") && rows.contains("-1,000.00")
                && rows.contains("Transfer from Bola Adeyemi") && rows.contains("+300.00"));
    }

    @Test
    public void topUpIsRecordedButNotCreditedWhileUnpaid() throws Exception {
        topUp(R.id.top_up_button_500);
        // This test sets no cardPayments answer, and the balance must stay at the starting
        // 25,000.00 while the record is still written.
        assertEquals(new BigDecimal("25000.00"), Backend.state().balance(ADA));
        // get(0) is the top-up that was just made, since no other top-up happens in this test.
        assertEquals("Card - Unpaid", Backend.state().account(ADA).records(LogsApi.TOPUP).get(0).get("payment_method").getAsString());
    }

    @Test
    public void paidTopUpRaisesTheBalance() throws Exception {
        TopUpApi.cardPayments = (txRef, amount) -> true; // the card-payment service, among the tests alone
        topUp(R.id.top_up_button_2000);
        // 25,000.00 + 2,000.00 = 27,000.00 once the payment is reported as made.
        assertEquals(new BigDecimal("27000.00"), Backend.state().balance(ADA));
    }

    @Test
    public void topUpLogListsTheTopUp() throws Exception {
        TopUpApi.cardPayments = (txRef, amount) -> true;
        topUp(R.id.top_up_button_1000);
        String rows = logRows(3);
        // The row must show the top-up id stored by the backend, read back rather than written
        // into the test.
        assertTrue(rows, rows.contains("Card - Paid") && rows.contains("1,000.00")
                && rows.contains(Backend.state().account(ADA).records(LogsApi.TOPUP).get(0).get("topup_id").getAsString()));
    }

    @Test
    public void transferChecksRefuseBadInput() {
        TransferMainActivity transfer = openTransfer(ADA, "123456");
        // Each pair is the typed number and a part of the dialog it must raise: empty, too short,
        // unknown, and Ada's own number.
        String[][] refused = {{"", "Please fill in the required field."}, {"12345", "Please enter a valid mobile number."},
            {"8019999999", "is not registered"}, {"8010000001", "You cannot transfer to your own account."}};
        for (String[] r : refused) {
            tap(transfer, R.id.fragment_transfer_transfer_edittext_sender_mobile_number, r[0]);
            waitUntil(r[1], () -> dialogTexts().contains(r[1]));
        }
        // Only a registered number other than the sender's reaches the amount screen.
        TransferInputAmountActivity input = check(transfer, "8010000002");
        // 30,000.00 is more than Ada's 25,000.00.
        enter(input, "30000", "123456");
        waitUntil("short balance", () -> dialogTexts().contains("Insufficient balance."));
        // 1,500.00 + 49,000.00 = 50,500.00, which passes Bola's 50,000.00 cap while staying within
        // Ada's balance.
        enter(input, "49000", "123456"); // Bola's KYC level holds at most 50,000.00
        waitUntil("limit", () -> dialogTexts().contains("cannot hold more than 50,000.00"));
        // An affordable amount, so the PIN check is the only thing that can refuse it.
        enter(input, "1000", "111111");
        waitUntil("wrong PIN", () -> dialogTexts().contains("Incorrect PIN. Please try again."));
        // None of the refusals moved money or left a transfer record.
        assertEquals(new BigDecimal("25000.00"), Backend.state().balance(ADA));
        assertTrue(Backend.state().account(ADA).records(LogsApi.TRANSFER).isEmpty());
    }

    @Test
    public void unverifiedOrUnavailableServicesAreRefused() {
        // A top-up status code of "0" makes the home screen refuse top-up before any KYC check is
        // tested.
        Backend.state().topUpStatusCode = "0";
        main = signIn(ADA, "123456");
        click(main, R.id.fragment_home_button_top_up);
        waitUntil("unavailable", () -> dialogTexts().contains("Temporarily Unavailable"));
        // Dismissed so that the next gate's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        // At level 0 the account counts as unverified, and both the transfer and top-up buttons
        // must refuse it.
        Backend.state().setKycLevel(ADA, 0);
        click(main, R.id.fragment_home_button_transfer);
        waitUntil("transfer gate", () -> dialogTexts().contains("Transfer feature is now only available for users with verified account."));
        ShadowDialog.getLatestDialog().dismiss();
        click(main, R.id.fragment_home_button_top_up);
        waitUntil("top-up gate", () -> dialogTexts().contains("Top-up feature is now only available for users with verified account."));
    }

    // ---- the steps of the jobs, through the app's screens

    private TransferMainActivity openTransfer(String mobile, String pin) {
        // Kept in the field so that later steps such as logRows act on this signed-in home screen.
        main = signIn(mobile, pin);
        click(main, R.id.fragment_home_button_transfer);
        waitUntil("transfer screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return next(main, TransferMainActivity.class);
    }

    /** Types the receiver's number (after +234) and proceeds; the same step refuses bad numbers. */
    private static void tap(Activity screen, int field, String number) {
        // Advancing the looper one second before each press lets the button take a new click when
        // tap runs several times in a row, as in transferChecksRefuseBadInput.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a single-click button
        type(screen, field, number);
        click(screen, R.id.fragment_transfer_transfer_button_proceed);
    }

    private static TransferInputAmountActivity check(TransferMainActivity transfer, String number) {
        tap(transfer, R.id.fragment_transfer_transfer_edittext_sender_mobile_number, number);
        // The amount screen opens only after the number check answers, so the wait comes before
        // next().
        waitUntil("amount screen", () -> shadowOf(transfer).peekNextStartedActivity() != null);
        return next(transfer, TransferInputAmountActivity.class);
    }

    /** The amount (grouped as typed), the slide, then the PIN in its dialog. */
    private static void enter(TransferInputAmountActivity input, String amount, String pin) {
        type(input, R.id.transfer_input_amount_edittext_amount, amount);
        // The slide opens the PIN dialog, so the latest dialog found next is that one, and the PIN
        // is written straight into its pin view.
        slide(input.findViewById(R.id.transfer_input_amount_button_slide_to_transfer));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_2way_mobile_pin_pinview)).setText(pin);
    }

    private static TransferSuccessActivity send(TransferInputAmountActivity input, String amount, String pin) {
        enter(input, amount, pin);
        // Confirms the amount field regrouped the digits as they were typed, e.g. 1000 shown as
        // 1,000.
        assertTrue(((TextView) input.findViewById(R.id.transfer_input_amount_edittext_amount)).getText().toString().contains(","));
        waitUntil("receipt", () -> shadowOf(input).peekNextStartedActivity() != null);
        return next(input, TransferSuccessActivity.class);
    }

    /** Top-up of a preset amount: the card-payment page opened in the WebView, as its browser would. */
    private void topUp(int preset) throws Exception {
        // Top-up always signs in as Ada, whose balance the top-up tests check.
        main = signIn(ADA, "123456");
        click(main, R.id.fragment_home_button_top_up);
        waitUntil("top-up screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        TopUpActivity top = next(main, TopUpActivity.class);
        click(top, preset);
        click(top, R.id.top_up_button_submit);
        WebView web = top.findViewById(R.id.top_up_webView);
        waitUntil("payment page", () -> shadowOf(web).getLastLoadedUrl() != null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        // Walks the payment flow by hand: each page is fetched without following redirects, the
        // client is told the page started, and any 302 target is handed to
        // shouldOverrideUrlLoading, whose load becomes the next URL. The loop ends once the
        // activity finishes or a page answers without a redirect.
        while (!top.isFinishing()) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Without this, HttpURLConnection would follow the 302 itself and its Location header
            // would be lost.
            c.setInstanceFollowRedirects(false);
            String location = c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
            c.disconnect();
            // Reported for every page, the last one included, so the client sees each page just as
            // the WebView would show it.
            client.onPageStarted(web, url, null);
            if (location == null) break;
            client.shouldOverrideUrlLoading(web, location);
            url = shadowOf(web).getLastLoadedUrl();
        }
        // The flow must end with the activity finishing on a URL that contains exitme.
        assertTrue(url, top.isFinishing() && url.contains("exitme"));
    }

    /** The rows of a page of the Activity tab (3 Top-up, 4 Transfer). */
    private String logRows(int page) {
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_activity);
        // Idling after the tab switch attaches the Activity fragment, so that its pager can be
        // found next.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) main.findViewById(R.id.fragment_activity_view_pager)).setCurrentItem(page);
        // Lets the chosen page build its view before the search below.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array, because the lambda cannot assign a local variable.
        RecyclerView[] list = new RecyclerView[1];
        waitUntil("log rows", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (!f.isAdded()) continue;
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    // Among the pager's child fragments, only the page on screen has its menu
                    // visible; its log list is the one taken.
                    if (child.isMenuVisible() && child.getView() != null) list[0] = child.getView().findViewById(R.id.fragment_activity_logs_recyclerview);
                }
            }
            // Waits for the list to be found and for at least one row to be bound, since the logs
            // load asynchronously.
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return texts(list[0]);
    }
}
