/*
 * Runs as a JUnit test in native graphics mode, so drawing the decor view produces real pixels. It
 * resolves the launch intent from the package manager and starts that activity through its full
 * lifecycle. It then lets the main looper run for one second, walks the view tree printing the
 * visible texts, and saves a PNG.
 */
package com.garbeto.microblocker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): Android, here Robolectric, starts the application DeviceStatus and the
 * MAIN/LAUNCHER activity of the manifest as the launcher does; the first screen's texts are printed and
 * its picture is written to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is looked up by name from the resolved component, so the test follows
        // whatever the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible, so the first screen is laid
        // out before it is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs one second's worth of main-looper tasks, so that delayed posts finish before the
        // screen is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + " and " + launcher.getSimpleName() + "; the screen shows:");
        printTexts(root);

        // Sized from the laid-out root. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so target must exist under the working directory or the stream
        // fails to open.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/home.png");
    }

    private static void printTexts(View view) {
        // Only what is on screen: the pager's other pages are laid out beside it.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // Empty texts are skipped, so only visible labels are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Depth-first, so the texts print in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
