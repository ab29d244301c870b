/*
 * Full-screen clock activity that runs alarm wake-ups with snooze, power naps, sleep timers with
 * guided breathing, a night clock, a soft light and the torch, all on one screen of fading layers.
 * A single-thread scheduler repeats alarmServiceRunnable. Each tick starts a due wake-up and
 * advances the current ScreenMode's light, sound and vibration targets. It then steps the alphas,
 * the system brightness and the volume toward those targets, and reschedules itself after 1000 ms,
 * or after 100 ms while anything is still moving. Handlers, receivers and lifecycle callbacks go
 * through pauseScheduler, which runs them under the tick's one-permit semaphore and restarts the
 * chain when no tick is pending.
 */
package com.gallatra.gentlewakeup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import com.gallatra.gentlewakeup.SettingsStuff.ActiveSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.NightClockSettings;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PowerNapChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SleepTimerChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsActivity;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.powernap.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import camera.CameraManager;
import common.AdManager;
import common.AppUtils;
import common.BaseActivity;
import common.LateAlarmCallback;
import common.SettingsStore;
import common.SetupCallback;
import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import config.ThemeSpec;
import core.Action;
import core.ErrorReporter;
import core.Logger;
import core.ResultCallback;
import core.ScreenKey;
import media.BrightnessController;
import media.SessionStore;
import media.SoundController;
import media.SoundItem;
import media.SoundPlayer;
import media.SoundSource;
import media.VibrationController;
import modes.ModeSettings;
import state.AlarmState;
import weather.WeatherInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Main screen of the app.
 * It lets the user choose the actions: sleep timer, power nap, quick sleep, meditation, workout and weather
 *
 * Full-screen clock and alarm screen.
 *
 * Drives the alarm wakeup, snooze, power nap, sleep timer and night clock screens from one
 * self-rescheduling tick (alarmServiceRunnable) that ramps light, sound and vibration and fades
 * the screen layers.
 */
public class FullscreenActivity extends BaseActivity {

    /**
     * Night clock layout stage. refreshDisplayMode sets OFF outside the night clock, MOON while
     * the icon frame shows and PREPARING_BIG_NIGHT_CLOCK while it is hidden. The tick moves on to
     * BIG_NIGHT_CLOCK on the first tick at which isFadeComplete holds.
     */
    enum ClockMode { OFF, PREPARING_BIG_NIGHT_CLOCK, BIG_NIGHT_CLOCK, MOON }

    /**
     * currentMode is static, so its value belongs to the class and outlives a single activity
     * instance in the same process. WAKEUP and SNOOZE count as waking up, and POWER_NAP and
     * SLEEP_TIMER count as timers. isAnyModeActive covers exactly those four, so NIGHT_CLOCK and
     * IDLE leave buttons such as settings and skip usable.
     */
    public enum ScreenMode { SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP }

