/*
 * Exercises the Profile tab's screens through signIn and the row helper: editing the account,
 * changing the mobile number with a one-time code, changing or resetting the PIN, the password
 * rules, referrals, the help links, and push messages handled by MyFirebaseMessagingService.
 * Results are checked in the backend's account in Backend.state(), in the shared preferences the
 * app keeps for the session, and in the intents and dialogs the screens produce. Codes the backend
 * sends are read back with Backend.lastOtp and typed into the PIN views. signInAgain logs out
 * through row 3 and signs in again, proving that a changed number or PIN works.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.ixbedex.ed2eapp.firebase.MyFirebaseMessagingService;
import com.ixbedex.ed2eapp.view.activity.help.HelpActivity;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.ixbedex.ed2eapp.view.activity.login.LoginMPinActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillMainActivity;
import com.ixbedex.ed2eapp.view.activity.main.profile.ChangePINActivity;
import com.ixbedex.ed2eapp.view.activity.main.profile.MyAccountActivity;
import com.ixbedex.ed2eapp.view.activity.mpin.ResetMPinActivity;
import com.ixbedex.ed2eapp.view.activity.myaccount.ChangePasswordActivity;
import com.ixbedex.ed2eapp.view.activity.notification.NotificationActivity;
import com.ixbedex.ed2eapp.view.activity.otp.ChangeNumOTPActivity;
import com.ixbedex.ed2eapp.view.activity.otp.ChangePINOTPActivity;
import com.ixbedex.ed2eapp.view.activity.referrals.ReferralsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import io.reactivex.disposables.Disposable;
import therajanmaurya.rxbus.kotlin.RxBus;
import therajanmaurya.rxbus.kotlin.RxEvent;

/** The Profile tab's rows, PIN and number changes, and push notifications. */
public class ProfileTest extends AppTestBase {

    /**
     * ADA's mobile as the backend stores it; the tests sign in with the same digits without the
     * plus sign.
     */
    private static final String ADA = "+2348010000001";

    @Test
    public void myAccountSavesTheEditedProfile() {
        MyAccountActivity account = myAccount(signIn("2348010000001", "123456"));
        click(account, R.id.my_account_button_edit);
        type(account, R.id.my_account_edittext_first_name, "Adaeze");
        type(account, R.id.my_account_edittext_email, "adaeze@example.com");
        save(account);
        waitUntil("saved", () -> dialogTexts().contains("Changes Saved"));
        assertEquals("Adaeze", Backend.state().account(ADA).firstName);
        // A saved edit also reaches preferences, both as single fields and inside the user_data
        // JSON.
        assertEquals("adaeze@example.com", prefs().getString("email_address", null));
        assertEquals("Adaeze", prefs().getString("first_name", null));
        assertTrue(prefs().getString("user_data", "").contains("Adaeze"));
    }

    @Test
    public void aNewNumberTakesItsCodeAndThenSignsIn() {
        MainActivity home = signIn("2348010000001", "123456");
        MyAccountActivity account = myAccount(home);
        // A ten-digit local number; the backend keeps it with the +234 prefix, as the mobile below
        // shows.
        ChangeNumOTPActivity otp = changeNumber(account, "8090000001");
        String mobile = "+2348090000001";
        waitUntil("code sent", () -> Backend.lastOtp(mobile) != null);
        type(otp, R.id.otp_pinview, Backend.lastOtp(mobile));
        waitUntil("changed", () -> dialogTexts().contains("Changes Saved"));
        // The account with id 1, ADA's, now answers to the new number.
        assertEquals(1, Backend.state().account(mobile).id);
        assertEquals(mobile, prefs().getString("mobile_number", null));
        signInAgain(home, "2348090000001", "123456");
    }

    @Test
    public void changedPinSignsIn() {
        MainActivity home = signIn("2348010000001", "123456");
        ChangePINActivity change = changePin(myAccount(home));
        // Current PIN, then the new PIN and its retyping.
        typePins(change, "123456", "135790", "135790");
        waitUntil("changed", () -> dialogTexts().contains("PIN Changed"));
        // Closing the success dialog also finishes the change screen.
        confirm();
        assertTrue(change.isFinishing());
        assertEquals("135790", Backend.state().account(ADA).pin);
        signInAgain(home, "2348010000001", "135790");
    }

