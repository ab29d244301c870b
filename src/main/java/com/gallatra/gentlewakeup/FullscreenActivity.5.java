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

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;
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

import action.Action;
import action.ScreenKey;
import config.AppSettings;
import config.SettingsData;
import config.SettingsLauncher;
import media.SoundSource;
import modes.ModeSettings;
import sound.SoundController;
import sound.SoundPlayer;
import state.AlarmState;

public class FullscreenActivity extends BaseActivity {
    /**
     * The static mode and light flags are shared by every instance of this activity.
     */
    public static boolean softLightActive;
    public static ScreenMode currentMode = ScreenMode.IDLE;
    public static boolean flashlightOn = false;
    boolean firstStart;
    boolean inForeground;
    Bitmap backgroundBitmap;
    boolean settingsOpened;
    int backgroundColor;
    boolean returningFromSettings;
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
    String alarmText;
    boolean keepScreenOn;
    ImageViewWithDrawEvent drawView;
    boolean touchHandled;
    View contentView2;
    int brightnessSetting;
    View contentView3;
    float brightnessLevel;
    float dimLevel;
    float startVolume;
    View decorView;
    View centerView;
    int sunImageIndex;
    int currentLayoutMode;
    long lastEventTime;
    private ImageView sunImageView;
    PowerManager powerManager;
    private ImageView iconView;
    float brightnessValue;
    SoundPlayer soundPlayer;
    SoundController soundController;
    boolean schedulerPaused;
    private Button actionButton;
    DisplayMetrics displayMetrics;
    boolean alarmWasLate;
    boolean lightDisabled;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManagement;
    AppSettings settings;
    float lastTouchY;
    boolean wakeupFinished;
    private final Handler uiHandler = new Handler();
    private final Handler idleHandler = new Handler();
    private final Runnable hideRunnable = new Runnable() {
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
            // Auto dim applies only while autoDimEnabled is set.
            if (autoDimEnabled) {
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
    int[] alarmIndexes;
    long lastUpdateTime;
    int debugSemaphore;
    boolean snoozedBefore;
    boolean sunImageLoaded;
    int alarmStep;
    DateFormat dateFormat;
    String timeFormatPattern;
    String lastTag;
    Runnable schedulerRunnable;
    Semaphore schedulerLock;
    final int hideDelayMillis;
    final int idleDelayMillis;
    final int snoozeDelayMillis;
    boolean iconFrameVisible;
    boolean nightMode;
    String currentSoundName;
    boolean alarmShown;
    long lastVibrateMs;
    float breathProgress;
    boolean alarmRinging;
    int countdownValue;
    BroadcastReceiver screenReceiver;
    BroadcastReceiver timeReceiver;
    final int touchTimeoutMillis;
    boolean updateClockNeeded;
    boolean updateBackgroundNeeded;
    boolean updateButtonsNeeded;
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
        String prefix = settings.sunrise.imagePrefix;
        String imageName;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageName = prefix + "l";
        } else {
            imageName = prefix + "p";
        }
        if (settings.sunrise.hasImageSequence()) {
            // Locale.US keeps the two-digit index in ASCII digits whatever the device locale is.
            imageName = imageName + String.format(Locale.US, "%02d", Integer.valueOf(sunImageIndex));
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
                + " setBrightness: " + brightnessSetting);
        backgroundBitmap = bitmap;
        float value = 1.0F;
        // Index 0 to 8 gives hue 0 at full value, 9 to 23 gives hue 0 at half value, and 24 or
        // more gives hue 60 at full value. Saturation is always 0.68.
        int hue;
        if (sunImageIndex >= 9) {
            if (sunImageIndex >= 24) {
                hue = 60;
            } else {
                value = 0.5F;
                hue = 0;
            }
        } else {
            hue = 0;
        }
        backgroundColor = Color.HSVToColor(new float[]{hue, 0.68F, value});
        // Demo mode and a single sunrise image both override the colour worked out from the index.
        if (AppUtils.isDemoMode()) {
            backgroundColor = Color.RED;
        } else if (!settings.sunrise.hasImageSequence()) {
            backgroundColor = settings.sunrise.color;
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
        lastEventTime = System.currentTimeMillis();
        alarmState.sleepTimerEnd = roundUpToMinute(lastEventTime, settings.sleepTimer.duration);

        // The three update flags are raised before restartSession so the next refresh redraws
        // clock, background and buttons.
        sleepTimerExpired = false;
        updateClockNeeded = true;
        updateBackgroundNeeded = true;
        updateButtonsNeeded = true;

        restartSession();

        if (!settings.isHintShown(settings.sleepTimerHint.key, AppUtils.getPrefs(appContext)))
            // first use of sleep timer
            AppUtils.setButtonIcon(appContext, actionButton, com.gallatra.powernap.R.drawable.lock,
                126, 75, displayMetrics);
        else
            AppUtils.clearButtonIcon(actionButton);

        ModeSettings sleepTimer = settings.sleepTimer;
        showAlarmScreen(sleepTimer.text, false, sleepTimer.dimScreen);
        AppUtils.updateWidgets(appContext);
    }


    /**
     * True only when lateUntil is non-zero, now has reached lateUntil, alarm is non-null and fewer
     * than alarm.lateMinutes whole minutes have passed since alarmTime. For example, 150000 ms is
     * 2 minutes, because integer division truncates.
     */
    boolean isWithinLateWindow(long now, long alarmTime, long lateUntil, AlarmSettings.AlarmConfig alarm) {
        long diffMillis = now - alarmTime;
        int diffMinutes = (int)diffMillis / 1000 / 60;

        return lateUntil != 0
                && now >= lateUntil && alarm != null
                && diffMinutes < alarm.lateMinutes;
    }

    public void startWakeup() {
        logDebug("wakeTag","startWakeup ");

        long now = System.currentTimeMillis();
        // A start before wakeupTime gives a negative difference, so it also counts as in time.
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(now - alarmState.wakeupTime);
        // startedInTime makes sure the wakeup analytics are logged at most once for each alarm.
        if (diffMinutes <= 2 && !alarmState.startedInTime) {
            alarmState.startedInTime = true;
            Bundle bundle = new Bundle();
            saveLightAndSoundSettings(bundle);
            analytics.logEvent("my_wakeup", bundle);
            Bundle vibOption = new Bundle();
            saveVibrationAndDisplaySettings(vibOption);
            analytics.logEvent("my_wakeup2", vibOption);
        }

        if (!alarmState.startedInTime)
            logDebug("wakeTag","alarm was late! wakeUpStartTime:"+ alarmState.wakeupTime+ " diffMinutes:"+diffMinutes+" min");

        refreshAfterInterval(now, true);
        wakeupFinished = false;

        boolean handled = false;
        stopActiveMode(alarmState.testAlarm);
        // With the screen off the dim alpha goes to 0. The view change is posted to the UI thread.
        if (!AppUtils.isScreenOn(powerManager)) {
            dimLevel = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FullscreenActivity.this.setDimAlpha(dimLevel);
                }
            });
        }

        if (alarmState.alarm.shiftKind == AlarmSettings.AlarmConfig.ShiftKind.TIME_SHIFT ||
                alarmState.alarm.shiftKind == AlarmSettings.AlarmConfig.ShiftKind.TIME_CHANGE) {
            ArrayList<Long> entries = alarmState.alarm.getShiftTimes();
            // applyShift runs only when isShiftDue is true, because && short-circuits.
            handled = alarmState.alarm.isShiftDue(alarmState.fadeStartTime, entries)
                    && alarmState.alarm.applyShift(alarmState.fadeStartTime, entries);
        }

        if (handled) {
            // the alarm was moved, so show the updated state instead of waking up
            updateFromSettings(true, false, false);
            runOnUiThread(() -> refreshState());
        } else {
            currentMode = ScreenMode.WAKEUP;
            currentLayoutMode = 0;
            soundPlaying = false;
            AlarmSettings.AlarmConfig alarm = alarmState.alarm;
            showAlarmScreen(alarm.wakeupText, settings.brightnessControl && alarm.useLight,
                    alarm.useLight && !lightDisabled);
        }
    }


    public void stopPowerNap(boolean wasScheduledStart) {
        logDebug("","stopPowerNap ");

        // The sound is stopped only if it was started and no breathing phase is running.
        if (soundPlaying && breathingPhase==0) {
            AppUtils.handleSound(getTimerPreset().sound.getSound(appContext),
                    AppUtils.getPrefs(appContext), false, settings.isHintShown(settings.powerNapHint.key, AppUtils.getPrefs(appContext)));
        }

        idleHandler.removeCallbacks(idleRunnable);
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
            AppUtils.handleSound(getTimerPreset().sound.getSound(appContext),
                    AppUtils.getPrefs(appContext), false, settings.isHintShown(settings.sleepTimerHint.key, AppUtils.getPrefs(appContext)));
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
                AppUtils.handleSound(nightClock.sound.getSound(appContext),
                        AppUtils.getPrefs(appContext), true, settings.isHintShown(settings.nightClockHint.key, AppUtils.getPrefs(appContext)));
        }
    }


    public boolean stopWakeup(boolean finishActivity, boolean fromOverlap) {
        logDebug("stopWakeup", "stopWakeup: snoozedBefore "+ snoozedBefore);

        // a negative offset moves the reference time for overlapping alarms forward
        long normalTime = alarmState.wakeupTime;
        int offset = settings.alarmOffset;
        // For example, an offset of -10 gives wakeupTime plus 600000 ms. An offset of zero or more
        // leaves the time unchanged.
        long nowHelper = (offset < 0) ?
            normalTime - TimeUnit.MINUTES.toMillis(offset) :
            normalTime;
        snoozedBefore = false;
        if (!alarmState.startedInTime) {
            alarmWasLate = true;
        }

        stopActiveMode(false);

        // Test alarms never write settings or a reminder time.
        if (!alarmState.testAlarm) {
            SharedPreferences.Editor prefs = AppUtils.getPrefs(appContext).edit();
            // A reminder time is stored only for repeating alarms that have a negative offset.
            if (!alarmState.alarm.isOneTime() && settings.alarmOffset < 0) {
                settings.reminderTime = getFadeStartMillis();
                settings.saveReminder(prefs);
            }
            settings.save(prefs);
            prefs.apply();
        }

        boolean foundOverlap = false;
        {
            if (alarmState.alarm.isOneTime()) {
                int alarmStepToUpdate = alarmState.alarmIndex;
                // A negative alarmIndex skips both the disable and the stored update.
                if (alarmStepToUpdate >= 0) {
                    alarmState.alarm.enabled = false;

                    AppUtils.updateAlarm(appContext, alarmManagement, alarmState.alarm, alarmStepToUpdate);
                }
            }

            if (alarmState.alarm.needsReschedule()) {
                int alarmStepToUpdate = alarmState.alarmIndex;
                if (alarmStepToUpdate >= 0)
                    AppUtils.updateAlarm(appContext, alarmManagement, alarmState.alarm, alarmStepToUpdate);
            }

            if (alarmState.alarm.useFlashlight)
                setFlashLight(appContext, alarmState.alarm.flashlightMode, false);

            if (soundPlaying) {
                // alarmStep picks which of the alarm's sounds is stopped, so it has to be a valid
                // index into alarm.sounds.
                AppUtils.handleSound(alarmState.alarm.sounds[alarmStep].getSound(appContext),
                        AppUtils.getPrefs(appContext), false, settings.isHintShown(settings.wakeupHint.key, AppUtils.getPrefs(appContext)));
            }

            if (fromOverlap) {

                long now = System.currentTimeMillis();
                for (int i = 0; i < alarmManagement.alarms.size(); i++) {
                    AlarmSettings.AlarmConfig egAlarm = alarmManagement.alarms.get(i);
                    if (egAlarm.enabled) {

                        // check for an alarm overlapping with the one just stopped
                        long nowWhen = egAlarm.getNextTime(nowHelper, 0);
                        long startWhen = nowWhen - TimeUnit.MINUTES.toMillis(egAlarm.getFadeMinutes());

                        if (isWithinLateWindow(now, startWhen, nowWhen, egAlarm) && now < startWhen) {
                            undisplayAlarm(false, finishActivity);

                            foundOverlap = true;
                            SharedPreferences.Editor prefs = AppUtils.getPrefs(appContext).edit();
                            // The overlapping alarm becomes the current alarm state and is stored,
                            // so it starts next instead of a new schedule.
                            alarmState.alarmIndex = i;
                            alarmState.alarm = egAlarm;
                            alarmState.alarm.save(prefs, "_0");
                            alarmState.wakeupTime = nowWhen;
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



    public void startAlarmSound() {
        NightClockSettings nightClock = settings.nightClock;
        if (nightClock.soundEnabled){
            dimmed = false;
            startVolume = nightClock.volume;
            soundController.play(appContext, startVolume, true, settings.soundFade, false,
                    nightClock.sound.getSound(appContext),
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
              returningFromSettings = true;
              SettingsData data = new SettingsData();
              data.alarmManagement = alarmManagement;
              data.settings = settings;
              data.alarmState = alarmState;
              data.screenKey = screenKey;
              SettingsLauncher.open(FullscreenActivity.this, data, id, targetClass);
          }
      });
    }

    public void setBrightness(int nbr) {
        // This is ignored unless brightness control is enabled. soundPlayer is stopped before the
        // new level is applied.
        if (settings.brightnessControl) {
            soundPlayer.stop();
            brightnessSetting = nbr;
            applyBrightness();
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
        // lowBatteryLevel.
        double batt = (level / (double) scale) * 100;

        return !isCharging && (int)batt < settings.lowBatteryLevel;
    }


    /** Shifts the alarm offset by the given number of minutes. */
    public void adjustAlarmOffset(int offset){
        if (isAnyModeActive())
            return;


        pauseScheduler(new Action() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (alarmState.alarm != null) {

                    SharedPreferences.Editor prefs = AppUtils.getPrefs(appContext).edit();

                    // Offsets add up across calls. They are stored only while an alarm is loaded,
                    // but the idle timer restarts either way.
                    settings.alarmOffset += offset;
                    settings.saveOffset(prefs);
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

        setFlashLight(appContext, settings.flashlightMode, false);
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
            runWithLock(() -> executeAction(action));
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
                schedulerRunnable.run();
            }
        } else {
            action.run();
        }
    }

    public void startFlashlight() {
        flashlightOn = true;
        showControls(false, true);

        setFlashLight(appContext, settings.flashlightMode, true);
        updateFromSettings(  false, false, false);
    }

    public void updateBrightnessValue(){
        AppSettings s = settings;
        float lv = s.sunrise.brightness;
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

        showControls(true, alarmState.alarm.useLight);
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
                if (TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastEventTime) > 5) {
                    Bundle bundle1 = buildModeBundle(settings.powerNap);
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

        if (softLightActive)
            finishSoftLight();

        if (flashlightOn) {
            stopFlashlight();
        }

        resetToIdle();
        updateFromSettings(false, false, false);
    }
}