    /**
     * Like currentMode, flashlightOn and softLightOn are static, so an activity recreated in the
     * same process starts with the values the previous one left.
     */
    public static boolean flashlightOn;
    public static ScreenMode currentMode = ScreenMode.IDLE;
    public static boolean softLightOn = false;
    private float accelX;
    private float accelY;
    private float accelZ;
    long nightClockSleep;
    boolean alarmRunning;
    boolean snoozeActive;
    boolean sliderPassedMiddle;
    private boolean paused;
    /**
     * Holds the most recently decoded background. applyBitmapAndColors puts it on drawView, and
     * the next loadSunImage offers it to BitmapFactory for reuse.
     */
    Bitmap backgroundBitmap;
    boolean screenLocked;
    int flashCount;
    boolean powerConnected;
    private SeekBar alarmSlider;
    boolean previewMode;
    View topFrame;
    View bottomFrame;
    Action startAction;
    long nightClockStartTime;
    long flashlightOnTime;
    Action stopAction;
    boolean nightClockSleepMode;
    boolean receiversRegistered;
    long snoozeTime;
    boolean keepScheduled;
    long sleepTimerEnd;
    boolean settingsChanged;
    /**
     * Future of the next queued tick, or null once a tick has decided not to reschedule.
     * pauseScheduler runs a tick directly only when this is null or done, which restarts the
     * chain; stopScheduler cancels it.
     */
    ScheduledFuture scheduledTask;
    /**
     * Number of snoozes taken in the current wake-up. startWakeup sets it to 0 and transitToSnooze
     * adds one. getSnoozeMinutes and getRampMinutesAfterSnooze are asked with this count, or one
     * more, to size the current or the next snooze.
     */
    int snoozeCount;
    int screenWidth;
    Context appContext;
    private TextView timeText;
    int screenHeight;
    private TextView dateView;
    int clockColor;
    private TextView nextAlarmText;
    String dateText;
    private TextView statusView;
    String alarmTimeText;
    private TextView countdownView;
    String snoozeText;
    private TextView remainingTimeView;
    String sleepTimerText;
    private TextView alarmLabelView;
    int textColor;
    String nightClockText;
    private TextView skippedTimeView;
    String powerNapText;
    private ImageView cloudIcon;
    String statusMessage;
    private ImageView meditationIcon;
    boolean nightClockSoundPaused;
    ImageViewWithDrawEvent drawView;
    private ImageView countdownIcon;
    boolean lightOn;
    View mainFrame;
    private ImageView backwardButton;
    int iconColor;
    boolean soundPlaying;
    View backgroundView;
    private ImageView forwardButton;
    float startBrightness;
    float targetBrightness;
    View animationFrame;
    private ImageView settingsIcon;
    /**
     * Alpha the tick fades mainFrame toward. applyLightRamp sets it during ramps, and the SNOOZE
     * case and refreshDisplayMode set it for the snooze, idle and night-clock looks.
     * restoreMainFrameAlpha can put back a stored value.
     */
    float targetDimAlpha;
    float displayBrightness;
    View nightClockView;
    private ImageView alarmIcon;
    SimpleDateFormat clockTextFormat;
    View overlayTop;
    private ImageView snoozeIcon;
    CameraManager cameraManager;
    View overlayBottom;
    View moonView;
    private ImageView nightClockIcon;
    private ImageView sleepTimerIcon;
    private ImageView powerNapIcon;
    private ImageView flashLightIcon;
    int brightnessStep;
    private ImageView moonIcon;
    int volumeStep;
    long lastTouchTime;
    int batteryLevel;
    private ImageView lockIcon;
    long wakeupStartTime;
    long lastUpdateTime;
    private ImageView musicIcon;
    PowerManager powerManager;
    private ImageView blinkImageView;
    /**
     * The same lock object is not reacquired: wakeDeviceAndScreen releases it and creates a new
     * lock of the level it needs. clearWakeFlags and releaseResources only release it.
     */
    PowerManager.WakeLock wakeLock;
    float touchStartX;
    private View centerView;
    float touchStartY;
    /**
     * Sun phase from the latest night-clock tick. previousSunPhase keeps the one from the tick
     * before, so the tick can notice the phase crossing into or out of Night.
     */
    SettingsStore sunPhase;
    private View controlsView;
    BrightnessController brightnessController;
    SettingsStore previousSunPhase;
    private View bottomView;
    private View iconTopFrame;
    SoundController soundController;
    private Button plusFiveButton;
    DisplayMetrics displayMetrics;
    /**
     * Set once the light ramp has reached its end, and cleared while it is still ramping.
     * applyLightRamp uses the change from false to true to switch the torch on and restart the
     * pulse clock once.
     */
    boolean lightRampApplied;
    private BreathCircle breathCircle;
    /**
     * Config of the alarm whose wake-up was just stopped, captured before alarmState may switch to
     * an overlapping alarm. runAlarmStart and onMorningShowFinished read it for the morning show
     * and the app launch, and the latter clears it. onSaveInstanceState keeps it across
     * recreation.
     */
    AlarmConfig alarmSettings;
    float textScale;
    boolean activityVisible;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManagement;
    int sliderProgress;
    long lastBlinkTime;
    private SensorManager sensorManager;
    AppSettings settings;
    float breathProgress;
    boolean powerButtonPressed;
    /**
     * Handler() binds to the Looper of the thread that builds the activity, which is the main
     * thread, so these handlers run their posted work there. uiHandler runs the hide and show
     * runnables and delayHandler runs the quick-light timeout.
     */
    private final Handler uiHandler = new Handler();
    private final Handler backgroundHandler = new Handler();
    private final Handler delayHandler = new Handler();
    AdManager adManager = new AdManager();
    /**
     * mainFrame must be assigned before this is posted, or run() throws a NullPointerException.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            mainFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * Posted by restartIdleTimer 5000 ms after the last interaction outside active modes.
     * cancelHideIconFrame and onStop remove it, so the icons stay visible while the user keeps
     * touching.
     */
    private final Runnable hideIconFrameRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // The flag is cleared before the UI update is queued so that updateIconFrameVisibility
            // already sees the frame as hidden.
            iconFrameVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateIconFrameVisibility();
                }
            });
        }
    };
    /**
     * Quick-light timeout posted by setQuickLight. It only clears the light flag (wakeScreen
     * false) and leaves the wake lock and window flags as they are.
     */
    private final Runnable idleRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            if (quickLightOn) setQuickLight(false, false, false);
        }
    };
    private final Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        }
    };
    private final Runnable stopSchedulerRunnable = new Runnable() {
        @Override
        public void run() {
            stopScheduler();
        }
    };
    /**
     * While true, applyLightRamp ignores the ramp and holds the display's window level and the
     * current system brightness. setQuickLight changes it.
     */
    boolean quickLightOn = false;
    boolean lightFading = false;
    float brightnessOffset = 0.0f;
    int tapCount = 0;
    boolean touchActive = false;
    boolean sliderMoved = false;
    int retryCount = 0;
    boolean alarmStopped = false;
    int fadeSeconds = 30;
    float volumeFactor = 1.0f;
    long lastClickTime = 0L;
    long lastShakeTime = 0L;
    int shakeCount = 0;
    float lightLevel = 0.0f;
    boolean flashBlinking = false;
    /**
     * Replaced in restoreState by the state loaded from preferences, and saved again in onStop. It
     * carries the active alarm config and its index (-1 for a test alarm), the fade and wake-up
     * start times, alarmTimeMillis for the display and endTime for timers.
     */
    AlarmState alarmState = new AlarmState();
    /**
     * This and the other blank finals get their values in the instance initializer at the end of
     * the class.
     */
    final int settingsRequestCode;
    final int soundRequestCode;
    int selectedIndex;
    final String logTag;
    boolean schedulerRunning;
    boolean nightClockMode;
    long lastTickTime;
    boolean colorsInverted;
    long nightClockTime;
    boolean breatheIn;
    boolean moonVisible;
    int nightClockRefresh;
    int snoozeReference;
    boolean noLED;
    boolean blinkOn;
    DateFormat dateFormat;
    int clockSize;
    DateFormat timeFormatShort;
    String timePattern;
    String datePattern;
    int orientation;
    int lastMinute;
    final int permissionRequestCode;
    int animationStep;
    long animationStart;
    final int menuSettings;
    final int menuAlarms;
    final int menuNightClock;
    final int menuSleepTimer;
    final int menuPowerNap;
    final int menuFlashlight;
    final int menuHelp;
    final int menuShare;
    final int menuRate;
    boolean iconFrameVisible;
    boolean iconFrameLocked;
    final int fadeInDuration;
    final int fadeOutDuration;
    final int blinkDuration;
    final int breathDuration;
    boolean fadingIn;
    boolean restarted;
    boolean fromNotification;
    String launchAction;
    boolean debugMode;
    long resumeTime;
    float screenDensity;
    boolean proximityNear;
    int proximityCount;
    BroadcastReceiver alarmReceiver;
    final int maxProximityCount;
    boolean powerNapActive;
    boolean sleepTimerExpired;
    boolean wakeupActive;
    int sleepTimerMinutes;

    /**
     * Low-pass-filtered change of the acceleration magnitude. onCreate seeds it at 10 and both
     * magnitudes at standard gravity, so with the device at rest it decays from 9 downward and
     * stays below the threshold of 12.
     */
    private float shakeAcceleration;
    private float accelerationMagnitude;
    private float lastAccelerationMagnitude;
    boolean redrawNeeded;
    int hideDelayMillis;
    boolean nightClockRequested;
    /**
     * Delay in ms before the next tick. Each tick starts from 1000 and lowers it to 100 whenever a
     * brightness step, a fade, a brightness change or a volume change is still under way.
     */
    int scheduleDelay;
    /**
     * lightStartTick, soundStartTick and vibrationStartTick record the tick, in 6-second units
     * since fadeStartTime, at which each wake-up phase began. The ramps interpolate from there.
     */
    int lightStartTick;
    String lastActionKey;
    int soundStartTick;
    boolean dimAlphaChanged;
    int vibrationStartTick;
    boolean imageAlphaChanged;
    /**
     * System brightness value the tick steps the real setting toward while lightUseBrightness is
     * on. applyLightRamp, the snooze case, setBrightness and restoreSystemBrightness set it.
     */
    int targetHardwareBrightness;
    boolean overlayAlphaChanged;
    private ImageView alarmImage;
    /**
     * Current mainFrame alpha. Each tick reads it back from the view and fades it one step, and
     * refreshTimeDisplays writes it while dimAlphaChanged is set. backgroundAlpha plays the same
     * role for drawView.
     */
    float dimAlpha;
    float targetVolume;
    float backgroundAlpha;
    View shutterLayout;
    private ImageView menuView;
    private ImageView groundImage;
    private ImageView skyImage;
    /**
     * Brightness steps run from 0 to 39. Because targetImageAlpha = (39 - step) / 39, step 39
     * hides the sun image and step 0 shows it fully, and image sequences load the file numbered
     * with the current step. The tick moves current one step toward target.
     */
    int currentBrightnessStep;
    int targetBrightnessStep;
    private ImageView middleTextIcon;
    /**
     * Start of the current power nap or sleep timer. updatePowerNap, checkWakeUpTime,
     * computeBrightness and minutesUntilAlarm measure from it.
     */
    long modeStartTime;
    /**
     * Alpha of infoFrame and controlsView, applied through setLightAlpha. The tick fades it toward
     * targetOverlayAlpha.
     */
    float overlayAlpha;
    private View remainingAndSkippedLayout;
    float targetOverlayAlpha;
    VibrationController vibrationController;
    /**
     * snoozeDimAlpha, snoozeHardwareBrightness and snoozeVolume hold the levels reached when a
     * snooze ends. The resumed light and sound ramps start from them.
     */
    float snoozeDimAlpha;
    /**
     * Refreshed by refreshAfterInterval. While true, the wake-up starts its sound at once, a
     * running snooze ends and new snoozes are refused.
     */
    boolean batteryLow;
    int snoozeHardwareBrightness;
    float snoozeVolume;
    /**
     * Set once the low-battery path has started the sound. Later ticks then ramp the volume over
     * 10 ticks, and the status line shows the battery warning.
     */
    boolean lowBatteryAlarmActive;
    /**
     * Posted by scheduleHide. It marks the UI as hidden and hides the action bar and the system
     * bars on the UI thread.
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
    /**
     * Chosen when the snooze starts. True keeps the alarm's snooze light and brightness during the
     * snooze; false dims both to 0.
     */
    boolean lightDuringSnooze = false;
    /**
     * Each phase flag is set when its phase begins, so the start tick is taken only once.
     * startWakeup and transitFromSnoozeToWakeup clear them so the phases begin again.
     */
    boolean lightPhaseStarted = false;
    boolean soundPhaseStarted = false;
    boolean soundStarted = false;
    boolean vibrationPhaseStarted = false;
    /**
     * Alpha the tick fades drawView toward. 0 hides the sun image so the big night clock can take
     * over.
     */
    float targetImageAlpha = 1.0F;
    /**
     * lastVibrationTime is when the last pulse fired. vibrationInterval (in seconds) and
     * vibrationLength are the current interpolated values.
     */
    long lastVibrationTime = 0L;
    long vibrationInterval = 0L;
    int vibrationLength = 0;
    float currentVolume = 0.0F;
    /**
     * Set to fade the playing sound out: the tick drives the volume to 0, releases the player and
     * then clears the flag. New sounds wait while it is set.
     */
    boolean soundFadingOut = false;
    final int MODE_OFF = 0;
    final int MODE_ON = 1;
    final int MODE_AUTO = 2;
    int activeAlarmSlot = 0;
    /**
     * Returns false, so touches still reach the view's own handling. Each touch pushes the UI hide
     * back to 3000 ms from now.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            scheduleHide(3000);
            return false;
        }
    };
    final String wakeLockTag = "com.gallatra.powernap:my_wakelock_tag";
    /**
     * Registered for the accelerometer in onResume and removed in onPause, so shakes are only seen
     * while the activity is resumed.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            float x = values[0];
            float y = values[1];
            float z = values[2];
            lastAccelerationMagnitude = accelerationMagnitude;
            // Magnitude of the acceleration vector. At rest it stays near standard gravity
            // whichever way the device lies.
            accelerationMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = accelerationMagnitude - lastAccelerationMagnitude;
            // low-pass filtered acceleration change, above the threshold the device counts as shaken
            shakeAcceleration = shakeAcceleration * 0.9F + delta;
            // Each reading above 12 reports a shake through pauseScheduler, so a strong shake that
            // lasts several readings can report the gesture more than once.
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
     * A single thread runs the ticks one after another. schedulerLock also keeps them apart from
     * work that pauseScheduler runs on other threads.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    boolean imageNeedsRefresh = false;
    long lastBrightnessStepTime = 0L;
    boolean brightnessUpdated = false;
    /**
     * clockOffsets holds the night clock's x and y shift from the centre, and clockOffsetRising
     * holds whether each shift is currently growing. stepClockOffset bounces them between their
     * bounds.
     */
    int[] clockOffsets = new int[2];
    boolean[] clockOffsetRising = new boolean[2];
    long lastRefreshTime = 0L;
    /**
     * wasBigNightClock and lastNightLayout hold the value of isFadeComplete from the previous
     * tick, so the tick can act on a change alone.
     */
    boolean wasBigNightClock = false;
    boolean lastNightLayout = false;
    int debugSemaphore = 0;
    /**
     * Minute, counted from fadeStartTime, at which the last snooze ended. snoozedBefore tells
     * whether there was one.
     */
    int snoozeEndMinute = 0;
    boolean snoozedBefore = false;
    boolean firstUpdate = true;
    /**
     * timeFormat and clockFormat only format timestamps for the logs. runStartTime and
     * scheduledTime record when a tick started and when it queued the next one.
     */
    DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    int soundIndex = 0;
    DateFormat clockFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    String runStartTime = "";
    String scheduledTime = "";
    Runnable alarmServiceRunnable = new Runnable() {
        // Runs with schedulerLock held. The steps run in this order: start a due wake-up, advance
        // the mode's targets, derive the brightness step, fade the dim, image and overlay layers,
        // pick the clock layout, step the system brightness and the volume, change sounds, then
        // reschedule.
        private void tick() {
            // A tick that outlives the activity ends the chain here, without rescheduling.
            if (isDestroyed()) {
                logDebug("", "Thread called but activity is already destroyed");
                logDebug("scheduler", "Not scheduling new alarmServiceRunnable");
                return;
            }
            runStartTime = clockFormat.format(System.currentTimeMillis());
            // Reset on every tick. Any change still in progress below lowers it to 100, and
            // redrawNeeded records that something moved.
            scheduleDelay = 1000;
            redrawNeeded = false;
            long currentTickTime = System.currentTimeMillis();
            int secondsSinceAlarmStart = (int) (currentTickTime - alarmState.fadeStartTime) / 1000;
            // ticks of six seconds since the alarm start
            int ticksSinceAlarmStart = secondsSinceAlarmStart / 6;
            // Integer division truncates toward zero, so -3 s would give tick 0, the same as the
            // first six seconds after the start. The decrement puts every negative time on tick -1
            // or below, and the minutes below get the same treatment.
            if (secondsSinceAlarmStart < 0) {
                ticksSinceAlarmStart--;
            }
            int minutesSinceAlarmStart = secondsSinceAlarmStart / 60;
            if (secondsSinceAlarmStart < 0) {
                minutesSinceAlarmStart--;
            }
            // canTriggerAlarm is false in WAKEUP and SNOOZE, so a wake-up starts only once and the
            // switch below takes over from then on.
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
                        // Arms an alarm one minute (60000 ms) ahead under request code 32003, whose
                        // start runs the tick again; this tick ends here.
                        alarmManagement.setAlarm(appContext, 32003, currentTickTime + 60000L);
                        return;
                    }
                    AlarmConfig config = alarmState.alarmSettings;
                    // Past maxWakeUpMinutes the wake-up ends, whatever the light, sound or snooze
                    // settings are, and an overlap search runs.
                    if (minutesSinceAlarmStart >= config.maxWakeUpMinutes) {
                        logDebug("", "calling stopwakeup from wakeup maxWakeUpMinutes");
                        stopWakeup(true, true);
                    } else if (lowBatteryAlarmActive) {
                        targetVolume = AppUtils.interpolate(ticksSinceAlarmStart, soundStartTick, 10, 0.0F,
                                config.soundFinalVolume);
                    } else if (!batteryLow) {
                        // Auto snooze needs both the setting and a snooze that
                        // shouldTransitToSnooze still allows.
                        if (config.autoSnoozeEnabled && shouldTransitToSnooze()) {
                            boolean snoozed = snoozedBefore;
                            // First auto snooze: it fires once autoSnoozeMinutes have passed since
                            // the alarm start, e.g. at minute 5 with a setting of 5.
                            if (!snoozed && minutesSinceAlarmStart >= alarmState.alarmSettings.autoSnoozeMinutes) {
                                logDebug("", "auto snooze");
                                transitToSnooze(!alarmState.alarmSettings.snoozeMode.equals("fullOnly"));
                                // break leaves the switch and skips this tick's light, sound and
                                // vibration work. The fades after the switch still run.
                                break;
                            }
                            // Later auto snoozes count from the end of the last one. With
                            // snoozeEndMinute 12, a 10-minute snooze length and autoSnoozeMinutes
                            // 5, it fires at minute 27.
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
                            // The light phase begins on the first tick at or after its start
                            // minute. lightStartTick pins the ramp's origin, and clearing
                            // lightRampApplied lets the end actions run again.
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
                            // Sound follows the same snooze rule as the light. After a snooze that
                            // ended later than soundStartMinutes, the ramp restarts at the snooze
                            // end, lasts one snooze length and begins at the snooze volume.
                            if (snoozedBefore && (soundStartMinute = snoozeEndMinute) > alarmState.alarmSettings.soundStartMinutes) {
                                soundRampMinutes = alarmState.alarmSettings.getSnoozeMinutes(snoozeCount);
                                startVolume = snoozeVolume;
                            } else {
                                soundStartMinute = alarmState.alarmSettings.soundStartMinutes;
                                soundRampMinutes = alarmState.alarmSettings.soundRampMinutes;
                                startVolume = 0.0F;
                            }
                            if (minutesSinceAlarmStart >= soundStartMinute) {
                                // soundFadingOut blocks a restart while the previous sound fades,
                                // so the phase begins on a later tick.
                                if (!soundPhaseStarted && !soundFadingOut) {
                                    soundPhaseStarted = true;
                                    soundPlaying = true;
                                    // A player that is still playing is kept, and only its ramp
                                    // restarts. Otherwise the sound for the current minute starts
                                    // at volume 0, and the volume fade below raises it.
                                    if (!soundController.isPlaying()) {
                                        soundIndex = soundIndexForMinute(minutesSinceAlarmStart);
                                        soundController.startSound(appContext, 0.0F, true, settings.soundUseSystemVolume,
                                                settings.soundUseSystemVolume,
                                                alarmState.alarmSettings.sounds[soundIndex].getSoundItem(appContext),
                                                alarmState.alarmSettings.streamType(), false);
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
                            // Vibration uses the same snooze rule. Its interval and length
                            // interpolate over the ramp, counted in ticks at 10 per minute.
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
                                    // Resetting lastVibrationTime to 0 makes the first pulse fire
                                    // on this tick.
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
                                // vibrationInterval is in seconds, so an interval of 30 pulses at
                                // most once every 30000 ms.
                                if (currentTickTime - lastVibrationTime > vibrationInterval * 1000L) {
                                    logDebug("vibrate", "vibrate " + vibrationLength);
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
                                alarmState.alarmSettings.streamType(), false);
                        soundStartTick = ticksSinceAlarmStart;
                        lowBatteryAlarmActive = true;
                        soundPlaying = true;
                        analytics.logEvent("my_low_bat", null);
                        Logger.instance.log("",
                                getString(R.string.battery_to_low_notify));
                    }
                    break;
                }
                // Snooze ticks re-derive the targets. Without light during snooze, the dim and
                // brightness targets go to 0; with it, they go to the alarm's snooze levels. The
                // volume goes to the snooze volume.
                case SNOOZE: {
                    AlarmConfig config = alarmState.alarmSettings;
                    if (minutesSinceAlarmStart >= config.maxWakeUpMinutes) {
                        logDebug("", "calling stopwakeup from snooze maxWakeUpMinutes");
                        stopWakeup(true, true);
                        break;
                    }
                    if (config.lightEnabled) {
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
                    targetVolume = config.soundSnoozeVolume;
                    // The snooze lasts until computeSnoozeEnd. A low battery ends it at once.
                    if (currentTickTime <= computeSnoozeEnd() && !batteryLow) {
                        break;
                    }
                    // The levels reached during the snooze are captured after the switch back, so
                    // the resumed ramps start from them through the snoozedBefore branches.
                    transitFromSnoozeToWakeup();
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
            // The brightness step follows the light: the alarm's ramp during wake-up,
            // computeBrightness in timers, and the sun phase in the night clock.
            if (isAnyModeActive()) {
                if (isWakingUp() && alarmState.alarmSettings.lightEnabled) {
                    // The step falls from 39 to 0 across the light ramp, counted in ticks. For a
                    // sunset alarm the step becomes 39 - step / 2, so it runs from 20 at the start
                    // to 39 at the end, because 39 / 2 truncates to 19.
                    targetBrightnessStep = AppUtils.interpolateInt(ticksSinceAlarmStart,
                            alarmState.alarmSettings.lightStartMinutes * 10,
                            alarmState.alarmSettings.lightRampMinutes * 10, 39, 0);
                    if (alarmState.alarmSettings.sunEvent == AlarmConfig.SunEvent.SUNSET) {
                        targetBrightnessStep = 39 - targetBrightnessStep / 2;
                    }
                } else if (isPowerNapOrSleepTimer() && getTimerPreset().lightEnabled) {
                    targetBrightnessStep = computeBrightness(getTimerPreset());
                }
            } else if (currentMode == ScreenMode.NIGHT_CLOCK) {
                sunPhase = computeSunPhase();
                targetBrightnessStep = sunPhase.brightnessStep;
            }
            imageNeedsRefresh = false;
            // A differing step makes the tick run at 100 ms and move one step at a time. Outside
            // active modes the image alpha follows each step directly.
            if (currentBrightnessStep != targetBrightnessStep) {
                scheduleDelay = Math.min(scheduleDelay, 100);
                if (!brightnessUpdated || currentTickTime + 1000L > lastBrightnessStepTime) {
                    currentBrightnessStep = AppUtils.stepTowards(currentBrightnessStep, targetBrightnessStep, 1);
                    if (!isAnyModeActive()) {
                        if (currentMode != ScreenMode.NIGHT_CLOCK || !softLightOn && !uiVisible) {
                            // Example: step 13 gives alpha 26/39, about 0.67. In night clock mode
                            // the image follows the step only when the soft light is off and the UI
                            // is hidden.
                            targetImageAlpha = (39 - currentBrightnessStep) / 39.0F;
                        }
                        // only the night clock's light drives the phone; the idle clock keeps the user's
                        if (currentMode == ScreenMode.NIGHT_CLOCK)
                            applyScreenBrightness();
                    }
                    // imageNeedsRefresh makes refreshTimeDisplays decode the image for the new
                    // step.
                    imageNeedsRefresh = true;
                    lastBrightnessStepTime = currentTickTime;
                    brightnessUpdated = true;
                    redrawNeeded = true;
                }
            }
            // The alphas are read back from the views, so a value set directly elsewhere, such as
            // setDimAlpha(0) when the screen is off, becomes the start of the fade.
            dimAlpha = mainFrame.getAlpha();
            backgroundAlpha = drawView.getAlpha();
            boolean dimChanged = Math.abs(dimAlpha - targetDimAlpha) > 0.01;
            boolean imageChanged = Math.abs(backgroundAlpha - targetImageAlpha) > 0.01;
            boolean imageHidden = Math.abs(backgroundAlpha) < 0.01;
            boolean overlayChanged = Math.abs(overlayAlpha - targetOverlayAlpha) > 0.01;
            // the image is about to fade out completely, the dim and overlay fades wait for it
            boolean imageFadingOut = !imageHidden && targetImageAlpha == 0.0F;
            // dimFadingIn means the dim layer is about to rise from 0, and the image fade below
            // waits for it.
            boolean dimFadingIn = Math.abs(dimAlpha) < 0.01 && targetDimAlpha > 0.01;
            if (overlayChanged && !imageFadingOut) {
                overlayAlphaChanged = true;
                // fadeSpeed is on a 0-255 scale. A fadeSpeed of 8 moves the alpha by about 0.031
                // per 100 ms tick, so a full fade takes about 3.2 s.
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
            // The image fade waits while the dim layer starts from 0, and the dim and overlay
            // fades wait while the image fades out, so the layers change one after the other.
            if (imageChanged && !dimFadingIn) {
                imageAlphaChanged = true;
                float fadeStep = settings.fadeSpeed / 255.0F;
                backgroundAlpha = AppUtils.fadeTowards(backgroundAlpha, targetImageAlpha, fadeStep);
                scheduleDelay = Math.min(scheduleDelay, 100);
                redrawNeeded = true;
            }
            // The first tick on which the fade is complete switches to the big night clock and
            // rebuilds the formats for the night-clock display settings. Other ticks only refresh
            // the texts.
            if (isFadeComplete() && !wasBigNightClock) {
                clockMode = ClockMode.BIG_NIGHT_CLOCK;
                updateFromSettings(false, false, false);
            } else {
                refreshTimeDisplays();
            }
            boolean nightLayout = isFadeComplete();
            // getActiveSettings depends on isFadeComplete, so each change between the two layouts
            // rebuilds the formats and visibility once.
            if (nightLayout != lastNightLayout) {
                updateFromSettings(false, false, false);
            }
            // With night-clock icons enabled, the icon frame and display mode are picked again on
            // the UI thread in two cases: the sun phase leaves Night while the big clock shows, or
            // it enters Night while the moon layout shows.
            if (currentMode == ScreenMode.NIGHT_CLOCK && !isAnyModeActive()) {
                if (settings.nightClock.showIcons) {
                    SettingsStore previous = previousSunPhase;
                    if (previous != null) {
                        SettingsStore.SundialPhase previousPhase = previous.phase;
                        SettingsStore.SundialPhase night = SettingsStore.SundialPhase.Night;
                        if (previousPhase == night && sunPhase.phase != night && clockMode == ClockMode.BIG_NIGHT_CLOCK
                                || previousPhase != night && sunPhase.phase == night && clockMode == ClockMode.MOON) {
                            runOnUiThread(() -> onSunPhaseChanged());
                            Logger.instance.log("", "night clock sundialPhase change requires night clock change");
                        }
                    }
                }
            }
            // Stored after the checks above, so the next tick compares against this one.
            wasBigNightClock = isFadeComplete();
            previousSunPhase = sunPhase;
            lastNightLayout = isFadeComplete();
            // The system brightness moves by brightnessStepSize per 100 ms tick until it equals
            // the target. With a step size of 5, a change of 100 takes 20 ticks.
            if (settings.lightUseBrightness && brightnessController.isAvailable()) {
                int currentHardwareBrightness = brightnessController.getSystemBrightness();
                int target = targetHardwareBrightness;
                if (currentHardwareBrightness != target) {
                    int nextBrightness = AppUtils.stepTowards(currentHardwareBrightness, target,
                            settings.brightnessStepSize);
                    brightnessController.setBrightness(nextBrightness);
                    redrawNeeded = true;
                    scheduleDelay = Math.min(scheduleDelay, 100);
                }
            }
            // 0.03137255 is 8/255, so a full volume fade from 0 to 1 takes 32 ticks of 100 ms. A
            // fade-out drives the target to 0, and once 0 is reached the player is released.
            if (soundController.isPlaying()) {
                if (soundFadingOut) {
                    targetVolume = 0.0F;
                }
                if (Math.abs(currentVolume - targetVolume) > 0.01) {
                    Log.d("Volume", String.format("%f", targetVolume));
                    currentVolume = AppUtils.fadeTowards(currentVolume, targetVolume, 0.03137255F);
                    soundController.setVolume(currentVolume);
                    scheduleDelay = Math.min(scheduleDelay, 100);
                    redrawNeeded = true;
                } else {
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
                // A fade-out requested while nothing is playing is simply dropped.
                if (soundFadingOut) {
                    soundFadingOut = false;
                    logDebug("soundManager", "deactivated was not active");
                }
            }
            // When the minute calls for the other sound and soundChangeFinal is set, the old item
            // is released and the playing sound fades out. The new sound starts, at the current
            // targetVolume, on a later tick once nothing is playing.
            if (isWakingUp()) {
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
                                    alarmState.alarmSettings.streamType(), false);
                        }
                    }
                }
            }
            // The chain ends only when no mode is active, nothing moved this tick and
            // keepScheduled is unset. A later pauseScheduler call starts it again.
            if (!isAnyModeActive() && !redrawNeeded && !keepScheduled) {
                scheduledTask = null;
                logDebug("scheduler", "Not scheduling new alarmServiceRunnable");
                return;
            }
            scheduledTask = scheduler.schedule(alarmServiceRunnable, scheduleDelay, TimeUnit.MILLISECONDS);
            scheduledTime = clockFormat.format(System.currentTimeMillis());
        }

        private void onSunPhaseChanged() {
            refreshNightClock();
        }

        // Every run, including the direct call from pauseScheduler, takes schedulerLock through
        // runLocked, so a tick never overlaps an action that runs under the lock.
        @Override
        public void run() {
            runLocked(() -> tick());
        }
    };
    /**
     * One permit. Semaphores are not reentrant, so code already inside runLocked must not call
     * runLocked again. pauseScheduler runs its action without the lock while schedulerPaused is
     * set.
     */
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
     * WINDOW_FLAGS_UNLOCK and WINDOW_FLAGS_WAKE group the window flags that wakeDeviceAndScreen
     * adds and clearWakeFlags removes below API 27.
     */
    final int WINDOW_FLAG_ALLOW_LOCK = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
    final int WINDOW_FLAG_KEEP_SCREEN_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    final int WINDOW_FLAGS_UNLOCK = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WINDOW_FLAG_ALLOW_LOCK;
    final int WINDOW_FLAGS_WAKE = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WINDOW_FLAG_KEEP_SCREEN_ON;
    boolean screenOffLocked = false;
    boolean restartRequested = false;
    String statusInfo = "";
    boolean lightSensorRegistered = false;
    long lastLightSensorTime = 0L;
    float lastLightValue = -1.0F;
    boolean screenReceiverRegistered = false;
    /**
     * Immersive flags, reapplied on focus gain while fullscreenApplied is set and by
     * restoreSystemUiVisibility. Unlike hideSystemUiRunnable, they include FULLSCREEN and not
     * LOW_PROFILE.
     */
    int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * Registered for screen on and off in restoreState and unregistered in releaseResources.
     * Screen on only logs; screen off runs onScreenOffOrFocusOff with the soft light ending.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logDebug("Lifecycle", "screen isDestroyed: " + isDestroyed());
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                logDebug("Lifecycle", "screen off");
                onScreenOffOrFocusOff(true);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                logDebug("Lifecycle", "screen on");
            }
        }
    };
    /**
     * Tracks the charger state from the connect and disconnect broadcasts and redraws after each
     * change. restoreState seeds powerConnected from the sticky battery status.
     */
    BroadcastReceiver powerConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logDebug("Lifecycle", "powerConnection isDestroyed: " + isDestroyed());
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                powerConnected = true;
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                powerConnected = false;
            }
            updateFromSettings(false, false, false);
        }
    };
    /**
     * After a time-zone change, and only outside active modes, alarms are rescheduled with
     * alsoSetAlarm and the display is rebuilt.
     */
    BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logDebug("Lifecycle", "timeZoneChange");
            pauseScheduler(new Action() {
                @Override
                public void run() {
                    if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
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

    boolean fullscreenApplied;
    int currentBrightness;

    String remainingTimeText;
    int currentLedIndex;
    boolean isAlarm;
    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.show();
        }
    };
    boolean waitingForDisplayOff = false;
    boolean alarmScheduled;
    final int minLevel;
    boolean alarmFired;
    int sleepMode;
    long lastTime2;
    String label;
    int dateFormatFlags;
    boolean alarmFired2;
    final int smallStep;
    final int mediumStep;
    final int largeStep;
    final int maxLevel;

    View mainFrameSeekBar;
    private ImageView skipButton;
    View notifyFrame2;
    View infoFrame;
    View iconBottomFrame;
    int measuredHeight;

    /**
     * True only in night-clock mode, once both the current and target steps equal the sun phase's
     * step, that is, once the brightness has stopped moving.
     */
    private boolean isNightClockNow() {
        int level = computeSunPhase().brightnessStep;
        return currentMode == ScreenMode.NIGHT_CLOCK && targetBrightnessStep == level && currentBrightnessStep == level;
    }

    // Moves the clock offset by stepSize, reversing direction when it would pass +maxOffset or
    // -maxOffset
    private void stepClockOffset(final int maxOffset, final int stepSize, final int index) {
        // Keeps clockOffsets[index] within [-maxOffset, maxOffset] and bounces at each bound. With
        // maxOffset 10 and step 4, a rising value of 8 would pass 10, so it is clamped to 10 and
        // falls from then on.
        if (clockOffsetRising[index]) {
            if (clockOffsets[index] + stepSize > maxOffset) {
                clockOffsetRising[index] = false;
                clockOffsets[index] = maxOffset;
            } else {
                clockOffsets[index] = clockOffsets[index] + stepSize;
            }
        } else {
            if (clockOffsets[index] - stepSize < -maxOffset) {
                clockOffsetRising[index] = true;
                clockOffsets[index] = -maxOffset;
            } else {
                clockOffsets[index] = clockOffsets[index] - stepSize;
            }
        }
    }

    /**
     * Measures elapsed seconds, 6-second steps and minutes from modeStartTime the same way
     * checkWakeUpTime does, but has no end check. Every power-nap tick runs applyBreathEvent with
     * the power-nap settings.
     */
    private void updatePowerNap() {
        long currentTime = System.currentTimeMillis();
        int elapsedSeconds = (int) (currentTime - modeStartTime) / 1000;
        int elapsedSteps = elapsedSeconds / 6; // tenths of a minute
        int elapsedMinutes = elapsedSeconds / 60;

        applyBreathEvent(settings.powerNapModeSettings, elapsedSteps, elapsedMinutes, currentTime);
    }

    /**
     * Ads are configured only when no watched preference key changed and no ad is showing. The
     * active flag is false during wake-up or snooze, and a configured ad is shown from a posted
     * message rather than inside this call.
     */
    private void applyPreferences(SharedPreferences prefs) {
        if (!settings.hasChanged(settings.prefKeys.keys, prefs) && !adManager.isShowing) {
            boolean isActive = !isWakingUp();
            if (adManager.configure(this, prefs, isActive)) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        FullscreenActivity.this.adManager.showAd();
                    }
                });

            }
        }
    }

    /**
     * Marks a chooser as seen. openScreenIfNotShown reads the same key and runs the mode directly
     * next time.
     */
    private void setPreferenceFlag(final String flag) {
        SharedPreferences.Editor editor = AppUtils.getPreferences(appContext).edit();
        editor.putBoolean(flag, true);
        editor.apply();
    }

    /**
     * One minute is added first, so the text rounds up: 59 s shows 1m, and 0 ms also shows 1m.
     * Days show when non-zero, hours when they or the days are non-zero, and minutes only under a
     * day. Example: 90,061,000 ms plus 60,000 is 1 day, 1 hour and 2 minutes, which shows "1d 1h".
     */
    private String formatRemainingTime(long remainingTime) {
        remainingTime += TimeUnit.MINUTES.toMillis(1);
        String base = "";
        long days = TimeUnit.MILLISECONDS.toDays(remainingTime);
        long hours = TimeUnit.MILLISECONDS.toHours(remainingTime - TimeUnit.DAYS.toMillis(days));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTime - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));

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

    /**
     * True outside active modes. During wake-up or snooze it needs an enabled config, and in a
     * timer it needs isPowerNapRunning to hold.
     */
    private boolean isAlarmAllowed() {
        if (!isAnyModeActive())
            return true;
        return isWakingUp() && alarmState.alarmSettings != null && alarmState.alarmSettings.enabled || isPowerNapRunning();
    }

    /**
     * The skip icon reads "unskip" while lastSkipTime lies ahead and "skip" otherwise, and the
     * button shows while isAlarmPending holds. The +5 and -5 buttons need a known, indexed alarm
     * and AppUtils.isPurchased() returning false.
     */
    private void updateControls(long networkTime) {
        boolean screenBright = isScreenBright();
        boolean alarmPending = isAlarmPending(networkTime);
        if (alarmPending) {
            if (settings.lastSkipTime > networkTime) {
                AppUtils.setIcon(this.appContext, this.skipButton, "unskip", screenBright);
            } else {
                AppUtils.setIcon(this.appContext, this.skipButton, "skip", screenBright);
            }
        }
        AppUtils.setIcon(this.appContext, this.forwardButton, "forward", screenBright);
        AppUtils.setIcon(this.appContext, this.backwardButton, "backward", screenBright);
        boolean isAlarm = alarmState.alarmSettings != null && alarmState.alarmSettingsIndex >= 0 && !AppUtils.isPurchased();
        // moving the alarm by 5 minutes must keep the same alarm as the next one
        AppUtils.setVisible(forwardButton, isAlarm && (alarmManagement.findAlarmIndex(Math.max(networkTime, settings.lastSkipTime), false, alarmState.alarmSettingsIndex, settings.preAlarmMinutes + 5) == alarmState.alarmSettingsIndex));
        AppUtils.setVisible(backwardButton, isAlarm && (alarmManagement.findAlarmIndex(Math.max(networkTime, settings.lastSkipTime), false, alarmState.alarmSettingsIndex, settings.preAlarmMinutes - 5) == alarmState.alarmSettingsIndex));
        AppUtils.setVisible(skippedTimeView, shouldShowSkippedTime(networkTime));
        AppUtils.setVisible(skipButton, alarmPending);
    }

    /**
     * Removing first keeps a single pending hide, so repeated touches push it back instead of
     * stacking.
     */
    private void scheduleHide(int delay) {
        uiHandler.removeCallbacks(hideUiRunnable);
        uiHandler.postDelayed(hideUiRunnable, delay);
    }

    /**
     * The parameter shadows the settings field, so settings here is the mode's ModeSettings.
     * Alphas and volumes go in as whole percentages, e.g. 0.35 becomes 35, and light and sound
     * details go in only when that part is enabled.
     */
    private Bundle buildModeBundle(ModeSettings settings) {
        Bundle bundle = new Bundle();
        bundle.putInt("duration", settings.duration);

        bundle.putString("lightActive", String.valueOf(settings.lightEnabled));
        if (settings.lightEnabled) {
            bundle.putInt("lightStartMinutes", settings.lightStartMinutes);
            bundle.putInt("lightEndMinutes", settings.lightEndMinutes);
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

    /**
     * Sets the info frame and the seek-bar frame to the same alpha.
     */
    private void setLightAlpha(float lightAlpha) {
        infoFrame.setAlpha(lightAlpha);
        controlsView.setAlpha(lightAlpha);
    }

    private void setDimAlpha(float alpha) {
        mainFrame.setAlpha(alpha);
        // mainFrame follows the raw alpha, but mainFrameSeekBar never drops below
        // settings.minAlpha. With alpha 0.1 and minAlpha 0.3, mainFrameSeekBar gets 0.3.
        mainFrameSeekBar.setAlpha(Math.max(alpha, settings.minAlpha));
    }

    /**
     * Timer brightness steps rise from 14 to 39 across the light window, counted in 6-second ticks
     * from modeStartTime. With a 10-minute window starting at minute 0, five minutes in gives
     * about step 26. The parameter shadows the settings field.
     */
    private int computeBrightness(ModeSettings settings) {
        int elapsedSeconds = (int) (System.currentTimeMillis() - modeStartTime) / 1000;
        int elapsedSteps = elapsedSeconds / 6;
        int startTime = settings.lightStartMinutes * 10;
        return AppUtils.interpolateInt(elapsedSteps, startTime, minutesUntilAlarm(settings.lightStartMinutes, settings.lightEndMinutes) * 10, 14, 39);
    }

    /**
     * Shows or hides the second notify frame and the slider together.
     */
    private void setControlsEnabled(boolean enabled) {
        AppUtils.setVisible(notifyFrame2, enabled);
        AppUtils.setVisible(alarmSlider, enabled);
    }

    /**
     * Night with step 39 is the default. It is kept when sun settings are off, when they are
     * inactive today, or when the time lies outside the span from sunrise to sunset. Otherwise the
     * golden hours ramp the step: rising maps 39 down to 0, setting maps 0 up to 39, and the day
     * in between holds 0.
     */
    private SettingsStore computeSunPhase() {
        SettingsStore phase = new SettingsStore();
        phase.brightnessStep = 39;
        phase.phase = SettingsStore.SundialPhase.Night;

        if (!settings.sunSettings.enabled) return phase;
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        if (!settings.sunSettings.isActiveOn(currentDay))
            return phase;
        // The zone offset in hours is added to each computed sun time, so it compares with the
        // local clock. For example, 3,600,000 ms gives 1.0.
        long offsetMs = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        double diffHours = offsetMs / 3600000.0;
        double riseStart = AppUtils.computeSunTime(currentDay, settings.location.latitude, settings.location.longitude, true, AppUtils.HORIZON_ZENITH) + diffHours;
        double riseEnd = AppUtils.computeSunTime(currentDay, settings.location.latitude, settings.location.longitude, true, AppUtils.GOLDEN_HOUR_ZENITH) + diffHours;

        double setStart = AppUtils.computeSunTime(currentDay, settings.location.latitude, settings.location.longitude, false, AppUtils.GOLDEN_HOUR_ZENITH) + diffHours;
        double setEnd = AppUtils.computeSunTime(currentDay, settings.location.latitude, settings.location.longitude, false, AppUtils.HORIZON_ZENITH) + diffHours;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Local time as fractional hours, e.g. 6:30 is 6.5. With a rising window from 6.0 to 7.0,
        // that maps to about step 20.
        double realTime = hour + ((double) calendar.get(Calendar.MINUTE)) / 60;
        if (realTime > riseStart && realTime < riseEnd) {
            phase.brightnessStep = AppUtils.roundToInt(AppUtils.mapRange(realTime, riseStart, riseEnd, 39, 0));
            phase.phase = SettingsStore.SundialPhase.GoldenHourRise;
        } else if (realTime >= riseEnd && realTime < setStart) {
            // day phase
            phase.brightnessStep = 0;
            phase.phase = SettingsStore.SundialPhase.Day;
        } else if (realTime >= setStart && realTime < setEnd) {
            phase.brightnessStep = AppUtils.roundToInt(AppUtils.mapRange(realTime, setStart, setEnd, 0, 39));
            phase.phase = SettingsStore.SundialPhase.GoldenHourSet;
        }
        return phase;
    }

    /**
     * Runs under pauseScheduler from onInfoFrame. After the icon toggle it restarts the icon hide
     * timer and cancels any pending quick-light timeout. It then toggles the quick light and
     * reports the screen_touch gesture as each mode requires, and finally redraws.
     */
    private void handleScreenTouch() {
        if (!isAnyModeActive()) {
            // Outside active modes a touch only toggles the icon frame. Hiding it in night clock
            // mode also ends the soft light, and the flashlight when it is on.
            iconFrameVisible = !iconFrameVisible;
            updateIconFrameVisibility();
            if (currentMode == ScreenMode.NIGHT_CLOCK && !iconFrameVisible && softLightOn) {
                stopSoftLight();
            }
            if (currentMode == ScreenMode.NIGHT_CLOCK && !iconFrameVisible && flashlightOn) {
                stopFlashlight();
            }
            refreshDisplayMode();
        }
        restartIdleTimer();

        delayHandler.removeCallbacks(idleRunnable);

        switch (currentMode) {
            case WAKEUP:
                // In wake-up the quick light toggles unless this touch is about to snooze, because
                // transitToSnooze sets the snooze light itself.
                if (!shouldTransitToSnooze() || !settings.snoozeBy.contains("screen_touch"))
                    setQuickLight(!quickLightOn, false, true);
                onGesture("screen_touch");
                break;
            case SLEEP_TIMER:
            case POWER_NAP:
                // In a timer the touch toggles the light only when the quick light is on or the
                // screen is darker than the display's window level, which isBelowTarget checks.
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
        // The action bar hides at once, and the system bars follow uiAnimationDelayMs later. Any
        // pending show of the action bar is cancelled so it cannot reappear after the hide.
        uiVisible = false;
        uiHandler.removeCallbacks(showActionBarRunnable);
        uiHandler.postDelayed(hideSystemUiRunnable, uiAnimationDelayMs);
    }

    private void logSleepTimerOver() {
        long elapsed = System.currentTimeMillis() - modeStartTime;
        long minutesElapsed = TimeUnit.MILLISECONDS.toMinutes(elapsed);
        // only log after more than 5 minutes
        if (minutesElapsed > 5) {
            analytics.logEvent("my_sleep_timer_over2", buildModeBundle(settings.sleepTimerSettings));
        }
    }

    /**
     * Called on each sleep-timer tick. nightMode and returnMain stop the timer on the first tick
     * past endTime. stopSleepTimer returns to IDLE, so later ticks no longer come here.
     */
    private void checkWakeUpTime() {
        long currentTime = System.currentTimeMillis();
        int elapsedSeconds = (int) (currentTime - modeStartTime) / 1000;
        int elapsedSteps = elapsedSeconds / 6; // tenths of a minute
        int elapsedMinutes = elapsedSeconds / 60;
        // Before endTime only breath events run. After it, an unrecognised timerAction does
        // nothing at all.
        if (currentTime >= alarmState.endTime) {
            boolean reset = false;
            if (settings.timerAction.equals("displayOff")) {
                // sleepTimerExpired makes the display-off handling run only once. Breath events
                // continue on every later call.
                if (!sleepTimerExpired) {
                    logSleepTimerOver();
                    // With the timer light on and the screen still on, the timer waits. The wake
                    // flags are cleared so the screen may go off, and onScreenOffOrFocusOff then
                    // stops the timer because waitingForDisplayOff is set.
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
                applyBreathEvent(settings.sleepTimerSettings, elapsedSteps, elapsedMinutes, currentTime);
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
            applyBreathEvent(settings.sleepTimerSettings, elapsedSteps, elapsedMinutes, currentTime);
        }
    }

    boolean dimmed2;
    boolean pauseRequested;
    boolean dialogShown;
    boolean restartPending;
    /**
     * Time the current breath phase began; it is 0 at the start of quick sleep.
     */
    long breathPhaseStart;
    int screenCounterPercentage;
    String lastMessage;
    String currentTitle;
    private ImageView lightBulbIcon;
    String statusText;
    float touchX;
    float touchY;
    private ImageView maskIcon;
    int j;
    private ImageView plugIcon;
    private ImageView quickSleepIcon;
    private ImageView workoutView;
    private View nextLayout;
    float lightAlpha;
    private View dateLayout;
    private View startMinutesLayout;
    SessionStore sessionStore;
    boolean finishing;
    private View exteriorWindow;
    float lastBrightness;
    int clickCount;
    boolean nightMode;
    private final Handler postHandler = new Handler();
    int timeCounter = 0;
    boolean screenOFF = false;
    /**
     * Guided session: 0 is none, 1 is quick-sleep breathing, and 2 is meditation with the relax
     * sound and then the sleep sound. The timers reset it to 0 when they stop.
     */
    int guidedSession;
    boolean sleepTimerRunning;
    int breathRatio;
    int demoProgress;
    /**
     * Sound chosen for meditation. It is 0 after onMeditation, so the relax sound is picked first.
     */
    int meditationSoundId;
    long soundStartTime;
    boolean appRunning;
    boolean powerNapStarted;
    /**
     * Set at power-nap start. Only the first breath sound asks for a fade.
     */
    boolean firstBreath;

    /**
     * Does onCreate's work inside pauseScheduler. It restores saved fields, finds the views,
     * registers the three receivers that releaseResources unregisters, builds the settings and
     * controllers, loads the stored alarm state and alarms, then applies the first display, the
     * startup dialogs and alarm scheduling. Settings must exist before resetToIdle and
     * reloadSettings, which read them.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The three values written by onSaveInstanceState come back before any view exists.
            alarmSettings = (AlarmConfig) savedInstanceState.getSerializable("wakeupShowAlarmSettings");
            alarmState.startedOnTime = savedInstanceState.getBoolean("startedOnTime", false);
            iconFrameVisible = savedInstanceState.getBoolean("iconFrameVisible", iconFrameVisible);
        }
        appContext = this;
        logDebug("Lifecycle", "onCreate: savedInstanceState:" + (savedInstanceState != null));
        setContentView(R.layout.activity_fullscreen);

        AppUtils.initialize(appContext);
        AppUtils.applyPreferences(appContext, AppUtils.getPreferences(appContext));
        IntentFilter filter = new IntentFilter(); //to notice screen off/on
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
        filter = new IntentFilter(); //to notice the charger being plugged in or out
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, filter);
        registerReceiver(timeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

        settings = new AppSettings(this);
        // Default sound names come from soundNaturalSleepEntries: entry 1 for the sleep timer and
        // the power nap, entry 0 for quick sleep. They are set before reloadSettings loads the
        // stored settings.
        settings.sleepTimerSettings.soundSource.name = getResources().getStringArray(R.array.soundNaturalSleepEntries)[1];
        settings.quickSleep.soundSource.name = getResources().getStringArray(R.array.soundNaturalSleepEntries)[0];
        settings.powerNapModeSettings.soundSource.name = getResources().getStringArray(R.array.soundNaturalSleepEntries)[1];

        uiVisible = true;

        // Set up the user interface.
        timeText = (TextView) findViewById(R.id.time);
        dateView = (TextView) findViewById(R.id.date);
        nextAlarmText = (TextView) findViewById(R.id.nextAlarmText);
        alarmLabelView = (TextView) findViewById(R.id.startMinutes);
        lightBulbIcon = (ImageView) findViewById(R.id.lightBulb);
        workoutView = (ImageView) findViewById(R.id.workout);
        settingsIcon = (ImageView) findViewById(R.id.settings);
        flashLightIcon = (ImageView) findViewById(R.id.flashLight);
        cloudIcon = (ImageView) findViewById(R.id.weather);
        alarmIcon = (ImageView) findViewById(R.id.alarm);
        statusView = (TextView) findViewById(R.id.notifyText);
        drawView = (ImageViewWithDrawEvent) findViewById(R.id.sun);
        mainFrame = findViewById(R.id.mainFrame);
        infoFrame = findViewById(R.id.infoFrame);
        centerView = findViewById(R.id.clockInfoFrame);
        iconBottomFrame = findViewById(R.id.iconBottomFrame);
        iconTopFrame = findViewById(R.id.iconTopFrame);
        bottomFrame = findViewById(R.id.notifyFrame);
        notifyFrame2 = findViewById(R.id.notifyFrame2);
        skipButton = (ImageView) findViewById(R.id.skip);
        forwardButton = (ImageView) findViewById(R.id.forward);
        backwardButton = (ImageView) findViewById(R.id.backward);
        countdownIcon = (ImageView) findViewById(R.id.countdowns);
        nightClockIcon = (ImageView) findViewById(R.id.nightClock);
        sleepTimerIcon = (ImageView) findViewById(R.id.sleepTimer);
        maskIcon = (ImageView) findViewById(R.id.mask);
        plugIcon = (ImageView) findViewById(R.id.plug);
        countdownView = (TextView) findViewById(R.id.timeLeftNextAlarm);
        remainingTimeView = (TextView) findViewById(R.id.fallRemainingTime);
        plusFiveButton = (Button) findViewById(R.id.plusFiveMinutes);
        meditationIcon = (ImageView) findViewById(R.id.meditation);
        quickSleepIcon = (ImageView) findViewById(R.id.quicksleep);
        nextLayout = findViewById(R.id.nextLayout);
        remainingAndSkippedLayout = findViewById(R.id.remainingAndSkippedLayout);
        dateLayout = findViewById(R.id.dateLayout);
        startMinutesLayout = findViewById(R.id.startMinutesLayout);
        alarmSlider = (SeekBar) findViewById(R.id.unlockSeekBar);
        controlsView = findViewById(R.id.infoFrameSeekBar);
        mainFrameSeekBar = findViewById(R.id.mainFrameSeekBar);
        skippedTimeView = (TextView) findViewById(R.id.skippedTime);
        // Skipped alarm times are drawn struck through.
        skippedTimeView.setPaintFlags(skippedTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        breathCircle = (BreathCircle) findViewById(R.id.quick_sleep_circle);
        exteriorWindow = findViewById(R.id.exteriorWindow);
        contentView = findViewById(R.id.content);
        blinkImageView = (ImageView) findViewById(R.id.blink);
        alarmImage = (ImageView) findViewById(R.id.alarmImage);
        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // mainFrame and mainFrameSeekBar are sized to the display's shorter side.
        AppUtils.setViewSize(mainFrame, AppUtils.getMinDimension(displayMetrics));
        AppUtils.setViewSize(mainFrameSeekBar, AppUtils.getMinDimension(displayMetrics));
        // called once the sun image has been drawn
        drawView.onDrawListener = new Action() {
            @Override
            public void run() {
                brightnessUpdated = false;
            }
        };
        // The alarm controls stay hidden until showAlarmScreen enables them.
        setControlsEnabled(false);
        alarmSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider must pass through the middle range (2 to 69) before it may reach 70
                // or more. A jump straight to 70+ from a tap snaps back to 0. sliderPassedMiddle
                // records that the middle range was crossed.
                if (progress > 1 && progress < 70) sliderPassedMiddle = true;
                if (progress >= 70 && !sliderPassedMiddle) seekBar.setProgress(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing at 90 or more after crossing the middle counts as the slider gesture.
                // Every release puts the slider back to 0, and a failed attempt also forgets the
                // crossing.
                if (seekBar.getProgress() >= 90 && sliderPassedMiddle) {
                    onGesture("slider_on_screen");
                    seekBar.setProgress(0);
                } else {
                    seekBar.setProgress(0);
                    sliderPassedMiddle = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderPassedMiddle = false;
            }
        });
        brightnessController = new BrightnessController(getContentResolver(), this, savedInstanceState);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Initial lock object. wakeDeviceAndScreen replaces it with a lock of the level it needs
        // before acquiring.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.gallatra.powernap:my_wakelock_tag");
        sessionStore = SessionStore.getInstance(appContext);
        SharedPreferences preferences = AppUtils.getPreferences(appContext);
        // resetToIdle and reloadSettings run before the stored alarm state is loaded, so the
        // display starts from the idle targets.
        resetToIdle();
        reloadSettings();
        // the alarm armed before the app was closed, so one delivered late still starts
        alarmState = AppUtils.loadAlarmState(preferences);
        reloadAlarms();
        Logger.instance.log("", "oncreate fullscreenSettings mAlarmSettings:" + (alarmState.alarmSettings != null) + " mAlarmSettingsIndex: " + alarmState.alarmSettingsIndex + " powerNapAlarm:" + alarmState.powerNapAlarm);
        AppUtils.updateFlag(preferences, "firstStart");
        AppUtils.updateFlag(preferences, "OfirstStart");
        soundController = new SoundController(this);
        vibrationController = new VibrationController(this);

        updateIconFrameVisibility();

        restartIdleTimer();
        AppUtils.setVisible(breathCircle, false);
        cameraManager = CameraManager.getInstance(appContext);

        // The first camera listed becomes the torch camera. Without cameras the torch icon shows
        // only in the power-nap app, where the button opens the store link.
        if (cameraManager.cameraList.size() > 0)
            settings.flashCameraId = cameraManager.cameraList.get(0).id;
        else
            AppUtils.setVisible(flashLightIcon, AppUtils.isPowerNapApp());
        // The current brightness is read here, before the dim alpha is applied, so it can be
        // held by the tick while no light drives it.
        if (settings.restoreBrightness)
            targetHardwareBrightness = brightnessController.getSystemBrightness();

        // The display's configured dim alpha is applied before the first tick, which then fades
        // from it.
        setDimAlpha(settings.display.dimAlpha);
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        /*Sensors*/
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        shakeAcceleration = 10.0f;
        accelerationMagnitude = SensorManager.GRAVITY_EARTH;
        lastAccelerationMagnitude = SensorManager.GRAVITY_EARTH;

        // overlayAlpha still holds its default 0 here, so lightAlpha and the info and controls
        // frames start at 0.
        setLightAlpha(lightAlpha = overlayAlpha);
        long currentTimeMillis = System.currentTimeMillis();
        /*Battery level*/
        Intent batteryStatus = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The sticky battery intent is read by registering a null receiver. Charging or full
        // counts as connected.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        powerConnected = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        // skipNight is true when the stored alarm state is active at this moment.
        updateFromSettings(false, AppUtils.isAlarmActive(currentTimeMillis, alarmState), false);
        // The extra is reset on the intent once it has been read; onStart does the same.
        if (getIntent().getBooleanExtra("AlarmManStart", false)) {
            logDebug("Lifecycle", "onCreate: AlarmManStart");
            getIntent().putExtra("AlarmManStart", false);
        }
        j = 0;
        loadSunImage();
        applyBitmapAndColors();
        // The startup dialogs get a StartupCallback that holds this activity and the preferences.
        AppUtils.showStartupDialogs(this, this, preferences, settings, new StartupCallback(this, preferences));
        AppUtils.setVisible(sleepTimerIcon, !AppUtils.isPowerNapApp());
        AppUtils.setVisible(nightClockIcon, !AppUtils.isPowerNapApp());
        AppUtils.setVisible(maskIcon, true);
        AppUtils.setVisible(cloudIcon, !AppUtils.isPowerNapApp());
        AppUtils.setVisible(lightBulbIcon, !AppUtils.isPowerNapApp());
        AppUtils.setVisible(countdownIcon, !AppUtils.isPowerNapApp());
        AppUtils.setVisible(workoutView, !AppUtils.isPowerNapApp());
        resizeClockFrame(0);
        // Alarms are armed again from the loaded state, with neither alsoSetAlarm nor skipNight.
        AppUtils.scheduleAlarms(appContext, alarmManagement, alarmState, settings, false, false);
    }

    /**
     * Runs inside runLocked from onDestroy, so no tick is mid-run. stopScheduler cancels the
     * queued tick, and any tick that still runs stops once isDestroyed is true.
     */
    private void releaseResources() {
        soundController.release();
        if (wakeLock.isHeld()) {
            Log.d("wakeTag", "wake.release");
            wakeLock.release();
        }
        stopScheduler();
        unregisterReceiver(screenReceiver);
        unregisterReceiver(powerConnectionReceiver);
        unregisterReceiver(timeZoneReceiver);
    }

    // Runs one step of a mode: light ramp, background sound, breathing guide or relax/sleep sound.
    private void applyBreathEvent(ModeSettings settings, int elapsedSteps, int elapsedMinutes, long now) {
        // The parameter shadows the settings field; this.settings is the app's. Timer light only
        // ramps the alpha, with no system brightness, torch or pulse, over the window from
        // lightStartMinutes that minutesUntilAlarm sizes.
        if (settings.lightEnabled)
            applyLightRamp(elapsedSteps, elapsedMinutes, settings.lightStartMinutes * 10, settings.lightStartMinutes
                , minutesUntilAlarm(settings.lightStartMinutes, settings.lightEndMinutes),
                    settings.lightStartAlpha, 0, settings.lightFinalAlpha, 0
                    , false, "", false, false, 0, 0);
        // Background sound runs only outside guided sessions and while dimmed2 is false.
        if (settings.soundEnabled && guidedSession == 0 && !dimmed2) {
            // soundStarted makes the background sound start at most once per session.
            // soundPlaying keeps a record that it did. A sound already playing is left alone
            // rather than restarted.
            if (!soundStarted && !soundFadingOut) {
                soundStarted = true;
                soundPlaying = true;
                if (!soundController.isPlaying()) {
                    soundController.startSound(appContext, settings.soundStartVolume, true, this.settings.soundFade, false, settings.soundSource.getSoundItem(appContext), AudioManager.STREAM_MUSIC, false);
                    logDebug("soundManager", "startSound: ");
                }
            }
            // The volume ramps over the sound window, in ticks starting from soundStartMinutes *
            // 10.
            targetVolume = AppUtils.interpolate(elapsedSteps, settings.soundStartMinutes * 10, minutesUntilAlarm(settings.soundStartMinutes, settings.soundEndMinutes) * 10, settings.soundStartVolume, settings.soundFinalVolume);
        }
        if (guidedSession == 1) {
            // The breath length in ms goes from 60 / startBreathsPerMinute to 60 /
            // endBreathsPerMinute seconds over the breath window. At 6 breaths per minute a breath
            // lasts 10000 ms.
            long breathDuration = Math.round(AppUtils.interpolate(elapsedSteps, settings.breathStart * 10
                    , minutesUntilAlarm(settings.breathStart, settings.breathEnd) * 10
                            , 60f / settings.startBreathsPerMinute, 60f / settings.endBreathsPerMinute) * 1000);
            float breathVolume = AppUtils.interpolate(elapsedSteps, settings.breathStart * 10
                    , minutesUntilAlarm(settings.breathStart, settings.breathEnd) * 10
                    , settings.breathVolumeStart, settings.breathVolumeEnd);
            long phaseLength;
            long percentage;
            // the circle grows while breathing in and shrinks while breathing out
            if (breatheIn) {
                // With breathRatio 50, a 10000 ms breath splits into 5000 ms in and 5000 ms out.
                // max(1, ...) keeps the division below from dividing by zero. For example, 2500 ms
                // into a 5000 ms in-phase gives 50%.
                phaseLength = Math.max(1L, (100 - breathRatio) * breathDuration / 100L);
                percentage = Math.min((now - breathPhaseStart) * 100L / phaseLength, 100L);
            } else {
                phaseLength = Math.max(1L, breathRatio * breathDuration / 100L);
                percentage = 100L - Math.min((now - breathPhaseStart) * 100L / phaseLength, 100L);
            }
            // Demo mode drives the circle from demoProgress instead. From 0 to 49 the circle grows
            // at double rate, and from 50 up it shrinks, so 25 gives 50% and 75 also gives 50%.
            if (AppUtils.isDemoMode()) {
                if (demoProgress < 50) {
                    percentage = demoProgress * 100 * 2 / 100;
                    breatheIn = true;
                } else {
                    percentage = (100 - demoProgress) * 100 * 2 / 100;
                    breatheIn = false;
                }
            }
            breathCircle.setPercentage((int) percentage);
            screenCounterPercentage = Math.min(screenCounterPercentage, 100);
            boolean wasBreathingIn = breatheIn;
            // When a phase has run its length, the direction flips and the matching breathin or
            // breathout sound plays. The fade is requested only for the first breath of the
            // session.
            if ((wasBreathingIn && now - breathPhaseStart > phaseLength || !wasBreathingIn && now - breathPhaseStart > phaseLength) && !AppUtils.isDemoMode()) {
                breatheIn = !wasBreathingIn;
                breathPhaseStart = now;
                int breathSound = breatheIn ? AppUtils.getRawResourceId(appContext, "breathin") : AppUtils.getRawResourceId(appContext, "breathout");
                if (!soundFadingOut) {
                    soundController.playSound(breathVolume, false, this.settings.soundFade && firstBreath, false, breathSound, null, AppUtils.getRawResourceId(appContext, "breathin"), AudioManager.STREAM_MUSIC, false);
                    firstBreath = false;
                }
            }
        }
        if (guidedSession == 2) {
            // Meditation plays the relax sound first and then the sleep sound. Once sleep is
            // chosen, it stays chosen.
            int sound = AppUtils.getRawResourceId(appContext, "relax");
            SoundPlayer player = SoundController.currentPlayer;
            // once the relax sound has ended, the sleep sound follows
            if (soundStarted && meditationSoundId == AppUtils.getRawResourceId(appContext, "relax") && (player == null || !player.isPlaying()))
                sound = AppUtils.getRawResourceId(appContext, "sleep");
            else if (meditationSoundId == AppUtils.getRawResourceId(appContext, "sleep"))
                sound = AppUtils.getRawResourceId(appContext, "sleep");
            // When the chosen sound changes, soundFadingOut is set, so the new sound is not started
            // in this call.
            if (meditationSoundId != sound) {
                soundFadingOut = true;
                soundStarted = false;
                meditationSoundId = sound;
            }
            // The volume ramps over the relax window and is also kept as targetVolume for the
            // tick's fade.
            float volume = targetVolume = AppUtils.interpolate(elapsedSteps, settings.relaxStart * 10, minutesUntilAlarm(settings.relaxStart, settings.relaxEnd) * 10, settings.soundStartVolume, settings.soundFinalVolume);
            if (!soundStarted && !soundFadingOut) {
                soundStarted = true;
                soundStartTime = now;
                soundController.playSound(volume, meditationSoundId == AppUtils.getRawResourceId(appContext, "sleep"), this.settings.soundFade && meditationSoundId == AppUtils.getRawResourceId(appContext, "relax"), false, sound, null, sound, AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    /**
     * Used by pauseScheduler inside runLocked. It logs whether a tick is still queued after the
     * action.
     */
    private void executeAction(Action event) {
        event.run();
        logDebug("scheduler", "event finished " + describeScheduledFuture());
    }

    /**
     * Runs when the morning show ends or when none was shown. The action goes through
     * startWithSettings, so it may wait behind the late-alarm dialog. It starts the alarm's chosen
     * app when one is set, then clears alarmSettings.
     */
    public void onMorningShowFinished() {
        logDebug("", "afterMorningShowFinished: ");
        startWithSettings(new Action() {
            @Override
            public void run() {
                if (alarmSettings.launchApp && alarmSettings.launchAppPackage != null && !alarmSettings.launchAppPackage.isEmpty()) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(alarmSettings.launchAppPackage);
                        if (AppUtils.canStartActivity(appContext))
                            startActivity(intent);
                    } catch (Exception ex) {
                        // A failed launch shows a toast and a log entry instead of ending the
                        // flow.
                        AppUtils.showToast("Sorry but I could not launch your start app. Please check alarm settings.", appContext);
                        Logger.instance.log("", "Exception launching" + alarmSettings.launchAppPackage + ex.getMessage());
                    }
                }
                alarmSettings = null;
            }
        });
    }

    public void startPowerNap() {
        logDebug("", "startPowerNap ");
        analytics.logEvent("my_power_nap", null);
        // The previous mode is stopped before currentMode and the timing fields are overwritten for the
        // nap.
        stopActiveMode(false);
        currentMode = ScreenMode.POWER_NAP;
        soundPlaying = false;
        modeStartTime = System.currentTimeMillis();
        // alarmTimeMillis is the current whole minute plus the duration, so a 20-minute nap
        // started at 10:00:30 gives 10:20:00. endTime adds the status' extra minutes and is never
        // before the next whole minute.
        alarmState.alarmTimeMillis = roundUpToMinute(modeStartTime, settings.powerNapModeSettings.duration);
        alarmState.endTime = Math.max(roundUpToMinute(modeStartTime, 0), roundUpToMinute(modeStartTime, settings.powerNapModeSettings.duration + settings.powerNapStatus.getExtraMinutes()));
        settings.powerNapStatus.active = true;
        powerNapStarted = true;
        powerNapActive = true;
        firstBreath = true;
        // A locked power-nap feature puts a lock icon on the +5 button. onPlusFiveMinutes then
        // opens the premium screen.
        if (!settings.isUnlocked(settings.powerNapScreen.name, AppUtils.getPreferences(appContext)))
            AppUtils.setButtonIcon(appContext, plusFiveButton, R.drawable.lock, 126, 75, displayMetrics);
        else
            AppUtils.clearButtonIcon(plusFiveButton);
        restartSession();
        updateFromSettings(true, false, false);
        showAlarmScreen(settings.powerNapModeSettings.label, false, settings.powerNapModeSettings.lightEnabled);
    }

    boolean firstStart;
    boolean inForeground;
    boolean settingsOpened;
    boolean layoutDone;
    /**
     * Action stored by startWithSettings until runPendingActions runs it.
     */
    Action pendingAction;
    String clockText;
    String alarmMessage;
    boolean keepScreenOn;
    boolean touchHandled;
    float brightnessLevel;
    float startVolume;
    private ImageView sunImageView;
    private ImageView iconView;
    float brightnessValue;
    SoundPlayer soundPlayer;
    /**
     * True while pauseScheduler runs an action under the lock.
     */
    boolean schedulerPaused;
    /**
     * Set by stopWakeup when the alarm did not start on time. reportLateAlarm shows the dialog
     * once and clears it.
     */
    boolean alarmWasLate;
    boolean lightDisabled;
    float lastTouchY;
    boolean wakeupFinished;
    final int fadeSteps;
    boolean permissionAsked;
    boolean purchaseChecked;
    boolean sunImageLoaded;
    String timeFormatPattern;
    String lastTag;
    final int idleDelayMillis;
    final int snoozeDelayMillis;
    boolean alarmRinging;
    int lockedActionCount;
    final int touchTimeoutMillis;

    /**
     * Builds the image name from the theme prefix plus "l" or "p" for the orientation, plus the
     * two-digit step for image sequences, so step 7 in portrait gives the prefix plus "p07"; demo
     * mode uses a fixed background. The text colour follows the step: hue 0 at full value below 9,
     * hue 0 at half value from 9 to 23, and hue 60 from 24, all at saturation 0.68.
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
            imageName = imageName + String.format(Locale.US, "%02d", currentBrightnessStep);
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
        logDebug("sunrise", "loadSunImage: " + imageName + " bitmap reused: " + bitmap.equals(backgroundBitmap)
                + " setBrightness: " + targetHardwareBrightness);
        backgroundBitmap = bitmap;
        float value = 1.0F;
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
        if (AppUtils.isDemoMode()) {
            textColor = Color.RED;
        } else if (!settings.theme.hasImageSequence()) {
            textColor = settings.theme.primaryColor;
        }
    }

    /**
     * endTime is the duration after the current whole minute, so it is at least one minute ahead.
     * The three alpha flags make the next refresh apply every layer's alpha.
     */
    public void startSleepTimer() {
        logDebug("", "startSleepTimer ");
        analytics.logEvent("my_sleep_timer", null);
        stopActiveMode(false);
        currentMode = ScreenMode.SLEEP_TIMER;
        soundPlaying = false;
        modeStartTime = System.currentTimeMillis();
        alarmState.endTime = roundUpToMinute(modeStartTime, settings.sleepTimerSettings.duration);

        sleepTimerExpired = false;
        dimAlphaChanged = true;
        imageAlphaChanged = true;
        overlayAlphaChanged = true;

        restartSession();

        if (!settings.isUnlocked(settings.sleepTimerScreen.name, AppUtils.getPreferences(appContext)))
            // first use of sleep timer
            AppUtils.setButtonIcon(appContext, plusFiveButton, R.drawable.lock,
                126, 75, displayMetrics);
        else
            AppUtils.clearButtonIcon(plusFiveButton);

        ModeSettings sleepTimer = settings.sleepTimerSettings;
        showAlarmScreen(sleepTimer.label, false, sleepTimer.lightEnabled);
        AppUtils.updateWidgets(appContext);
    }


    /**
     * True only when wakeUpStartTime is non-zero, now has reached wakeUpStartTime, alarm is
     * non-null and fewer than alarm.lateMinutes whole minutes have passed since fadeStartTime. For
     * example, 150000 ms is 2 minutes, because integer division truncates.
     */
    boolean isWithinLateWindow(long now, long fadeStartTime, long wakeUpStartTime, AlarmConfig alarm) {
        long diffMillis = now - fadeStartTime;
        int diffMinutes = (int)diffMillis / 1000 / 60;

        return wakeUpStartTime != 0
                && now >= wakeUpStartTime && alarm != null
                && diffMinutes < alarm.lateMinutes;
    }

    /**
     * Called by the tick once canTriggerAlarm holds. Analytics are logged once per alarm, the
     * battery state is refreshed and the running mode stops. A due time shift then replaces the
     * ringing; otherwise WAKEUP starts with all phase flags and the snooze count cleared.
     */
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
        // With the screen off, the main frame starts at alpha 0 and the tick's fade rises from
        // there.
        if (!AppUtils.isScreenOn(powerManager)) {
            dimAlpha = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FullscreenActivity.this.setDimAlpha(dimAlpha);
                }
            });
        }

        // Time-shift and time-change alarms may just move themselves. The ringing is skipped only
        // when the shift is due and has been applied.
        if (alarmState.alarmSettings.shiftKind == AlarmConfig.ShiftKind.TIME_SHIFT ||
                alarmState.alarmSettings.shiftKind == AlarmConfig.ShiftKind.TIME_CHANGE) {
            ArrayList<Long> entries = alarmState.alarmSettings.getShiftTimes();
            handled = alarmState.alarmSettings.isShiftDue(alarmState.fadeStartTime, entries)
                    && alarmState.alarmSettings.applyShift(alarmState.fadeStartTime, entries);
        }

        if (handled) {
            // the alarm was moved, so show the updated state instead of waking up
            updateFromSettings(true, false, false);
            runOnUiThread(() -> updateIconFrameVisibility());
        } else {
            currentMode = ScreenMode.WAKEUP;
            snoozeCount = 0;
            soundPlaying = false;
            lightPhaseStarted = soundPhaseStarted = vibrationPhaseStarted = lowBatteryAlarmActive = false;
            AlarmConfig alarm = alarmState.alarmSettings;
            showAlarmScreen(alarm.wakeupText, settings.lightUseBrightness && alarm.lightEnabled,
                    alarm.lightEnabled && !lightDisabled);
        }
    }


    /**
     * wasScheduledStart is true when stopActiveMode passes keepAlarm, and it leaves the reset to
     * the caller. False returns to IDLE and reschedules alarms with alsoSetAlarm. The quick-light
     * timeout is cancelled in both cases.
     */
    public void stopPowerNap(boolean wasScheduledStart) {
        logDebug("","stopPowerNap ");

        // The sound is stopped only if it was started and no guided session is running.
        if (soundPlaying && guidedSession==0) {
            AppUtils.releaseSound(getTimerPreset().soundSource.getSoundItem(appContext),
                    AppUtils.getPreferences(appContext), false, settings.isUnlocked(settings.powerNapScreen.name, AppUtils.getPreferences(appContext)));
        }

        delayHandler.removeCallbacks(idleRunnable);
        guidedSession = 0;
        settings.powerNapStatus.active = false;
        if (!wasScheduledStart) {
            resetToIdle();
            updateFromSettings(true, false, false);
        }
        undisplayAlarm(false, false);
    }



    /**
     * Releases the timer's sound when it was started outside guided sessions and clears the expiry
     * flag, the display-off flag and the guided session. It then returns to IDLE and the clock
     * screen.
     */
    public void stopSleepTimer() {
        logDebug("","stopSleepTimer ");
        if (soundPlaying && guidedSession==0) {
            AppUtils.releaseSound(getTimerPreset().soundSource.getSoundItem(appContext),
                    AppUtils.getPreferences(appContext), false, settings.isUnlocked(settings.sleepTimerScreen.name, AppUtils.getPreferences(appContext)));
        }
        sleepTimerExpired=false;
        waitingForDisplayOff = false;
        guidedSession = 0;
        resetToIdle();
        undisplayAlarm(false, false);
    }




    /**
     * With sound enabled the night clock's sound is marked paused. It is released only when
     * releaseSound is true, so openSettings passes false just to mark it paused.
     */
    public void pauseNightClock(boolean releaseSound) {
        NightClockSettings nightClock = settings.nightClock;
        if (nightClock.soundEnabled) {
            nightClockSoundPaused = true;
            if (releaseSound)
                AppUtils.releaseSound(nightClock.sound.getSoundItem(appContext),
                        AppUtils.getPreferences(appContext), true, settings.isUnlocked(settings.nightModeScreen.name, AppUtils.getPreferences(appContext)));
        }
    }


    /**
     * Returns true when another alarm took over. It stops the mode, saves the skip time for
     * repeating alarms with a negative pre-alarm offset, disables a one-time alarm, turns the
     * torch off and releases the sound. With fromOverlap it searches for an enabled alarm already
     * in its late window. undisplayAlarm gets alsoSetAlarm and finishActivity only when no such
     * alarm was found.
     */
    public boolean stopWakeup(boolean finishActivity, boolean fromOverlap) {
        logDebug("stopWakeup", "stopWakeup: snoozedBefore "+ snoozedBefore);

        // a negative offset moves the reference time for overlapping alarms forward; the reference
        // is the stopped alarm's time, the end of its fade, so that alarm is not found again
        long normalTime = alarmState.fadeStartTime + TimeUnit.MINUTES.toMillis(alarmState.alarmSettings.getFadeMinutes());
        int offset = settings.preAlarmMinutes;
        // For example, an offset of -10 gives that time plus 600000 ms. An offset of zero or more
        // leaves the time unchanged.
        long referenceTime = (offset < 0) ?
            normalTime - TimeUnit.MINUTES.toMillis(offset) :
            normalTime;
        snoozedBefore = false;
        // A wake-up that did not start on time sets alarmWasLate. startWithSettings then shows the
        // late-alarm dialog before running its action.
        if (!alarmState.startedOnTime) {
            alarmWasLate = true;
        }

        stopActiveMode(false);

        // A test alarm saves no settings.
        if (!alarmState.testAlarm) {
            SharedPreferences.Editor prefs = AppUtils.getPreferences(appContext).edit();
            // With preAlarmMinutes -10, the saved skip time is fadeStartTime plus 600000 ms.
            if (!alarmState.alarmSettings.isOneTime() && settings.preAlarmMinutes < 0) {
                settings.lastSkipTime = getFadeStartMillis();
            }
            settings.save(prefs);
            prefs.apply();
        }

        boolean foundOverlap = false;
        {
            if (alarmState.alarmSettings.isOneTime()) {
                int alarmIndex = alarmState.alarmSettingsIndex;
                // A negative alarmSettingsIndex skips both the disable and the stored update.
                if (alarmIndex >= 0) {
                    alarmState.alarmSettings.enabled = false;

                    AppUtils.updateAlarm(appContext, alarmManagement, alarmState.alarmSettings, alarmIndex);
                }
            }

            if (alarmState.alarmSettings.needsReschedule()) {
                int alarmIndex = alarmState.alarmSettingsIndex;
                if (alarmIndex >= 0)
                    AppUtils.updateAlarm(appContext, alarmManagement, alarmState.alarmSettings, alarmIndex);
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
                // The first enabled alarm whose next occurrence after referenceTime already lies
                // within its late window takes over. It becomes alarmState's alarm, is saved with
                // the suffix "_0", and the search stops.
                for (int i = 0; i < alarmManagement.alarms.size(); i++) {
                    AlarmConfig otherAlarm = alarmManagement.alarms.get(i);
                    if (otherAlarm.enabled) {

                        // check for an alarm overlapping with the one just stopped
                        long wakeUpTime = otherAlarm.nextOccurrence(referenceTime, 0);
                        long fadeStart = wakeUpTime - TimeUnit.MINUTES.toMillis(otherAlarm.getFadeMinutes());

                        if (isWithinLateWindow(now, fadeStart, wakeUpTime, otherAlarm) && now >= fadeStart) {
                            undisplayAlarm(false, finishActivity);

                            foundOverlap = true;
                            SharedPreferences.Editor prefs = AppUtils.getPreferences(appContext).edit();
                            alarmState.alarmSettingsIndex = i;
                            alarmState.alarmSettings = otherAlarm;
                            alarmState.alarmSettings.save(prefs, "_0");
                            alarmState.wakeUpStartTime = wakeUpTime;
                            alarmState.fadeStartTime = fadeStart;
                            alarmState.testAlarm = false;
                            AppUtils.saveAlarmState(alarmState, prefs);

                            settings.save(prefs);
                            prefs.apply();
                            logDebug("stopWakeup", "overlapping Alarm set");
                            break;
                        }
                    }
                }
            }
        }

        undisplayAlarm(!foundOverlap, finishActivity && !foundOverlap);
        return foundOverlap;
    }



    /**
     * Restarts the night-clock sound at its configured volume when the night clock has sound, and
     * marks the sound as no longer paused.
     */
    public void resumeNightClock() {
        NightClockSettings nightClock = settings.nightClock;
        if (nightClock.soundEnabled){
            nightClockSoundPaused = false;
            startVolume = nightClock.soundVolume;
            soundController.startSound(appContext, startVolume, true, settings.soundFade, false,
                    nightClock.sound.getSoundItem(appContext),
                    AudioManager.STREAM_MUSIC, false);

            soundPlaying = true;
        }
    }

    /**
     * Does nothing during active modes, and in the night clock only marks the sound as paused. The
     * settings screen opens through startWithSettings, so the late-alarm dialog may come first.
     * The result comes back with requestCode.
     */
    public void openSettings(int requestCode, Class<?> targetClass, ScreenKey screenKey){
      if (isAnyModeActive())
        return;
      if (currentMode == ScreenMode.NIGHT_CLOCK)
          pauseNightClock(false);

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
              BaseSettingsFragment.startSettings(FullscreenActivity.this, data, requestCode, targetClass);
          }
      });
    }

    public void setBrightness(int brightness) {
        // This is ignored unless brightness control is enabled. brightnessController is stopped before the
        // new level is applied.
        if (settings.lightUseBrightness) {
            brightnessController.restore();
            targetHardwareBrightness = brightness;
            applyScreenBrightness();
        }
    }


    /**
     * Unknown or zero readings count as not low, and a charging or full battery never counts as
     * low.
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
                if (alarmState.alarmSettings != null) {

                    SharedPreferences.Editor prefs = AppUtils.getPreferences(appContext).edit();

                    // Offsets add up, so two presses of +5 give +10. The change is saved and
                    // alarms are rescheduled with alsoSetAlarm, but only when an alarm config
                    // exists.
                    settings.preAlarmMinutes += offset;
                    settings.save(prefs);
                    prefs.apply();
                    updateFromSettings(true, false, false);
                }

                restartIdleTimer();
            }
        });
    }



    /**
     * Wake flags are cleared only when nothing else still needs the screen (see isScreenInUse).
     * The torch goes off on the settings' camera.
     */
    public void stopFlashlight() {
        flashlightOn = false;
        if (!isScreenInUse())
            FullscreenActivity.this.clearWakeFlags(false);

        setFlashLight(appContext, settings.flashCameraId, false);
        updateFromSettings(false, false, false);
    }

    /**
     * Runs the action under schedulerLock, so it waits for a running tick to finish.
     * schedulerPaused marks a call in progress, and any call made while it is set, such as a
     * nested one from inside the action, runs its action directly without the lock. Afterwards, if
     * no tick is queued, one runs at once so the change shows and the chain restarts.
     */
    void pauseScheduler(Action action) {
        logDebug("scheduler",
                "entered pauseScheduler alreadyPaused: " + schedulerPaused + " debugSemaphore:" + debugSemaphore + " isDestroyed: "
                + isDestroyed() + " isFinishing: " + isFinishing());
        if (!schedulerPaused) {
            schedulerPaused = true;
            runLocked(() -> executeAction(action));
            schedulerPaused = false;
            Future future = scheduledTask;
            // A queued future means the chain is alive. Its presence after destroy or finish is
            // only logged.
            if (future != null && !future.isDone()) {
                if (scheduledTask != null && isDestroyed()) {
                    logDebug("scheduler", "debug2: activity destroyed but old scheduledfuture exists");
                } else if (scheduledTask != null && isFinishing()) {
                    logDebug("scheduler", "debug2: activity isFinishing but old scheduledfuture exists");
                }
            } else {
                // run() takes the lock itself, and the lock was released above.
                alarmServiceRunnable.run();
            }
        } else {
            action.run();
        }
    }

    /**
     * Keeps the screen on with a dim wake lock but does not go fullscreen. The torch uses the
     * settings' camera.
     */
    public void startFlashlight() {
        flashlightOn = true;
        wakeDeviceAndScreen(false, true);

        setFlashLight(appContext, settings.flashCameraId, true);
        updateFromSettings(  false, false, false);
    }

    /**
     * The night clock with its icons hidden uses its own brightness; every other case uses the
     * theme's.
     */
    public void updateBrightnessValue(){
        float themeBrightness = settings.theme.brightness;
        brightnessValue = ((currentMode == ScreenMode.NIGHT_CLOCK) && !iconFrameVisible) ? settings.nightClock.brightness : themeBrightness;
    }

    /**
     * snoozedBefore makes the ramps restart from the snooze-end levels, and clearing the phase
     * flags lets each phase begin again on the next tick. The screen wakes fullscreen and turns on
     * when the alarm has light.
     */
    void transitFromSnoozeToWakeup() {
        logDebug("snooze", "transitFromSnoozeToWakeup");

        snoozedBefore = true;

        stopSnooze();
        currentMode = ScreenMode.WAKEUP;
        lightPhaseStarted = soundPhaseStarted = vibrationPhaseStarted = false;

        wakeDeviceAndScreen(true, alarmState.alarmSettings.lightEnabled);
    }

    /**
     * Centres the clock frame on the chosen axes using the current view sizes.
     */
    public void applyViewPosition(boolean centerHorizontally, boolean centerVertically) {
        if (centerHorizontally)
            centerView.setX(getCenterX());
        if (centerVertically) {
            centerView.setY(getCenterY());
        }
    }

    /**
     * External sources are logged as "extern" instead of by their name.
     */
    String getSourceName(SoundSource source) {
        return (source.type == SoundSource.SourceType.EXTERN) ?
                "extern" : source.name;
    }

    /**
     * Stops whichever mode is running and always ends in IDLE with a redraw. keepAlarm only
     * matters for a power nap: it logs the nap's analytics and tells stopPowerNap to skip its own
     * reset.
     */
    void stopActiveMode(boolean keepAlarm) {
        if (currentMode == ScreenMode.NIGHT_CLOCK) {
            stopNightClock();
        }
        if (currentMode == ScreenMode.POWER_NAP) {
            if (keepAlarm) {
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

            stopPowerNap(keepAlarm);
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

    boolean resumedOnce;
    boolean activityStarted;
    /**
     * reloadSettingsOnReturn and reloadAlarmsOnReturn ask reloadAfterReturn to read the settings
     * or the alarms after another screen closes.
     */
    boolean reloadSettingsOnReturn;
    int touchCount;
    boolean reloadAlarmsOnReturn;
    Action queuedAction;
    boolean quickSleepFinished;
    /**
     * Time the soft light came on, used for the 15 s analytics check.
     */
    long softLightStartTime;
    /**
     * Minute since fadeStartTime at which the current snooze began.
     */
    int snoozeStartedMinutes;
    View controlsFrame;
    float snoozeLight;
    View overlayFrame;
    private ImageView menuIcon;
    long nightClockTickMillis;
    long nightClockRefreshMillis;
    /**
     * Time of the last battery check in refreshAfterInterval.
     */
    long lastBatteryCheckMillis;
    boolean appInForeground;
    private final Handler handler = new Handler();
    boolean overlayShown = false;
    boolean hintShown = false;
    boolean noticeShown = false;
    /**
     * Shares its name with the method. stopNightClock releases the sound unless it is true, and
     * startNightClock clears it.
     */
    boolean resumeNightClock = false;
    boolean promptShown = false;
    boolean adPending = false;
    int debugCounter;
    final int timerRequestCode;
    final int countdownRequestCode;
    final int workoutRequestCode;
    final int cloudRequestCode;
    final int maskRequestCode;
    final int purchaseRequestCode;
    int lastLightLevel;
    final int nightClockRequestCode;
    boolean sensorRegistered;

    /**
     * Stops the wake-up without touching alarms, enters SNOOZE, counts it and records the start
     * minute that computeSnoozeEnd measures from. The quick light follows lightDuringSnooze and
     * wakes or releases the screen, and a dark snooze marks an ad as pending. flashOnSnooze
     * switches the alarm's torch off, and finally the snooze alarm is armed.
     */
    void transitToSnooze(boolean lightDuringSnooze) {
        logDebug("Lifecycle", "transitToSnooze: " + lightDuringSnooze);
        this.lightDuringSnooze = lightDuringSnooze;
        stopActiveMode(false);
        currentMode = ScreenMode.SNOOZE;
        snoozeCount++;
        logDebug("snooze", "snoozeCount: " + snoozeCount);
        int minutes = (int) (System.currentTimeMillis() - alarmState.fadeStartTime) / 1000 / 60;
        setQuickLight(this.lightDuringSnooze, true, false);
        snoozeStartedMinutes = minutes;
        logDebug("snooze", "setting snoozeStartedMinutes to " + snoozeStartedMinutes);
        AlarmConfig alarmConfig = alarmState.alarmSettings;
        if ((snoozeLight = alarmConfig.snoozeDimAlpha) == 0.0F || !this.lightDuringSnooze) {
            adPending = true;
        }
        if (alarmConfig.flashOnSnooze) {
            setFlashLight(appContext, alarmConfig.flashlightMode, false);
        }
        if (!lightDuringSnooze) {
            clearWakeFlags(false);
        }
        scheduleSnooze();
    }

    /**
     * Runs the action stored by startWithSettings and then forgets it, so each stored action runs
     * at most once.
     */
    public void runPendingActions(){
        if (pendingAction != null ) pendingAction.run();
        pendingAction =null;}

    /**
     * The soft-light event is logged only after more than 15 s of use. resetToIdle picks the
     * display targets again and the system brightness is handed back. Wake flags are cleared
     * unless the screen is still in use.
     */
    void stopSoftLight() {
        if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - softLightStartTime) > 15L) {
            analytics.logEvent("my_soft_light_over", createInfoBundle());
        }
        softLightStartTime = 0L;
        softLightOn = false;
        resetToIdle();
        restoreSystemBrightness();
        if (!isScreenInUse()) {
            clearWakeFlags(false);
        }
        updateFromSettings(false, false, false);
    }

    void reloadAfterReturn() {
        if (reloadSettingsOnReturn) {
            reloadSettings();
        }
        if (reloadAlarmsOnReturn) {
            reloadAlarms();
        }
        // once: a later return (e.g. from the premium screen during a nap) keeps what runs
        reloadSettingsOnReturn = reloadAlarmsOnReturn = false;
    }

    /**
     * Shows the setup only outside wake-up and only when the alarm state needs it. Otherwise the
     * callback receives false at once.
     */
    void askForSetup(SetupCallback callback) {
        if (!isWakingUp() && AppUtils.needsSetup(alarmState)) {
            AppUtils.showSetup(this, alarmManagement, settings, callback);
        } else {
            callback.onResult(false);
        }
    }

    /**
     * In session 1, each call also logs a separate quick-sleep event.
     */
    Bundle addQuickSleepInfo(Bundle bundle) {
        // Always records "true" or "false"; preset details are added only in guided session 1.
        bundle.putString("quickSleepOn", String.valueOf(guidedSession == 1));
        if (guidedSession == 1) {
            bundle.putInt("quickStartBreathsPerMinute", getTimerPreset().startBreathsPerMinute);
            bundle.putInt("quickEndBreathsPerMinute", getTimerPreset().endBreathsPerMinute);
            bundle.putString("quickPlaySound", String.valueOf(getTimerPreset().playSound));
            bundle.putString("quickAutostart", String.valueOf(getTimerPreset().autoQuickSleep));
            bundle.putString("quickSetup", String.valueOf(getTimerPreset().showSetup));
            analytics.logEvent("my_quicksleep_on", null);
        }
        return bundle;
    }

    /**
     * Night-clock analytics are sent only after more than 4 hours.
     */
    public void stopNightClock() {
        if (TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - nightClockStartTime) > 4L) {
            Bundle bundle = new Bundle();
            bundle.putString("soundActive", String.valueOf(settings.nightClock.soundEnabled));
            bundle.putInt("infoAlpha", Math.round(settings.nightClock.infoAlpha * 100.0F));
            bundle.putInt("infoAlphaMoon", Math.round(settings.nightClock.infoAlphaMoon * 100.0F));
            NightClockSettings nightClock = settings.nightClock;
            if (nightClock.soundEnabled) {
                bundle.putString("soundName", getSourceName(nightClock.sound));
                bundle.putInt("soundVolume", Math.round(settings.nightClock.soundVolume * 100.0F));
            }
            analytics.logEvent("my_night_clock_over", bundle);
        }
        resetToIdle();
        // the night clock's light drove the phone's brightness: the user's level and mode come back
        restoreSystemBrightness();
        // After the reset to idle, the night clock's sound is released unless the night clock is
        // to resume.
        pauseNightClock(!resumeNightClock);
        if (!isScreenInUse()) {
            clearWakeFlags(true);
        }
        updateFromSettings(false, false, false);
    }

    /**
     * A gesture listed in both sets runs both handlers, the alarm-off handler first and then the
     * snooze handler.
     */
    void onGesture(String gesture) {
        if (settings.alarmOffBy.contains(gesture)) {
            onAlarmOffGesture();
        }
        if (settings.snoozeBy.contains(gesture)) {
            onSnoozeGesture();
        }
    }

    /**
     * Builds a fresh AlarmManagement on each call, so anything still holding the old instance sees
     * the old data. Scheduling is skipped while waking up.
     */
    void reloadAlarms() {
        (alarmManagement = new AlarmManagement()).init(appContext);
        alarmManagement.load(AppUtils.getPreferences(appContext), appContext);
        if (!isWakingUp()) {
            AppUtils.scheduleAlarms(appContext, alarmManagement, alarmState, settings, false, false);
        }
    }

    /**
     * Starts the night clock. It wakes the screen fullscreen (turning it on when keepScreenOn is
     * set), ends the soft light and the torch, resumes the night-clock sound, recentres the clock
     * and redraws.
     */
    public void startNightClock() {
        analytics.logEvent("my_night_clock", null);
        currentMode = ScreenMode.NIGHT_CLOCK;
        nightClockStartTime = System.currentTimeMillis();
        wakeDeviceAndScreen(true, settings.nightClock.keepScreenOn);
        resumeNightClock = false;
        // After both checks, showIcons equals the showIcons setting combined with a non-Night sun
        // phase, so the earlier visibility never survives.
        boolean showIcons = this.iconFrameVisible;
        if (!settings.nightClock.showIcons || computeSunPhase().phase == SettingsStore.SundialPhase.Night) {
            showIcons = false;
        }
        if (settings.nightClock.showIcons && computeSunPhase().phase != SettingsStore.SundialPhase.Night) {
            showIcons = true;
        }
        if (this.iconFrameVisible != showIcons) {
            this.iconFrameVisible = showIcons;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateIconFrameVisibility();
                }
            });
        }
        restartIdleTimer();
        if (softLightOn) {
            stopSoftLight();
        }
        if (flashlightOn) {
            stopFlashlight();
        }
        resumeNightClock();
        // The clock's move-around starts again from the centre, rising on both axes.
        clockOffsetRising[1] = true;
        clockOffsetRising[0] = true;
        clockOffsets[1] = 0;
        clockOffsets[0] = 0;
        nightClockTickMillis = System.currentTimeMillis();
        nightClockRefreshMillis = System.currentTimeMillis();
        refreshDisplayMode();
        updateFromSettings(false, false, false);
    }

    // Opens the given screen unless its preference key is already set; otherwise runs the action.
    public void openScreenIfNotShown(Context context, String key, Class<?> target, int requestCode,
                                     ScreenKey screenKey, Action otherwise) {
        SharedPreferences preferences = AppUtils.getPreferences(context);
        // The chooser opens only when its key is unset and the install version is unknown or above
        // 459. The reload flags make its saved choices load on return.
        if (!preferences.getBoolean(key, false)
                && (!AppUtils.hasInstallVersion(preferences) || AppUtils.getInstallVersion(preferences) > 459)) {
            reloadSettingsOnReturn = true;
            reloadAlarmsOnReturn = true;
            openSettings(requestCode, target, screenKey);
        } else {
            otherwise.run();
        }
    }

    /**
     * Begins guided breathing. breathPhaseStart 0 makes the current phase look finished on the
     * next tick, so the first breath sound plays at once.
     */
    public void startQuickSleep() {
        String alarmKey = getActiveAlarm().name;
        guidedSession = 1;
        breathPhaseStart = 0L;
        quickSleepFinished = false;
        adPending = true;
        Bundle bundle = new Bundle();
        addQuickSleepInfo(bundle);
        analytics.logEvent("my_quicksleep", bundle);
        updateFromSettings(false, false, false);
        if (AppUtils.debugBuild) {
            debugCounter = (debugCounter + 1) % 100;
        }
    }

    /**
     * Returns to the clock screen. It hands the brightness back, shows the icons, redraws with the
     * given flags and clears the wake lock and window flags, including the system UI flags. It
     * then hides the alarm controls and the slider on the UI thread.
     */
    public void undisplayAlarm(boolean alsoSetAlarm,boolean skipNight){
        Logger.instance.log("","undisplayAlarmMode");
        adPending = true;

        restoreSystemBrightness();

        iconFrameVisible=true;
        updateFromSettings(alsoSetAlarm,skipNight,false);


        clearWakeFlags(true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.instance.log("","setting seekBar and notifyFrame2 to invisible and progress 0");
                setControlsEnabled(false);
                AppUtils.setText(statusView,"");
                AppUtils.setVisible(alarmSlider,false);
                alarmSlider.setProgress(0);
                updateIconFrameVisibility();

            }
        });
    }

    /**
     * Clears the display flags that are shown once per alarm.
     */
    public void resetFlags(){
        hintShown = false;
        promptShown = false;
        overlayShown = false;
        noticeShown = false;
    }

    /**
     * cancel(false) does not interrupt a running tick, and that tick may still queue the next one.
     */
    protected void stopScheduler(){
        if (scheduledTask != null && !scheduledTask.isDone()) {
            scheduledTask.cancel(false);
        }
        logDebug("scheduler","scheduler stop requested");
    }

    public void refreshAfterInterval(long now, boolean forceCheck) {

        // Battery state is rechecked at most every 4 minutes unless forceCheck forces it; the
        // timer then restarts from now.
        if (TimeUnit.MILLISECONDS.toMinutes(now - lastBatteryCheckMillis) >= 4L || forceCheck){
            batteryLow =isBatteryLow();
            lastBatteryCheckMillis = now;
        }

    }

    /**
     * Releases the wake lock at once, then clears the window flags on the UI thread.
     * Show-when-locked stays set while an active mode or the night clock runs. API 27 and later
     * use the activity methods, older versions the flag bits, and clearDecorView also resets the
     * system UI to visible.
     */
    public void clearWakeFlags(boolean clearDecorView) {

        logDebug("wakeTag","clearWakeupDeviceAndScreen: wakeIsHeld:"+wakeLock.isHeld());

        if (wakeLock.isHeld()){
            Log.d("wakeTag","wake.release");
            wakeLock.release();
        }

        // Clearing this stops onWindowFocusChanged from reapplying the immersive flags.
        fullscreenApplied=false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (clearDecorView){
                    mainFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){
                    if (!isAnyModeActive() && currentMode !=ScreenMode.NIGHT_CLOCK){
                        setShowWhenLocked(false);
                    }
                    setTurnScreenOn(false);
                    getWindow().clearFlags(WINDOW_FLAG_ALLOW_LOCK);
                    getWindow().clearFlags(WINDOW_FLAG_KEEP_SCREEN_ON);
                }

                else {

                    if (!isAnyModeActive()&& currentMode !=ScreenMode.NIGHT_CLOCK){
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    }
                    // Clears the same two flags as the API 27 branch plus dismiss-keyguard and
                    // turn-screen-on.
                    getWindow().clearFlags(WINDOW_FLAGS_UNLOCK);
                    getWindow().clearFlags(WINDOW_FLAGS_WAKE);
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            }
        });
    }


    void restoreSystemBrightness() {
        // Restores only while the brightness is controlled, so repeated calls are harmless.
        if (brightnessController.isControlled()){
            brightnessController.restore();
        }
        // The tick then holds the level given back.
        targetHardwareBrightness = brightnessController.getSystemBrightness();
    }

    /**
     * Main redraw, called after most state changes. It reschedules alarms, saves iconFrameVisible
     * and rebuilds the clock and date formats from getActiveSettings. It then updates icons,
     * visibility and colours on the UI thread, and the texts through refreshTimeDisplays.
     */
    protected void updateFromSettings(boolean alsoSetAlarm,
                                      final boolean skipNight, boolean skipKillDate2) {
        logDebug("", "updateFromSettings nextAlarmEvenIfNotMissed: " + alsoSetAlarm + " missedAlarm: " + skipNight + describeScheduledFuture());
        AppUtils.scheduleAlarms(appContext, this.alarmManagement, alarmState, settings,
                alsoSetAlarm, skipNight);


        SharedPreferences.Editor pref = AppUtils.getPreferences(appContext).edit();
        pref.putBoolean("iconFrameVisible", iconFrameVisible);
        pref.apply();

        String timeFormat = "";


        // 24-hour with seconds gives "HH:mm:ss", and 12-hour without seconds gives "h:mm a".
        timeFormat = settings.show24Hours ? (timeFormat+"HH") :timeFormat+"h";

        timeFormat+=":mm";

        if (getActiveSettings().showSeconds) timeFormat+=":ss";
        if (!settings.show24Hours) timeFormat+=" a";
        clockTextFormat = new SimpleDateFormat(timeFormat);

        // Rebuilt from the base value on every call, so bits from earlier settings never carry
        // over; the weekday and date bits are ORed in.
        dateFormatFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_YEAR;
        if (getActiveSettings().hideNavigation){
            dateFormatFlags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }
        if (getActiveSettings().lightNavigation){
            dateFormatFlags |= DateUtils.FORMAT_SHOW_DATE;
        }
        updateBrightnessValue();
        imageNeedsRefresh = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean nightClockOn = currentMode == ScreenMode.NIGHT_CLOCK;
                AppUtils.setVisible(exteriorWindow, nightClockOn && settings.nightClock.showIcons);
                boolean screenBright = isScreenBright();
                // Icon names show the other state: "lighton" while the soft light is off,
                // "flashoff" while the torch is on, and "moonoff" while the night clock runs.
                String mood="lightoff";
                if(!softLightOn) mood="lighton";
                AppUtils.setIcon(appContext, lightBulbIcon, mood, screenBright);
                String flashName = "flashon";
                if (AppUtils.isPowerNapApp()) {
                    flashName = "download";
                }
                else if (flashlightOn) flashName = "flashoff";
                AppUtils.setIcon(appContext, flashLightIcon, flashName, screenBright);
                if (nightClockOn)AppUtils.setIcon(appContext, nightClockIcon, "moonoff", screenBright);
                else AppUtils.setIcon(appContext, nightClockIcon, "moonon", screenBright);
                long now = System.currentTimeMillis();
                updateControls(now);
                AppUtils.setIcon(appContext, countdownIcon, "countdowns", screenBright);
                AppUtils.setIcon(appContext, sleepTimerIcon, "timer", screenBright);
                AppUtils.setIcon(appContext, maskIcon, "mask", screenBright);
                AppUtils.setIcon(appContext, workoutView, "workout", screenBright);
                mood = "alarm_clock";
                if (AppUtils.isPowerNapApp()&& !AppUtils.isPurchased()) {
                    mood = "settings";
                }
                AppUtils.setIcon(appContext, alarmIcon, mood, screenBright);
                AppUtils.setIcon(appContext, cloudIcon, "cloud", screenBright);

                AppUtils.setTintedImage(appContext, alarmImage, R.drawable.alarm,
                        settings.display.textColor);

                // flashLightIcon visibility is only changed when the device has no camera with a
                // flash; otherwise it is left as it was.
                if (cameraManager.cameraList.isEmpty()){
                    AppUtils.setVisible(flashLightIcon, AppUtils.isPowerNapApp());
                }
                // Block visibility uses the same checks that refreshTimeDisplays uses for their
                // texts. The date block is the exception: it also shows whenever
                // isNightClockAllowed is false.
                AppUtils.setVisible(nextLayout, shouldShowAlarmInfo());
                AppUtils.setVisible(remainingAndSkippedLayout, shouldShowSkippedTime(now)|| isCountdownVisible());
                AppUtils.setVisible(dateLayout, !isNightClockAllowed()||shouldShowDate());
                AppUtils.setVisible(startMinutesLayout, shouldShowAlarmDetails());
                AppUtils.setVisible(countdownView, isCountdownVisible());

                if (settings.display.roundedBackground){
                    centerView.setBackgroundResource(R.drawable.rounded_white);
                }
                else centerView.setBackgroundResource(0);

                timeText.setTextColor(settings.display.textColor);
                dateView.setTextColor(settings.display.textColor);
                alarmLabelView.setTextColor(settings.display.textColor);
                statusView.setTextColor(settings.display.textColor);
                nextAlarmText.setTextColor(settings.display.textColor);
                skippedTimeView.setTextColor(settings.display.secondaryTextColor);
                countdownView.setTextColor(settings.display.secondaryTextColor);
                remainingTimeView.setTextColor(settings.display.secondaryTextColor);


                if (isNightClockAllowed() ) {
                    AppUtils.setVisible(blinkImageView, false);
                }
                // The +5 button shows during a running timer outside the power-nap app. The
                // quick-sleep button hides during meditation, and the breath circle shows only in
                // session 1.
                AppUtils.setVisible(plusFiveButton,isPowerNapRunning() && !AppUtils.isPowerNapApp());
                AppUtils.setVisible(meditationIcon, false);
                if(guidedSession==1) AppUtils.setImage(quickSleepIcon,R.drawable.quicksleepoff);
                else AppUtils.setImage(quickSleepIcon,R.drawable.quicksleepon);
                AppUtils.setVisible(quickSleepIcon, isPowerNapOrSleepTimer() && !AppUtils.isPowerNapApp()&& guidedSession !=2);
                AppUtils.setVisible(breathCircle, isPowerNapOrSleepTimer() && guidedSession==1);
                if (guidedSession==2) AppUtils.setImage(meditationIcon,R.drawable.meditation_n);
                else AppUtils.setImage(meditationIcon,R.drawable.meditation);
                iconTopFrame.setAlpha(settings.display.frameAlpha);
                iconBottomFrame.setAlpha(settings.display.frameAlpha);


            }});
        refreshTimeDisplays();
    }

    /**
     * A lastBrightness below 0 means nothing is stored. A stored value becomes the dim target once
     * and is then set to -1.
     */
    void restoreMainFrameAlpha() {
        if (lastBrightness>=0) {
            targetDimAlpha = lastBrightness;
            logDebug("setMainFrameAlpha", "restoreSetAlpha: setMainFrameAlpha restoring " + lastBrightness);
            lastBrightness=-1;}
        else {
            logDebug("setMainFrameAlpha", "restoreSetAlpha: no value to restore");
        }
        logDebug("", "current setSunAlpha " + targetImageAlpha);
    }

    Action pendingCallback;
    /**
     * Stops the night-clock blink and lets the info show, through isNightClockAllowed.
     */
    boolean blinkSuppressed;
    /**
     * Set when the ad setup had to wait for window focus. onWindowFocusChanged then runs
     * initializeStartup.
     */
    boolean needsFullscreen;
    String skippedTimeText;
    String timeLeftText;
    View frameView;
    View overlayView;
    /**
     * Time of the last night-clock move, which limits moves to one per second.
     */
    long lastMoveTime;
    int brightnessStep2;
    boolean blinkVisible;
    int lockRetry = 30;
    int stepCounter = 0;
    final int flagEnabled;
    final int sizeFlag;
    boolean medAvailable;
    String pendingMessage;
    final int actionTap;
    final int actionDoubleTap;
    final int actionSwipe;
    final int actionLongPress;
    final int actionShake;
    boolean displayUpdatesInProgress;
    float lastAngle;
    boolean alarmCancelled;
    BroadcastReceiver broadcastReceiver;
    boolean alarmStartReqPending;

    /**
     * Size 0 gives the minimum frame, as wide as the shorter side and 70% of it high; size 1 gives
     * the full content view. The frame is then recentred.
     */
    public void resizeClockFrame(float size) {
        ViewGroup.LayoutParams layoutParams = centerView.getLayoutParams();
        layoutParams.width = widthForProgress(size);
        layoutParams.height = heightForProgress(size);
        centerView.setLayoutParams(layoutParams);
        applyViewPosition(true, true);
    }

    /**
     * Auto-hide is armed only outside active modes, with the frame showing and autoHideButtons on.
     * Cancelling first keeps a single pending hide.
     */
    public void restartIdleTimer() {
        cancelHideIconFrame();
        if (!isAnyModeActive() && iconFrameVisible && settings.autoHideButtons) {
            uiHandler.postDelayed(hideIconFrameRunnable, 5000L);
        }
    }

    /**
     * Puts the last decoded image on drawView and the step's text colour on the status and
     * remaining-time texts.
     */
    public void applyBitmapAndColors() {
        drawView.setImageBitmap(backgroundBitmap);
        statusView.setTextColor(textColor);
        remainingTimeView.setTextColor(textColor);
    }

    /**
     * The same request code, 32002, is passed to setAlarm and saved under "snoozeAlarm", so
     * the two values must stay equal.
     */
    void scheduleSnooze() {
        long triggerTime = computeSnoozeEnd();
        alarmManagement.setAlarm(appContext, 32002, triggerTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        logDebug("snooze", "schedule: " + triggerTime + " " + simpleDateFormat.format(triggerTime));
        SharedPreferences.Editor editor = AppUtils.getPreferences(appContext).edit();
        editor.putInt("snoozeAlarm", 32002);
        editor.apply();
    }

    /**
     * Builds every text off the UI thread, resetting each to empty so hidden parts show nothing.
     * It then applies the texts, pending alphas, the night-clock move and blink, and the status
     * line on the UI thread.
     */
    void refreshTimeDisplays() {
        final long now = System.currentTimeMillis();
        clockText = "";
        dateText = "";
        alarmTimeText = "";
        label = "";
        skippedTimeText = "";
        timeLeftText = "";
        remainingTimeText = "";
        if (shouldShowInfo()) {
            clockText = clockTextFormat.format(now);
        }
        if (shouldShowDate()) {
            dateText = DateUtils.formatDateTime(appContext, now, dateFormatFlags);
        }
        if (shouldShowAlarmInfo()) {
            long alarmTime = alarmState.alarmTimeMillis;
            // While isSnoozeRunning holds, the computed snooze end replaces the stored alarm time
            // in this text. In the same state the label below is cleared.
            if (isSnoozeRunning(now)) {
                alarmTime = computeSnoozeEnd();
            }
            alarmTimeText = alarmTimeText + AppUtils.formatAlarmTime(appContext, alarmTime, settings);
        }
        if (shouldShowAlarmDetails()) {
            label = AppUtils.getAlarmDaysText(appContext, alarmState.alarmSettings);
            if (isSnoozeRunning(now)) {
                label = "";
            }
        }
        if (shouldShowSkippedTime(now)) {
            long fadeStart = settings.lastSkipTime;
            // If the skip time is already at or before now, getFadeStartMillis() is shown
            // instead.
            if (fadeStart <= now) {
                fadeStart = getFadeStartMillis();
            }
            skippedTimeText = AppUtils.formatAlarmTime(appContext, fadeStart, settings);
        }
        // The countdown shows the time left until alarmTimeMillis, rounded up by
        // formatRemainingTime.
        if (isCountdownVisible()) {
            long remaining = alarmState.alarmTimeMillis - now;
            timeLeftText = formatRemainingTime(remaining);
        }
        // The timer's remaining time shows only while endTime is now or still ahead.
        if (isPowerNapActive()) {
            long remaining = alarmState.endTime - now;
            if (remaining >= 0) {
                remainingTimeText = formatRemainingTime(remaining);
            }
        }
        // The image for the current step is decoded here, off the UI thread, and set in the UI
        // runnable below.
        if (imageNeedsRefresh) {
            loadSunImage();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.setText(timeText, clockText);
                AppUtils.setText(dateView, dateText);
                AppUtils.setText(nextAlarmText, alarmTimeText);
                AppUtils.setText(alarmLabelView, label);
                AppUtils.setText(countdownView, timeLeftText);
                AppUtils.setText(remainingTimeView, remainingTimeText);

                // dimAlphaChanged, imageAlphaChanged and overlayAlphaChanged are one-shot requests. Each alpha is
                // applied once and its flag is cleared until it is set again.
                if (dimAlphaChanged) {
                    setDimAlpha(dimAlpha);
                    dimAlphaChanged = false;
                }
                if (imageAlphaChanged) {
                    drawView.setAlpha(backgroundAlpha);
                    imageAlphaChanged = false;
                }
                if (isFadeComplete()) {

                    Configuration config = getResources().getConfiguration();
                    // Resizing happens only when the target size differs from the current layout
                    // size. The offsets in clockOffsets are then zeroed, so the move-around starts
                    // again from the center position.
                    if (widthForProgress(settings.clockDisplay.size) != centerView.getWidth() || heightForProgress(settings.clockDisplay.size) != centerView.getHeight()) {

                        if (settings.clockDisplay.twoLines) {
                            setMaxLines(2);
                        } else {
                            setMaxLines(1);
                        }
                        resizeClockFrame(settings.clockDisplay.size);
                        clockOffsets[0] = 0;
                        clockOffsets[1] = 0;
                    }
                    // The clock moves at most once a second. The first axis always steps, and the
                    // second axis steps only when the first axis's flag in clockOffsetRising changed
                    // during that step. Landscape starts with X and portrait starts with Y.
                    if (settings.clockDisplay.moveAround && (now - lastMoveTime) > 1000) {
                        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            boolean wasRising = clockOffsetRising[0];
                            stepClockOffset(getCenterX(), 1, 0);
                            if (clockOffsetRising[0] != wasRising) {
                                stepClockOffset(getCenterY(), 1, 1);
                            }
                        } else {
                            boolean wasRising = clockOffsetRising[1];
                            stepClockOffset(getCenterY(), 1, 1);
                            if (wasRising != clockOffsetRising[1]) {
                                stepClockOffset(getCenterX(), 1, 0);
                            }
                        }

                        centerView.setX(getCenterX() + clockOffsets[0]);
                        centerView.setY(getCenterY() + clockOffsets[1]);

                        lastMoveTime = now;
                    }
                }
                if (isNightClockNow()) {
                    // Toggles the blink view about once a second in the night clock. 990 ms lets a
                    // tick that arrives a little early still toggle.
                    if (settings.clockDisplay.blink && !blinkSuppressed && now - lastBlinkTime > 990) {

                        if (blinkImageView.getVisibility() == View.VISIBLE) {
                            AppUtils.setVisible(blinkImageView, false);
                        } else {
                            AppUtils.setVisible(blinkImageView, true);
                        }

                        lastBlinkTime = now;
                    }
                }

                if (overlayAlphaChanged) {
                    setLightAlpha(overlayAlpha);

                    overlayAlphaChanged = false;
                }
                if (imageNeedsRefresh) {
                    applyBitmapAndColors();
                }

                AppUtils.setText(skippedTimeView, skippedTimeText);

                // The status line follows this priority: the snooze text, then the wake-up, late
                // or low-battery text, then the breathing prompt, then the app name on the idle
                // screen. Next comes a title during the first 7 s of the night clock or the first
                // 20 s of a timer with showTitle, and otherwise the line is empty.
                if (currentMode == ScreenMode.SNOOZE) {
                    String statusText = "";
                    if (alarmState != null && alarmState.alarmSettings != null) {

                        if (alarmState.alarmSettings.snoozeText != null && !alarmState.alarmSettings.snoozeText.isEmpty()) {
                            statusText = alarmState.alarmSettings.snoozeText;
                        }
                        AppUtils.setText(statusView, statusText);
                    } else {
                        logDebug("", "fullScreenSettings==0: " + alarmState);
                        if (AppUtils.shouldReportErrors()) {
                            AppUtils.reportException(appContext, new Exception(""), "Null in update ui (snooze)", true);
                        }
                    }
                } else if (currentMode == ScreenMode.WAKEUP) {
                    if (alarmState != null && alarmState.alarmSettings != null) {
                        if (lowBatteryAlarmActive) {
                            AppUtils.setText(statusView, getString(R.string.battery_to_low_notify));
                        } else {
                            String statusText;
                            // The late text is used only once now is past alarmTimeMillis and lateText
                            // is non-empty. Otherwise wakeupText is used, with null shown as
                            // empty.
                            if (now > alarmState.alarmTimeMillis && (alarmState.alarmSettings.lateText != null && !alarmState.alarmSettings.lateText.isEmpty())) {//late

                                statusText = alarmState.alarmSettings.lateText;
                            } else {
                                statusText = alarmState.alarmSettings.wakeupText;
                                if (statusText == null) {
                                    statusText = "";
                                }
                            }
                            AppUtils.setText(statusView, statusText);
                        }
                    } else {
                        logDebug("", "fullScreenSettings==0: " + alarmState);
                        if (AppUtils.shouldReportErrors()) {
                            AppUtils.reportException(appContext, new Exception(""), "Null in update ui (wakeup)", true);
                        }
                    }

                } else if (isPowerNapOrSleepTimer() && guidedSession == 1) {
                    if (breatheIn) {
                        AppUtils.setText(statusView, getString(R.string.breathe_in));
                    } else {
                        AppUtils.setText(statusView, getString(R.string.breathe_out));
                    }
                } else if (AppUtils.shouldShowAppName() && !isAnyModeActive() && currentMode != ScreenMode.NIGHT_CLOCK) {
                    AppUtils.setText(statusView, "\n" + getString(R.string.app_name));
                } else if (currentMode == ScreenMode.NIGHT_CLOCK && (TimeUnit.MILLISECONDS.toSeconds(now -
                        nightClockStartTime)) < 7) {
                    AppUtils.setText(statusView, "\n" + getString(R.string.night_clock));
                } else if (currentMode == ScreenMode.POWER_NAP &&
                        settings.powerNapModeSettings.showTitle && TimeUnit.MILLISECONDS.toSeconds(now -
                        modeStartTime) < 20) {

                    AppUtils.setText(statusView, "\n" + getString(R.string.power_nap));
                } else if (currentMode == ScreenMode.SLEEP_TIMER &&
                        settings.sleepTimerSettings.showTitle && TimeUnit.MILLISECONDS.toSeconds(now -
                        modeStartTime) < 20) {

                    AppUtils.setText(statusView, "\n" + getString(R.string.sleep_timer));
                } else {
                    AppUtils.setText(statusView, "");
                }
                // the skip time has just been passed since the last refresh
                if (now > settings.lastSkipTime &&
                        lastRefreshTime <= settings.lastSkipTime) {
                    updateControls(now);
                }

                // This is stored after the check above, so crossing lastSkipTime triggers
                // updateControls only once and not on every later refresh.
                lastRefreshTime = now;
            }
        });

    }

    String describeScheduledFuture() {
        String s = " scheduledFuture: " + (scheduledTask != null);
        if (scheduledTask != null) {
            s += " scheduledFuture.isDone " + scheduledTask.isDone();
        }
        return s;
    }

    /**
     * In SNOOZE, any snoozeMode except "softOnly" lets the gesture toggle the quick light and wake
     * or release the screen. Turning the light off while the sound plays, with soundOnQuickLight
     * set, marks an ad as pending.
     */
    public void onSnoozeGesture() {
        if (currentMode == ScreenMode.WAKEUP && shouldTransitToSnooze()) {
            // A snoozeMode of "fullOnly" passes false and any other value passes true. snoozeMode
            // must not be null here.
            transitToSnooze(!alarmState.alarmSettings.snoozeMode.equals("fullOnly"));
        } else if (currentMode == ScreenMode.SNOOZE && !alarmState.alarmSettings.snoozeMode.equals("softOnly")) {
            setQuickLight(!quickLightOn, true, false);

            if (alarmState.alarmSettings.soundOnQuickLight && !quickLightOn && soundController.isPlaying()) {
                adPending = true;
            }

        }
    }

    /**
     * stopLight hands the system brightness back first. The screen then hides the icons, starts at
     * sound index 0, wakes fullscreen (turning the screen on when forceWake is set) and redraws.
     * On the UI thread it shows the message, the controls, the slider when a slider gesture is
     * configured, and ads unless no-ads is unlocked.
     */
    public void showAlarmScreen(final String message, final boolean stopLight, final boolean forceWake) {
        Logger.instance.log("", "displayAlarmMode");
        resetFlags();
        if (stopLight) {
            brightnessController.restore();
        }
        iconFrameVisible = false;
        soundIndex = 0;
        wakeDeviceAndScreen(true, forceWake);
        updateFromSettings(false, false, false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!message.isEmpty()) {
                    AppUtils.setText(statusView, message);
                } else {
                    AppUtils.setText(statusView, "");
                }
                setControlsEnabled(true);

                AppUtils.setVisible(alarmSlider, settings.alarmOffBy.contains("slider_on_screen")
                        || settings.snoozeBy.contains("slider_on_screen"));
                updateIconFrameVisibility();
                Logger.instance.log("", "setting seekBar and notifyFrame2 to visible" + " nf2:" +
                        (notifyFrame2.getVisibility() == View.VISIBLE) + " sb:" + (alarmSlider.getVisibility() == View.VISIBLE) + " if:" + (iconTopFrame.getVisibility() == View.VISIBLE) +
                        " adManager initialized: " + adManager.initialized);
                if (adManager.initialized) {
                    adManager.setAdsVisible(!settings.isUnlocked(settings.noAdsFeature.name, AppUtils.getPreferences(appContext)));
                }
            }
        });
    }

    /**
     * lockedActionCount is raised only after the semaphore is acquired, so it counts actions running
     * under schedulerLock rather than callers still waiting. The finally block releases the
     * permit even when the action throws.
     */
    void runLocked(Action action) {
        try {
            schedulerLock.acquireUninterruptibly();
            lockedActionCount++;
            action.run();
        } finally {
            schedulerLock.release();
            lockedActionCount--;
        }
    }

    /**
     * During wake-up or snooze it stops the alarm. If no other alarm took over, the soft light may
     * start and the morning show or the app launch follows. In a timer it just stops the timer.
     */
    public void onAlarmOffGesture() {
        logDebug("", "alarm deactivation using slider");

        logDebug("", "calling pauseThread");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                logDebug("", "scheduler should be paused now");
                if (isWakingUp()) {
                    alarmSettings = alarmState.alarmSettings;
                    logDebug("", "calling stopwakeup from onStopTrackingTouch");
                    // alarmSettings was captured before this call so lightOnAfter is still readable
                    // afterwards, because the log below allows alarmState.alarmSettings to be
                    // null.
                    final boolean overlapping = stopWakeup(false, true);
                    logDebug("", "return from stopwakeup, overlappingAlarmSet:" + overlapping +
                            " fullscreenSettings mAlarmSettings: " + (alarmState.alarmSettings != null) +
                            " mAlarmSettingsIndex:" + alarmState.alarmSettingsIndex + " wakeUpStartTime: " +
                            alarmState.wakeUpStartTime + " mode:" + currentMode);
                    if (!overlapping) {
                        if (alarmSettings.lightOnAfter) {
                            startSoftLight();
                        }

                        logDebug("", "calling afterWakeupStoppedManually");
                        runAlarmStart();
                    }
                } else if (currentMode == ScreenMode.POWER_NAP) {
                    stopPowerNap(false);
                } else if (currentMode == ScreenMode.SLEEP_TIMER) {
                    stopSleepTimer();
                }
            }
        });
    }

    /**
     * With no-ads unlocked, the action runs at once. Otherwise the ad setup runs first:
     * immediately when the window has focus (alarmCancelled), or later from onWindowFocusChanged
     * through needsFullscreen. initializeStartup passes pendingCallback on to the ad setup.
     */
    public void runWhenSettingsReady(Action action) {
        pendingCallback = action;
        SharedPreferences sharedPref = AppUtils.getPreferences(appContext);
        boolean fullscreenNow = settings.isUnlocked(settings.noAdsFeature.name, sharedPref);
        if (!fullscreenNow) {
            if (alarmCancelled) {
                initializeStartup();
            }
            else {
                needsFullscreen = true;
            }
        } else {

            if (pendingCallback != null) {
                pendingCallback.run();
            }
        }
    }

    String currentTag;
    float lastBrightness2;
    View topBar;
    private View rootView;
    int pixelCount;
    final int maxSteps;
    boolean forcedMode;
    boolean configuredAdvanced;
    int configuredRotation;
    String configuredTheme;
    String invokedFrom;
    int shapeNumber;
    final int minAlpha;
    final int maxAlpha;
    final int fadeDelay;
    final int brightnessSteps;
    final int tickInterval;
    float accelThreshold;
    int configuredThemeName;
    boolean pendingRestart;
    boolean firstMeditation;

    /**
     * Picks the clock mode, fade target and brightness for the current screen mode. While
     * softLightOn is set, the light brightness replaces the night-clock or theme brightness.
     */
    public void refreshDisplayMode() {
        if (currentMode == ScreenMode.NIGHT_CLOCK) {
            if (iconFrameVisible) {
                clockMode = ClockMode.MOON;
                resetLayout();
                clockOffsets[1] = 0;
                clockOffsets[0] = 0;
                targetImageAlpha = 1.0f;
                if (!softLightOn)
                    targetDimAlpha = settings.nightClock.brightness;
                else
                    targetDimAlpha = settings.lightBrightness;
            } else {
                // Big night clock: the image fades out and the main frame rises to full alpha. The
                // tick switches to BIG_NIGHT_CLOCK once the fade is complete.
                clockMode = ClockMode.PREPARING_BIG_NIGHT_CLOCK;
                targetImageAlpha = 0.0f;
                targetDimAlpha = 1.0f;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideSystemUi();
                    }
                });
            }
        } else {
            clockMode = ClockMode.OFF;
            resetLayout();
            clockOffsets[1] = 0;
            clockOffsets[0] = 0;
            targetImageAlpha = 1.0f;
            if (softLightOn)
                targetDimAlpha = settings.lightBrightness;
            else
                targetDimAlpha = settings.theme.brightness;
        }

        // updateBrightnessValue runs on every path, after clockMode, targetImageAlpha and targetDimAlpha are
        // set.
        updateBrightnessValue();
    }

    /**
     * Replaces the wake lock instead of reacquiring it, so its level can change between calls, and
     * a failed release is reported and ignored. The window flags are then added on the UI thread;
     * fullscreen also hides the system UI and sets fullscreenApplied.
     */
    public void wakeDeviceAndScreen(final boolean fullscreen, final boolean turnScreenOn) {
        logDebug("wakeTag", "wakeupDeviceAndScreen: wakeIsHeld:" + wakeLock.isHeld());
        if (wakeLock.isHeld()) {
            Log.d("wakeTag", "wake.release");
            try {
                wakeLock.release();
            } catch (RuntimeException ex) {
                ErrorReporter.instance.report(ex);
            }
        }
        // ACQUIRE_CAUSES_WAKEUP combined with a full, bright or dim screen lock; partial lock otherwise
        int levelAndFlags;
        // turnScreenOn takes a screen-level lock: during wake-up the alarm's fullWakeLock setting
        // picks between the two screen levels, otherwise a fixed level is used. Without it only
        // the CPU is kept awake.
        if (turnScreenOn) {
            if (isWakingUp())
                levelAndFlags = alarmState.alarmSettings.fullWakeLock
                        ? PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        : PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            else
                levelAndFlags = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        } else
            levelAndFlags = PowerManager.PARTIAL_WAKE_LOCK;
        wakeLock = powerManager.newWakeLock(levelAndFlags, "com.gallatra.powernap:my_wakelock_tag");
        logDebug("wakeTag", "wake.acquire");
        wakeLock.acquire();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(true);
                    getWindow().addFlags(WINDOW_FLAG_ALLOW_LOCK);
                    if (turnScreenOn) {
                        setTurnScreenOn(true);
                        getWindow().addFlags(WINDOW_FLAG_KEEP_SCREEN_ON);
                    }
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    getWindow().addFlags(WINDOW_FLAGS_UNLOCK);
                    if (turnScreenOn)
                        getWindow().addFlags(WINDOW_FLAGS_WAKE);
                }
                if (fullscreen) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    hideSystemUi();
                    fullscreenApplied = true;
                }
            }
        });
    }

    /**
     * pendingAction is kept for later. Until setup is done, and while a late alarm waits to be
     * reported, the dialog is shown instead of continuing.
     */
    public void startWithSettings(final Action action) {
        pendingAction = action;
        final SharedPreferences sharedPreferences = AppUtils.getPreferences(appContext);
        if (!AppUtils.isSetupDone(this) || alarmWasLate)
            reportLateAlarm(appContext, new PreferencesCallback(this, this, sharedPreferences));
        else
            runPendingActions();
    }

    /**
     * Applies one line limit to every clock text.
     */
    public void setMaxLines(int lines) {
        skippedTimeView.setMaxLines(lines);
        countdownView.setMaxLines(lines);
        nextAlarmText.setMaxLines(lines);
        alarmLabelView.setMaxLines(lines);
        timeText.setMaxLines(lines);
        dateView.setMaxLines(lines);
    }

    /**
     * @param flash True to turn the Flashlight on, false to turn it off.
     */
    public void setFlashLight(final Context context, final String cameraId, final boolean flash) {
        logDebug("", "setFlashLight: " + (flash ? "on" : "off"));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // an alarm's camera (flashlightMode) is null when it uses the settings' one
                cameraManager.setTorch(context, cameraId != null ? cameraId : settings.flashCameraId, flash);
            }
        });
    }

    /**
     * Returns true after opening the premium screen (request 901) when the activity is in the
     * candidate mode and its feature is locked. False lets the caller go on.
     */
    public boolean requirePremium(ScreenMode candidate, ScreenKey buttonKey) {
        if (currentMode == candidate) {
            if (!settings.isUnlocked(buttonKey.name, AppUtils.getPreferences(appContext))) {
                awaitingPurchase = true;
                AppState appState = new AppState();
                appState.settings = settings;
                appState.screenKey = buttonKey;
                BaseSettingsFragment.startSettings(this, appState, 901, PremiumPreferenceActivity.class);
                return true;
            }
        }
        return false;
    }

    public void updateIconFrameVisibility() {
        AppUtils.setVisible(iconTopFrame, iconFrameVisible);
        AppUtils.setVisible(iconBottomFrame, iconFrameVisible);
    }

    void resetToIdle() {
        // targetBrightnessStep is reset before the mode changes, because refreshDisplayMode reads the new
        // mode.
        targetBrightnessStep = 0;
        currentMode = ScreenMode.IDLE;
        refreshDisplayMode();
    }

    /**
     * The height runs from 70% of getMinScreenSize() at proportion 0 to the full content height at
     * proportion 1. With a min size of 1080 the floor is 756; with a content height of 1920 and
     * proportion 0.5 the result is 756 + 1164 * 0.5 = 1338.
     */
    public int heightForProgress(float proportion) {
        int minSize = getMinScreenSize() * 7 / 10;
        return Math.round(minSize + (contentView.getHeight() - minSize) * proportion);
    }

    /**
     * Like heightForProgress, but the minimum is the full shorter side. With a shorter side of
     * 1080 and content 1920 wide, proportion 0.5 gives 1500.
     */
    public int widthForProgress(float proportion) {
        int minSize = getMinScreenSize();
        return Math.round(minSize + (contentView.getWidth() - minSize) * proportion);
    }

    /**
     * Only the flag drives the light, through applyLightRamp on later ticks. wakeScreen decides
     * whether the wake lock and the window flags follow it.
     */
    void setQuickLight(boolean turnOn, boolean wakeScreen, boolean autoOff) {
        logDebug("", "setQuickLight " + turnOn);
        quickLightOn = turnOn;

        if (wakeScreen) {
            if (turnOn) {
                wakeDeviceAndScreen(true, true);
            } else
                clearWakeFlags(false);
        }

        if (quickLightOn && autoOff) {
            // Only a light turned on with autoOff switches itself off, after 20 seconds, through
            // idleRunnable.
            delayHandler.postDelayed(idleRunnable, 20000L);
        }
    }

    /**
     * The faded big night clock uses the night clock's display settings, and everything else uses
     * the general ones.
     */
    public ActiveSettings getActiveSettings() {
        if (isFadeComplete())
            return settings.nightClock.displaySettings;
        return settings.displaySettings;
    }

    /**
     * Returns null outside the two timer modes. Callers read fields from the result directly, so
     * they must only call it in a timer.
     */
    public ModeSettings getTimerPreset() {
        if (currentMode == ScreenMode.SLEEP_TIMER)
            return settings.sleepTimerSettings;
        if (currentMode == ScreenMode.POWER_NAP)
            return settings.powerNapModeSettings;
        return null;
    }

    /**
     * Like getTimerPreset, it returns null outside the two timer modes.
     */
    public ScreenKey getActiveAlarm() {
        if (currentMode == ScreenMode.SLEEP_TIMER)
            return settings.sleepTimerScreen;
        if (currentMode == ScreenMode.POWER_NAP)
            return settings.powerNapScreen;
        return null;
    }

    /**
     * Clears needsFullscreen and hands pendingCallback to the ad setup, with ads on unless no-ads
     * is unlocked.
     */
    public void initializeStartup() {
        SharedPreferences sharedPreferences = AppUtils.getPreferences(appContext);
        needsFullscreen = false;
        adManager.setup(!settings.isUnlocked(settings.noAdsFeature.name, sharedPreferences), pendingCallback);
    }

    /**
     * Result handling runs under the scheduler lock. Request codes are 1 for sound or permissions,
     * 2 for the morning show, 3 for the quick-sleep setup, 4 for info screens, 0 and 5 to 8 for
     * settings and choosers, and 901 for premium. Every result ends with the ad preferences and a
     * layout reset.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pauseScheduler(new Action() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (requestCode == 1) {
                    SoundController.refresh(FullscreenActivity.this);
                } else if (requestCode == 2 && !isWakingUp() && !canTriggerAlarm(now) && resultCode == RESULT_OK) {
                    reloadAfterReturn();
                    awaitingPurchase = false;
                    onMorningShowFinished();
                } else if (requestCode == 4 && !isWakingUp() && !canTriggerAlarm(now) && resultCode == RESULT_OK) {
                    reloadAfterReturn();
                    awaitingPurchase = false;
                    startWithSettings(new Action() {
                        @Override
                        public void run() {
                        }
                    });
                } else if (requestCode == 3 && !isWakingUp()) {
                    overlayShown = false;
                    // Quick sleep starts only for an OK result in a timer that is not already in
                    // session 1.
                    if (resultCode == RESULT_OK && isPowerNapOrSleepTimer() && guidedSession != 1) {
                        // The settings object is replaced by the copy returned in the intent. This
                        // happens only in power nap or sleep timer mode, and not while
                        // guidedSession is 1.
                        settings = (AppSettings) data.getSerializableExtra("appSettings");
                        startQuickSleep();
                    }
                    quickSleepLaunched = false;
                } else if (requestCode == 0 || requestCode == 5 || requestCode == 6 || requestCode == 7
                        || requestCode == 8) {
                    reloadAfterReturn();
                    reloadSettings();
                    awaitingPurchase = false;
                    settingsOpened = false;
                    updateFromSettings(false, false, false);
                    if (currentMode == ScreenMode.NIGHT_CLOCK && !isWakingUp())
                        resumeNightClock();
                    // After an OK chooser result, the chooser is marked as seen and its mode
                    // starts again, this time going straight to the mode.
                    if (!canTriggerAlarm(now) && !isAnyModeActive()) {
                        // continue with the mode the user just chose
                        if (requestCode == 0) {
                            startWithSettings(null);
                        } else if (requestCode == 5 && resultCode == RESULT_OK) {
                            setPreferenceFlag("chooseSleepTimer");
                            onSleepTimer(null);
                        } else if (requestCode == 6 && resultCode == RESULT_OK) {
                            setPreferenceFlag("choosePowerNap");
                            onPowerNap(null);
                        } else if (requestCode == 7 && resultCode == RESULT_OK) {
                            setPreferenceFlag("chooseNightMode");
                            onNightClock(null);
                        } else if (requestCode == 8 && resultCode == RESULT_OK) {
                            setPreferenceFlag("chooseWeather");
                            onWeather(null);
                        }
                    }
                } else if (requestCode == 901) {
                    reloadAfterReturn();
                    awaitingPurchase = false;
                }
                applyPreferences(AppUtils.getPreferences(FullscreenActivity.this));
                resetLayout();
            }
        });
    }

    /**
     * A wake-up is stopped, without an overlap search, before the default back handling.
     */
    @Override
    public void onBackPressed() {
        logDebug("Lifecycle", "onBackPressed: ");
        logDebug("", "calling pauseThread");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                logDebug("", "scheduler should be paused now");
                if (isWakingUp()) {
                    alarmSettings = alarmState.alarmSettings;
                    logDebug("", "calling stopwakeup from onBackPressed");
                    stopWakeup(false, false);
                    logDebug("", "return from stopwakeup");
                }
            }
        });
        super.onBackPressed();
    }

    /**
     * Moves back at most 5 minutes and at most one minute more than the time left. With 3 minutes
     * left, min(5, 3 + 1) gives -4.
     */
    public void onBackward(View view) {
        long now = System.currentTimeMillis();
        adjustAlarmOffset((int) -Math.min(5L, TimeUnit.MILLISECONDS.toMinutes(alarmState.alarmTimeMillis - now) + 1L));
    }

    /**
     * Reloads the background for the new orientation ("l" or "p").
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        loadSunImage();
        applyBitmapAndColors();
    }

    /**
     * Countdowns open after the ad setup and a one-time tip, as an info screen with request 4.
     */
    public void onCountdowns(View view) {
        if (isAnyModeActive())
            return;
        runWhenSettingsReady(new Action() {
            @Override
            public void run() {
                AppUtils.showTip(appContext, "CountdownTip", appContext.getString(R.string.countdowns), appContext.getString(R.string.countdown_tips) + "\n\n" + appContext.getString(R.string.configure_countdowns), new Action() {
                    @Override
                    public void run() {
                        analytics.logEvent("my_countdowns", null);
                        logDebug("", "onCountdowns");
                        showWeather(false, AppUtils.loadCountdowns(settings));
                    }
                });
            }
        });
    }

    /**
     * All of onCreate's setup runs through pauseScheduler, which then starts the first tick
     * because none is queued yet.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Action scheduleCallback = new Action() {
            @Override
            public void run() {
                restoreState(savedInstanceState);
            }
        };

        pauseScheduler(scheduleCallback);
    }

    /**
     * Releases the players, the wake lock, the scheduler and the receivers under schedulerLock
     * before the default teardown.
     */
    @Override
    protected void onDestroy() {
        logDebug("Lifecycle", "OnDestroy");

        Action releaseCallback = new Action() {
            @Override
            public void run() {
                releaseResources();
            }
        };
        runLocked(releaseCallback);

        super.onDestroy();
    }

    public void onFlashLight(final View view) {
        // In the power-nap app, the button opens the store link instead of toggling the
        // torch.
        if (AppUtils.isPowerNapApp()) {
            logDebug("", "onDownload");
            AppUtils.openUrl(appContext, AppUtils.getStoreLink(appContext));
        } else {
            if (isAnyModeActive())
                return;
            logDebug("", "onLightBulb");
            pauseScheduler(new Action() {
                @Override
                public void run() {
                    if (flashlightOn) {
                        // flashlightOnTime is the time the torch went on, and 0 means not
                        // tracked. The long-use event is logged only after more than 15 seconds,
                        // e.g. 16 s on logs it and 15 s does not.
                        if (flashlightOnTime > 0) {
                            long stillOn = System.currentTimeMillis() - flashlightOnTime;
                            if (TimeUnit.MILLISECONDS.toSeconds(stillOn) > 15)
                                analytics.logEvent("my_flashlight_over", null);
                        }
                        flashlightOnTime = 0;
                        stopFlashlight();
                    } else {
                        flashlightOnTime = System.currentTimeMillis();
                        analytics.logEvent("my_flash_light", null);
                        startFlashlight();
                    }
                }
            });
        }
    }

    /**
     * Test mode forces full night-clock and theme brightness and full info alpha before handling
     * the touch.
     */
    public void onInfoFrame(View view) {
        if (AppUtils.isTestMode()) {
            NightClockSettings nightClock = settings.nightClock;
            nightClock.infoAlpha = 1.0f;
            nightClock.brightness = 1.0f;
            nightClock.autoDim = false;
            ThemeSpec theme = settings.theme;
            theme.brightness = 1.0f;
            theme.infoAlpha = 1.0f;
        }
        logDebug("InfoFrame", "onInfoFrame mode: " + currentMode);
        pauseScheduler(new Action() {
            @Override
            public void run() {
                handleScreenTouch();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys still reach super, so the normal volume handling happens as well as
        // onGesture.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            onGesture("volume_button");
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles the soft light outside active modes. Errors from the toggle are reported along with
     * the app state.
     */
    public void onLightBulb(View view) {
        if (isAnyModeActive())
            return;
        logDebug("", "onLightBulb");
        try {
            pauseScheduler(new Action() {
                @Override
                public void run() {
                    if (softLightOn) {
                        stopSoftLight();
                    } else {
                        // softLightStartTime records when the soft light was started.
                        softLightStartTime = System.currentTimeMillis();
                        startSoftLight();
                    }
                }
            });
        } catch (Exception ex) {
            AppUtils.reportErrorWithState(appContext, ex, "onLightBulb", "", alarmManagement, settings, false);
        }
    }

    public void onMeditation(View view) {
        if (!isPowerNapOrSleepTimer())
            return;

        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (firstMeditation) {
                    firstMeditation = false;
                    analytics.logEvent("my_meditation", null);
                }

                // guidedSession toggles between 0 and 2; any other value is left as it is.
                // Leaving session 2 sets adPending and clears overlayShown.
                if (guidedSession == 0) {
                    guidedSession = 2;
                    meditationSoundId = 0;
                } else if (guidedSession == 2) {
                    guidedSession = 0;
                    adPending = true;
                    overlayShown = false;
                }

                updateFromSettings(false, false, false);
            }
        });
    }

    /**
     * Starts the night clock through the late-alarm check, the ad setup and the chooser, or stops
     * it at once when it is already running.
     */
    public void onNightClock(View view) {
        if (isAnyModeActive())
            return;
        logDebug("", "onNightClock");

        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (currentMode != ScreenMode.NIGHT_CLOCK) {
                    startAndRunWhenReady(new Action() {
                        @Override
                        public void run() {
                            openScreenIfNotShown(appContext, "chooseNightMode", NightModeChooseActivity.class, 7, settings.nightModeScreen, new Action() {
                                @Override
                                public void run() {
                                    startNightClock();
                                }
                            });
                        }
                    });
                } else {
                    stopNightClock();
                }
            }
        });
    }

    /**
     * The accelerometer is listened to only between onResume and onPause.
     */
    @Override
    protected void onPause() {
        logDebug("Lifecycle", "onPause: hasWindowFocus " + hasWindowFocus());

        if (sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
        super.onPause();
    }

    boolean quickSleepLaunched; // set when the user starts QuickSleepSetup activity
    /**
     * brightnessControlled records at screen off that the brightness was under control, so onStart
     * hands it back.
     */
    boolean brightnessControlled, restoreBrightness;

    boolean sensorReady;
    boolean quickSleepActive = false;
    /**
     * contentView is the container that the clock frame is sized and centred against.
     */
    View contentView, iconFrame;
    final int windowFlags;
    /**
     * True from the end of onStart's locked part until onStop.
     */
    boolean isStarted;
    boolean firstPlusFive;
    boolean resumePending;

    /**
     * Adds 300000 ms to endTime, and in a power nap also to alarmTimeMillis, followed by a
     * reschedule. A locked feature opens the premium screen instead.
     */
    public void onPlusFiveMinutes(View v) {
        if (!isPowerNapOrSleepTimer()) return;

        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (firstPlusFive) {
                    firstPlusFive = false;
                    analytics.logEvent("my_plus_five", null);
                }
                if (currentMode == ScreenMode.POWER_NAP) {
                    if (!settings.isUnlocked(settings.powerNapScreen.name, AppUtils.getPreferences(appContext))) {
                        awaitingPurchase = true;
                        AppState state = new AppState();
                        state.screenKey = (state.settings = settings).powerNapScreen;
                        BaseSettingsFragment.startSettings((Activity) FullscreenActivity.this, state, 901, PremiumPreferenceActivity.class);
                        return;
                    }
                }
                if (!requirePremium(ScreenMode.SLEEP_TIMER, settings.sleepTimerScreen)) {
                    if (!requirePremium(ScreenMode.POWER_NAP, settings.powerNapScreen)) {
                        // five more minutes
                        alarmState.endTime += 300000L;
                        if (currentMode == ScreenMode.POWER_NAP) {
                            alarmState.alarmTimeMillis += 300000L;
                            updateFromSettings(true, false, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shake detection listens at SENSOR_DELAY_NORMAL while the activity is resumed.
     */
    @Override
    protected void onResume() {
        logDebug("Lifecycle", "onResume: wake.isHeld:" + wakeLock.isHeld());
        if (sensorManager != null)
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        super.onResume();
    }


    /**
     * Saves the stopped alarm's config, startedOnTime, the icon visibility and the brightness
     * controller's state for restoreState.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        logDebug("Lifecycle", "onSaveInstanceState");
        outState.putSerializable("wakeupShowAlarmSettings", alarmSettings);
        outState.putBoolean("startedOnTime", alarmState.startedOnTime);
        outState.putBoolean("iconFrameVisible", iconFrameVisible);
        brightnessController.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Processes click on the skip button
     *
     * @param v
     */
    public void onSkip(View v) {
        if (isAnyModeActive()) return;

        pauseScheduler(new Action() {
            @Override
            public void run() {
                // The searches start skipMinutes before now.
                long skipFrom = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(settings.skipMinutes);
                if (alarmState.alarmSettings != null) {

                    // firstAlarmStart is the start of the next alarm after skipFrom.
                    int firstIndex = alarmManagement.findAlarmIndex(skipFrom, false, -1, 0);
                    AlarmConfig firstAlarm = alarmManagement.alarms.get(firstIndex);
                    // The start is the alarm time minus its lead, e.g. a 15-minute lead moves it
                    // 900000 ms earlier; the first start after a time is the first alarm time after
                    // that time plus the lead.
                    long firstAlarmStart = firstAlarm.nextOccurrence(skipFrom + firstAlarm.getFadeMinutes() * 60000L, 0) - firstAlarm.getFadeMinutes() * 60000;
                    // step past the alarms that fall into the same minute as the first one
                    long nextStart;
                    int nextIndex;
                    // Steps nextStart forward while it stays in firstAlarmStart's minute. It ends on
                    // the first start in another minute, or stays put when no further alarm is
                    // found.
                    for (nextStart = firstAlarmStart; AppUtils.isSameMinute(firstAlarmStart, nextStart);
                            nextStart = alarmManagement.alarms.get(nextIndex).nextOccurrence(nextStart + alarmManagement.alarms.get(nextIndex).getFadeMinutes() * 60000L, 0)
                                    - alarmManagement.alarms.get(nextIndex).getFadeMinutes() * 60000) {
                        nextIndex = alarmManagement.findAlarmIndex(nextStart, false, -1, 0);
                        if (nextIndex < 0)
                            break;
                    }

                    if (settings.lastSkipTime < skipFrom) // in case the time is back and there is a new cycle
                        settings.lastSkipTime = skipFrom;
                    // The alarm to skip is the first one after lastSkipTime, and skippedStart is
                    // its start.
                    int skippedIndex = alarmManagement.findAlarmIndex(settings.lastSkipTime, false, -1, 0);
                    AlarmConfig skippedAlarm = alarmManagement.alarms.get(skippedIndex);

                    long skippedStart = skippedAlarm.nextOccurrence(settings.lastSkipTime + skippedAlarm.getFadeMinutes() * 60000L, 0) - skippedAlarm.getFadeMinutes() * 60000;
                    int followingIndex = alarmManagement.findAlarmIndex(skippedStart, false, -1, 0);
                    // If no alarm follows skippedStart, lastSkipTime keeps its current value.
                    if (followingIndex >= 0) {
                        long followingStart = alarmManagement.alarms.get(followingIndex).nextOccurrence(skippedStart + alarmManagement.alarms.get(followingIndex).getFadeMinutes() * 60000L, 0)
                                - alarmManagement.alarms.get(followingIndex).getFadeMinutes() * 60000;
                        // lastSkipTime is cleared to 0 when the next start matches neither the
                        // first nor the second candidate minute; otherwise it is set to
                        // skippedStart.
                        if ((!AppUtils.isSameMinute(followingStart, firstAlarmStart)) && (!AppUtils.isSameMinute(followingStart, nextStart))) {
                            settings.lastSkipTime = 0L; // if not, we reset the skip time
                        } else
                            settings.lastSkipTime = skippedStart;
                    }

                    // The settings go through one editor. apply() writes them
                    // asynchronously.
                    SharedPreferences.Editor editor = AppUtils.getPreferences(appContext).edit();
                    settings.save(editor);
                    editor.apply();
                    updateFromSettings(true, false, false);
                }
                restartIdleTimer();
            }
        });
    }

    /** Starts or stops the sleep timer */
    public void onSleepTimer(View v) {
        if (isAnyModeActive()) return;
        logDebug("", "onSleepTimer");

        pauseScheduler(new Action() {
            @Override
            public void run() {
                // Starting goes through the late-alarm check, the ad setup and the chooser.
                // Stopping is immediate.
                if (currentMode != ScreenMode.SLEEP_TIMER) {
                    startAndRunWhenReady(new Action() {
                        @Override
                        public void run() {
                            openScreenIfNotShown(appContext, "chooseSleepTimer", SleepTimerChooseActivity.class, 5, settings.sleepTimerScreen, new Action() {
                                @Override
                                public void run() {
                                    startSleepTimer();
                                }
                            });
                        }
                    });
                } else
                    stopSleepTimer();
            }
        });
    }

    /**
     * Marks the screen as shown so the tick keeps running, rearms alarms and takes a test alarm
     * from the intent. It then sets the wake state for the mode and hands back any brightness left
     * controlled at screen off. Ads are configured and started after the locked part.
     */
    @Override
    protected void onStart() {
        logDebug("Lifecycle", "onStart: ");
        super.onStart();
        AppUtils.setupActivity(appContext, this, settings, null);
        pauseScheduler(new Action() {
            @Override
            public void run() {
                prepareScreen();
                if (getIntent().getBooleanExtra("AlarmManStart", false)) {
                    logDebug("Lifecycle", "onStart: AlarmManStart");
                    getIntent().putExtra("AlarmManStart", false);
                }
                AppUtils.scheduleAlarms(appContext, alarmManagement, alarmState, settings, false, false);
                long currentTimeMillis = System.currentTimeMillis();
                // An alarm the editor runs as a test starts now, outside the alarm list, so its stop
                // saves nothing.
                AlarmConfig testAlarm = (AlarmConfig) getIntent().getSerializableExtra("testAlarm");
                if (testAlarm != null) {
                    getIntent().removeExtra("testAlarm");
                    alarmState.alarmSettings = testAlarm;
                    alarmState.alarmSettingsIndex = -1;
                    // A test alarm uses index -1, counts as on time, and starts its fade and
                    // wake-up now.
                    alarmState.testAlarm = alarmState.startedOnTime = true;
                    alarmState.fadeStartTime = alarmState.wakeUpStartTime = currentTimeMillis;
                }
                if (!AppUtils.isScreenOn(powerManager)) {
                    logDebug("onStart", "display is off, starting with zero alpha");
                    // With the display off, the frame starts at alpha 0.
                    setDimAlpha(0.0F);
                }
                checkModes:
                {
                    if (isWakingUp()) {
                        if (alarmState == null || alarmState.alarmSettings == null) {
                            if (AppUtils.shouldReportErrors())
                                AppUtils.reportException(appContext, new Exception(""), "Crash OnResume", true);
                            AppUtils.showToast("App is not working properly any more. Please swipe away and restart it.",
                                    appContext);
                            // This return only leaves the action, so applyPreferences and
                            // adManager.start still run.
                            return;
                        }
                        if (!alarmState.alarmSettings.lightEnabled) {
                            resetScreen();
                        }
                        // Back in front during a snooze, the quick light comes on and wakes the
                        // screen. During a wake-up the screen just wakes fullscreen.
                        if (currentMode == ScreenMode.SNOOZE && !quickLightOn) {
                            setQuickLight(true, true, false);
                            logDebug("onStart", "from snooze, setting quicklight");
                        } else {
                            wakeDeviceAndScreen(true, alarmState.alarmSettings.lightEnabled);
                            logDebug("onStart", "waking up device and screen");
                        }
                    } else if (isPowerNapOrSleepTimer()) {
                        logDebug("onStart", " sleep is active");
                        if (getTimerPreset().keepScreenOn) {
                            wakeDeviceAndScreen(true, getTimerPreset().keepScreenOn);
                        }
                        // Quick light starts during sleep only if it is not already on and
                        // isBelowTarget agrees.
                        if (!quickLightOn && isBelowTarget()) {
                            setQuickLight(true, false, true);
                        }
                    } else {
                        // An alarm due now with light, or one without a config, skips resetScreen,
                        // so the ramp starts from the current alpha.
                        if (canTriggerAlarm(currentTimeMillis)) {
                            AlarmConfig activeAlarm = alarmState.alarmSettings;
                            if (activeAlarm == null || activeAlarm.lightEnabled) {
                                break checkModes;
                            }
                        }
                        if (!canTriggerAlarm(currentTimeMillis)) {
                            logDebug("onStart", " no need to start wakeup");
                        }
                        AlarmConfig activeAlarm = alarmState.alarmSettings;
                        if (activeAlarm != null && !activeAlarm.lightEnabled) {
                            logDebug("onStart", "light active false");
                        }
                        resetScreen();
                    }
                }
                if (currentMode == ScreenMode.NIGHT_CLOCK) {
                    logDebug("onStart", " night mode is active");
                    wakeDeviceAndScreen(true, settings.nightClock.keepScreenOn);
                }
                Log.d("Brightness",
                        "brighnessWasControlled " + brightnessControlled + " restoreBrightness:"
                        + restoreBrightness + " mode:" + currentMode);
                // Brightness left controlled when the screen went off is handed back now.
                if (brightnessControlled) {
                    brightnessController.restore();
                    brightnessControlled = false;
                }
                isStarted = true;
            }
        });
        applyPreferences(AppUtils.getPreferences(appContext));
        adManager.start();
    }

    /**
     * Saves alarmState for restoreState and stops the icon auto-hide and the ads.
     */
    @Override
    protected void onStop() {
        logDebug("Lifecycle", "onStop: wake.isHeld:" + wakeLock.isHeld());
        isStarted = false;
        SharedPreferences.Editor editor = AppUtils.getPreferences(appContext).edit();
        AppUtils.saveAlarmState(alarmState, editor);
        editor.apply();
        uiHandler.removeCallbacks(hideIconFrameRunnable);
        adManager.stop();
        super.onStop();
    }

    /** called on Weather button */
    public void onWeather(View v) {
        logDebug("", "onWeather");
        if (isAnyModeActive()) return;

        pauseScheduler(new Action() {
            @Override
            public void run() {
                runWhenSettingsReady(new Action() {
                    @Override
                    public void run() {
                        openScreenIfNotShown(appContext, "chooseWeather", WeatherSettingsActivity.class, 8, settings.weatherScreen, new Action() {
                            @Override
                            public void run() {
                                showWeather(false, AppUtils.loadWeather(settings));
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        logDebug("Lifecycle", "onWindowFocusChanged: " + hasFocus);
        // alarmCancelled mirrors the window focus. runWhenSettingsReady reads it to decide whether
        // the ad setup can run now.
        alarmCancelled = hasFocus;
        if (hasFocus) {
            // System UI flags are reapplied on regaining focus only while fullscreenApplied is set.
            if (fullscreenApplied)
                mainFrame.setSystemUiVisibility(systemUiFlags);
            if (needsFullscreen) initializeStartup();
        }

        super.onWindowFocusChanged(hasFocus);
    }






    /** called on Workout button */
    public void onWorkout(View v) {
        // Workouts open after the ad setup, as an info screen with request 4.
        if (isAnyModeActive()) return;
        runWhenSettingsReady(new Action() {
            @Override
            public void run() {
                analytics.logEvent("my_workout", null);
                logDebug("", "onWorkout");
                showWeather(false, AppUtils.loadWorkoutPlan(settings));
            }
        });
    }

    /** Opens the info screen for the given weather or workout data */
    void showWeather(boolean fromWakeup, WeatherInfo info) {
        if (info.isWeather) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("showClothesSymbols", settings.weather.showClothesSymbols);
            if (settings.weather.showClothesSymbols) {
                bundle.putInt("clothIndex", info.clothIndex);
            }
            analytics.logEvent("my_weather4", bundle);
        }
        int requestCode;
        AppState data = new AppState();
        data.alarmManagement = alarmManagement;
        data.settings = settings;
        data.alarmState = alarmState;
        // From a wake-up the screen uses request 2, whose result continues with
        // onMorningShowFinished.
        if (!fromWakeup) {
            requestCode = 4;
            // the button's info screen opens its feature's settings; what they save is loaded on return
            data.screenKey = info.isWeather ? settings.weatherScreen : info.countdowns != null ? settings.countdownScreen : settings.workoutsScreen;
            reloadSettingsOnReturn = true;
        } else {
            requestCode = 2;
        }
        if (AppUtils.startInfoActivity(this, requestCode, data, info)) {
            awaitingPurchase = true;
        } else {
            // When no activity was started, the result handler runs directly with RESULT_OK and
            // null data, so the same follow-up happens.
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    /** Reports a late alarm once and tells the callback whether a dialog was shown */
    public void reportLateAlarm(Context context, LateAlarmCallback callback) {
        if (alarmWasLate) {
            SharedPreferences preferences = AppUtils.getPreferences(context);
            Bundle bundle = new Bundle();
            bundle.putString("alarmWasLate", String.valueOf(alarmWasLate));
            bundle.putString("AlarmSupressionFound", String.valueOf(AppUtils.hasAlarmSuppression(context)));
            bundle.putString("checkedAlarmSupression",
                    String.valueOf(preferences.getBoolean("checkedAlarmKiller", false)));
            bundle.putString("needsOverlayPermission", String.valueOf(AppUtils.needsOverlayPermission(context)));
            bundle.putString("OSVersion", String.valueOf(Build.VERSION.SDK_INT));
            bundle.putString("Brand", Build.BRAND);
            bundle.putString("MODEL", Build.MODEL);
            bundle.putString("DEVICE", Build.DEVICE);
            bundle.putString("MANUFACTURER", Build.MANUFACTURER);
            bundle.putString("Version", AppUtils.getVersionText(context, false, settings) + " (" + AppUtils.getVersionCode(context) + ")");
            analytics.logEvent("my_late", bundle);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.alarm_late_text);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(true);
                }
            });
            builder.setNeutralButton(R.string.website,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.openUrl(context, "http://support.example/app-support/?Display_FAQ=395");
                    callback.onResult(true);
                }
            });
            builder.create().show();
            // Cleared once shown, so each late alarm gives one dialog and one event. The callback
            // receives true only when a button is pressed.
            alarmWasLate = false;
        } else {
            callback.onResult(false);
        }
    }

    /** Starts the follow-up action of the current timer preset */
    public void resumeAfterSetup() {
        // autoQuickSleep wins over autoMeditation. With neither set, only the session is cleared.
        guidedSession = 0;
        quickSleepLaunched = false;
        if (!getTimerPreset().autoQuickSleep) {
            if (getTimerPreset().autoMeditation) {
                onMeditation(null);
            }
        } else {
            onQuickSleep(null);
        }
    }

    boolean awaitingPurchase; /* set while waiting for the result of a launched activity */

    /** Starts or stops the power nap */
    public void onPowerNap(View v) {
        if (isAnyModeActive()) return;
        logDebug("", "onPowerNap");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                // Starting goes through the late-alarm check, the ad setup and the chooser.
                // Stopping resets and reschedules at once.
                if (currentMode != ScreenMode.POWER_NAP) {
                    startAndRunWhenReady(new Action() {
                        @Override
                        public void run() {
                            openScreenIfNotShown(appContext, "choosePowerNap", PowerNapChooseActivity.class, 6, settings.powerNapScreen, new Action() {
                                @Override
                                public void run() {
                                    startPowerNap();
                                }
                            });
                        }
                    });
                } else
                    stopPowerNap(false);
            }
        });
    }

    public void onQuickSleep(View v) {
        // With guidedSession at 1, this call ends quick sleep. It resets the session, marks an ad
        // as pending, and puts the preset label back on the UI thread.
        if (guidedSession == 1) {
            guidedSession = 0;
            adPending = true;
            quickSleepActive = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.setText(statusView, FullscreenActivity.this.getTimerPreset().label);
                }
            });
            updateFromSettings(false, false, false);
        } else if (getTimerPreset().showSetup) {
            Intent intent = new Intent(this, QuickSleepSetup.class);
            intent.putExtra("appSettings", settings);
            intent.putExtra("isPowerNap", (currentMode == ScreenMode.POWER_NAP));
            intent.putExtra("brightness", settings.display.brightness);
            // Set before launching; the setup's result clears it.
            quickSleepLaunched = true;
            adPending = true;
            startActivityForResult(intent, 3);
        } else {
            startQuickSleep();
        }
    }

    private float sensorX;
    private float sensorY;
    private float sensorZ;
    boolean screenOffHandled;
    Action followUpAction;
    private TextView infoView;
    String displayedText;
    int clockTextSize;
    String weatherText;
    private ImageView imageView;
    float rotation;
    float swipeDistance = 0.0F;
    int swipeCount = 0;
    boolean swiping = false;
    boolean longPressed = false;
    final int autoHideDelayMs;
    final int uiAnimationDelayMs;
    final int sensorDelayMs;
    int[] clockColors;
    long pausedTime;
    boolean brightnessControlled2;
    boolean alarmStarted;
    int lastHour;
    String timeString;
    String dateString;
    int drawCount;
    int frameCount;
    final int nightClockUpdateMs;
    final int clockUpdateMs;
    final int fastUpdateMs;
    final int swipeThreshold;
    final int swipeVelocityThreshold;
    final int swipeMinDistance;
    BroadcastReceiver screenReceiver2;

    /**
     * Reads alarmState.alarmSettings without a null check, so a config must exist. Volumes go in
     * as percentages, and soundName2 reads a second sound when soundChangeFinal is set.
     */
    public void saveLightAndSoundSettings(Bundle bundle){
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
            bundle.putInt("soundFinalVolume", Math.round(alarmState.alarmSettings.soundFinalVolume * 100));
            bundle.putInt("soundSnoozeVolume", Math.round(alarmState.alarmSettings.soundSnoozeVolume * 100));
            bundle.putString("soundChangeFinal", String.valueOf(alarmState.alarmSettings.soundChangeFinal));
            bundle.putString("soundName", getSourceName(alarmState.alarmSettings.sounds[0]));
            if (alarmState.alarmSettings.soundChangeFinal)
                bundle.putString("soundName2", getSourceName(alarmState.alarmSettings.sounds[1]));
        }
    }

    /**
     * Vibration ramp details go in only when vibration is enabled; the display and morning-show
     * options always go in.
     */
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
        // A snooze needs all of the following: snooze enabled, still within snoozePossibleMinutes,
        // under snoozePossibleTimes, a next snooze with a non-zero light or sound length, no low
        // battery, not already snoozing, and more than 2000 ms since wakeUpStartTime.
        return alarmState.alarmSettings.snoozePossible
                && minutesSinceAlarmStart <= alarmState.alarmSettings.snoozePossibleMinutes
                && snoozeCount < alarmState.alarmSettings.snoozePossibleTimes
                && lightDuration + soundDuration > 0
                && !batteryLow && currentMode != ScreenMode.SNOOZE
                && currentTime - alarmState.wakeUpStartTime > 2000L;
    }

    /**
     * Sets targetDimAlpha and, with controlSystemBrightness, targetHardwareBrightness. Before
     * startMinutes + rampMinutes it interpolates. Afterwards it holds the final values or, with
     * isPowerNap, pulses over period ms. A period of 0 requires isPowerNap to be false, because
     * the pulse takes the time modulo period. The quick light overrides all of this.
     */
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
                    // In this method targetHardwareBrightness holds the system brightness value.
                    targetHardwareBrightness = AppUtils.interpolateInt(elapsedSteps, startStep, rampSteps, startSystemBrightness,
                            finalSystemBrightness);
                    Log.d("Brightness", String.format("%d", targetHardwareBrightness));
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
            targetDimAlpha = settings.display.windowLevel;
            if (controlSystemBrightness) {
                targetHardwareBrightness = brightnessController.getSystemBrightness();
            }
        }
    }

    Bundle createInfoBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("infoAlpha", Math.round(settings.theme.infoAlpha * 100));
        return bundle;
    }

    private void beginSleepTimer() {
        startSleepTimer();
    }

    /**
     * If any morning-show part is enabled, the info screen opens (request 2) and its result
     * finishes the flow. Otherwise the flow finishes at once.
     */
    private void runAlarmStart() {
        runWhenSettingsReady(new Action() {
            @Override
            public void run() {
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

    /**
     * True when the activity is not in wake-up or snooze and the stored alarm is within its late
     * window.
     */
    private boolean canTriggerAlarm(long currentTimeMillis) {
        return currentMode != ScreenMode.WAKEUP && currentMode != ScreenMode.SNOOZE
                && isWithinLateWindow(currentTimeMillis, alarmState.fadeStartTime, alarmState.wakeUpStartTime, alarmState.alarmSettings);
    }

    /**
     * The big layout holds once the night-clock brightness has settled, the image is transparent
     * with target 0, and the icons are hidden.
     */
    private boolean isFadeComplete() {
        return isNightClockNow() && Math.abs(backgroundAlpha) < 0.01f && targetImageAlpha == 0 && !iconFrameVisible;
    }

    /**
     * True when the dim target is below the window level, or the system brightness target is below
     * the current system value.
     */
    private boolean isBelowTarget() {
        return targetDimAlpha < settings.display.windowLevel || targetHardwareBrightness < brightnessController.getSystemBrightness();
    }

    /**
     * Whole minutes of a timer window: the timer length plus 1, minus both offsets, never
     * negative. A 30-minute timer started 20 s into a minute spans 29 min 40 s, which truncates to
     * 29; adding 1 gives 30, and offsets of 5 and 10 leave 15.
     */
    private int minutesUntilAlarm(int offsetMinutes, int extraMinutes) {
        return (int) Math.max(0L, (alarmState.endTime - modeStartTime) / 1000L / 60L + 1L - extraMinutes - offsetMinutes);
    }

    private boolean shouldShowDate() {
        return (getActiveSettings().snoozeButton || getActiveSettings().dismissButton) && isAlarmAllowed();
    }

    private boolean shouldShowAlarmInfo() {
        return alarmState.alarmSettings != null && getActiveSettings().showAlarmInfo && isAlarmAllowed();
    }

    private boolean shouldShowSkippedTime(long eventTime) {
        // Shows the skipped time with an alarm config and either a skip time still ahead, pre-alarm
        // minutes, or a snooze still in progress.
        return alarmState.alarmSettings != null
                && (settings.lastSkipTime > eventTime || settings.preAlarmMinutes != 0 || isSnoozeRunning(eventTime))
                && isAlarmAllowed();
    }

    /**
     * The second sound plays from soundStart + soundRamp minutes on, and only with
     * soundChangeFinal. For example, a start of 5 and a ramp of 10 switch at minute 15.
     */
    private int soundIndexForMinute(int elapsedMinutes) {
        int firstEnd = alarmState.alarmSettings.soundStartMinutes + alarmState.alarmSettings.soundRampMinutes;
        return elapsedMinutes >= firstEnd && alarmState.alarmSettings.soundChangeFinal ? 1 : 0;
    }

    /**
     * True in a timer with relaxation enabled that is not in quick-sleep breathing.
     */
    private boolean isPowerNapRunning() {
        return isPowerNapOrSleepTimer() && getTimerPreset().relaxationEnabled && guidedSession != 1;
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

    private boolean shouldShowAlarmDetails() {
        return shouldShowAlarmInfo() && getActiveSettings().showAlarmDetails;
    }

    private boolean isCountdownVisible() {
        return getActiveSettings().showCountdown && !isWakingUp() && isAlarmAllowed();
    }

    private boolean shouldShowInfo() {
        return getActiveSettings().showInfo && isAlarmAllowed();
    }

    private boolean isNightClockAllowed() {
        return currentMode != ScreenMode.NIGHT_CLOCK
                || !settings.nightClock.autoHide
                || blinkSuppressed;
    }

    private boolean isAlarmPending(long now) {
        // && binds before ||: pending when an unfinished alarm config exists, or when a skip
        // time lies in the future.
        return alarmState.alarmSettings != null && !alarmState.finished
                || settings.lastSkipTime > now;
    }

    /**
     * A snooze counts as running only in SNOOZE and before its computed end.
     */
    private boolean isSnoozeRunning(long eventTime) {
        return currentMode == ScreenMode.SNOOZE && computeSnoozeEnd() > eventTime;
    }

    boolean isWakingUp() {
        return currentMode == ScreenMode.WAKEUP || currentMode == ScreenMode.SNOOZE;
    }

    boolean isAnyModeActive() {
        return isWakingUp() || isPowerNapOrSleepTimer();
    }

    /**
     * Reacts to the screen going off. When the screen-off button snoozes but does not turn the
     * alarm off, a wake-up snoozes; if it cannot, the request code 32003 alarm is rearmed 5000 ms
     * ahead. Otherwise the button counts as a gesture. Timers and the night clock release the wake
     * flags, and controlled brightness is handed back, with brightnessControlled remembering this
     * for onStart.
     */
    void onScreenOffOrFocusOff(final boolean endSoftLight) {
        pauseScheduler(new Action() {
            @Override
            public void run() {
                runPendingActions();
                if (endSoftLight && softLightOn) {
                    stopSoftLight();
                }
                if (settings.snoozeBy.contains("screen_off_button")
                        && !settings.alarmOffBy.contains("screen_off_button")) {
                    if (isWakingUp()) {
                        clearWakeFlags(false);
                        if (shouldTransitToSnooze()) {
                            Log.d("onScreenOffOrFocusOff", "onScreenOffOrFocusOff: transit to snooze");
                            transitToSnooze(false);
                        } else if (currentMode == ScreenMode.WAKEUP) {
                            alarmManagement.setAlarm(appContext, 32003, System.currentTimeMillis() + 5000L);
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

    /**
     * Runs the late-alarm check first, then the ad setup, then the action.
     */
    public void startAndRunWhenReady(final Action action) {
        startWithSettings(new Action() {
            @Override
            public void run() {
                runWhenSettingsReady(action);
            }
        });
    }

    /**
     * Opens the permission screen under request 1, but only when a permission is needed.
     */
    void requestMissingPermissions() {
        AppUtils.checkPermissions(this, alarmManagement, settings, new ResultCallback() {
            @Override
            public void onResult(boolean needed, Intent intent) {
                if (needed) {
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * The light starts in the tip's follow-up action. It turns the soft light on, picks the
     * display targets again, sets the soft-light brightness, keeps the screen on with a dim lock
     * and redraws.
     */
    void startSoftLight() {
        AppUtils.showTip(appContext, "softLightTip", appContext.getString(R.string.soft_light),
                appContext.getString(R.string.soft_light_tips), new Action() {
            @Override
            public void run() {
                analytics.logEvent("my_soft_light", createInfoBundle());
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
        // where the General screen hides its 24-hour switch, the clock follows the phone's format
        if (AppUtils.isNewAndroid())
            settings.show24Hours = android.text.format.DateFormat.is24HourFormat(appContext);
    }

    public void cancelHideIconFrame() {
        uiHandler.removeCallbacks(hideIconFrameRunnable);
    }

    /**
     * Returns to the smallest single-line clock frame, on the UI thread.
     */
    public void resetLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resizeClockFrame(0.0F);
                setMaxLines(1);
            }
        });
    }

    /**
     * Offsets that centre centerView in contentView. They are only meaningful after layout.
     */
    public int getCenterY() {
        return (contentView.getHeight() - centerView.getHeight()) / 2;
    }

    public int getCenterX() {
        return (contentView.getWidth() - centerView.getWidth()) / 2;
    }

    public void restoreSystemUiVisibility() {
        mainFrame.setSystemUiVisibility(systemUiFlags);
    }

    /**
     * The shorter display side minus 150 dp.
     */
    public int getClockSize() {
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - AppUtils.dpToPx(150, displayMetrics);
    }

    boolean isPowerNapOrSleepTimer() {
        return currentMode == ScreenMode.POWER_NAP || currentMode == ScreenMode.SLEEP_TIMER;
    }

    /**
     * With a system-controlled display, bright means step 35 or more; otherwise it follows
     * alwaysBright.
     */
    boolean isScreenBright() {
        return (settings.display.isSystemControlled() && currentBrightnessStep >= 35)
                || (!settings.display.isSystemControlled() && settings.display.alwaysBright);
    }

    public void onForward(View view) {
        adjustAlarmOffset(5);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onStart reads the intent: an alarm's or a test alarm's start
        setIntent(intent);
    }

    public void onSettings(View view) {
        // the settings screen saves the alarms the user edits: the clock reads them on return
        reloadAlarmsOnReturn = true;
        openSettings(0, AppSettingsActivity.class, null);
    }

    /**
     * preAlarmMinutes moves the time earlier. +5 gives 300000 ms before fadeStartTime, and -10
     * gives 600000 ms after it.
     */
    long getFadeStartMillis() {
        return alarmState.fadeStartTime - TimeUnit.MINUTES.toMillis(settings.preAlarmMinutes);
    }

    public void logDebug(String tag, String message) {
        Logger.instance.log(tag, message);
    }

    /**
     * Truncates to the minute and adds at least one minute. 10:00:30 with 0 or 1 gives 10:01:00,
     * and with 20 gives 10:20:00.
     */
    public long roundUpToMinute(long timeMillis, int minutesOffset) {
        return (timeMillis / 1000L / 60L + Math.max(1, minutesOffset)) * 1000L * 60L;
    }

    /**
     * True in every mode other than IDLE, or while the soft light is on.
     */
    public boolean isScreenInUse() {
        return currentMode != ScreenMode.IDLE || currentMode == ScreenMode.NIGHT_CLOCK || softLightOn;
    }

    // The blank finals' values.

    {
        // request codes of the screens it opens, as onActivityResult tells them apart
        settingsRequestCode = 0;
        soundRequestCode = 1;
        permissionRequestCode = 1;
        countdownRequestCode = 4;
        workoutRequestCode = 4;
        timerRequestCode = 5;
        maskRequestCode = 6;
        nightClockRequestCode = 7;
        cloudRequestCode = 8;
        purchaseRequestCode = 901;
        // delays in ms: icon frame hide, quick light off, system UI hide after a touch, bars after the action bar
        hideDelayMillis = 5000;
        idleDelayMillis = 20000;
        autoHideDelayMs = 3000;
        touchTimeoutMillis = 3000;
        uiAnimationDelayMs = 300;
        // the tick: 1000 ms, 100 ms while fading; the night clock moves and blinks once a second
        tickInterval = 1000;
        clockUpdateMs = 1000;
        fastUpdateMs = 100;
        fadeDelay = 100;
        nightClockUpdateMs = 1000;
        blinkDuration = 990;
        // brightness steps 0..39, one per tick; a full fade takes 32 steps of 8/255
        minLevel = 0;
        maxLevel = 39;
        brightnessSteps = 39;
        maxSteps = 39;
        smallStep = 1;
        mediumStep = 5;
        largeStep = 10;
        fadeSteps = 32;
        minAlpha = 0;
        maxAlpha = 255;
        sensorDelayMs = 200;
        logTag = "FullscreenActivity";
        menuSettings = 0;
        menuAlarms = 1;
        menuNightClock = 2;
        menuSleepTimer = 3;
        menuPowerNap = 4;
        menuFlashlight = 5;
        menuHelp = 6;
        menuShare = 7;
        menuRate = 8;
        fadeInDuration = 3200;
        fadeOutDuration = 3200;
        breathDuration = 10000;
        // quick sleep: breathing out takes this share of each breath, in %, breathing in the rest
        breathRatio = 50;
        maxProximityCount = 5;
        snoozeDelayMillis = 600000;
        flagEnabled = 1;
        sizeFlag = 2;
        actionTap = 0;
        actionDoubleTap = 1;
        actionSwipe = 2;
        actionLongPress = 3;
        actionShake = 4;
        windowFlags = 1024;
        swipeThreshold = 100;
        swipeVelocityThreshold = 100;
        swipeMinDistance = 100;
    }

    /** A sleep timer or power nap starts a new session: its background sound may start once more. */
    void restartSession() {
        soundStarted = false;
    }

    /** The snooze ends: its quick light goes off, so the wake-up light ramps again. */
    void stopSnooze() {
        setQuickLight(false, false, false);
    }

    /** Gives the system screen brightness targetHardwareBrightness now, where the light may drive it. */
    void applyScreenBrightness() {
        if (settings.lightUseBrightness && brightnessController.isAvailable())
            brightnessController.setBrightness(targetHardwareBrightness);
    }

    /** The screen is shown: the tick keeps running, so the clock and the alarm check go on. */
    void prepareScreen() {
        keepScheduled = true;
    }

    /** No light ramp follows: the main frame shows at its level at once. */
    void resetScreen() {
        setDimAlpha(targetDimAlpha);
    }

    /** The shorter side of the display. */
    int getMinScreenSize() {
        return AppUtils.getMinDimension(displayMetrics);
    }

    /** The sun phase crossed the night in the night clock: the icon frame follows the phase. */
    void refreshNightClock() {
        iconFrameVisible = settings.nightClock.showIcons && computeSunPhase().phase != SettingsStore.SundialPhase.Night;
        updateIconFrameVisibility();
        refreshDisplayMode();
    }
}
