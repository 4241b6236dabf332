/*
 * Drives the KYC screens under Robolectric against Backend: the level and limits on the main KYC
 * screen, the level-up buttons' states, and the level 1, 2 and 3 forms with their validation
 * dialogs and review step. Each test signs in, reaches a screen through the helpers upgrade,
 * levels and level1, and then checks both the screen and the application stored on the account in
 * Backend.state(). The @Before method resets FileProvider's root cache and registers a camera
 * activity, so photo can drive the camera-or-gallery chooser and then the cropper. A reviewer's
 * decision is made between screens with KycApi.verify or KycApi.reject, and a freshly launched
 * levels screen then shows it.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.ixbedex.ed2eapp.view.activity.main.profile.kyc.KYCLevel1Activity;
import com.ixbedex.ed2eapp.view.activity.main.profile.kyc.KYCLevel2Activity;
import com.ixbedex.ed2eapp.view.activity.main.profile.kyc.KYCLevel3Activity;
import com.ixbedex.ed2eapp.view.activity.main.profile.kyc.KYCLevelUpActivity;
import com.ixbedex.ed2eapp.view.activity.main.profile.kyc.KYCMainActivity;
import com.ixbedex.ed2eapp.view.activity.main.profile.kyc.KYCSuccessActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Account;
import backend.Backend;
import backend.KycApi;

/** KYC: the level and limits, and the applications for levels 1, 2 and 3 with their review. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KycTest extends AppTestBase {
    /**
     * ADA already has level 1 verified and a 25,000.00 balance, so the levels screen opens level 2
     * for her.
     */
    private static final String ADA = "+2348010000001";
    /**
     * BOLA has no verified level, so top-up asks for verification first and the level 1 form is
     * open to him.
     */
    private static final String BOLA = "+2348010000002";

    /**
     * Runs before every test, so each test starts with an empty FileProvider cache, the two
     * permissions granted and a camera app present.
     */
    @Before
    public void device() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache"); // each test has its own files folder
        // sCache is a private static map, so reflection with setAccessible is needed; clearing it
        // makes FileProvider build its roots again from the current test's application folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Granting both permissions up front lets the photo chooser go straight to the camera or
        // the gallery with no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Robolectric's package manager resolves nothing for ACTION_IMAGE_CAPTURE by default; this
        // entry gives the capture intent an activity to resolve to, so the camera choice can start
        // it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "device.camera";
        camera.activityInfo.name = "device.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Checks the main KYC screen's figures for ADA, then that on the levels screen only level 2 is
     * open to apply.
     */
    @Test
    public void levelAndLimitsThenTheLevelsOpenToApply() {
        MainActivity main = signIn(ADA, "123456");
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_profile);
        click(main, R.id.fragment_profile_button_kyc);
        KYCMainActivity kyc = next(main, KYCMainActivity.class);
        // The figures fill in only after the backend answers, so the test waits on the balance
        // before reading the rest.
        waitUntil("the KYC level", () -> text(kyc, R.id.kyc_main_textview_balance_amount).equals("25,000.00"));
        assertEquals("Current Level: Level I", text(kyc, R.id.kyc_main_textview_kyc_level));
        assertEquals("/50,000.00", text(kyc, R.id.kyc_main_textview_daily_limit));
        assertEquals("/300,000.00", text(kyc, R.id.kyc_main_textview_balance_limit));
        assertEquals("1,000,000.00", text(kyc, R.id.kyc_main_textview_lvl_2_account_balance_limit));

        KYCLevelUpActivity up = upgrade(kyc);
        // The main screen reads "Level I" while the levels screen reads just "I".
        assertEquals("Current Level: I", text(up, R.id.kyc_level_up_textview_kyc_level));
        // Only the next level is open: level 1 is verified and disabled, level 2 is enabled, and
        // level 3 stays disabled until level 2 is verified.
        assertFalse(up.findViewById(R.id.kyc_level_up_button_verify_level_1).isEnabled());
        assertEquals("Verified", text(up, R.id.kyc_level_up_button_verify_level_1));
        assertTrue(up.findViewById(R.id.kyc_level_up_button_verify_level_2).isEnabled());
        assertFalse(up.findViewById(R.id.kyc_level_up_button_verify_level_3).isEnabled());
        click(up, R.id.kyc_level_up_button_verify_level_2);
        next(up, KYCLevel2Activity.class);
    }

    /**
     * Follows the whole level 1 path: the application ends up pending and becomes verified after a
     * backend review.
     */
    @Test
    public void level1FromTheGetVerifiedDialogPendingThenVerified() {
        MainActivity main = signIn(BOLA, "654321");
        click(main, R.id.fragment_home_button_top_up);
        // For an account with no verified level, the top-up button opens this dialog rather than
        // the top-up screen; its second button leads on to the KYC main screen.
        waitUntil("the get-verified dialog", () -> dialogTexts().contains("TOP-UP"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_kyc_get_verified_textview_button_2).performClick();
        KYCLevel1Activity form = level1(upgrade(next(main, KYCMainActivity.class)));
        type(form, R.id.kyc_level_1_edittext_first_name, "Bola");
        type(form, R.id.kyc_level_1_edittext_last_name, "Adeyemi");
        type(form, R.id.kyc_level_1_edittext_bank_verification_number, "22200000002");
        click(form, R.id.kyc_level_1_button_submit);
        // Submitting the form starts a second KYCLevel1Activity that shows the entered data for
        // review, with the fields read-only.
        KYCLevel1Activity review = next(form, KYCLevel1Activity.class);
        assertFalse(review.findViewById(R.id.kyc_level_1_edittext_bank_verification_number).isEnabled());
        click(review, R.id.kyc_level_1_button_submit);
        // Confirming the review sends the application and closes both the review and the form it
        // came from.
        waitUntil("back to the levels", () -> review.isFinishing() && form.isFinishing());
        KYCLevelUpActivity up = levels(review);
        assertEquals("Pending", text(up, R.id.kyc_level_up_button_verify_level_1));
        click(up, R.id.kyc_level_up_button_verify_level_1);
        // The first argument is the dialog text, reported if the assertion fails.
        assertTrue(dialogTexts(), ShadowDialog.getLatestDialog().findViewById(R.id.dialog_kyc_pending_textview_title).isShown());
        assertEquals("22200000002", submission(BOLA, 1).get("bank_verification_number").getAsString());

        // Approving level 1 in the backend raises the account's kycLevel to 1.
        KycApi.verify(Backend.state(), BOLA, 1);
        assertEquals(1, Backend.state().account(BOLA).kycLevel);
        // A new levels screen loads the approved state again from the backend.
        KYCLevelUpActivity again = levels(null);
        assertEquals("Verified", text(again, R.id.kyc_level_up_button_verify_level_1));
        assertTrue(again.findViewById(R.id.kyc_level_up_button_verify_level_2).isEnabled());
    }

    @Test
    public void level1Checks() {
        signIn(BOLA, "654321");
        KYCLevel1Activity form = level1(levels(null));
        // With everything empty, the first thing refused is the first name.
        click(form, R.id.kyc_level_1_button_submit);
        assertTrue(dialogTexts(), dialogTexts().contains("Missing First Name"));
        type(form, R.id.kyc_level_1_edittext_first_name, "Bola");
        type(form, R.id.kyc_level_1_edittext_last_name, "Okafor");
        // Ten digits, one fewer than the eleven-digit BVNs accepted elsewhere, so the form refuses
        // it before any request.
        type(form, R.id.kyc_level_1_edittext_bank_verification_number, "2220000000");
        // The submit button ignores a second tap within a second, so every later submit uses
        // clickAgain.
        clickAgain(form, R.id.kyc_level_1_button_submit);
        assertTrue(dialogTexts(), dialogTexts().contains("Invalid BVN"));

        // a name that the BVN's records don't hold: back to the form
        type(form, R.id.kyc_level_1_edittext_bank_verification_number, "22200000002");
        clickAgain(form, R.id.kyc_level_1_button_submit);
        KYCLevel1Activity review = next(form, KYCLevel1Activity.class);
        click(review, R.id.kyc_level_1_button_submit);
        waitUntil("the refusal", () -> dialogTexts().contains("BVN confirmation failed"));
        // Closing the confirmation failure finishes only the review, and the form stays open for a
        // correction.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_confirm).performClick();
        assertTrue(review.isFinishing());
        assertFalse(form.isFinishing());

        // a BVN that no registry holds: to the level-up page
        type(form, R.id.kyc_level_1_edittext_bank_verification_number, "22299999999");
        clickAgain(form, R.id.kyc_level_1_button_submit);
        KYCLevel1Activity review2 = next(form, KYCLevel1Activity.class);
        click(review2, R.id.kyc_level_1_button_submit);
        waitUntil("the refusal", () -> dialogTexts().contains("BVN validation failed"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_textView_confirm).performClick();
        // A validation failure closes both the form and the review, goes back to the levels screen
        // and stores nothing under level_1.
        assertTrue(form.isFinishing() && review2.isFinishing());
        next(review2, KYCLevelUpActivity.class);
        assertFalse(Backend.state().account(BOLA).kyc.has("level_1"));
    }

    /**
     * Level 2 needs an address, a BVN, an ID number and photos of both sides of the ID, then a
     * review before the success page.
     */
    @Test
    public void level2IdAndAddressUploadedForReview() throws Exception {
        signIn(ADA, "123456");
        KYCLevelUpActivity up = levels(null);
        click(up, R.id.kyc_level_up_button_verify_level_2);
        KYCLevel2Activity form = next(up, KYCLevel2Activity.class);
        // An introduction dialog naming Level II opens with the form and is dismissed before the
        // form is used.
        assertTrue(dialogTexts(), dialogTexts().contains("Level II"));
        ShadowDialog.getLatestDialog().dismiss();
        // The form reports one missing item on each submit, in order: address, then the ID front,
        // then the ID back.
        click(form, R.id.kyc_level_2_button_submit);
        assertTrue(dialogTexts(), dialogTexts().contains("Missing Address"));
        type(form, R.id.kyc_level_2_edittext_full_address, "12 Admiralty Way, Lekki Phase 1, Lagos");
        type(form, R.id.kyc_level_2_edittext_bank_verification_number, "22200000001");
        type(form, R.id.kyc_level_2_edittext_id_number, "A01234567");
        clickAgain(form, R.id.kyc_level_2_button_submit);
        assertTrue(dialogTexts(), dialogTexts().contains("Missing ID Front"));
        // The front comes from the camera and the back from the gallery, so both picture paths are
        // exercised.
        photo(form, R.id.kyc_level_2_button_upload_id_front, true);
        clickAgain(form, R.id.kyc_level_2_button_submit);
        assertTrue(dialogTexts(), dialogTexts().contains("Missing ID Back"));
        photo(form, R.id.kyc_level_2_button_upload_id_back, false);
        // The upload button's label turns to "Remove" once a picture is attached, the same change
        // photo waits for.
        assertEquals("Remove", text(form, R.id.kyc_level_2_button_upload_id_back));
        clickAgain(form, R.id.kyc_level_2_button_submit);
        KYCLevel2Activity review = next(form, KYCLevel2Activity.class);
        assertEquals("22200000001", text(review, R.id.kyc_level_2_edittext_bank_verification_number));
        assertEquals("A01234567", text(review, R.id.kyc_level_2_edittext_id_number));
        click(review, R.id.kyc_level_2_button_submit);
        waitUntil("the success page", () -> review.isFinishing());
        KYCSuccessActivity done = next(review, KYCSuccessActivity.class);
        assertEquals("Level II Verification", text(done, R.id.kyc_success_toolbar_textview_title));

        JsonObject sub = submission(ADA, 2);
        assertEquals("Pending", sub.get("readable_status").getAsString());
        assertEquals("12 Admiralty Way, Lekki Phase 1, Lagos", sub.get("full_address").getAsString());
        // No ID type was chosen in the test, so this is the form's default choice.
        assertEquals("International Passport", sub.get("id_type").getAsString());
        // Images are stored under keys made of the account id and the image kind; ADA's account id
        // is 1, so the keys are 1/id_front and 1/id_back.
        assertTrue(Backend.state().kycImages.containsKey("1/id_front") && Backend.state().kycImages.containsKey("1/id_back"));

        // The back area of the toolbar is driven by raw touch events here: a down, then an up, at
        // (1, 1) inside the view.
        View back = done.findViewById(R.id.kyc_success_toolbar_LinearLayout_left);
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        next(done, KYCLevelUpActivity.class);
        // Going back starts the levels screen and finishes the success page.
        assertTrue(done.isFinishing());
    }

    @Test
    public void level3PassportAndBillThenRejectedWithItsCause() throws Exception {
        // ADA is put at level 2 directly in the backend state, with a verified level_2 entry, so
        // the level 3 button is open without going through a level 2 review.
        Account ada = Backend.state().account(ADA);
        ada.kycLevel = 2;
        ada.kyc.add("level_2", com.google.gson.JsonParser.parseString("{\"readable_status\":\"Verified\"}"));
        signIn(ADA, "123456");
        KYCLevelUpActivity levels = levels(null);
        click(levels, R.id.kyc_level_up_button_verify_level_3);
        KYCLevel3Activity form = next(levels, KYCLevel3Activity.class);
        click(form, R.id.kyc_level_3_button_submit);
        // On an empty level 3 form the passport is checked first.
        assertTrue(dialogTexts(), dialogTexts().contains("Missing Passport"));
        photo(form, R.id.kyc_level_3_button_upload_passport, false);
        photo(form, R.id.kyc_level_3_button_upload_utility_bill, true);
        clickAgain(form, R.id.kyc_level_3_button_submit);
        KYCLevel3Activity review = next(form, KYCLevel3Activity.class);
        click(review, R.id.kyc_level_3_button_submit);
        waitUntil("the success page", () -> review.isFinishing());
        assertEquals("Level III Verification", text(next(review, KYCSuccessActivity.class), R.id.kyc_success_toolbar_textview_title));
        assertEquals("Pending", submission(ADA, 3).get("readable_status").getAsString());

        // Rejecting level 3 stores the given cause, which the levels screen shows later.
        KycApi.reject(Backend.state(), ADA, 3, "The utility bill is older than three months.");
        KYCLevelUpActivity up = levels(null);
        // A rejected level reads "Rejected"; tapping it shows the cause, and the dialog's second
        // button opens the level 3 form again.
        assertEquals("Rejected", text(up, R.id.kyc_level_up_button_verify_level_3));
        click(up, R.id.kyc_level_up_button_verify_level_3);
        assertTrue(dialogTexts(), dialogTexts().contains("The utility bill is older than three months."));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_kyc_rejected_textview_button_2).performClick();
        next(up, KYCLevel3Activity.class);
        // The rejection leaves the account's level at 2.
        assertEquals(2, ada.kycLevel);
    }

    // ---- helpers

    /** A second tap on a one-tap-a-second button, a second later. */
    private static void clickAgain(Activity screen, int id) {
        // Two seconds is past the one-tap-a-second guard, so the tap that follows is accepted.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        click(screen, id);
    }

    /** KYCMainActivity's upgrade button: the KYC service check, then the levels. */
    private static KYCLevelUpActivity upgrade(KYCMainActivity kyc) {
        // The upgrade button is tapped only once the level has loaded.
        waitUntil("the KYC level", () -> text(kyc, R.id.kyc_main_textview_kyc_level).startsWith("Current Level"));
        click(kyc, R.id.kyc_main_button_upgrade_1);
        // The levels screen starts only after the service check answers, so the started activity
        // is polled rather than read once.
        waitUntil("the levels", () -> shadowOf(kyc).peekNextStartedActivity() != null);
        return levels(kyc);
    }

    /** The levels screen that {@code from} started (or a fresh one), once its buttons show the state. */
    private static KYCLevelUpActivity levels(Activity from) {
        // With a null from, the levels screen is launched on its own; otherwise it is the one from
        // started.
        KYCLevelUpActivity up = from == null ? launch(KYCLevelUpActivity.class) : next(from, KYCLevelUpActivity.class);
        // The level text starts with "Current Level: " only once the state has loaded, so the
        // buttons can be read after this.
        waitUntil("the level buttons", () -> text(up, R.id.kyc_level_up_textview_kyc_level).startsWith("Current Level: "));
        return up;
    }

    /** Level 1's form from the levels screen, once the account's number is filled in. */
    private static KYCLevel1Activity level1(KYCLevelUpActivity up) {
        click(up, R.id.kyc_level_up_button_verify_level_1);
        KYCLevel1Activity form = next(up, KYCLevel1Activity.class);
        ShadowDialog.getLatestDialog().dismiss(); // the onboarding
        // The phone number field is filled in asynchronously from the account, so the form is
        // returned only after it shows.
        waitUntil("the mobile number", () -> !text(form, R.id.kyc_level_1_edittext_phone_number).isEmpty());
        return form;
    }

    /**
     * The account's kyc JSON holds each application under "level_" plus the level, for example
     * level_2 for level 2; Gson's getAsJsonObject gives null when there is none.
     */
    private static JsonObject submission(String mobile, int level) {
        return Backend.state().account(mobile).kyc.getAsJsonObject("level_" + level);
    }

    /** Takes a picture with the camera or picks one from the gallery, as the device would, then crops it. */
    private static void photo(Activity screen, int button, boolean camera) throws Exception {
        // clickAgain lets photo be called twice in a row on the same screen without the second tap
        // being ignored.
        clickAgain(screen, button);
        // Item 0 of the chooser is the camera and item 1 the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
        ShadowActivity shadow = shadowOf(screen);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // A 64 by 48 picture in one colour, blue from the camera and green from the gallery, so
        // the two sources give different images.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(camera ? Color.BLUE : Color.GREEN);
        Intent result = new Intent();
        if (camera) {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the file behind it
            // The capture intent names its output as a URI; its last path segment is the file name
            // inside the app's external Pictures folder, where the picture is written as a camera
            // app would.
            File file = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
            try (OutputStream out = new FileOutputStream(file)) {
                // Written as JPEG at quality 90.
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else {
            // A gallery pick returns the picked file's URI as the result's data instead of writing
            // to a given path.
            File file = File.createTempFile("gallery", ".jpg", screen.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            result.setData(Uri.fromFile(file));
        }
        // Giving RESULT_OK back to the screen makes it start the cropper with the picture.
        shadow.receiveResult(request, Activity.RESULT_OK, result);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The cropper runs on the picture, and its result code and intent are handed back to the
        // screen as the crop's result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitUntil("the picture", () -> text(screen, button).equals("Remove"));
    }
}
