package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.powernap.R;

import java.time.Duration;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the main screen in tests as the launcher does, its tick on the main looper. */
public class MainScreen {

    /** Starts the launcher activity (with the battery's sticky broadcast, as Android holds it). */
    public static FullscreenActivity start(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        AppStart.sendBatteryState(context);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        assertEquals(FullscreenActivity.class.getName(), name);
        if (extras != null) launch.putExtras(extras);
        ActivityController<FullscreenActivity> controller =
                Robolectric.buildActivity(FullscreenActivity.class, launch.setClassName(context, name));
        controller.get().scheduler = onMainLooper();
        return controller.setup().get();
    }

    /** Moves the clock on; what is due on the main looper (the tick, the hide timers) runs. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The user pulls the stop slider through to its end. */
    public static void slide(FullscreenActivity activity) {
        SeekBar slider = activity.findViewById(R.id.unlockSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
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
                return tick;
            }
        };
    }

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
