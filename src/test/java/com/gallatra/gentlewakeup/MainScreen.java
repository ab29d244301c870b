/*
 * Drives screens in tests in the order Android would. start launches FullscreenActivity through
 * its manifest entry, with the activity's scheduler moved onto the main looper. open builds
 * whatever screen an activity last started for result; back closes that screen and runs its
 * starter's restart, result and resume; close tears a screen down. The controllers and requests
 * maps link each live activity to its controller and to the request that opened it, and start
 * clears both. Intents cross screens as parceled copies, while idle and slide move the clock and
 * the stop slider.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.powernap.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Starts the main screen in tests as the launcher does, its tick on the main looper. */
public class MainScreen {
    /**
     * Only activities built here have entries. back and close need the screen's entry; a starter
     * without one is simply not paused, stopped or restarted.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /**
     * The request that opened each screen, so back can return the result under the original intent
     * and request code.
     */
    private static final Map<Activity, IntentForResult> requests = new HashMap<>();

    /** Starts the launcher activity (with the battery's sticky broadcast, as Android holds it). */
    public static FullscreenActivity start(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        AppStart.sendBatteryState(context);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        // Fails unless the manifest's launcher is FullscreenActivity, because the build below uses
        // that class directly.
        assertEquals(FullscreenActivity.class.getName(), name);
        if (extras != null) launch.putExtras(extras);
        ActivityController<FullscreenActivity> controller =
                Robolectric.buildActivity(FullscreenActivity.class, launch.setClassName(context, name));
        // Set before setup(), so whatever the activity schedules from onCreate onward runs on the
        // main looper, where idle drives it instead of a thread.
        controller.get().scheduler = onMainLooper();
        // Each start forgets earlier screens, so an activity from an earlier start in the same
        // test is no longer tracked.
        controllers.clear();
        requests.clear();
        controllers.put(controller.get(), controller);
        return controller.setup().get();
    }

    /** Opens the screen that {@code from} started last, as Android does: with a parceled copy of its intent. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        ActivityController<?> starter = controllers.get(from);
        // The starter is paused, the new screen is created and resumed, and only then is the
        // starter stopped. This is the order Android uses when one activity covers another.
        if (starter != null) starter.pause();
        // The new screen gets a parceled copy of the intent, so its extras arrive as new objects,
        // as in a real start.
        ActivityController<T> controller = Robolectric.buildActivity(type, copy(request.intent)).setup();
        if (starter != null) starter.stop();
        controllers.put(controller.get(), controller);
        requests.put(controller.get(), request);
        return controller.get();
    }

    /** The user leaves {@code screen}; its starter comes back: onRestart, onStart, onActivityResult (a copy), onResume. */
    public static void back(Activity screen, Activity to) {
        // Presses back only if the screen has not already finished itself, for example through its
        // Close row.
        if (!screen.isFinishing()) screen.onBackPressed();
        // screen must have come through open(), because both maps are read here without a null
        // check.
        ActivityController<?> closing = controllers.remove(screen);
        closing.pause();
        ActivityController<?> starter = controllers.get(to);
        // restart() runs onRestart and onStart. The result is delivered after that and before
        // resume, the place Android gives onActivityResult.
        if (starter != null) starter.restart();
        Intent data = shadowOf(screen).getResultIntent();
        shadowOf(to).receiveResult(requests.remove(screen).intent, shadowOf(screen).getResultCode(), data == null ? null : copy(data));
        if (starter != null) starter.resume();
        // The closing screen is stopped and destroyed only after its starter has resumed.
        closing.stop().destroy();
    }

    /** The user swipes the screen away. */
    public static void close(Activity screen) {
        // Works only for screens tracked in controllers, and runs pause, stop and destroy in that
        // order.
        controllers.remove(screen).pause().stop().destroy();
    }

    /** The intent as Android hands it to another screen: through a Parcel. */
    public static Intent copy(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds to the start, so reading begins where the write began.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the pooled parcel goes back even if unparceling throws.
            parcel.recycle();
        }
    }

    /** Moves the clock on; what is due on the main looper (the tick, the hide timers) runs. */
    public static void idle(long millis) {
        // Advances the looper's shadow clock and runs every message due by then, in time order.
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The user pulls the stop slider through to its end. */
    public static void slide(FullscreenActivity activity) {
        SeekBar slider = activity.findViewById(R.id.unlockSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        // Moves to 50 and then to 95 between start and stop of tracking, as a drag would.
        // setProgress notifies the listener of each change.
        slider.setProgress(50);
        slider.setProgress(95);
        listener.onStopTrackingTouch(slider);
    }

    public static String text(FullscreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs what the activity schedules on the main looper, where the shadow clock drives it. */
    static ScheduledThreadPoolExecutor onMainLooper() {
        Handler handler = new Handler(Looper.getMainLooper());
        return new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                Tick tick = new Tick(command);
                handler.postDelayed(tick, unit.toMillis(delay));
                // Cancelling the returned future keeps the command from running, since
                // FutureTask.run does nothing once cancelled, though the posted message stays
                // queued.
                return tick;
            }
        };
    }

    /**
     * Lets the handler run the command once as a FutureTask, which records its completion.
     * getDelay and compareTo report zero, because the real delay lives in the handler's queue.
     */
    private static class Tick extends FutureTask<Object> implements ScheduledFuture<Object> {
        Tick(Runnable command) {
            super(command, null);
        }

        public long getDelay(TimeUnit unit) {
            return 0;
        }

        public int compareTo(Delayed other) {
            return 0;
        }
    }
}
