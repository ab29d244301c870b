package com.gallatra.gentlewakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import camera.CameraManager;
import common.AppUtils;
import common.BaseActivity;
import common.SettingsStore;
import media.BrightnessController;
import media.SoundController;
import media.VibrationController;
import config.AppSettings;
import media.SoundItem;
import state.AlarmState;
import core.Action;
import core.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Drives the alarm wakeup, snooze, power nap, sleep timer and night clock screens from one
 * self-rescheduling tick (alarmServiceRunnable) that ramps light, sound and vibration and fades
 * the screen layers.
 */
public class FullscreenActivity extends BaseActivity {
    public static boolean softLightOn;
    /**
     * Static, so the mode is shared by every instance of this activity within the process.
     */
    public static ScreenMode currentMode = ScreenMode.IDLE;
    private float shakeAcceleration;
    private float accelerationMagnitude;
    private float lastAccelerationMagnitude;
    boolean redrawNeeded;
    boolean keepScheduled;
    int hideDelayMillis;
    boolean nightClockRequested;
    boolean powerConnected;
    ScheduledFuture scheduledTask;
    int scheduleDelay;
    Context appContext;
    private TextView alarmText;
    private TextView timeText;
    int lightStartTick;
    private TextView countdownView;
    private TextView clockText2;
    private TextView statusView;
    private TextView dateView;
    String lastActionKey;
    private TextView nextAlarmText;
    int soundStartTick;
    private TextView alarmLabelView;
    private ImageView meditationIcon;
    private ImageView alarmIcon;
    boolean dimAlphaChanged;
    ImageViewWithDrawEvent drawView;
    private ImageView flashLightIcon;
    int vibrationStartTick;
    boolean imageAlphaChanged;
    View decorView;
    private ImageView cloudIcon;
    int targetHardwareBrightness;
    boolean overlayAlphaChanged;
    View decorView;
    private ImageView alarmImage;
    float targetDimAlpha;
    float dimAlpha;
    View contentView;
    private ImageView countdownIcon;
    float targetVolume;
    float backgroundAlpha;
    private ImageView backwardButton;
    CameraManager cameraManager;
    View shutterLayout;
    private ImageView menuView;
    private ImageView moonIcon;
    private ImageView groundImage;
    private ImageView skyImage;
    int currentBrightnessStep;
    private ImageView blinkImageView;
    int targetBrightnessStep;
    long nightClockStartTime;
    int snoozeCount;
    private ImageView middleTextIcon;
    long lastTouchTime;
    long modeStartTime;
    private ImageView snoozeIcon;
    float overlayAlpha;
    private View remainingAndSkippedLayout;
    float targetOverlayAlpha;
    SettingsStore sunPhase;
    BrightnessController brightnessController;
    SettingsStore previousSunPhase;
    SoundController soundController;
    VibrationController vibrationController;
    float snoozeDimAlpha;
    boolean batteryLow;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManagement;
    int snoozeHardwareBrightness;
    private SensorManager sensorManager;
    AppSettings settings;
    float snoozeVolume;
    boolean lowBatteryAlarmActive;
    private final Handler uiHandler = new Handler();
    private final Handler delayHandler = new Handler();
    /**
     * uiVisible is cleared before the hop to the UI thread, so the next tick, which reads it when
     * setting the image alpha in night clock mode, already treats the UI as hidden.
     */
    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            uiVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSystemUi();
                }
            });
        }
    };
    boolean lightDuringSnooze = false;
    boolean lightPhaseStarted = false;
    boolean soundPhaseStarted = false;
    boolean soundStarted = false;
    boolean vibrationPhaseStarted = false;
    float targetImageAlpha = 1.0F;
    long lastVibrationTime = 0L;
    long vibrationInterval = 0L;
    int vibrationLength = 0;
    float currentVolume = 0.0F;
    boolean soundFadingOut = false;
    AlarmState alarmState = new AlarmState();
    final int MODE_OFF = 0;
    final int MODE_ON = 1;
    final int MODE_AUTO = 2;
    int activeAlarmSlot = 0;
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Any touch postpones hiding the system UI by 3 s. Returning false leaves the event
            // unconsumed, so the touched view still handles it.
            scheduleHide(3000);
            return false;
        }
    };
    final String wakeLockTag = "com.gallatra.powernap:my_wakelock_tag";
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            float x = values[0];
            float y = values[1];
            float z = values[2];
            lastAccelerationMagnitude = accelerationMagnitude;
            // Only the length of the vector counts, so the phone's orientation does not matter. At
            // rest it stays near gravity (about 9.81), the delta is about 0 and the filtered value
            // decays.
            accelerationMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = accelerationMagnitude - lastAccelerationMagnitude;
            // low-pass filtered acceleration change, above the threshold the device counts as shaken
            shakeAcceleration = shakeAcceleration * 0.9F + delta;
            // The filtered value is not reset after a report, so one strong shake can report on
            // several consecutive sensor events until it decays below 12.
            if (shakeAcceleration > 12.0F) {
                pauseScheduler(() -> reportShake());
            }
        }

        private void reportShake() {
            onGesture("shake_device");
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    /**
     * A single thread, so ticks never overlap. Each tick schedules the next one itself (see the
     * end of tick), which lets the delay switch between 1000 and 100 ms.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    boolean lightRampApplied = false;
    boolean imageNeedsRefresh = false;
    long lastBrightnessStepTime = 0L;
    boolean brightnessUpdated = false;
    int[] levelValues = new int[2];
    boolean[] levelRising = new boolean[2];
    long lastSensorTime = 0L;
    boolean wasBigNightClock = false;
    boolean lastNightLayout = false;
    int debugSemaphore = 0;
    int snoozeEndMinute = 0;
    boolean snoozedBefore = false;
    boolean firstUpdate = true;
    DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    int soundIndex = 0;
    DateFormat clockFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    String runStartTime = "";
    String scheduledTime = "";
    Runnable alarmServiceRunnable = new Runnable() {
        // One pass of the mode state machine, followed by the layer fades, hardware brightness,
        // volume and sound progression.
        private void tick() {
            // Returning here without rescheduling ends the tick chain for a destroyed activity.
            if (isDestroyed()) {
                logDebug("", "Thread called but activity is already destroyed");
                logDebug("scheduler", "Not scheduling new alarmServiceRunnable");
                return;
            }
            runStartTime = clockFormat.format(System.currentTimeMillis());
            // Default delay between ticks. Any fade still in progress below lowers it to 100 ms.
            scheduleDelay = 1000;
            redrawNeeded = false;
            long currentTickTime = System.currentTimeMillis();
            // The millisecond difference is cast to int before the division, so the result is
            // exact only while the difference fits in an int, about 24.8 days either way.
            int secondsSinceAlarmStart = (int) (currentTickTime - alarmState.fadeStartTime) / 1000;
            // ticks of six seconds since the alarm start
            int ticksSinceAlarmStart = secondsSinceAlarmStart / 6;
            // Integer division truncates toward zero, so times before the start are pushed below
            // zero. -3 s gives tick -1 and minute -1 instead of 0, and -6 s gives tick -2.
            if (secondsSinceAlarmStart < 0) {
                ticksSinceAlarmStart--;
            }
            int minutesSinceAlarmStart = secondsSinceAlarmStart / 60;
            if (secondsSinceAlarmStart < 0) {
                minutesSinceAlarmStart--;
            }
            // Checked before the mode switch, so whatever mode startWakeup leaves is handled in
            // this same tick.
            if (canTriggerAlarm(currentTickTime)) {
                logDebug("", "Thread fullscreenSettings mAlarmSettings: " + (alarmState.alarmSettings != null)
                        + " mAlarmSettingsIndex:" + alarmState.alarmSettingsIndex
                        + " wakeUpStartTime: " + alarmState.wakeUpStartTime + " runStart: " + runStartTime
                        + " time when scheduled: " + scheduledTime + " debugSemaphore: " + debugSemaphore
                        + " isDestroyed: " + isDestroyed() + " isFinishing: " + isFinishing());
                startWakeup();
            }
            switch (currentMode) {
                case WAKEUP: {
                    refreshAfterInterval(currentTickTime, false);
                    if (alarmState == null || alarmState.alarmSettings == null) {
                        logDebug("", "Null in Wakeup fullScreenSettings==0: " + alarmState);
                        if (AppUtils.shouldReportErrors()) {
                            AppUtils.reportException(appContext, new Exception(""), "Null in Wakeup", true);
                        }
                        // Arms an alarm one minute (60000 ms) ahead under request code 32003.
                        alarmManagement.setAlarm(appContext, 32003, currentTickTime + 60000L);
                    }
                    AlarmConfig config = alarmState.alarmSettings;
                    // Hard cap: once maxWakeUpMinutes have passed since the start, the wakeup ends
                    // whatever else is ramping.
                    if (minutesSinceAlarmStart >= config.maxWakeUpMinutes) {
                        logDebug("", "calling stopwakeup from wakeup maxWakeUpMinutes");
                        stopWakeup(true, true);
                    } else if (lowBatteryAlarmActive) {
                        targetVolume = AppUtils.interpolate(ticksSinceAlarmStart, soundStartTick, 10, 0.0F,
                                config.soundFinalVolume);
                    } else if (!batteryLow) {
                        // The first auto snooze comes autoSnoozeMinutes after the start. Later
                        // ones come at snoozeEndMinute + snooze length + autoSnoozeMinutes. For
                        // example, with a snooze that ended at minute 15, a snooze length of 10
                        // and autoSnoozeMinutes of 5, the next one comes at minute 30. The break
                        // skips the light, sound and vibration work for this tick.
                        if (config.autoSnoozeEnabled && shouldTransitToSnooze()) {
                            boolean snoozed = snoozedBefore;
                            if (!snoozed && minutesSinceAlarmStart >= alarmState.alarmSettings.autoSnoozeMinutes) {
                                logDebug("", "auto snooze");
                                // The argument is false only when snoozeMode is "fullOnly".
                                transitToSnooze(!alarmState.alarmSettings.snoozeMode.equals("fullOnly"));
                                break;
                            }
                            if (alarmState.alarmSettings.autoSnoozeEnabled && snoozed && minutesSinceAlarmStart
                                    >= snoozeEndMinute + alarmState.alarmSettings.getSnoozeMinutes(snoozeCount)
                                    + alarmState.alarmSettings.autoSnoozeMinutes) {
                                logDebug("", "auto snooze");
                                transitToSnooze(!alarmState.alarmSettings.snoozeMode.equals("fullOnly"));
                                break;
                            }
                        }
                        if (alarmState.alarmSettings.lightEnabled) {
                            int lightStartMinute;
                            int lightRampMinutes;
                            float startDimAlpha;
                            int startHardwareBrightness;
                            // After a snooze that ended later than the configured light start, the
                            // ramp restarts at snoozeEndMinute, lasts one snooze length and begins
                            // from the levels captured when the snooze ended. lightStartMinute is
                            // assigned inside the condition only when snoozedBefore is true, so the
                            // else branch sets it again.
                            if (snoozedBefore && (lightStartMinute = snoozeEndMinute) > alarmState.alarmSettings.lightStartMinutes) {
                                lightRampMinutes = alarmState.alarmSettings.getSnoozeMinutes(snoozeCount);
                                startDimAlpha = snoozeDimAlpha;
                                startHardwareBrightness = snoozeHardwareBrightness;
                            } else {
                                lightStartMinute = alarmState.alarmSettings.lightStartMinutes;
                                lightRampMinutes = alarmState.alarmSettings.lightRampMinutes;
                                startDimAlpha = alarmState.alarmSettings.lightStartDimAlpha;
                                startHardwareBrightness = alarmState.alarmSettings.lightStartHardwareBrightness;
                            }
                            // Latched, so lightStartTick keeps the first tick at or after the
                            // start minute and the ramp is measured from there.
                            if (minutesSinceAlarmStart >= lightStartMinute && !lightPhaseStarted) {
                                lightPhaseStarted = true;
                                lightStartTick = ticksSinceAlarmStart;
                                lightRampApplied = false;
                            }
                            AlarmConfig lightConfig = alarmState.alarmSettings;
                            applyLightRamp(ticksSinceAlarmStart, minutesSinceAlarmStart, lightStartTick, lightStartMinute,
                                    lightRampMinutes, startDimAlpha, startHardwareBrightness, lightConfig.lightEndDimAlpha,
                                    lightConfig.lightEndHardwareBrightness, lightConfig.lightUseFlashlight,
                                    lightConfig.flashlightMode, settings.lightUseBrightness, lightConfig.lightFlash,
                                    lightConfig.lightColorEnabled, lightConfig.lightColorCycle);
                        }
                        if (alarmState.alarmSettings.soundEnabled) {
                            int soundStartMinute;
                            int soundRampMinutes;
                            float startVolume;
                            // Same rule as the light: a restart after a snooze begins at
                            // snoozeVolume instead of silence.
                            if (snoozedBefore && (soundStartMinute = snoozeEndMinute) > alarmState.alarmSettings.soundStartMinutes) {
                                soundRampMinutes = alarmState.alarmSettings.getSnoozeMinutes(snoozeCount);
                                startVolume = snoozeVolume;
                            } else {
                                soundStartMinute = alarmState.alarmSettings.soundStartMinutes;
                                soundRampMinutes = alarmState.alarmSettings.soundRampMinutes;
                                startVolume = 0.0F;
                            }
                            if (minutesSinceAlarmStart >= soundStartMinute) {
                                // No new start while the previous sound is fading out. A player
                                // that is already running is kept. A new one starts at volume 0
                                // and is raised by the shared volume fade further down.
                                if (!soundPhaseStarted && !soundFadingOut) {
                                    soundPhaseStarted = true;
                                    soundStarted = true;
                                    if (!soundController.isPlaying()) {
                                        // Recorded so the progression check at the end of the tick
                                        // compares against the sound actually started.
                                        soundIndex = soundIndexForMinute(minutesSinceAlarmStart);
                                        soundController.startSound(appContext, 0.0F, true, settings.soundUseSystemVolume,
                                                settings.soundUseSystemVolume,
                                                alarmState.alarmSettings.sounds[soundIndex].getSoundItem(appContext),
                                                alarmState.alarmSettings.soundOptions(), false);
                                        logDebug("soundManager", "startSound: ");
                                    }
                                    soundStartTick = ticksSinceAlarmStart;
                                }
                                // For example, a 3-minute ramp spans 30 ticks from soundStartTick
                                // up to soundFinalVolume.
                                targetVolume = AppUtils.interpolate(ticksSinceAlarmStart, soundStartTick,
                                        soundRampMinutes * 10, startVolume, alarmState.alarmSettings.soundFinalVolume);
                            }
                        }
                        if (alarmState.alarmSettings.vibrationEnabled) {
                            int vibrationStartMinute;
                            int vibrationRampMinutes;
                            if (snoozedBefore && (vibrationStartMinute = snoozeEndMinute) > alarmState.alarmSettings.vibrationStartMinute) {
                                vibrationRampMinutes = alarmState.alarmSettings.getSnoozeMinutes(snoozeCount);
                            } else {
                                vibrationStartMinute = alarmState.alarmSettings.vibrationStartMinute;
                                vibrationRampMinutes = alarmState.alarmSettings.vibrationRampMinutes;
                            }
                            if (minutesSinceAlarmStart >= vibrationStartMinute) {
                                if (!vibrationPhaseStarted) {
                                    vibrationPhaseStarted = true;
                                    vibrationStartTick = ticksSinceAlarmStart;
                                    // Zero makes the elapsed-time test below pass on this same
                                    // tick, so the first vibration comes at once.
                                    lastVibrationTime = 0L;
                                }
                                int vibrationRampTicks = vibrationRampMinutes * 10;
                                vibrationInterval = AppUtils.interpolateInt(ticksSinceAlarmStart, vibrationStartTick,
                                        vibrationRampTicks, alarmState.alarmSettings.vibrationIntervalStart,
                                        alarmState.alarmSettings.vibrationIntervalEnd);
                                Log.d("VibrationInterval", String.format("%d", vibrationInterval));
                                vibrationLength = AppUtils.interpolateInt(ticksSinceAlarmStart, vibrationStartTick,
                                        vibrationRampTicks, alarmState.alarmSettings.vibrationLengthStart,
                                        alarmState.alarmSettings.vibrationLengthEnd);
                                Log.d("VibrationLength", String.format("%d", vibrationLength));
                                // The interval is in seconds. With an interval of 5, a vibration
                                // fires once more than 5000 ms have passed, checked only once per
                                // tick.
                                if (currentTickTime - lastVibrationTime > vibrationInterval * 1000L) {
                                    logDebug("vibrate", "vibrate " + String.valueOf(vibrationLength));
                                    vibrationController.vibrate(vibrationLength);
                                    lastVibrationTime = currentTickTime;
                                }
                            }
                        }
                        break;
                    } else {
                        // battery too low: play the alarm sound right away
                        soundController.startSound(appContext, 0.0F, true, settings.soundUseSystemVolume, settings.soundUseSystemVolume,
                                config.sounds[soundIndex].getSoundItem(appContext),
                                alarmState.alarmSettings.soundOptions(), false);
                        // Marks the start of the one-minute ramp that the lowBatteryAlarmActive
                        // branch applies from the next tick on. Setting the flag keeps this start
                        // from running again.
                        soundStartTick = ticksSinceAlarmStart;
                        lowBatteryAlarmActive = true;
                        analytics.logEvent("my_low_bat", null);
                        Logger.instance.log("",
                                getString(com.gallatra.powernap.R.string.battery_to_low_notify));
                    }
                    break;
                }
                case SNOOZE: {
                    AlarmConfig config = alarmState.alarmSettings;
                    if (minutesSinceAlarmStart >= config.maxWakeUpMinutes) {
                        logDebug("", "calling stopwakeup from snooze maxWakeUpMinutes");
                        stopWakeup(true, true);
                        break;
                    }
                    if (config.lightEnabled) {
                        // Without snooze dimming the screen goes fully undimmed (alpha 0). The
                        // hardware target is touched only when hardware brightness is in use.
                        boolean dimDuringSnooze = lightDuringSnooze;
                        if (!dimDuringSnooze) {
                            targetDimAlpha = 0.0F;
                        } else {
                            targetDimAlpha = config.snoozeDimAlpha;
                        }
                        if (settings.lightUseBrightness) {
                            if (!dimDuringSnooze) {
                                targetHardwareBrightness = 0;
                            } else {
                                targetHardwareBrightness = config.snoozeHardwareBrightness;
                            }
                        }
                    }
                    // The snooze holds until computeSnoozeEnd has passed. A low battery ends it at
                    // once.
                    if (currentTickTime <= computeSnoozeEnd() && !batteryLow) {
                        break;
                    }
                    transitFromSnoozeToWakeup();
                    // Captured after the transition. The restarted light, sound and vibration
                    // ramps in WAKEUP begin from this minute and these levels.
                    snoozeEndMinute = minutesSinceAlarmStart;
                    snoozeDimAlpha = targetDimAlpha;
                    snoozeHardwareBrightness = targetHardwareBrightness;
                    snoozeVolume = targetVolume;
                    break;
                }
                case POWER_NAP:
                    updatePowerNap();
                    break;
                case SLEEP_TIMER:
                    checkWakeUpTime();
                    break;
                default:
                    break;
            }
            if (isAnyModeActive()) {
                if (isWakingUp() && alarmState.alarmSettings.lightEnabled) {
                    // The brightness step runs from 39 down to 0. At step 0 the image alpha is 1
                    // and at step 39 it is 0. This ramp always uses the configured light start and
                    // length in ticks, not the snooze-adjusted ones.
                    targetBrightnessStep = AppUtils.interpolateInt(ticksSinceAlarmStart,
                            alarmState.alarmSettings.lightStartMinutes * 10,
                            alarmState.alarmSettings.lightRampMinutes * 10, 39, 0);
                    if (alarmState.alarmSettings.sunEvent == AlarmConfig.SunEvent.SUNSET) {
                        // Integer division keeps sunset in 20..39. Step 39 gives 39 - 19 = 20 and
                        // step 0 gives 39.
                        targetBrightnessStep = 39 - targetBrightnessStep / 2;
                    }
                } else if (isPowerNapOrSleepTimer() && getTimerPreset().lightEnabled) {
                    targetBrightnessStep = computeBrightness(getTimerPreset());
                }
            } else if (currentMode == ScreenMode.NIGHT_CLOCK) {
                // sunPhase is refreshed only in night clock mode. The sundial check further down
                // compares it with previousSunPhase.
                sunPhase = computeSunPhase();
                targetBrightnessStep = sunPhase.brightnessStep;
            }
            imageNeedsRefresh = false;
            if (currentBrightnessStep != targetBrightnessStep) {
                scheduleDelay = Math.min(scheduleDelay, 100);
                if (!brightnessUpdated || currentTickTime + 1000L > lastBrightnessStepTime) {
                    // Moves one step per tick, at 100 ms while a step is pending, so a full
                    // 39-step sweep takes about 4 s.
                    currentBrightnessStep = AppUtils.stepTowards(currentBrightnessStep, targetBrightnessStep, 1);
                    if (!isAnyModeActive()) {
                        if (currentMode != ScreenMode.NIGHT_CLOCK || !softLightOn && !uiVisible) {
                            // Example: step 13 gives alpha 26/39, about 0.67. In night clock mode
                            // the image follows the step only when no alarm is pending and the UI
                            // is hidden.
                            targetImageAlpha = (39 - currentBrightnessStep) / 39.0F;
                        }
                        applyScreenBrightness();
                    }
                    imageNeedsRefresh = true;
                    lastBrightnessStepTime = currentTickTime;
                    brightnessUpdated = true;
                    redrawNeeded = true;
                }
            }
            // Read back from the views, so the fades continue from what is actually shown.
            dimAlpha = decorView.getAlpha();
            backgroundAlpha = drawView.getAlpha();
            boolean dimChanged = Math.abs(dimAlpha - targetDimAlpha) > 0.01;
            boolean imageChanged = Math.abs(backgroundAlpha - targetImageAlpha) > 0.01;
            boolean imageHidden = Math.abs(backgroundAlpha) < 0.01;
            boolean overlayChanged = Math.abs(overlayAlpha - targetOverlayAlpha) > 0.01;
            // the image is about to fade out completely, the dim and overlay fades wait for it
            boolean imageFadingOut = !imageHidden && targetImageAlpha == 0.0F;
            boolean dimFadingIn = Math.abs(dimAlpha) < 0.01 && targetDimAlpha > 0.01;
            // The fades are sequenced. Overlay and dim wait while the image fades out, and the
            // image waits while the dim fades in from zero. With fadeSpeed 8 a step is 8/255,
            // about 0.031, so a full fade takes about 32 ticks (3.2 s at 100 ms).
            if (overlayChanged && !imageFadingOut) {
                overlayAlphaChanged = true;
                float fadeStep = settings.fadeSpeed / 255.0F;
                // while the image is hidden the value is set directly
                float step = imageHidden ? 99999.0F : fadeStep;
                overlayAlpha = AppUtils.fadeTowards(overlayAlpha, targetOverlayAlpha, step);
                scheduleDelay = Math.min(scheduleDelay, 100);
                redrawNeeded = true;
            }
            if (dimChanged && !imageFadingOut) {
                dimAlphaChanged = true;
                float fadeStep = settings.fadeSpeed / 255.0F;
                float step = imageHidden ? 99999.0F : fadeStep;
                dimAlpha = AppUtils.fadeTowards(dimAlpha, targetDimAlpha, step);
                scheduleDelay = Math.min(scheduleDelay, 100);
                redrawNeeded = true;
            }
            if (imageChanged && !dimFadingIn) {
                imageAlphaChanged = true;
                float fadeStep = settings.fadeSpeed / 255.0F;
                backgroundAlpha = AppUtils.fadeTowards(backgroundAlpha, targetImageAlpha, fadeStep);
                scheduleDelay = Math.min(scheduleDelay, 100);
                redrawNeeded = true;
            }
            // The big night clock is set up only on the tick where it first becomes wanted, since
            // wasBigNightClock is updated after this. On other ticks only the time texts are
            // refreshed.
            if (isFadeComplete() && !wasBigNightClock) {
                clockMode = ClockMode.BIG_NIGHT_CLOCK;
                updateFromSettings(false, false, false);
            } else {
                refreshTimeDisplays();
            }
            boolean nightLayout = isFadeComplete();
            // The layout is rebuilt only when the night layout flag flips, not on every tick.
            if (nightLayout != lastNightLayout) {
                updateFromSettings(false, false, false);
            }
            if (currentMode == ScreenMode.NIGHT_CLOCK && !isAnyModeActive()) {
                if (settings.nightClock.showIcons) {
                    SettingsStore previous = previousSunPhase;
                    if (previous != null) {
                        SettingsStore.SundialPhase previousPhase = previous.phase;
                        SettingsStore.SundialPhase night = SettingsStore.SundialPhase.Night;
                        // A rebuild is needed when the phase leaves Night while the big clock
                        // shows, or enters Night while the moon shows. Nothing happens on the
                        // first pass, while previousSunPhase is still null.
                        if (previousPhase == night && sunPhase.phase != night && clockMode == ClockMode.BIG_NIGHT_CLOCK
                                || previousPhase != night && sunPhase.phase == night && clockMode == ClockMode.MOON) {
                            runOnUiThread(() -> onSunPhaseChanged());
                            Logger.instance.log("", "night clock sundialPhase change requires night clock change");
                        }
                    }
                }
            }
            wasBigNightClock = isFadeComplete();
            previousSunPhase = sunPhase;
            lastNightLayout = isFadeComplete();
            if (settings.lightUseBrightness && brightnessController.isAvailable()) {
                int currentHardwareBrightness = brightnessController.getSystemBrightness();
                int target = targetHardwareBrightness;
                if (currentHardwareBrightness != target) {
                    // The hardware brightness moves by brightnessStepSize per tick, not straight
                    // to the target.
                    int nextBrightness = AppUtils.stepTowards(currentHardwareBrightness, target,
                            settings.brightnessStepSize);
                    brightnessController.setBrightness(nextBrightness);
                    redrawNeeded = true;
                    scheduleDelay = Math.min(scheduleDelay, 100);
                }
            }
            if (soundController.isPlaying()) {
                if (soundFadingOut) {
                    targetVolume = 0.0F;
                }
                if (Math.abs(currentVolume - targetVolume) > 0.01) {
                    Log.d("Volume", String.format("%f", targetVolume));
                    // A fixed step of 8/255 per tick, so going from silence to full volume takes
                    // 32 ticks, about 3.2 s at 100 ms.
                    currentVolume = AppUtils.fadeTowards(currentVolume, targetVolume, 0.03137255F);
                    soundController.setVolume(currentVolume);
                    scheduleDelay = Math.min(scheduleDelay, 100);
                    redrawNeeded = true;
                } else {
                    // The fade-out has reached zero, so the player is stopped and the flag
                    // cleared. A stop result of -1 is reported from the UI thread.
                    if (soundFadingOut) {
                        logDebug("soundManager", "stop");
                        if (soundController.release() == -1 && AppUtils.shouldReportErrors()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.reportErrorWithState(appContext, new Exception(),
                                            "Sound playing but mediaPlayer is null", "", alarmManagement, settings,
                                            isAnyModeActive());
                                }
                            });
                        }
                        soundFadingOut = false;
                    }
                }
            } else {
                // The player stopped on its own, so the pending fade-out is dropped. Otherwise the
                // flag would block the next sound from starting.
                if (soundFadingOut) {
                    soundFadingOut = false;
                    logDebug("soundManager", "deactivated was not active");
                }
            }
            if (isWakingUp()) {
                // Sound progression: when the current minute maps to another sound, the old item
                // is released and faded out. soundIndex changes only once nothing is playing, and
                // the new sound then starts at the current targetVolume.
                int nextSoundIndex = soundIndexForMinute(minutesSinceAlarmStart);
                int previousSoundIndex = soundIndex;
                if (previousSoundIndex != nextSoundIndex) {
                    AlarmConfig config = alarmState.alarmSettings;
                    if (config.soundChangeFinal) {
                        SoundItem item = config.sounds[previousSoundIndex].getSoundItem(appContext);
                        SharedPreferences preferences = AppUtils.getPreferences(appContext);
                        AppUtils.releaseSound(item, preferences, false,
                                settings.isUnlocked(settings.alarmScreen.name, AppUtils.getPreferences(appContext)));
                        // fade the playing sound out first, the next one starts once it has stopped
                        if (soundController.isPlaying()) {
                            if (!soundFadingOut) {
                                soundFadingOut = true;
                            }
                        } else {
                            soundIndex = nextSoundIndex;
                            soundController.startSound(appContext, targetVolume, true, settings.soundUseSystemVolume,
                                    settings.soundUseSystemVolume,
                                    alarmState.alarmSettings.sounds[nextSoundIndex].getSoundItem(appContext),
                                    alarmState.alarmSettings.soundOptions(), false);
                        }
                    }
                }
            }
            // The chain stops only when no mode is active, nothing changed this tick and
            // keepScheduled is false. The null scheduledTask marks the chain as stopped.
            if (!isAnyModeActive() && !redrawNeeded && !keepScheduled) {
                scheduledTask = null;
                logDebug("scheduler", "Not scheduling new alarmServiceRunnable");
                return;
            }
            // Scheduled once per tick with the smallest delay requested above, 100 ms while
            // anything is fading and 1000 ms otherwise.
            scheduledTask = scheduler.schedule(alarmServiceRunnable, scheduleDelay, TimeUnit.MILLISECONDS);
            scheduledTime = clockFormat.format(System.currentTimeMillis());
        }

        private void onSunPhaseChanged() {
            startNightClock();
        }

        @Override
        public void run() {
            runLocked(() -> tick());
        }
    };
    Semaphore schedulerLock = new Semaphore(1);
    int lightSteps = 60;
    int lastActionIndex = -1;
    final int alarmRequestCode = 100;
    int blinkCount = 0;
    long lastHeartbeat = 0L;
    final int ACTION_NONE = 0;
    final int ACTION_ONE = 1;
    final int ACTION_TWO = 2;
    final int ACTION_THREE = 3;
    final int ACTION_FOUR = 4;
    final int ACTION_FIVE = 5;
    final int ACTION_SIX = 6;
    final int ACTION_SEVEN = 7;
    final int ACTION_EIGHT = 8;
    Timer fadeTimer = new Timer();
    boolean uiVisible = true;
    boolean autoSnoozed = false;
    ClockMode clockMode = ClockMode.OFF;
    /**
     * These are Android WindowManager.LayoutParams flags: 1 is FLAG_ALLOW_LOCK_WHILE_SCREEN_ON and
     * 128 (0x80) is FLAG_KEEP_SCREEN_ON.
     */
    final int WINDOW_FLAG_ALLOW_LOCK = 1;
    final int WINDOW_FLAG_KEEP_SCREEN_ON = 128;
    /**
     * 0x400001 is FLAG_DISMISS_KEYGUARD | FLAG_ALLOW_LOCK_WHILE_SCREEN_ON.
     */
    final int WINDOW_FLAGS_UNLOCK = 4194305;
    /**
     * 0x200080 is FLAG_TURN_SCREEN_ON | FLAG_KEEP_SCREEN_ON.
     */
    final int WINDOW_FLAGS_WAKE = 2097280;
    boolean sleepTimerExpired = false;
    boolean screenOffLocked = false;
    boolean restartRequested = false;
    String statusInfo = "";
    boolean lightSensorRegistered = false;
    long lastLightSensorTime = 0L;
    float lastLightValue = -1.0F;
    boolean screenReceiverRegistered = false;
    /**
     * 0x1306 is the View flags IMMERSIVE_STICKY | LAYOUT_HIDE_NAVIGATION | LAYOUT_STABLE |
     * FULLSCREEN | HIDE_NAVIGATION.
     */
    int systemUiFlags = 4870;
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logDebug("Lifecycle", "screen isDestroyed: " + isDestroyed());
            String action = intent.getAction();
            // Only screen off triggers any work. Screen on is merely logged.
            if (action.equals("android.intent.action.SCREEN_OFF")) {
                logDebug("Lifecycle", "screen off");
                onScreenOffOrFocusOff(true);
            } else if (action.equals("android.intent.action.SCREEN_ON")) {
                logDebug("Lifecycle", "screen on");
            }
        }
    };
    BroadcastReceiver powerConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logDebug("Lifecycle", "powerConnection isDestroyed: " + isDestroyed());
            String action = intent.getAction();
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                powerConnected = true;
            } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                powerConnected = false;
            }
            // The layout is refreshed on every broadcast received here. Any action other than
            // connect or disconnect leaves powerConnected unchanged.
            updateFromSettings(false, false, false);
        }
    };
    BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logDebug("Lifecycle", "timeZoneChange");
            pauseScheduler(new Action() {
                @Override
                public void run() {
                    // Runs through pauseScheduler. The layout is refreshed only while no mode is
                    // active, so a running wakeup or timer is left alone.
                    if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")
                            && !isAnyModeActive()) {
                        updateFromSettings(true, false, true);
                    }
                }
            });
        }
    };
    final int snoozeLimiterMaxCount = 5;
    boolean canWriteSettings = false;
    boolean canDrawOverlays = false;
    boolean canUseUsageStats = false;
    int lastOrientation = -1;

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
