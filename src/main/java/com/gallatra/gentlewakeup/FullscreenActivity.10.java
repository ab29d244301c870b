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

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import core.AdManager;
import core.AppUtils;
import core.BaseActivity;
import core.ResultCallback;
import core.SettingsStore;

import util.Action;
import util.Logger;

import state.AlarmState;
import device.BrightnessController;
import device.SoundController;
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
    long lastTick;
    boolean screenOffHandled;
    Action pendingAction;
    Action followUpAction;
    boolean blinkSuppressed;
    boolean stopTimerOnScreenOff;
    int snoozeAddedMinutes;
    Context appContext;
    private TextView timeView;
    int alarmStep;
    private TextView infoView;
    int textColor;
    String clockText;
    String countdownText;
    String displayedText;
    int clockTextSize;
    String actionLabel;
    String weatherText;
    ImageViewWithDrawEvent clockImageView;
    View decorView;
    int snoozeMinutes;
    View containerView;
    float currentBrightness;
    float targetBrightness;
    float backgroundAlpha;
    private ImageView imageView;
    CameraManager alarmCounter;
    View contentView;
    int currentBrightness2;
    long lastBlinkTime;
    int currentLayoutMode;
    long lastVibrateMs;
    long lastEventTime;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    BrightnessController soundPlayer;
    SettingsStore previousNightClockPhase;
    SoundController soundController;
    private View centerView;
    private Button actionButton;
    DisplayMetrics displayMetrics;
    boolean alarmFired;
    AlarmSettings.AlarmConfig alarmSettings;
    boolean darkMode;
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
    private final Runnable actionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = FullscreenActivity.this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.u();
            }
        }
    };
    boolean brightnessOverride = false;
    boolean settingsChanged = false;
    float swipeDistance = 0.0F;
    int swipeCount = 0;
    boolean swiping = false;
    boolean longPressed = false;
    float dimTarget = 1.0F;
    int tapCount = 0;
    AlarmState alarmState = new AlarmState();
    final int autoHideDelayMs;
    final int uiAnimationDelayMs;
    final int sensorDelayMs;
    int breathingPhase;
    private final SensorEventListener sensorListener;
    ScheduledExecutorService scheduler;
    boolean autoRotate;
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
    Semaphore drawSemaphore;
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
    int systemUiVisibility;
    BroadcastReceiver screenReceiver;
    BroadcastReceiver screenReceiver2;

    public void saveLightAndSoundSettings(Bundle bundle){
        // Booleans are stored as strings and numbers as ints. The detail keys of each feature are
        // written only when that feature is on.
        bundle.putString("repeatProfile", alarmState.config.repeatProfile);
        bundle.putInt("maxWakeUpMinutes", alarmState.config.maxWakeUpMinutes);
        bundle.putInt("wakeUpHour", alarmState.config.wakeUpHour);
        bundle.putInt("maxMinutes", alarmState.config.maxWakeUpMinutes);
        bundle.putString("snoozePossible", String.valueOf(alarmState.config.snoozePossible));
        if (alarmState.config.snoozePossible) {
            bundle.putInt("snoozeLength", alarmState.config.snoozeLength);
            bundle.putInt("snoozePossibleMinutes", alarmState.config.snoozePossibleMinutes);
            bundle.putInt("snoozePossibleTimes", alarmState.config.snoozePossibleTimes);
            bundle.putInt("snoozeShortenMinutes", alarmState.config.snoozeShortenMinutes);
            bundle.putInt("snoozeBrightness", alarmState.config.snoozeBrightness);
            bundle.putInt("rampMinutesAfter", alarmState.config.rampMinutesAfter);
        }
        bundle.putString("lightActive", String.valueOf(alarmState.config.lightActive));
        if (alarmState.config.lightActive) {
            bundle.putInt("lightStartMinutes", alarmState.config.lightStartMinutes);
            bundle.putInt("lightRampMinutes", alarmState.config.lightRampMinutes);
            bundle.putInt("lightFinalBrightness", alarmState.config.lightFinalBrightness);
            bundle.putString("lightUseFlashlight", String.valueOf(alarmState.config.lightUseFlashlight));
        }
        bundle.putString("soundActive", String.valueOf(alarmState.config.soundActive));
        if (alarmState.config.soundActive) {
            bundle.putInt("soundStartMinutes", alarmState.config.soundStartMinutes);
            bundle.putInt("soundRampMinutes", alarmState.config.soundRampMinutes);
            // Volumes go from 0..1 fractions to rounded percents: 0.355 becomes 36.
            bundle.putInt("soundFinalVolume", Math.round(alarmState.config.soundFinalVolume * 100));
            bundle.putInt("soundSnoozeVolume", Math.round(alarmState.config.soundSnoozeVolume * 100));
            bundle.putString("soundChangeFinal", String.valueOf(alarmState.config.soundChangeFinal));
            // Active sound needs at least one entry in sounds. sounds[1] is read only when
            // soundChangeFinal is set.
            bundle.putString("soundName", getSourceName(alarmState.config.sounds[0]));
            if (alarmState.config.soundChangeFinal)
                bundle.putString("soundName2", getSourceName(alarmState.config.sounds[1]));
        }
    }

    public void saveVibrationAndDisplaySettings(Bundle bundle){
        bundle.putString("vibrationActive", String.valueOf(alarmState.config.vibrationActive));
        if(alarmState.config.vibrationActive) {
            bundle.putInt("vibStartMinutes", alarmState.config.vibStartMinutes);
            bundle.putInt("vibRampMinutes", alarmState.config.vibRampMinutes);
            bundle.putInt("vibStartIntSeconds", alarmState.config.vibStartIntSeconds);
            bundle.putInt("vibFinalIntSeconds", alarmState.config.vibFinalIntSeconds);
            bundle.putInt("vibStartLength", alarmState.config.vibStartLength);
            bundle.putInt("vibFinalLength", alarmState.config.vibFinalLength);
        }
        bundle.putString("showInfo", String.valueOf(alarmState.config.showInfo));
        bundle.putString("lightOnAfter", String.valueOf(alarmState.config.lightOnAfter));
        bundle.putString("weatherAnimation", String.valueOf(alarmState.config.weatherAnimation));
        bundle.putString("showGoodMorning", String.valueOf(alarmState.config.showGoodMorning));
        bundle.putString("showCountdowns", String.valueOf(alarmState.config.showCountdowns));
        bundle.putString("showWorkout", String.valueOf(alarmState.config.showWorkout));
        bundle.putString("autoStartWorkout", String.valueOf(alarmState.config.autoStartWorkout));
    }

    boolean shouldTransitToSnooze() {
        long currentTime = System.currentTimeMillis();
        // Minutes since the alarm started, truncated, so 119 s counts as 1. currentLayoutMode
        // counts the snoozes already taken, so +1 asks for the durations of the next snooze.
        int minutesSinceAlarmStart = (int)(currentTime - alarmState.startTime) / 1000 / 60;
        int lightDuration = alarmState.config.getSnoozeMinutes(currentLayoutMode + 1);
        int soundDuration = alarmState.config.getRampMinutesAfterSnooze(currentLayoutMode + 1);
        // A snooze is allowed only while snoozing is on, inside the snooze window, under the
        // snooze count, when the next snooze has some light or sound time, outside dark mode, when
        // not already snoozing, and more than 2 s after the last state change.
        return alarmState.config.snoozePossible
                && minutesSinceAlarmStart <= alarmState.config.snoozePossibleMinutes
                && currentLayoutMode < alarmState.config.snoozePossibleTimes
                && lightDuration + soundDuration > 0
                && !darkMode && currentMode != ScreenMode.SNOOZE
                && currentTime - alarmState.stateChangeTime > 2000L;
    }

    void applyLightRamp(int elapsedSteps, int elapsedMinutes, int startStep, int startMinutes, int rampMinutes,
                        float startBrightness, int startSystemBrightness, float finalBrightness,
                        int finalSystemBrightness, boolean useFlashlight, String flashlightSetting,
                        boolean controlSystemBrightness, boolean isPowerNap, int period,
                        float minFadeOutBrightness) {
        if (!brightnessOverride) {
            if (elapsedMinutes < startMinutes + rampMinutes) {
                // ramp phase: interpolate from the start to the final brightness
                int rampSteps = rampMinutes * 10;
                currentBrightness = AppUtils.interpolate(elapsedSteps, startStep, rampSteps, startBrightness, finalBrightness);
                if (controlSystemBrightness) {
                    // In this method snoozeMinutes holds the system brightness value, not a minute
                    // count.
                    snoozeMinutes = AppUtils.interpolateInt(elapsedSteps, startStep, rampSteps, startSystemBrightness,
                            finalSystemBrightness);
                    Log.d("Brightness", String.format("%d", Integer.valueOf(snoozeMinutes)));
                }
                // autoRotate marks that the ramp has ended. Clearing it here re-arms the
                // flashlight and the pulse start time for the next time the ramp ends.
                autoRotate = false;
            } else {
                if (isPowerNap && autoRotate) {
                    // pulse between the final and the minimum brightness once the ramp is done
                    long phase = (System.currentTimeMillis() - lastTick) % period;
                    int halfPeriod = period / 2;
                    if (phase < halfPeriod) {
                        currentBrightness = AppUtils.interpolate(phase, 0L, halfPeriod, finalBrightness, minFadeOutBrightness);
                    } else {
                        currentBrightness = AppUtils.interpolate(phase - halfPeriod, 0L, halfPeriod, minFadeOutBrightness,
                                finalBrightness);
                    }
                } else {
                    currentBrightness = finalBrightness;
                }
                if (controlSystemBrightness) {
                    snoozeMinutes = finalSystemBrightness;
                }
                // The flashlight is switched on and lastTick is reset only on the first call after
                // the ramp ends, while autoRotate is still false.
                if (useFlashlight && !autoRotate) {
                    setFlashLight(appContext, flashlightSetting, true);
                }
                if (!autoRotate) {
                    lastTick = System.currentTimeMillis();
                }
                autoRotate = true;
            }
        } else {
            // With a manual override the window level comes from the settings and the system level
            // is read back unchanged.
            currentBrightness = settings.brightness.windowLevel;
            if (controlSystemBrightness) {
                snoozeMinutes = soundPlayer.getSystemBrightness();
            }
        }
    }

    Bundle createInfoBundle() {
        Bundle bundle = new Bundle();
        // A fraction stored as a percent: 0.8 becomes 80.
        bundle.putInt("infoAlpha", Math.round(settings.infoAlpha * 100));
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
                            alarmSettings.countdownList, alarmSettings.morningShowVolume, AppUtils.lastWeather,
                            "", settings.location, alarmSettings.showWorkout, alarmSettings.workoutProgram,
                            alarmSettings.autoStartWorkout));
                else
                    onMorningShowFinished();
            }
        });
    }

    private boolean canTriggerAlarm(long currentTimeMillis) {
        // Never re-triggers while already waking up or snoozing.
        return currentMode != ScreenMode.WAKEUP && currentMode != ScreenMode.SNOOZE
                && isWithinLateWindow(currentTimeMillis, alarmState.startTime, alarmState.stateChangeTime, alarmState.config);
    }

    private boolean isFadeComplete() {
        // The alpha is a float, so it is compared against a 0.01 tolerance rather than exact zero.
        return isNightClockNow() && Math.abs(backgroundAlpha) < 0.01f && dimTarget == 0 && !iconFrameVisible;
    }

    private boolean isBelowTarget() {
        return currentBrightness < settings.brightness.windowLevel || snoozeMinutes < soundPlayer.getSystemBrightness();
    }

    private int minutesUntilAlarm(int offsetMinutes, int extraMinutes) {
        // Whole minutes left plus one, minus the offsets, never below 0. 150000 ms left gives 3;
        // exactly 120000 ms also gives 3.
        return (int) Math.max(0L, (alarmState.endTime - lastVibrateMs) / 1000L / 60L + 1L - extraMinutes - offsetMinutes);
    }

    private boolean shouldShowSnoozeUi() {
        return (getActiveSettings().snoozeButton || getActiveSettings().dismissButton) && isAlarmAllowed();
    }

    private boolean isAlarmFlagged() {
        return alarmState.config != null && getActiveSettings().showAlarmInfo && isAlarmAllowed();
    }

    private boolean shouldKeepScreenOn(long eventTime) {
        // Keeps the screen on with an alarm config and either a running sleep timer, pre-alarm
        // minutes, or a snooze still in progress.
        return alarmState.config != null
                && (settings.sleepTimerEnd > eventTime || settings.preAlarmMinutes != 0 || isSnoozeExpired(eventTime))
                && isAlarmAllowed();
    }

    private int shouldPlaySecondSound(int elapsedMinutes) {
        // Returns an index into sounds: 1 once the first ramp has ended and the final sound
        // changes, else 0. With start 5 and ramp 10, index 1 starts at minute 15.
        int firstEnd = alarmState.config.soundStartMinutes + alarmState.config.soundRampMinutes;
        return elapsedMinutes >= firstEnd && alarmState.config.soundChangeFinal ? 1 : 0;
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
        // snooze and a 12-minute window, it ends 12 minutes after startTime.
        return alarmState.startTime + Math.min(snoozeAddedMinutes + alarmState.config.getSnoozeMinutes(currentLayoutMode),
                alarmState.config.snoozePossibleMinutes) * 60 * 1000;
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
        return alarmState.config != null && !alarmState.finished
                || settings.sleepTimerEnd > now;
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
                    finishSoftLight();
                }
                // The screen-off behaviour needs the feature to be enabled and not disabled.
                // Otherwise only the settings key is refreshed.
                if (settings.enabledFeatures.contains("screen_off_button")
                        && !settings.disabledFeatures.contains("screen_off_button")) {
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
                    onSettingsKeyChanged("screen_off_button");
                }
                if (isPowerNapOrSleepTimer()) {
                    if (currentMode == ScreenMode.SLEEP_TIMER) {
                        // A sleep timer stops on screen off only when stopTimerOnScreenOff is set.
                        // Otherwise it keeps running with the wake flags cleared.
                        if (stopTimerOnScreenOff) {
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
                brightnessControlled = soundPlayer.isControlled();
                logDebug("Brightness",
                        "onScreenOffOrFocusOff: brightnessWasControlled " + brightnessControlled
                        + " restoreBrightness:" + restoreBrightness + " mode:" + currentMode
                        + " wake.isHeld:" + wakeLock.isHeld());
                if (brightnessControlled) {
                    soundPlayer.restore();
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

    void showSoftLightTip() {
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
        settings.load(AppUtils.loadPreferences(appContext));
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

    public int getVerticalOffset() {
        // Half the size difference centres the content: a 1920 container and a 1200 view give 360.
        // This is negative when the content is larger.
        return (containerView.getHeight() - contentView.getHeight()) / 2;
    }

    public int getHorizontalOffset() {
        return (containerView.getWidth() - contentView.getWidth()) / 2;
    }

    public void restoreSystemUiVisibility() {
        decorView.setSystemUiVisibility(systemUiVisibility);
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
        return (settings.brightness.isSystemControlled() && currentBrightness2 >= 35)
                || (!settings.brightness.isSystemControlled() && settings.brightness.alwaysBright);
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
        return alarmState.startTime - TimeUnit.MINUTES.toMillis(settings.preAlarmMinutes);
    }

    public void logDebug(String tag, String message) {
        Logger.Log2.log(tag, message);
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
