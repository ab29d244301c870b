/*
 * Runs the app's launcher activity in Robolectric with the host's current time and a discharging
 * battery at 80 %, then records what it shows. start() finds the launcher in the manifest, builds
 * and sets it up, and lets the main looper settle. It then draws the decor view into a PNG, prints
 * the visible texts of the view tree, and prints the message of the latest alert dialog if one is
 * still showing. sendBatteryState is also used by MainScreen, so tests start their screens with
 * the same battery broadcast.
 */
package com.gallatra.gentlewakeup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does, in Robolectric: the launcher activity of the manifest, with the
 * device's clock and battery state. Saves its window as target/app-start.png and prints the texts
 * it shows. Not part of the test run; started by
 * {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's SystemClock is simulated, so it is set to the host's wall time here.
        // Without this, the screen would not show the present time.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // Sent before the activity is built, so a receiver that registers for it during onCreate
        // gets the sticky intent at once.
        sendBatteryState(context);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The package manager picks the activity whose manifest filter has MAIN and LAUNCHER. If
        // there is none, resolveActivity returns null and reading activityInfo throws.
        ActivityInfo launcher = context.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(launcher.packageName, launcher.name);
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // and laid out before its size is read for the bitmap.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.name), launch).setup().get();
        // Runs what onResume and layout posted to the main looper, so the drawn frame includes it.
        ShadowLooper.idleMainLooper();

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            // PNG is lossless, so the quality argument of 100 changes nothing.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.name + "; its window: target/app-start.png");
        printTexts(window);
        // The latest alert dialog is kept even after it is dismissed, so isShowing limits the
        // output to one that is still up.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + shadowOf(dialog).getMessage());
    }

    /** The battery's sticky broadcast, which Android always holds: on battery, 80 %. */
    static void sendBatteryState(Context context) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Walks the tree depth-first in child order, so lines print in layout order. isShown stops at
     * hidden subtrees, and empty TextViews print nothing. A view with an id is prefixed with its
     * resource entry name; a view without one gets no prefix.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(id + ((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
