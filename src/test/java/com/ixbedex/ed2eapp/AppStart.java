/*
 * Starts the app at the splash screen under Robolectric and follows each screen it starts, up to
 * ten screens. For each screen, show draws the window into a PNG and prints the texts that are
 * visible. The loop then takes the shadow's next started intent and resolves its component class
 * name. It builds that activity with the same intent, so extras carry over, and the walk ends when
 * a screen starts nothing.
 */
package com.ixbedex.ed2eapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixbedex.ed2eapp.view.activity.splash.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the launcher under Robolectric against the stand-in backend; each
 * screen that it opens in turn is saved as a PNG in target/screens/ and its texts are printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = launch(SplashActivity.class);
        // The limit of ten stops the walk if screens keep starting each other.
        for (int i = 0; screen != null && i < 10; i++) {
            show(screen, i);
            Intent intent = shadowOf(screen).getNextStartedActivity();
            screen = intent == null ? null
                    : Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }
    }

    private static void show(Activity screen, int index) throws Exception {
        // Idling the main looper first lets posted layout and load work finish before the view is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        String name = index + "-" + screen.getClass().getSimpleName();
        // A decor view that was never laid out has zero size, and a zero-size bitmap can't be
        // created, so such a screen only gets its texts printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Files are named by the step index and class, for example 0-SplashActivity.png, so
            // they sort in the order the screens were visited.
            File out = new File("target/screens/" + name + ".png");
            out.getParentFile().mkdirs();
            try (OutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
        }
        System.out.println("== " + name + "\n" + texts(root));
    }
}
