package com.gallatra.gentlewakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.AdManager;
import common.AppUtils;
import common.BaseActivity;
import core.ResultCallback;
import common.SettingsStore;

import core.Action;
import core.Logger;

import state.AlarmState;
import media.BrightnessController;
import media.SoundController;
import camera.CameraManager;
import config.AppSettings;

import java.text.DateFormat;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends BaseActivity {
    /**
     * Static fields are shared by all instances and outlive a single activity instance within the
     * process.
     */
    public static boolean softLightOn;
    public static ScreenMode currentMode = ScreenMode.IDLE;
    private float sensorX;
    private float sensorY;
    private float sensorZ;
    long lastTickTime;
    boolean screenOffHandled;
    Action pendingAction;
    Action followUpAction;
    boolean blinkSuppressed;
    boolean waitingForDisplayOff;
    int snoozeStartedMinutes;
    Context appContext;
    private TextView timeText;
    int soundIndex;
    private TextView infoView;
    int textColor;
    String clockText;
    String alarmTimeText;
    String displayedText;
    int clockTextSize;
    String actionLabel;
    String weatherText;
    ImageViewWithDrawEvent drawView;
    View decorView;
    int targetHardwareBrightness;
    View contentView;
    float targetDimAlpha;
    float targetBrightness;
    float backgroundAlpha;
    private ImageView imageView;
    CameraManager cameraManager;
    View centerView;
    int currentBrightnessStep;
    long lastBlinkTime;
    int snoozeCount;
    long modeStartTime;
    long modeStartTime;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    BrightnessController brightnessController;
    SettingsStore previousSunPhase;
    SoundController soundController;
    private View centerView;
    private Button plusFiveButton;
    DisplayMetrics displayMetrics;
    boolean alarmFired;
    AlarmConfig alarmSettings;
    boolean batteryLow;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManagement;
    long lastTouchTime;
    private SensorManager sensorManager;
    AppSettings settings;
    float rotation;
    boolean imageNeedsRefresh;
    /**
     * Handlers built without a Looper bind to the constructing thread's Looper, here the
     * activity's main thread.
     */
    private final Handler uiHandler = new Handler();
    private final Handler backgroundHandler = new Handler();
    private final Handler delayHandler = new Handler();
    AdManager adManager = new AdManager();
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            FullscreenActivity.this.decorView.setSystemUiVisibility(4867);
        }
    };
    // Hides the icon frame and refreshes the clock on the UI thread
    private final Runnable hideIconFrameRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            FullscreenActivity activity = FullscreenActivity.this;
            activity.iconFrameVisible = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FullscreenActivity.this.updateClockVisibility();
                }
            });
        }
    };
    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = FullscreenActivity.this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    boolean quickLightOn = false;
    boolean settingsChanged = false;
    float swipeDistance = 0.0F;
    int swipeCount = 0;
    boolean swiping = false;
    boolean longPressed = false;
    float targetImageAlpha = 1.0F;
    int tapCount = 0;
    AlarmState alarmState = new AlarmState();
    final int autoHideDelayMs;
    final int uiAnimationDelayMs;
    final int sensorDelayMs;
    int breathingPhase;
    private final SensorEventListener sensorListener;
    ScheduledExecutorService scheduler;
    boolean lightRampApplied;
    boolean redrawNeeded;
    long lastUpdateTime;
    int[] clockColors;
    long pausedTime;
    boolean brightnessControlled2;
    int lastMinute;
    boolean alarmStarted;
    DateFormat timeFormat;
    int lastHour;
    DateFormat dateFormat;
    String timeString;
    String dateString;
    Semaphore schedulerLock;
    int drawCount;
    int frameCount;
    final int nightClockUpdateMs;
    final int clockUpdateMs;
    final int fastUpdateMs;
    boolean iconFrameVisible;
    boolean alarmCancelled;
    ClockMode clockMode;
    final int swipeThreshold;
    final int swipeVelocityThreshold;
    final int swipeMinDistance;
    boolean restoreBrightness;
    boolean alarmWasLate;
    boolean brightnessControlled;
    long softLightStartTime;
    boolean dimmed;
    int systemUiFlags;
    BroadcastReceiver screenReceiver;
    BroadcastReceiver screenReceiver2;

    public void saveLightAndSoundSettings(Bundle bundle){
        // Booleans are stored as strings and numbers as ints. The detail keys of each feature are
        // written only when that feature is on.
        bundle.putString("repeatProfile", alarmState.alarmSettings.repeatProfile);
        bundle.putInt("maxWakeUpMinutes", alarmState.alarmSettings.maxWakeUpMinutes);
        bundle.putInt("wakeUpHour", alarmState.alarmSettings.wakeUpHour);
        bundle.putInt("maxMinutes", alarmState.alarmSettings.maxWakeUpMinutes);
        bundle.putString("snoozePossible", String.valueOf(alarmState.alarmSettings.snoozePossible));
        if (alarmState.alarmSettings.snoozePossible) {
            bundle.putInt("snoozeLength", alarmState.alarmSettings.snoozeLength);
            bundle.putInt("snoozePossibleMinutes", alarmState.alarmSettings.snoozePossibleMinutes);
            bundle.putInt("snoozePossibleTimes", alarmState.alarmSettings.snoozePossibleTimes);
            bundle.putInt("snoozeShortenMinutes", alarmState.alarmSettings.snoozeShortenMinutes);
            bundle.putInt("snoozeBrightness", alarmState.alarmSettings.snoozeHardwareBrightness);
            bundle.putInt("rampMinutesAfter", alarmState.alarmSettings.rampMinutesAfter);
        }
        bundle.putString("lightActive", String.valueOf(alarmState.alarmSettings.lightEnabled));
        if (alarmState.alarmSettings.lightEnabled) {
            bundle.putInt("lightStartMinutes", alarmState.alarmSettings.lightStartMinutes);
            bundle.putInt("lightRampMinutes", alarmState.alarmSettings.lightRampMinutes);
            bundle.putInt("lightFinalBrightness", alarmState.alarmSettings.lightEndHardwareBrightness);
            bundle.putString("lightUseFlashlight", String.valueOf(alarmState.alarmSettings.lightUseFlashlight));
        }
        bundle.putString("soundActive", String.valueOf(alarmState.alarmSettings.soundEnabled));
        if (alarmState.alarmSettings.soundEnabled) {
            bundle.putInt("soundStartMinutes", alarmState.alarmSettings.soundStartMinutes);
            bundle.putInt("soundRampMinutes", alarmState.alarmSettings.soundRampMinutes);
            // Volumes go from 0..1 fractions to rounded percents: 0.355 becomes 36.
            bundle.putInt("soundFinalVolume", Math.round(alarmState.alarmSettings.soundFinalVolume * 100));
            bundle.putInt("soundSnoozeVolume", Math.round(alarmState.alarmSettings.soundSnoozeVolume * 100));
            bundle.putString("soundChangeFinal", String.valueOf(alarmState.alarmSettings.soundChangeFinal));
            // Active sound needs at least one entry in sounds. sounds[1] is read only when
            // soundChangeFinal is set.
            bundle.putString("soundName", getSourceName(alarmState.alarmSettings.sounds[0]));
            if (alarmState.alarmSettings.soundChangeFinal)
                bundle.putString("soundName2", getSourceName(alarmState.alarmSettings.sounds[1]));
        }
    }

    public void saveVibrationAndDisplaySettings(Bundle bundle){
        bundle.putString("vibrationActive", String.valueOf(alarmState.alarmSettings.vibrationEnabled));
        if(alarmState.alarmSettings.vibrationEnabled) {
            bundle.putInt("vibStartMinutes", alarmState.alarmSettings.vibrationStartMinute);
            bundle.putInt("vibRampMinutes", alarmState.alarmSettings.vibrationRampMinutes);
            bundle.putInt("vibStartIntSeconds", alarmState.alarmSettings.vibrationIntervalStart);
            bundle.putInt("vibFinalIntSeconds", alarmState.alarmSettings.vibrationIntervalEnd);
            bundle.putInt("vibStartLength", alarmState.alarmSettings.vibrationLengthStart);
            bundle.putInt("vibFinalLength", alarmState.alarmSettings.vibrationLengthEnd);
        }
        bundle.putString("showInfo", String.valueOf(alarmState.alarmSettings.showInfo));
        bundle.putString("lightOnAfter", String.valueOf(alarmState.alarmSettings.lightOnAfter));
        bundle.putString("weatherAnimation", String.valueOf(alarmState.alarmSettings.weatherAnimation));
        bundle.putString("showGoodMorning", String.valueOf(alarmState.alarmSettings.showGoodMorning));
        bundle.putString("showCountdowns", String.valueOf(alarmState.alarmSettings.showCountdowns));
        bundle.putString("showWorkout", String.valueOf(alarmState.alarmSettings.showWorkout));
        bundle.putString("autoStartWorkout", String.valueOf(alarmState.alarmSettings.autoStartWorkout));
    }

    boolean shouldTransitToSnooze() {
        long currentTime = System.currentTimeMillis();
        // Minutes since the alarm started, truncated, so 119 s counts as 1. snoozeCount
        // counts the snoozes already taken, so +1 asks for the durations of the next snooze.
        int minutesSinceAlarmStart = (int)(currentTime - alarmState.fadeStartTime) / 1000 / 60;
        int lightDuration = alarmState.alarmSettings.getSnoozeMinutes(snoozeCount + 1);
        int soundDuration = alarmState.alarmSettings.getRampMinutesAfterSnooze(snoozeCount + 1);
        // A snooze is allowed only while snoozing is on, inside the snooze window, under the
        // snooze count, when the next snooze has some light or sound time, outside dark mode, when
        // not already snoozing, and more than 2 s after the last state change.
        return alarmState.alarmSettings.snoozePossible
                && minutesSinceAlarmStart <= alarmState.alarmSettings.snoozePossibleMinutes
                && snoozeCount < alarmState.alarmSettings.snoozePossibleTimes
                && lightDuration + soundDuration > 0
                && !batteryLow && currentMode != ScreenMode.SNOOZE
                && currentTime - alarmState.wakeUpStartTime > 2000L;
    }

    void applyLightRamp(int elapsedSteps, int elapsedMinutes, int startStep, int startMinutes, int rampMinutes,
                        float startBrightness, int startSystemBrightness, float finalBrightness,
                        int finalSystemBrightness, boolean useFlashlight, String flashlightSetting,
                        boolean controlSystemBrightness, boolean isPowerNap, int period,
                        float minFadeOutBrightness) {
        if (!quickLightOn) {
            if (elapsedMinutes < startMinutes + rampMinutes) {
                // ramp phase: interpolate from the start to the final brightness
                int rampSteps = rampMinutes * 10;
                targetDimAlpha = AppUtils.interpolate(elapsedSteps, startStep, rampSteps, startBrightness, finalBrightness);
                if (controlSystemBrightness) {
                    // In this method targetHardwareBrightness holds the system brightness value, not a minute
                    // count.
                    targetHardwareBrightness = AppUtils.interpolateInt(elapsedSteps, startStep, rampSteps, startSystemBrightness,
                            finalSystemBrightness);
                    Log.d("Brightness", String.format("%d", Integer.valueOf(targetHardwareBrightness)));
                }
                // lightRampApplied marks that the ramp has ended. Clearing it here re-arms the
                // flashlight and the pulse start time for the next time the ramp ends.
                lightRampApplied = false;
            } else {
                if (isPowerNap && lightRampApplied) {
                    // pulse between the final and the minimum brightness once the ramp is done
                    long phase = (System.currentTimeMillis() - lastTickTime) % period;
                    int halfPeriod = period / 2;
                    if (phase < halfPeriod) {
                        targetDimAlpha = AppUtils.interpolate(phase, 0L, halfPeriod, finalBrightness, minFadeOutBrightness);
                    } else {
                        targetDimAlpha = AppUtils.interpolate(phase - halfPeriod, 0L, halfPeriod, minFadeOutBrightness,
                                finalBrightness);
                    }
                } else {
                    targetDimAlpha = finalBrightness;
                }
                if (controlSystemBrightness) {
                    targetHardwareBrightness = finalSystemBrightness;
                }
                // The flashlight is switched on and lastTickTime is reset only on the first call after
                // the ramp ends, while lightRampApplied is still false.
                if (useFlashlight && !lightRampApplied) {
                    setFlashLight(appContext, flashlightSetting, true);
                }
                if (!lightRampApplied) {
                    lastTickTime = System.currentTimeMillis();
                }
                lightRampApplied = true;
            }
        } else {
            // With a manual override the window level comes from the settings and the system level
            // is read back unchanged.
            targetDimAlpha = settings.display.windowLevel;
            if (controlSystemBrightness) {
                targetHardwareBrightness = brightnessController.getSystemBrightness();
            }
        }
    }

    Bundle createInfoBundle() {
        Bundle bundle = new Bundle();
        // A fraction stored as a percent: 0.8 becomes 80.
        bundle.putInt("infoAlpha", Math.round(settings.theme.infoAlpha * 100));
        return bundle;
    }

    private void beginSleepTimer() {
        startSleepTimer();
    }

    private void runAlarmStart() {
        runWhenSettingsReady(new Action() {
            @Override
            public void run() {
                // The morning show runs only if one of its four parts is enabled. Otherwise the
                // finish step runs directly.
                if (alarmSettings.weatherAnimation || alarmSettings.showGoodMorning || alarmSettings.showCountdowns
                        || alarmSettings.showWorkout)
                    showWeather(true, AppUtils.createWeatherInfo(alarmSettings.morningShowDuration,
                            alarmSettings.weatherAnimation, alarmSettings.weatherLocation,
                            alarmSettings.weatherUnit, alarmSettings.weatherDetails, alarmSettings.weatherSpeech,
                            alarmSettings.goodMorningText, alarmSettings.goodMorningSpeech,
                            alarmSettings.showGoodMorning, alarmSettings.goodMorningImage,
                            alarmSettings.goodMorningMusic, alarmSettings.showCountdowns,
                            settings.countdownList, alarmSettings.morningShowVolume, AppUtils.lastWeather,
                            "", settings.location, alarmSettings.showWorkout, settings.workoutProgram,
                            alarmSettings.autoStartWorkout));
                else
                    onMorningShowFinished();
            }
        });
    }

    private boolean canTriggerAlarm(long currentTimeMillis) {
        // Never re-triggers while already waking up or snoozing.
        return currentMode != ScreenMode.WAKEUP && currentMode != ScreenMode.SNOOZE
                && isWithinLateWindow(currentTimeMillis, alarmState.fadeStartTime, alarmState.wakeUpStartTime, alarmState.alarmSettings);
    }

    private boolean isFadeComplete() {
        // The alpha is a float, so it is compared against a 0.01 tolerance rather than exact zero.
        return isNightClockNow() && Math.abs(backgroundAlpha) < 0.01f && targetImageAlpha == 0 && !iconFrameVisible;
    }

    private boolean isBelowTarget() {
        return targetDimAlpha < settings.display.windowLevel || targetHardwareBrightness < brightnessController.getSystemBrightness();
    }

    private int minutesUntilAlarm(int offsetMinutes, int extraMinutes) {
        // Whole minutes left plus one, minus the offsets, never below 0. 150000 ms left gives 3;
        // exactly 120000 ms also gives 3.
        return (int) Math.max(0L, (alarmState.endTime - modeStartTime) / 1000L / 60L + 1L - extraMinutes - offsetMinutes);
    }

    private boolean shouldShowSnoozeUi() {
        return (getActiveSettings().snoozeButton || getActiveSettings().dismissButton) && isAlarmAllowed();
    }

    private boolean isAlarmFlagged() {
        return alarmState.alarmSettings != null && getActiveSettings().showAlarmInfo && isAlarmAllowed();
    }

    private boolean shouldKeepScreenOn(long eventTime) {
        // Keeps the screen on with an alarm config and either a running sleep timer, pre-alarm
        // minutes, or a snooze still in progress.
        return alarmState.alarmSettings != null
                && (settings.lastSkipTime > eventTime || settings.preAlarmMinutes != 0 || isSnoozeExpired(eventTime))
                && isAlarmAllowed();
    }

    private int soundIndexForMinute(int elapsedMinutes) {
        // Returns an index into sounds: 1 once the first ramp has ended and the final sound
        // changes, else 0. With start 5 and ramp 10, index 1 starts at minute 15.
        int firstEnd = alarmState.alarmSettings.soundStartMinutes + alarmState.alarmSettings.soundRampMinutes;
        return elapsedMinutes >= firstEnd && alarmState.alarmSettings.soundChangeFinal ? 1 : 0;
    }

    private boolean isPowerNapRunning() {
        return isPowerNapOrSleepTimer() && getTimerPreset().relaxationEnabled && breathingPhase != 1;
    }

    private boolean isPowerNapActive() {
        return isPowerNapOrSleepTimer() && getTimerPreset().relaxationEnabled && isAlarmAllowed();
    }

    // End time of the current snooze in milliseconds
    private long computeSnoozeEnd() {
        // The snooze length is capped at snoozePossibleMinutes. With 5 added minutes, a 10-minute
        // snooze and a 12-minute window, it ends 12 minutes after fadeStartTime.
        return alarmState.fadeStartTime + Math.min(snoozeStartedMinutes + alarmState.alarmSettings.getSnoozeMinutes(snoozeCount),
                alarmState.alarmSettings.snoozePossibleMinutes) * 60 * 1000;
    }

    private boolean isSpecialModeActive() {
        return isAlarmFlagged() && getActiveSettings().showAlarmDetails;
    }

    private boolean isCountdownVisible() {
        return getActiveSettings().showCountdown && !isWakingUp() && isAlarmAllowed();
    }

    private boolean shouldShowInfo() {
        return getActiveSettings().showInfo && isAlarmAllowed();
    }

    private boolean isNightClockAllowed() {
        // Outside the night clock this is always true. Inside it, auto-hide must be off or
        // blinking suppressed.
        return currentMode != ScreenMode.NIGHT_CLOCK
                || !settings.nightClock.autoHide
                || blinkSuppressed;
    }

    private boolean isAlarmPending(long now) {
        // && binds before ||: pending when an unfinished alarm config exists, or when a sleep
        // timer ends in the future.
        return alarmState.alarmSettings != null && !alarmState.finished
                || settings.lastSkipTime > now;
    }

    private boolean isSnoozeExpired(long eventTime) {
        return currentMode == ScreenMode.SNOOZE && computeSnoozeEnd() > eventTime;
    }

    boolean isWakingUp() {
        return currentMode == ScreenMode.WAKEUP || currentMode == ScreenMode.SNOOZE;
    }

    boolean isAnyModeActive() {
        return isWakingUp() || isPowerNapOrSleepTimer();
    }

    void onScreenOffOrFocusOff(final boolean endSoftLight) {
        // All work runs inside pauseScheduler's action. Pending actions run first, before any mode
        // change below.
        pauseScheduler(new Action() {
            @Override
            public void run() {
                runPendingActions();
                if (endSoftLight && softLightOn) {
                    stopSoftLight();
                }
                // The screen-off behaviour needs the feature to be enabled and not disabled.
                // Otherwise only the settings key is refreshed.
                if (settings.snoozeBy.contains("screen_off_button")
                        && !settings.alarmOffBy.contains("screen_off_button")) {
                    if (isWakingUp()) {
                        clearWakeFlags(false);
                        // Screen off while waking up snoozes if allowed. In WAKEUP without snooze,
                        // an alarm is set 5 s ahead instead.
                        if (shouldTransitToSnooze()) {
                            Log.d("onScreenOffOrFocusOff", "onScreenOffOrFocusOff: transit to snooze");
                            transitToSnooze(false);
                        } else if (currentMode == ScreenMode.WAKEUP) {
                            long currentTimeMillis = System.currentTimeMillis();
                            alarmManagement.setAlarm(appContext, 32003, currentTimeMillis + 5000L);
                        }
                    }
                } else {
                    onGesture("screen_off_button");
                }
                if (isPowerNapOrSleepTimer()) {
                    if (currentMode == ScreenMode.SLEEP_TIMER) {
                        // A sleep timer stops on screen off only when waitingForDisplayOff is set.
                        // Otherwise it keeps running with the wake flags cleared.
                        if (waitingForDisplayOff) {
                            stopSleepTimer();
                        } else {
                            clearWakeFlags(false);
                        }
                    } else {
                        clearWakeFlags(false);
                    }
                } else if (currentMode == ScreenMode.NIGHT_CLOCK) {
                    clearWakeFlags(false);
                }
                // Whether brightness was controlled is recorded before restore, so the log and
                // later code see the state from before the screen went off.
                brightnessControlled = brightnessController.isControlled();
                logDebug("Brightness",
                        "onScreenOffOrFocusOff: brightnessWasControlled " + brightnessControlled
                        + " restoreBrightness:" + restoreBrightness + " mode:" + currentMode
                        + " wake.isHeld:" + wakeLock.isHeld());
                if (brightnessControlled) {
                    brightnessController.restore();
                }
            }
        });
    }

    public void startAndRunWhenReady(final Action action) {
        startWithSettings(new Action() {
            @Override
            public void run() {
                runWhenSettingsReady(action);
            }
        });
    }

    void requestMissingPermissions() {
        AppUtils.checkPermissions(this, alarmManagement, settings, new ResultCallback() {
            @Override
            public void onResult(boolean needed, Intent intent) {
                if (needed) {
                    // Request code 1 identifies this permission flow in the result callback.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    void startSoftLight() {
        Context context = appContext;
        AppUtils.showTip(context, "softLightTip", context.getString(com.gallatra.powernap.R.string.soft_light),
                appContext.getString(com.gallatra.powernap.R.string.soft_light_tips), new Action() {
            @Override
            public void run() {
                analytics.logEvent("my_soft_light", createInfoBundle());
                // softLightOn is set before refreshDisplayMode and the wake call, so both run with
                // soft light already on.
                softLightOn = true;
                refreshDisplayMode();
                setBrightness(settings.softLightBrightness);
                wakeDeviceAndScreen(false, true);
                updateFromSettings(false, false, false);
            }
        });
    }

    void reloadSettings() {
        settings.load(AppUtils.getPreferences(appContext));
    }

    public void cancelHideIconFrame() {
        // Cancels only the hide runs still queued on uiHandler; one already running still
        // finishes.
        uiHandler.removeCallbacks(hideIconFrameRunnable);
    }

    public void resetLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resizeRotatedView(0.0F);
                setMaxLines(1);
            }
        });
    }

    public int getCenterY() {
        // Half the size difference centres the content: a 1920 container and a 1200 view give 360.
        // This is negative when the content is larger.
        return (contentView.getHeight() - centerView.getHeight()) / 2;
    }

    public int getCenterX() {
        return (contentView.getWidth() - centerView.getWidth()) / 2;
    }

    public void restoreSystemUiVisibility() {
        decorView.setSystemUiVisibility(systemUiFlags);
    }

    public int getClockSize() {
        // The shorter screen side minus the pixels for 150 dp. If 150 dp is 450 px, a 1080x1920
        // screen gives 630.
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - AppUtils.dpToPx(150, displayMetrics);
    }

    boolean isPowerNapOrSleepTimer() {
        return currentMode == ScreenMode.POWER_NAP || currentMode == ScreenMode.SLEEP_TIMER;
    }

    boolean isOlderUser() {
        // With system brightness control this checks the current level against 35. Otherwise it
        // uses the alwaysBright setting.
        return (settings.display.isSystemControlled() && currentBrightnessStep >= 35)
                || (!settings.display.isSystemControlled() && settings.display.alwaysBright);
    }

    public void onForward(View view) {
        adjustAlarmOffset(5);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void onSettings(View view) {
        openSettings(0, AppSettingsActivity.class, null);
    }

    long getFadeStartMillis() {
        // Fading starts preAlarmMinutes before the alarm: a 07:00 start with 15 minutes gives
        // 06:45.
        return alarmState.fadeStartTime - TimeUnit.MINUTES.toMillis(settings.preAlarmMinutes);
    }

    public void logDebug(String tag, String message) {
        Logger.instance.log(tag, message);
    }

    public long roundUpToMinute(long timeMillis, int minutesOffset) {
        // Floors to the whole minute, then adds at least one minute, so the result is always later
        // than the input. 10:00:30 with offset 0 gives 10:01:00; with offset 3 it gives 10:03:00.
        return (timeMillis / 1000L / 60L + Math.max(1, minutesOffset)) * 1000L * 60L;
    }

    public boolean isScreenInUse() {
        // True in every mode except IDLE, and also in IDLE while soft light is on.
        return currentMode != ScreenMode.IDLE || currentMode == ScreenMode.NIGHT_CLOCK || softLightOn;
    }

    enum ClockMode {
        OFF,
        PREPARING_BIG_NIGHT_CLOCK,
        BIG_NIGHT_CLOCK,
        MOON
    }

    public enum ScreenMode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    }
}
