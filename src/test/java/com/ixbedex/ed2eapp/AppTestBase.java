package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixbedex.ed2eapp.firebase.MyFirebaseMessagingService;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.ixbedex.ed2eapp.view.activity.login.LoginMPinActivity;
import com.ixbedex.ed2eapp.view.activity.splash.SplashActivity;

import backend.Backend;
import maps.MapsStandIn;

/** Starts the stand-in backend for each test and points the app's key_base_url at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startBackend() {
        Backend.start(0);
        MapsStandIn.start(); // once per JVM: Google's Maps web services
        prefs().edit().putString("key_base_url", Backend.baseUrl()).commit();
    }

    @After
    public void stopBackend() {
        // Ends every screen the test opened, newest first, so that none still listens to the
        // app-wide RxBus or holds MainScreen's fragments when the next test signs in.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> c = screens.get(i);
            for (Runnable step : new Runnable[]{c::pause, c::stop, c::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException ignored) {
                    // a step the screen already went through
                }
            }
        }
        screens.clear();
        Backend.stop();
    }

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixbedex.ed2eapp", 0);
    }

    protected static <T extends Activity> T launch(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        screens.add(c);
        return c.get();
    }

    /** Opens the screen that {@code from} started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(from).getNextStartedActivity(); // a system request (permissions)
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but " + intent.getComponent().getClassName());
        }
        for (ActivityController<?> done : screens) { // finished screens end, as the system ends them
            try {
                if (done.get().isFinishing() && !done.get().isDestroyed()) done.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a step the screen already went through
            }
        }
        ActivityController<T> c = Robolectric.buildActivity(expected, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Delivers the backend's push to the app's messaging service, as the push host would. */
    protected static void push(Map<String, String> data) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
            .onMessageReceived(new RemoteMessage.Builder("ed2e@fcm.example").setData(data).build());
    }

    /** Runs the main looper until the condition holds: backend answers arrive on other threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a slide-to-confirm control's thumb to the end of its track. */
    protected static void slide(View slider) {
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera frame showing a QR code of the text. */
    protected static Bitmap qrFrame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        Bitmap frame = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return frame;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** All the texts on a view tree, one string. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Signs in through the app's own screens from its start (a later launch), and opens home. */
    protected static MainActivity signIn(String mobile, String pin) {
        prefs().edit().putBoolean("KEY_FIRST_TIME_LAUNCH", false).commit();
        LoginOrRegAcivity entry = next(launch(SplashActivity.class), LoginOrRegAcivity.class);
        click(entry, R.id.login_or_reg_button_login);
        Login1Activity number = next(entry, Login1Activity.class);
        type(number, R.id.login1_edittext_mobile_number, mobile);
        click(number, R.id.login1_button_next);
        LoginMPinActivity pinScreen = next(number, LoginMPinActivity.class);
        type(pinScreen, R.id.login_mpin_pinview, pin);
        waitUntil("home after sign-in", () -> shadowOf(pinScreen).peekNextStartedActivity() != null);
        return next(pinScreen, MainActivity.class);
    }

    protected static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }
}
