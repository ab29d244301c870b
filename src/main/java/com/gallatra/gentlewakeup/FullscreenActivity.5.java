package com.gallatra.gentlewakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.NightClockSettings;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import common.AppUtils;
import common.BaseActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import core.Action;
import core.ScreenKey;
import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import media.SoundSource;
import modes.ModeSettings;
import media.SoundController;
import media.SoundPlayer;
import state.AlarmState;

public class FullscreenActivity extends BaseActivity {
    /**
     * The static mode and light flags are shared by every instance of this activity.
     */
    public static boolean softLightOn;
    public static ScreenMode currentMode = ScreenMode.IDLE;
    public static boolean flashlightOn = false;
    boolean firstStart;
    boolean inForeground;
    Bitmap backgroundBitmap;
    boolean settingsOpened;
    int textColor;
    boolean awaitingPurchase;
    boolean layoutDone;
    View contentView;
    Action pendingAction;
    boolean sleepTimerExpired;
    ScheduledFuture scheduledTask;
    int screenWidth;
    Context appContext;
    int screenHeight;
    private TextView timeText;
    String lastMessage;
    String clockText;
    String dateText;
    String alarmMessage;
    boolean keepScreenOn;
    ImageViewWithDrawEvent drawView;
    boolean touchHandled;
    View contentView2;
    int targetHardwareBrightness;
    View iconBottomFrame;
    float brightnessLevel;
    float dimAlpha;
    float startVolume;
    View decorView;
    View centerView;
    int currentBrightnessStep;
    int snoozeCount;
    long modeStartTime;
    private ImageView sunImageView;
    PowerManager powerManager;
    private ImageView iconView;
    float brightnessValue;
    SoundPlayer soundPlayer;
    SoundController soundController;
    boolean schedulerPaused;
    private Button plusFiveButton;
    DisplayMetrics displayMetrics;
    boolean alarmWasLate;
    boolean lightDisabled;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManagement;
    AppSettings settings;
    float lastTouchY;
    boolean wakeupFinished;
    private final Handler uiHandler = new Handler();
    private final Handler delayHandler = new Handler();
    private final Runnable hideIconFrameRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // The flag is cleared on the handler's thread, while the visibility change is posted
            // to the UI thread.
            iconFrameVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateClockVisibility();
                }
            });
        }
    };
    private final Runnable idleRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // Auto dim applies only while quickLightOn is set.
            if (quickLightOn) {
                setQuickLight(false, false, false);
            }
        }
    };
    boolean soundPlaying = false;
    float currentVolume = 0.0F;
    boolean dimmed = false;
    AlarmState alarmState = new AlarmState();
    final int fadeSteps;
    int breathingPhase;
    private final View.OnTouchListener touchListener;
    boolean permissionAsked;
    boolean purchaseChecked;
    long lastTouchTime;
    int[] levelValues;
    long lastUpdateTime;
    int debugSemaphore;
    boolean snoozedBefore;
    boolean sunImageLoaded;
    int soundIndex;
    DateFormat dateFormat;
    String timeFormatPattern;
    String lastTag;
    Runnable alarmServiceRunnable;
    Semaphore schedulerLock;
    final int hideDelayMillis;
    final int idleDelayMillis;
    final int snoozeDelayMillis;
    boolean iconFrameVisible;
    boolean nightMode;
    String remainingTimeText;
    boolean imageAlphaChanged;
    long modeStartTime;
    float breathProgress;
    boolean alarmRinging;
    int countdownValue;
    BroadcastReceiver screenReceiver;
    BroadcastReceiver timeZoneReceiver;
    final int touchTimeoutMillis;
    boolean dimAlphaChanged;
    boolean imageAlphaChanged;
    boolean overlayAlphaChanged;
    int systemUiFlags;

    public enum ScreenMode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    }

    /**
     * Builds the sunrise image name and picks a matching fill colour. For example, prefix "sun" in
     * portrait with index 7 and an image sequence gives "sunp07".
     */
    public void loadSunImage() {
        Configuration configuration = getResources().getConfiguration();
        String prefix = settings.theme.imagePrefix;
        String imageName;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageName = prefix + "l";
        } else {
            imageName = prefix + "p";
        }
        if (settings.theme.hasImageSequence()) {
            // Locale.US keeps the two-digit index in ASCII digits whatever the device locale is.
            imageName = imageName + String.format(Locale.US, "%02d", Integer.valueOf(currentBrightnessStep));
        }
        if (AppUtils.isDemoMode()) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imageName = "backgroundl";
            } else {
                imageName = "backgroundp";
            }
        }
        int resId = AppUtils.getDrawableId(appContext, imageName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // reuse the memory of the previously loaded image
        if (backgroundBitmap != null) {
            options.inBitmap = backgroundBitmap;
        }
        options.inMutable = true;
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
        // The equals check shows in the log whether the decoder wrote into the old bitmap or made
        // a new one.
        logDebug("sunrise", "loadSunImage: " + imageName + " bitmap reused: " + bitmap.equals(backgroundBitmap)
                + " setBrightness: " + targetHardwareBrightness);
        backgroundBitmap = bitmap;
        float value = 1.0F;
        // Index 0 to 8 gives hue 0 at full value, 9 to 23 gives hue 0 at half value, and 24 or
        // more gives hue 60 at full value. Saturation is always 0.68.
        int hue;
        if (currentBrightnessStep >= 9) {
            if (currentBrightnessStep >= 24) {
                hue = 60;
            } else {
                value = 0.5F;
                hue = 0;
            }
        } else {
            hue = 0;
        }
        textColor = Color.HSVToColor(new float[]{hue, 0.68F, value});
        // Demo mode and a single sunrise image both override the colour worked out from the index.
        if (AppUtils.isDemoMode()) {
            textColor = Color.RED;
        } else if (!settings.theme.hasImageSequence()) {
            textColor = settings.theme.primaryColor;
        }
    }

    public void startSleepTimer() {
        logDebug("", "startSleepTimer ");
        analytics.logEvent("my_sleep_timer", null);
        // This has to run before currentMode changes, because stopActiveMode picks what to stop
        // from the current mode.
        stopActiveMode(false);
        currentMode = ScreenMode.SLEEP_TIMER;
        soundPlaying = false;
        modeStartTime = System.currentTimeMillis();
        alarmState.endTime = roundUpToMinute(modeStartTime, settings.sleepTimerSettings.duration);

        // The three update flags are raised before restartSession so the next refresh redraws
        // clock, background and buttons.
        sleepTimerExpired = false;
        dimAlphaChanged = true;
        imageAlphaChanged = true;
        overlayAlphaChanged = true;

        restartSession();

        if (!settings.isUnlocked(settings.sleepTimerScreen.name, AppUtils.getPreferences(appContext)))
            // first use of sleep timer
            AppUtils.setButtonIcon(appContext, plusFiveButton, com.gallatra.powernap.R.drawable.lock,
                126, 75, displayMetrics);
        else
            AppUtils.clearButtonIcon(plusFiveButton);

        ModeSettings sleepTimer = settings.sleepTimerSettings;
        showAlarmScreen(sleepTimer.label, false, sleepTimer.lightEnabled);
        AppUtils.updateWidgets(appContext);
    }


    /**
     * True only when lateUntil is non-zero, now has reached lateUntil, alarm is non-null and fewer
     * than alarm.lateMinutes whole minutes have passed since alarmTime. For example, 150000 ms is
     * 2 minutes, because integer division truncates.
     */
    boolean isWithinLateWindow(long now, long alarmTime, long lateUntil, AlarmConfig alarm) {
        long diffMillis = now - alarmTime;
        int diffMinutes = (int)diffMillis / 1000 / 60;

        return lateUntil != 0
                && now >= lateUntil && alarm != null
                && diffMinutes < alarm.lateMinutes;
    }

    public void startWakeup() {
        logDebug("wakeTag","startWakeup ");

        long now = System.currentTimeMillis();
        // A start before wakeUpStartTime gives a negative difference, so it also counts as in time.
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(now - alarmState.wakeUpStartTime);
        // startedOnTime makes sure the wakeup analytics are logged at most once for each alarm.
        if (diffMinutes <= 2 && !alarmState.startedOnTime) {
            alarmState.startedOnTime = true;
            Bundle bundle = new Bundle();
            saveLightAndSoundSettings(bundle);
            analytics.logEvent("my_wakeup", bundle);
            Bundle vibOption = new Bundle();
            saveVibrationAndDisplaySettings(vibOption);
            analytics.logEvent("my_wakeup2", vibOption);
        }

        if (!alarmState.startedOnTime)
            logDebug("wakeTag","alarm was late! wakeUpStartTime:"+ alarmState.wakeUpStartTime+ " diffMinutes:"+diffMinutes+" min");

        refreshAfterInterval(now, true);
        wakeupFinished = false;

        boolean handled = false;
        stopActiveMode(alarmState.testAlarm);
        // With the screen off the dim alpha goes to 0. The view change is posted to the UI thread.
        if (!AppUtils.isScreenOn(powerManager)) {
            dimAlpha = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FullscreenActivity.this.setDimAlpha(dimAlpha);
                }
            });
        }

        if (alarmState.alarmSettings.shiftKind == AlarmConfig.ShiftKind.TIME_SHIFT ||
                alarmState.alarmSettings.shiftKind == AlarmConfig.ShiftKind.TIME_CHANGE) {
            ArrayList<Long> entries = alarmState.alarmSettings.getShiftTimes();
            // applyShift runs only when isShiftDue is true, because && short-circuits.
            handled = alarmState.alarmSettings.isShiftDue(alarmState.fadeStartTime, entries)
                    && alarmState.alarmSettings.applyShift(alarmState.fadeStartTime, entries);
        }

        if (handled) {
            // the alarm was moved, so show the updated state instead of waking up
            updateFromSettings(true, false, false);
            runOnUiThread(() -> updateClockVisibility());
        } else {
            currentMode = ScreenMode.WAKEUP;
            snoozeCount = 0;
            soundPlaying = false;
            AlarmConfig alarm = alarmState.alarmSettings;
            showAlarmScreen(alarm.wakeupText, settings.lightUseBrightness && alarm.lightEnabled,
                    alarm.lightEnabled && !lightDisabled);
        }
    }


    public void stopPowerNap(boolean wasScheduledStart) {
        logDebug("","stopPowerNap ");

        // The sound is stopped only if it was started and no breathing phase is running.
        if (soundPlaying && breathingPhase==0) {
            AppUtils.releaseSound(getTimerPreset().soundSource.getSoundItem(appContext),
                    AppUtils.getPreferences(appContext), false, settings.isUnlocked(settings.powerNapScreen.name, AppUtils.getPreferences(appContext)));
        }

        delayHandler.removeCallbacks(idleRunnable);
        breathingPhase = 0;
        settings.powerNapStatus.active = false;
        // A scheduled start keeps its state. Only a manual stop resets to idle and reloads the
        // settings.
        if (!wasScheduledStart) {
            resetToIdle();
            updateFromSettings(true, false, false);
        }
        undisplayAlarm(false, false);
    }



    public void stopSleepTimer() {
        logDebug("","stopSleepTimer ");
        if (soundPlaying && breathingPhase==0) {
            AppUtils.releaseSound(getTimerPreset().soundSource.getSoundItem(appContext),
                    AppUtils.getPreferences(appContext), false, settings.isUnlocked(settings.sleepTimerScreen.name, AppUtils.getPreferences(appContext)));
        }
        sleepTimerExpired=false;
        breathingPhase = 0;
        resetToIdle();
        undisplayAlarm(false, false);
    }




    /**
     * With sound enabled the screen is marked dimmed. The sound call runs only when lightOn is
     * true, so openSettings passes false just to mark it dimmed.
     */
    public void startNightClockMode(boolean lightOn) {
        NightClockSettings nightClock = settings.nightClock;
        if (nightClock.soundEnabled) {
            dimmed = true;
            if (lightOn)
                AppUtils.releaseSound(nightClock.sound.getSoundItem(appContext),
                        AppUtils.getPreferences(appContext), true, settings.isUnlocked(settings.nightModeScreen.name, AppUtils.getPreferences(appContext)));
        }
    }


    public boolean stopWakeup(boolean finishActivity, boolean fromOverlap) {
        logDebug("stopWakeup", "stopWakeup: snoozedBefore "+ snoozedBefore);

        // a negative offset moves the reference time for overlapping alarms forward
        long normalTime = alarmState.wakeUpStartTime;
        int offset = settings.preAlarmMinutes;
        // For example, an offset of -10 gives wakeUpStartTime plus 600000 ms. An offset of zero or more
        // leaves the time unchanged.
        long nowHelper = (offset < 0) ?
            normalTime - TimeUnit.MINUTES.toMillis(offset) :
            normalTime;
        snoozedBefore = false;
        if (!alarmState.startedOnTime) {
            alarmWasLate = true;
        }

        stopActiveMode(false);

        // Test alarms never write settings or a reminder time.
        if (!alarmState.testAlarm) {
            SharedPreferences.Editor prefs = AppUtils.getPreferences(appContext).edit();
            // A reminder time is stored only for repeating alarms that have a negative offset.
            if (!alarmState.alarmSettings.isOneTime() && settings.preAlarmMinutes < 0) {
                settings.lastSkipTime = getFadeStartMillis();
                settings.save(prefs);
            }
            settings.save(prefs);
            prefs.apply();
        }

        boolean foundOverlap = false;
        {
            if (alarmState.alarmSettings.isOneTime()) {
                int alarmStepToUpdate = alarmState.alarmSettingsIndex;
                // A negative alarmSettingsIndex skips both the disable and the stored update.
                if (alarmStepToUpdate >= 0) {
                    alarmState.alarmSettings.enabled = false;

                    AppUtils.updateAlarm(appContext, alarmManagement, alarmState.alarmSettings, alarmStepToUpdate);
                }
            }

            if (alarmState.alarmSettings.needsReschedule()) {
                int alarmStepToUpdate = alarmState.alarmSettingsIndex;
                if (alarmStepToUpdate >= 0)
                    AppUtils.updateAlarm(appContext, alarmManagement, alarmState.alarmSettings, alarmStepToUpdate);
            }

            if (alarmState.alarmSettings.lightUseFlashlight)
                setFlashLight(appContext, alarmState.alarmSettings.flashlightMode, false);

            if (soundPlaying) {
                // soundIndex picks which of the alarm's sounds is stopped, so it has to be a valid
                // index into alarm.sounds.
                AppUtils.releaseSound(alarmState.alarmSettings.sounds[soundIndex].getSoundItem(appContext),
                        AppUtils.getPreferences(appContext), false, settings.isUnlocked(settings.alarmScreen.name, AppUtils.getPreferences(appContext)));
            }

            if (fromOverlap) {

                long now = System.currentTimeMillis();
                for (int i = 0; i < alarmManagement.alarms.size(); i++) {
                    AlarmConfig egAlarm = alarmManagement.alarms.get(i);
                    if (egAlarm.enabled) {

                        // check for an alarm overlapping with the one just stopped
                        long nowWhen = egAlarm.nextOccurrence(nowHelper, 0);
                        long startWhen = nowWhen - TimeUnit.MINUTES.toMillis(egAlarm.getFadeMinutes());

                        if (isWithinLateWindow(now, startWhen, nowWhen, egAlarm) && now < startWhen) {
                            undisplayAlarm(false, finishActivity);

                            foundOverlap = true;
                            SharedPreferences.Editor prefs = AppUtils.getPreferences(appContext).edit();
                            // The overlapping alarm becomes the current alarm state and is stored,
                            // so it starts next instead of a new schedule.
                            alarmState.alarmSettingsIndex = i;
                            alarmState.alarmSettings = egAlarm;
                            alarmState.alarmSettings.save(prefs, "_0");
                            alarmState.wakeUpStartTime = nowWhen;
                            alarmState.fadeStartTime = startWhen;
                            alarmState.testAlarm = false;
                            AppUtils.saveAlarmState(alarmState, prefs);

                            prefs.apply();
                            settings.save(prefs);
                            logDebug("stopWakeup", "overlapping Alarm set");
                            break;
                        }
                    }
                }
            }
        }

        // When an overlapping alarm was taken over, the first flag is false and the activity is
        // not finished, so the next alarm can use it.
        undisplayAlarm(!foundOverlap, finishActivity && !foundOverlap);
        return foundOverlap;
    }



    public void resumeNightClock() {
        NightClockSettings nightClock = settings.nightClock;
        if (nightClock.soundEnabled){
            dimmed = false;
            startVolume = nightClock.soundVolume;
            soundController.startSound(appContext, startVolume, true, settings.soundFade, false,
                    nightClock.sound.getSoundItem(appContext),
                    3, false);

            // soundPlaying is set only when night clock sound is enabled, so stopWakeup will not
            // stop a sound that never started.
            soundPlaying = true;
        }
    }

    public void openSettings(int id, Class<?> targetClass, ScreenKey screenKey){
      // Settings cannot be opened while any mode is running.
      if (isAnyModeActive())
        return;
      if (currentMode == ScreenMode.NIGHT_CLOCK)
          startNightClockMode(false);

      startWithSettings(new Action() {
          @Override
          public void run() {
              FullscreenActivity.this.analytics.logEvent("my_settings", null);
              logDebug("", "onSettings");

              settingsOpened = true;
              awaitingPurchase = true;
              AppState data = new AppState();
              data.alarmManagement = alarmManagement;
              data.settings = settings;
              data.alarmState = alarmState;
              data.screenKey = screenKey;
              BaseSettingsFragment.startSettings(FullscreenActivity.this, data, id, targetClass);
          }
      });
    }

    public void setBrightness(int nbr) {
        // This is ignored unless brightness control is enabled. brightnessController is stopped before the
        // new level is applied.
        if (settings.lightUseBrightness) {
            brightnessController.restore();
            targetHardwareBrightness = nbr;
            applyScreenBrightness();
        }
    }


    /**
     * Returns false when the battery data is missing or the scale is 0, which also avoids dividing
     * by zero. A charging or full battery never counts as low.
     */
    public boolean isBatteryLow() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // sticky broadcast, no receiver needed
        Intent intent = appContext.registerReceiver(null, ifilter);
        if (intent == null)
            return false;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);

        if (level == -1 || scale == -1 || scale == 0 || status == -1) {
            return false;
        }

        // For example, level 39 on scale 200 is 19.5%, truncated to 19 and then compared with
        // lowEnergyValue.
        double batt = (level / (double) scale) * 100;

        return !isCharging && (int)batt < settings.lowEnergyValue;
    }


    /** Shifts the alarm offset by the given number of minutes. */
    public void adjustAlarmOffset(int offset){
        if (isAnyModeActive())
            return;


        pauseScheduler(new Action() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (alarmState.alarmSettings != null) {

                    SharedPreferences.Editor prefs = AppUtils.getPreferences(appContext).edit();

                    // Offsets add up across calls. They are stored only while an alarm is loaded,
                    // but the idle timer restarts either way.
                    settings.preAlarmMinutes += offset;
                    settings.save(prefs);
                    prefs.apply();
                    updateFromSettings(true, false, false);
                }

                restartIdleTimer();
            }
        });
    }



    public void stopFlashlight() {
        flashlightOn = false;
        // Wake flags are cleared only when nothing else is using the screen.
        if (!isScreenInUse())
            FullscreenActivity.this.clearWakeFlags(false);

        setFlashLight(appContext, settings.flashCameraId, false);
        updateFromSettings(false, false, false);
    }

    /**
     * Runs the action under the scheduler lock. A nested call that comes in while already paused
     * runs the action directly, so it never waits on the lock it is already inside.
     */
    void pauseScheduler(Action action) {
        logDebug("scheduler",
                "entered pauseScheduler alreadyPaused: " + schedulerPaused + " debugSemaphore:" + debugSemaphore + " isDestroyed: "
                + isDestroyed() + " isFinishing: " + isFinishing());
        if (!schedulerPaused) {
            schedulerPaused = true;
            runLocked(() -> executeAction(action));
            schedulerPaused = false;
            // The scheduler is started again only when no earlier task is still pending, so two
            // runs never overlap.
            Future future = scheduledTask;
            if (future != null && !future.isDone()) {
                if (scheduledTask != null && isDestroyed()) {
                    logDebug("scheduler", "debug2: activity destroyed but old scheduledfuture exists");
                } else if (scheduledTask != null && isFinishing()) {
                    logDebug("scheduler", "debug2: activity isFinishing but old scheduledfuture exists");
                }
            } else {
                alarmServiceRunnable.run();
            }
        } else {
            action.run();
        }
    }

    public void startFlashlight() {
        flashlightOn = true;
        wakeDeviceAndScreen(false, true);

        setFlashLight(appContext, settings.flashCameraId, true);
        updateFromSettings(  false, false, false);
    }

    public void updateBrightnessValue(){
        AppSettings s = settings;
        float lv = s.theme.brightness;
        // Night clock brightness is used only in night clock mode while the icon frame is hidden.
        brightnessValue = ((currentMode == ScreenMode.NIGHT_CLOCK) && !iconFrameVisible) ? s.nightClock.brightness : lv;
    }

    void transitFromSnoozeToWakeup() {
        logDebug("snooze", "transitFromSnoozeToWakeup");

        // Set before stopSnooze, and stopWakeup later clears it again.
        snoozedBefore = true;

        stopSnooze();
        // Assigned after stopSnooze, so the mode is WAKEUP whatever stopSnooze left behind.
        currentMode = ScreenMode.WAKEUP;

        wakeDeviceAndScreen(true, alarmState.alarmSettings.lightEnabled);
    }

    public void applyViewPosition(boolean homeBtmPosition, boolean diagonal) {
        // Each flag moves one axis on its own.
        if (homeBtmPosition)
            centerView.setX(getCenterX());
        if (diagonal) {
            centerView.setY(getCenterY());
        }
    }

    String getSourceName(SoundSource source) {
        // External sources are reported as "extern" instead of by their name.
        return (source.type == SoundSource.SourceType.EXTERN) ?
                "extern" : source.name;
    }

    /**
     * Each check reads currentMode as changed by the stop calls before it. The method always ends
     * with an idle reset and a settings refresh.
     */
    void stopActiveMode(boolean keepAlarm) {
        if (currentMode == ScreenMode.NIGHT_CLOCK) {
            stopNightClock();
        }
        if (currentMode == ScreenMode.POWER_NAP) {
            boolean completed = keepAlarm;
            if (completed) {
                // only count naps that lasted more than five minutes
                if (TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - modeStartTime) > 5) {
                    Bundle bundle1 = buildModeBundle(settings.powerNapModeSettings);
                    analytics.logEvent("my_power_nap_over1", bundle1);
                    Bundle bundle2 = new Bundle();
                    saveLightAndSoundSettings(bundle2);
                    analytics.logEvent("my_power_nap_over2", bundle2);
                    Bundle bundle3 = new Bundle();
                    saveVibrationAndDisplaySettings(bundle3);
                    analytics.logEvent("my_power_nap_over3", bundle3);
                }
            }

            // keepAlarm is passed on as wasScheduledStart, so a true flag skips the reset inside
            // stopPowerNap.
            stopPowerNap(completed);
        }
        if (currentMode == ScreenMode.SLEEP_TIMER)
            stopSleepTimer();

        if (softLightOn)
            stopSoftLight();

        if (flashlightOn) {
            stopFlashlight();
        }

        resetToIdle();
        updateFromSettings(false, false, false);
    }
}
