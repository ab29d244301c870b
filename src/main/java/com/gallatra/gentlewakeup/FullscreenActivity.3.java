package com.gallatra.gentlewakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import modes.ModeSettings;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.AdManager;
import common.AppUtils;
import common.BaseActivity;
import common.SettingsStore;
import state.AlarmState;
import media.BrightnessController;
import media.SoundController;
import config.AppSettings;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends BaseActivity {

    AlarmState alarmState = new AlarmState();
    Context appContext;
    boolean dimAlphaChanged;
    boolean fullscreenApplied;
    boolean sleepTimerExpired;
    public static boolean softLightOn;
    boolean paused;
    boolean levelRising[];
    int levelValues[];
    boolean iconFrameVisible;
    private boolean uiVisible;

    PowerManager powerManager;
    public FirebaseAnalytics analytics;

    Runnable alarmServiceRunnable;

    boolean batteryLow;
    int targetBrightnessStep;
    int currentBrightnessStep;
    float overlayAlpha;
    int currentBrightness;
    AlarmManagement alarmManagement;
    private TextView clockText2;
    private TextView timeText;
    private ImageView alarmIcon;
    private SeekBar alarmSlider;

    String remainingTimeText;
    int currentLedIndex;

    long modeStartTime;
    long lastVibrationTime;
    final String logTag;
    private final SensorEventListener sensorListener;
    boolean isAlarm;

    private final Handler uiHandler = new Handler();
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // The sticky immersive flag lets swiped-in bars hide again by themselves.
            // LAYOUT_STABLE keeps the content from resizing as they come and go.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    private final Handler delayHandler = new Handler();
    private final Runnable idleRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // Runs when the idle delay expires and switches the quick light off if it is still on.
            if (quickLightOn)
                setQuickLight(false, false, false);
        }
    };
    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.show();
        }
    };
    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };
    boolean quickLightOn = false;
    float currentVolume = 0;
    boolean waitingForDisplayOff = false;
    boolean alarmScheduled;

    public static boolean flashlightOn = false;
    public static ScreenMode currentMode = ScreenMode.IDLE;
    final int minLevel;
    boolean alarmFired;
    ClockMode clockMode;
    AdManager adManager = new AdManager();

    long modeStartTime;
    int sleepMode;

    BroadcastReceiver screenReceiver;
    Bitmap backgroundBitmap;
    boolean breatheIn;
    long lastTime2;
    long lastTickTime;
    BrightnessController brightnessController;
    Semaphore schedulerLock;
    String alarmTimeText;
    String label;
    float accelY;
    int dateFormatFlags;
    boolean alarmFired2;
    SettingsStore sunPhase;
    final int smallStep;
    final int mediumStep;
    final int largeStep;
    final int maxLevel;

    View mainFrame;
    private ImageView backwardButton;
    private ImageView forwardButton;
    private ImageView skipButton;
    View notifyFrame2;
    View controlsView;
    View bottomFrame;
    View contentView2;
    View iconBottomFrame;
    View centerView;
    View iconTopFrame;
    View decorView;

    SoundController soundController;
    AppSettings settings;
    int measuredHeight;

    public enum ScreenMode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    }

    private boolean isNightClockNow() {
        int level = computeSunPhase().brightnessStep;
        // Only counts when both the minute value and the brightness have already reached the
        // current sun level.
        return currentMode == ScreenMode.NIGHT_CLOCK && targetBrightnessStep == level && currentBrightnessStep == level;
    }

    // Moves the level by stepSize, reversing direction when it would pass +divider or -divider
    private void stepLevel(final int divider, final int stepSize, final int index) {
        // Keeps levelValues[index] within [-divider, divider] and bounces at each bound. With
        // divider 10 and step 4, a rising value of 8 would pass 10, so it is clamped to 10 and
        // falls from then on.
        if (levelRising[index]) {
            if (levelValues[index] + stepSize > divider) {
                levelRising[index] = false;
                levelValues[index] = divider;
            } else {
                levelValues[index] = levelValues[index] + stepSize;
            }
        } else {
            if (levelValues[index] - stepSize < -divider) {
                levelRising[index] = true;
                levelValues[index] = -divider;
            } else {
                levelValues[index] = levelValues[index] - stepSize;
            }
        }
    }

    private void updatePowerNap() {
        long currentTime = System.currentTimeMillis();
        int time2 = (int) (currentTime - modeStartTime) / 1000; // elapsed seconds
        // Integer division: 90 s gives 15 tenths and 1 minute.
        int time = time2 / 6; // tenths of a minute
        int time1minx10 = time2 / 60; // minutes

        applyBreathEvent(settings.powerNapModeSettings, time, time1minx10, currentTime);
    }

    private void applyPreferences(SharedPreferences prefs) {
        // An ad is only configured when none of the tracked preference keys changed and no ad is
        // already showing.
        if (!settings.hasChanged(settings.prefKeys.keys, prefs) && !adManager.isShowing) {
            boolean isActive = !isWakingUp();
            if (adManager.configure(this, prefs, isActive)) {
                // Posting defers showAd until the current message on this thread has finished.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        FullscreenActivity.this.adManager.showAd();
                    }
                });

            }
        }
    }

    private void setPreferenceFlag(final String flag) {
        SharedPreferences prefs2 = AppUtils.getPreferences(appContext);
        SharedPreferences.Editor editor = prefs2.edit();
        editor.putBoolean(flag, true);
        // apply() writes in the background. This method only ever sets the flag to true.
        editor.apply();
    }

    private String formatRemainingTime(long remainingTime) {
        // The added minute makes the truncating conversions below round a partial minute up.
        // 59m30s becomes 60m30s and shows as "1h 0m". A remaining time of 0 shows as "1m".
        remainingTime += TimeUnit.MINUTES.toMillis(1);
        String base = "";
        long days = TimeUnit.MILLISECONDS.toDays(remainingTime);
        long hours = TimeUnit.MILLISECONDS.toHours(remainingTime - TimeUnit.DAYS.toMillis(days));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTime - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));

        // Once at least one day remains, minutes are dropped. 1 day 2 h 5 min shows as "1d 2h".
        // Hours are still shown when they are 0 and days are not, as in "1d 0h".
        if (days > 0) {
            base += String.format("%dd", days);
        }
        if (hours > 0 || days > 0) {
            if (!base.isEmpty()) base += " ";
            base += String.format("%dh", hours);
        }

        if (days == 0) {
            if (!base.isEmpty()) base += " ";
            base += String.format("%dm", minutes);
        }
        return base;
    }

    private boolean isAlarmAllowed() {
        if (!isAnyModeActive())
            return true;
        // && binds tighter than ||, so a running power nap allows the alarm even when the wakeup
        // has no enabled config.
        return isWakingUp() && alarmState.alarmSettings != null && alarmState.alarmSettings.enabled || isPowerNapRunning();
    }

    private void updateControls(long networkTime) {
        boolean isOlderUser = isOlderUser();
        boolean alarmPending = isAlarmPending(networkTime);
        if (alarmPending) {
            // A skip time still in the future means the pending alarm is skipped, so the button
            // offers to undo it.
            if (settings.lastSkipTime > networkTime) {
                AppUtils.setIcon(this.appContext, this.skipButton, "unskip", isOlderUser);
            } else {
                AppUtils.setIcon(this.appContext, this.skipButton, "skip", isOlderUser);
            }
        }
        AppUtils.setIcon(this.appContext, this.forwardButton, "forward", isOlderUser);
        AppUtils.setIcon(this.appContext, this.backwardButton, "backward", isOlderUser);
        boolean isAlarm = alarmState.alarmSettings != null && alarmState.alarmSettingsIndex >= 0 && !AppUtils.isPurchased();
        // moving the alarm by 5 minutes must keep the same alarm as the next one
        AppUtils.setVisible(forwardButton, isAlarm && (alarmManagement.findAlarmIndex(Math.max(networkTime, settings.lastSkipTime), false, alarmState.alarmSettingsIndex, settings.preAlarmMinutes + 5) == alarmState.alarmSettingsIndex));
        AppUtils.setVisible(backwardButton, isAlarm && (alarmManagement.findAlarmIndex(Math.max(networkTime, settings.lastSkipTime), false, alarmState.alarmSettingsIndex, settings.preAlarmMinutes - 5) == alarmState.alarmSettingsIndex));
        AppUtils.setVisible(clockText2, shouldKeepScreenOn(networkTime));
        AppUtils.setVisible(skipButton, alarmPending);
    }

    private void scheduleHide(int delay) {
        // Removing the pending run first leaves at most one hide queued. Each call restarts the
        // delay.
        uiHandler.removeCallbacks(hideUiRunnable);
        uiHandler.postDelayed(hideUiRunnable, delay);
    }

    private Bundle buildModeBundle(ModeSettings settings) {
        Bundle bundle = new Bundle();
        bundle.putInt("duration", settings.duration);

        // The booleans are sent as the strings "true" or "false".
        bundle.putString("lightActive", String.valueOf(settings.lightEnabled));
        if (settings.lightEnabled) {
            bundle.putInt("lightStartMinutes", settings.lightStartMinutes);
            bundle.putInt("lightEndMinutes", settings.lightEndMinutes);
            // Alphas and volumes are sent as integer percent, so 0.35 becomes 35. The light and
            // sound details are only added when that part is active.
            bundle.putInt("lightStartAlpha", Math.round(settings.lightStartAlpha * 100));
            bundle.putInt("lightFinalAlpha", Math.round(settings.lightFinalAlpha * 100));
        }

        bundle.putString("soundActive", String.valueOf(settings.soundEnabled));
        if (settings.soundEnabled) {
            bundle.putInt("soundStartMinutes", settings.soundStartMinutes);
            bundle.putInt("soundEndMinutes", settings.soundEndMinutes);
            bundle.putInt("soundStartVolume", Math.round(settings.soundStartVolume * 100));
            bundle.putInt("soundFinalVolume", Math.round(settings.soundFinalVolume * 100));
            bundle.putString("soundName", getSourceName(settings.soundSource));
        }
        bundle.putInt("sleepMode", sleepMode);
        return addQuickSleepInfo(bundle);
    }

    private void setLightAlpha(float lightAlpha) {
        contentView2.setAlpha(lightAlpha);
        controlsView.setAlpha(lightAlpha);
    }

    private void setDimAlpha(float alpha) {
        decorView.setAlpha(alpha);
        // The whole window follows the raw alpha, but mainFrame never drops below
        // settings.minAlpha. With alpha 0.1 and minAlpha 0.3, mainFrame gets 0.3.
        float dimAlpha = Math.max(alpha, settings.minAlpha);
        mainFrame.setAlpha(dimAlpha);
    }

    private int computeBrightness(ModeSettings settings) {
        int currentTime = (int) (System.currentTimeMillis() - modeStartTime) / 1000;
        int time2 = currentTime / 6;
        int startTime = settings.lightStartMinutes * 10;
        // Elapsed time and the start and end of the light are all in tenths of a minute. It is
        // mapped onto brightness 14..39. A lightStartMinutes of 5 starts the ramp at 50 tenths.
        return AppUtils.interpolateInt(time2, startTime, minutesUntilAlarm(settings.lightStartMinutes, settings.lightEndMinutes) * 10, 14, 39);
    }

    private void setControlsEnabled(boolean enabled) {
        AppUtils.setVisible(notifyFrame2, enabled);
        AppUtils.setVisible(alarmSlider, enabled);
    }

    private SettingsStore computeSunPhase() {
        SettingsStore phase = new SettingsStore();
        phase.brightnessStep = 39;
        phase.phase = SettingsStore.SundialPhase.Night;

        // With sun settings off, or on an inactive day, the result is always Night at level 39.
        if (!settings.sunSettings.enabled) return phase;
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        if (!settings.sunSettings.isActiveOn(currentDay))
            return phase;
        // Local clock hours are compared against the sun times, so the zone offset is added to
        // each of them.
        long offsetMs = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        double diffHours = TimeUnit.MILLISECONDS.toHours(offsetMs);
        double startSunSet = AppUtils.computeSunTime(currentDay, settings.location.latitude, settings.location.longitude, true, AppUtils.zenithRise) + diffHours;
        double endSunSet = AppUtils.computeSunTime(currentDay, settings.location.latitude, settings.location.longitude, true, AppUtils.zenithSet) + diffHours;

        double startSunRise = AppUtils.computeSunTime(currentDay, settings.location.latitude, settings.location.longitude, false, AppUtils.zenithSet) + diffHours;
        double endSunRise = AppUtils.computeSunTime(currentDay, settings.location.latitude, settings.location.longitude, false, AppUtils.zenithRise) + diffHours;
        int realMinute = calendar.get(Calendar.HOUR_OF_DAY);
        // Fractional hours, so 18:45 gives 18.75.
        double realTime = realMinute + ((double) calendar.get(Calendar.MINUTE)) / 60;
        // Outside all three windows the phase stays Night at level 39. The level falls from 39 to
        // 0 across the first window, stays 0 between the windows, and rises from 0 back to 39
        // across the last one.
        if (realTime > startSunSet && realTime < endSunSet) {
            phase.brightnessStep = AppUtils.roundToInt(AppUtils.mapRange(realTime, startSunSet, endSunSet, 39, 0));
            phase.phase = SettingsStore.SundialPhase.GoldenHourRise;
        } else if (realTime >= endSunSet && realTime < startSunRise) {
            // day phase
            phase.brightnessStep = 0;
            phase.phase = SettingsStore.SundialPhase.Day;
        } else if (realTime >= startSunRise && realTime < endSunRise) {
            phase.brightnessStep = AppUtils.roundToInt(AppUtils.mapRange(realTime, startSunRise, endSunRise, 0, 39));
            phase.phase = SettingsStore.SundialPhase.GoldenHourSet;
        }
        return phase;
    }

    private void handleScreenTouch() {
        if (!isAnyModeActive()) {
            // Outside active modes a touch only toggles the icon frame. Hiding it in night clock
            // mode also ends a pending soft light or the night clock when the flash is on.
            iconFrameVisible = !iconFrameVisible;
            updateClockVisibility();
            if (currentMode == ScreenMode.NIGHT_CLOCK && !iconFrameVisible && softLightOn) {
                stopSoftLight();
            }
            if (currentMode == ScreenMode.NIGHT_CLOCK && !iconFrameVisible && flashlightOn) {
                stopFlashlight();
            }
            refreshDisplayMode();
        }
        restartIdleTimer();

        // Cancels a pending idle run so a fresh touch does not have its quick light switched off
        // by an older timer.
        delayHandler.removeCallbacks(idleRunnable);

        switch (currentMode) {
            case WAKEUP:
                // A touch toggles the quick light unless the touch is a configured trigger that
                // will move the wakeup into snooze.
                if (!shouldTransitToSnooze() || !settings.snoozeBy.contains("screen_touch"))
                    setQuickLight(!quickLightOn, false, true);
                onGesture("screen_touch");
                break;
            case SLEEP_TIMER:
            case POWER_NAP:
                if (quickLightOn || isBelowTarget()) {
                    setQuickLight(!quickLightOn, false, true);
                }
                onGesture("screen_touch");
                break;
            case SNOOZE:
                onGesture("screen_touch");
                break;
        }

        updateFromSettings(false, false, false);
    }

    private void hideSystemUi() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The action bar hides at once, and the system bars follow 300 ms later. Any pending show
        // of the action bar is cancelled so it cannot reappear after the hide.
        uiVisible = false;
        uiHandler.removeCallbacks(showActionBarRunnable);
        uiHandler.postDelayed(hideSystemUiRunnable, 300L);
    }

    private void logSleepTimerOver() {
        long elapsed = System.currentTimeMillis() - modeStartTime;
        long minutesElapsed2 = TimeUnit.MILLISECONDS.toMinutes(elapsed);
        // only log after more than 5 minutes
        if (minutesElapsed2 > 5) {
            analytics.logEvent("my_sleep_timer_over2", buildModeBundle(settings.sleepTimerSettings));
        }
    }

    private void checkWakeUpTime() {
        long currentTime = System.currentTimeMillis();
        int time2 = (int) (currentTime - modeStartTime) / 1000; // elapsed seconds
        int time = time2 / 6; // tenths of a minute
        int time1minx10 = time2 / 60; // minutes
        // Before endTime only breath events run. After it, an unrecognised timerAction does
        // nothing at all.
        if (currentTime >= alarmState.endTime) {
            boolean reset = false;
            if (settings.timerAction.equals("displayOff")) {
                // sleepTimerExpired makes the display-off handling run only once. Breath events
                // continue on every later call.
                if (!sleepTimerExpired) {
                    logSleepTimerOver();
                    // While the screen is still on with light active, the timer is not stopped; it
                    // waits for the display to turn off.
                    if (settings.sleepTimerSettings.lightEnabled && AppUtils.isScreenOn(powerManager)) {
                        logDebug("", "waiting for display off");
                        clearWakeFlags(false);
                        waitingForDisplayOff = true;
                    } else {
                        logDebug("", "stopping sleep timer");
                        stopSleepTimer();
                    }
                    reset = true;
                    sleepTimerExpired = true;
                }
                applyBreathEvent(settings.sleepTimerSettings, time, time1minx10, currentTime);
            } else if (settings.timerAction.equals("nightMode")) {
                logSleepTimerOver();
                logDebug("", "switching to night mode");
                stopSleepTimer();
                startNightClock();
                reset = true;
            } else if (settings.timerAction.equals("returnMain")) {
                logSleepTimerOver();
                logDebug("", "stopping sleep timer");
                stopSleepTimer();
                reset = true;
            }

            if (reset) {
                logDebug("", "calling stopFall from fall duration over. currentTime:" + currentTime + " wakeUpTime:" + alarmState.endTime + " remainingTime:" + remainingTimeText);
            }

        } else {
            applyBreathEvent(settings.sleepTimerSettings, time, time1minx10, currentTime);
        }
    }
}