    @Test
    public void forgottenPinIsResetFromChangePin() {
        MainActivity home = signIn("2348010000001", "123456");
        MyAccountActivity account = myAccount(home);
        ChangePINActivity change = changePin(account);
        click(change, R.id.change_pin_textview_forgot_pin);
        ChangePINOTPActivity otp = next(change, ChangePINOTPActivity.class);
        waitUntil("code sent", () -> Backend.lastOtp(ADA) != null);
        type(otp, R.id.otp_pinview, Backend.lastOtp(ADA));
        waitUntil("new PIN screen", () -> shadowOf(otp).peekNextStartedActivity() != null);
        // Once the code is accepted, the home, account and change screens have all been finished
        // before the new-PIN screen opens.
        assertTrue(home.isFinishing() && account.isFinishing() && change.isFinishing());
        ResetMPinActivity reset = next(otp, ResetMPinActivity.class);
        // The PIN view is typed twice: once to enter the new PIN and once to confirm it.
        type(reset, R.id.create_mpin_pinview, "975310");
        type(reset, R.id.create_mpin_pinview, "975310");
        waitUntil("reset", () -> dialogTexts().contains("PIN Reset"));
        confirm();
        // After a reset the user is sent to the number screen to sign in again.
        next(reset, Login1Activity.class);
        assertEquals("975310", Backend.state().account(ADA).pin);
    }

    @Test
    public void changePasswordShowsItsRulesAndSaveDoesNothingMore() {
        MyAccountActivity account = myAccount(signIn("2348010000001", "123456"));
        click(account, R.id.my_account_button_change_password);
        ChangePasswordActivity password = next(account, ChangePasswordActivity.class);
        // Eight characters with lower- and upper-case letters meet all three rules, so each
        // requirement icon shows the check drawable.
        type(password, R.id.change_password_editText_new_password, "abcdefgH");
        for (int id : new int[] {R.id.change_password_imageView_req1, R.id.change_password_imageView_req2, R.id.change_password_imageView_req3}) {
            ImageView req = password.findViewById(id);
            assertEquals(R.drawable.ic_circle_blue_check, shadowOf(req.getDrawable()).getCreatedFromResId());
        }
        // Saving starts no screen, shows no dialog and leaves the account's PIN as it was.
        click(password, R.id.change_password_button_save);
        assertNull(shadowOf(password).getNextStartedActivity());
        assertEquals("", dialogTexts());
        assertEquals("123456", Backend.state().account(ADA).pin);
    }

    @Test
    public void referralsShowAndCopyTheCode() {
        ReferralsActivity referrals = row(signIn("2348010000001", "123456"), 1, ReferralsActivity.class);
        assertEquals("EDADA001", ((TextView) referrals.findViewById(R.id.referrals_textView_code)).getText().toString());
        click(referrals, R.id.referrals_linearLayout_code);
        ClipboardManager clipboard = (ClipboardManager) referrals.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("EDADA001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpRowsHandTheirIntentsOn() {
        HelpActivity help = row(signIn("2348010000001", "123456"), 2, HelpActivity.class);
        // The contact details load asynchronously, so the rows are tapped only once the email
        // appears.
        waitUntil("contact info", () -> texts(help.getWindow().getDecorView()).contains("support@example.com"));
        click(help, R.id.help_LinearLayout_contact_num_container);
        // Each row starts an intent whose data carries its target: a tel: number, a web address
        // and a navigation query.
        assertEquals("tel:+234 800 000 0000", shadowOf(help).getNextStartedActivity().getDataString());
        click(help, R.id.help_LinearLayout_email_container);
        // The email row starts a chooser, so the mail intent itself is in EXTRA_INTENT.
        Intent email = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(help, R.id.help_LinearLayout_website_container);
        assertEquals("http://www.example.com", shadowOf(help).getNextStartedActivity().getDataString());
        click(help, R.id.help_LinearLayout_location_container);
        assertEquals("google.navigation:q=Victoria Island, Lagos, Nigeria",
                shadowOf(help).getNextStartedActivity().getData().toString());
    }

    @Test
    public void pushPostsANotificationThatOpensTheMessage() {
        // The service is built directly and fed messages as the push host would deliver them.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The token is kept and sent with the next sign-in, as the account's deviceId shows below.
        fcm.onNewToken("fcm-token-1");
        String bill = "{\"id\":7,\"type\":\"edbill\",\"activity_status\":\"default\"}";
        fcm.onMessageReceived(message("EDBill", "Your bill is paid.", bill, "edbill_id", "7"));
        // Idling the main looper runs the work the service posted, so the notification exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Before sign-in, opening the notification leads to the login screen rather than the
        // message.
        next(open(notification()), Login1Activity.class);

        signIn("2348010000001", "123456");
        assertEquals("fcm-token-1", Backend.state().account(ADA).deviceId);
        List<Integer> tags = new ArrayList<>();
        // Every event published on the two event types until the disposals is recorded in arrival
        // order.
        Disposable main = RxBus.INSTANCE.listen(RxEvent.EventMainActivity.class).subscribe(e -> tags.add(e.getTag()));
        Disposable notif = RxBus.INSTANCE.listen(RxEvent.EventNotifActivity.class).subscribe(e -> tags.add(e.getTag()));
        fcm.onMessageReceived(message("EDBill", "Your bill is paid.", bill, "edbill_id", "7"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = notification();
        // The notification is posted on channel "101".
        assertEquals("101", posted.getChannelId());
        NotificationActivity screen = open(posted);
        // Opened after sign-in, the notification shows the message with an OPEN button.
        assertTrue(dialogTexts().contains("Your bill is paid.") && dialogTexts().contains("OPEN"));
        confirm();
        // Confirming starts the bill screen and then MainActivity, in that order.
        assertEquals(EDBillMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A transaction confirmation carries empty notif_data and its id under
        // two_way_transaction_id.
        fcm.onMessageReceived(message("Confirm Transaction", "Pay NGN 500.00?", "", "two_way_transaction_id", "57"));
        shadowOf(Looper.getMainLooper()).idle();
        main.dispose();
        notif.dispose();
        // Three events: two tagged 2019, then one tagged 2027 after the transaction message.
        assertEquals(Arrays.asList(2019, 2019, 2027), tags);
    }

    @Test
    public void profileScreensRefuseEmptyAndWrongInput() {
        MainActivity home = signIn("2348010000001", "123456");
        MyAccountActivity account = myAccount(home);
        click(account, R.id.my_account_button_edit);
        // Clearing the first name gives both a dialog and an error on the field.
        type(account, R.id.my_account_edittext_first_name, "");
        click(account, R.id.my_account_button_save);
        assertTrue(dialogTexts().contains("Missing Field"));
        assertEquals("First name is required",
                ((TextView) account.findViewById(R.id.my_account_edittext_first_name)).getError().toString());

        ChangePINActivity change = changePin(account);
        // A three-digit current PIN is refused on the screen before any request.
        typePins(change, "123", "135790", "135790");
        assertTrue(dialogTexts().contains("Invalid PIN"));
        // A well-formed but wrong current PIN is refused by the backend, and the stored PIN stays
        // the same.
        typePins(change, "000000", "135790", "135790");
        waitUntil("wrong old PIN", () -> dialogTexts().contains("Your current PIN is incorrect."));
        assertEquals("123456", Backend.state().account(ADA).pin);

        ChangeNumOTPActivity otp = changeNumber(myAccount(home), "8090000002");
        waitUntil("code sent", () -> Backend.lastOtp("+2348090000002") != null);
        // Types a code that surely differs from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(otp, R.id.otp_pinview, Backend.lastOtp("+2348090000002").equals("000000") ? "111111" : "000000");
        waitUntil("wrong code", () -> dialogTexts().contains("The verification code is not valid."));
        // The refused code leaves the account on its old number.
        assertEquals(ADA, Backend.state().account(ADA).mobile);
    }

    /** Opens a row of the Profile tab (0 My Account, 1 Referrals, 2 Help, 3 Log Out). */
    private static <T extends Activity> T row(MainActivity home, int position, Class<T> screen) {
        ((BottomNavigationView) home.findViewById(R.id.main_bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_profile);
        // Idling lets the Profile tab's list lay out; otherwise findViewHolderForAdapterPosition
        // would have no holder to return.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.fragment_profile_recyclerview_list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Passing null suits rows such as Log Out, whose result is checked by the caller.
        return screen == null ? null : next(home, screen);
    }

    private static MyAccountActivity myAccount(MainActivity home) {
        MyAccountActivity account = row(home, 0, MyAccountActivity.class);
        // The account screen fills its fields asynchronously, so it is returned only once the
        // email shows.
        waitUntil("account", () -> ((TextView) account.findViewById(R.id.my_account_edittext_email)).getText().length() > 0);
        return account;
    }

    /** Logs out from the Profile tab, then signs in on the number screen that opens. */
    private static void signInAgain(MainActivity home, String mobile, String pin) {
        row(home, 3, null);
        // Confirms the log-out dialog.
        confirm();
        waitUntil("signed out", () -> shadowOf(home).peekNextStartedActivity() != null);
        Login1Activity number = next(home, Login1Activity.class);
        // Logging out blanks the stored api_token.
        assertEquals("", prefs().getString("api_token", null));
        type(number, R.id.login1_edittext_mobile_number, mobile);
        click(number, R.id.login1_button_next);
        LoginMPinActivity pinScreen = next(number, LoginMPinActivity.class);
        type(pinScreen, R.id.login_mpin_pinview, pin);
        waitUntil("home", () -> shadowOf(pinScreen).peekNextStartedActivity() != null);
        // The PIN screen ends the sign-in by starting MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(pinScreen).getNextStartedActivity().getComponent().getClassName());
    }

    private static void save(MyAccountActivity account) {
        click(account, R.id.my_account_button_save);
        // Confirms the save dialog that the save button opens.
        confirm();
    }

    private static ChangeNumOTPActivity changeNumber(MyAccountActivity account, String number) {
        click(account, R.id.my_account_button_edit);
        // The contact field can be edited only after the edit button is tapped.
        assertTrue(account.findViewById(R.id.my_account_edittext_contact).isEnabled());
        type(account, R.id.my_account_edittext_contact, number);
        save(account);
        waitUntil("code screen", () -> shadowOf(account).peekNextStartedActivity() != null);
        return next(account, ChangeNumOTPActivity.class);
    }

    private static ChangePINActivity changePin(MyAccountActivity account) {
        click(account, R.id.my_account_button_change_pin);
        return next(account, ChangePINActivity.class);
    }

    private static void typePins(ChangePINActivity change, String current, String pin, String again) {
        type(change, R.id.change_pin_edittext_current_pin, current);
        type(change, R.id.change_pin_edittext_new_pin, pin);
        type(change, R.id.change_pin_edittext_retype_new_pin, again);
        click(change, R.id.change_pin_button_save);
    }

    /** A data message as the push host (FCM) delivers it. */
    private static RemoteMessage message(String title, String body, String notifData, String idKey, String id) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", body);
        data.putString("notif_data", notifData);
        // The id goes under a key the caller picks, such as edbill_id or two_way_transaction_id,
        // which differs by message kind.
        data.putString(idKey, id);
        return new RemoteMessage(data);
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertFalse(all.isEmpty());
        // The most recently posted notification is last in the list.
        return all.get(all.size() - 1);
    }

    /** Taps the notification. */
    private static NotificationActivity open(Notification n) {
        // The notification's content PendingIntent keeps the intent it will send, and
        // NotificationActivity is built from that intent just as a tap would start it.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_confirm).performClick();
        // Idling runs the work the confirm click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
