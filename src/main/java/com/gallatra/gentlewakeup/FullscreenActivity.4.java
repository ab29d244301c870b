package com.gallatra.gentlewakeup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import common.AppUtils;
import common.BaseActivity;
import core.Action;
import core.Logger;

import java.text.DateFormat;

import media.BrightnessController;
import media.SessionStore;
import media.SoundController;
import media.SoundPlayer;
import camera.CameraManager;
import config.AppSettings;
import state.AlarmState;
import modes.ModeSettings;

public class FullscreenActivity extends BaseActivity {

    public enum ScreenMode {SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP}
    /**
     * Static, so the mode is shared by every instance in the process and survives activity
     * recreation.
     */
    public static ScreenMode currentMode = ScreenMode.IDLE;
    private float shakeAcceleration;
    private float accelerationMagnitude;
    private float lastAccelerationMagnitude;
    boolean dimmed2;
    boolean pauseRequested;
    private boolean uiVisible;
    boolean dialogShown;
    boolean restartPending;
    private SeekBar alarmSlider;
    boolean imageLoaded;
    View controlsView;
    View mainFrame;
    long breathPhaseStart;
    boolean breatheIn;
    boolean powerConnected;
    int screenCounterPercentage;
    Context appContext;
    private TextView timeText;
    private TextView dateView;
    private TextView nextAlarmText;
    private TextView statusView;
    String lastMessage;
    private TextView alarmLabelView;
    private TextView clockText2;
    private TextView countdownView;
    String currentTitle;
    private TextView alarmText;
    private ImageView lightBulbIcon;
    String statusText;
    private ImageView settingsIcon;
    ImageViewWithDrawEvent drawView;
    private ImageView flashLightIcon;
    View decorView;
    private ImageView alarmIcon;
    int brightness;
    View contentView2;
    private ImageView cloudIcon;
    float touchX;
    float touchY;
    View iconBottomFrame;
    private ImageView skipButton;
    float targetVolume;
    View iconTopFrame;
    private ImageView forwardButton;
    View bottomFrame;
    private ImageView backwardButton;
    CameraManager cameraManager;
    View notifyFrame2;
    private ImageView countdownIcon;
    View centerView;
    private ImageView nightClockIcon;
    private ImageView sleepTimerIcon;
    private ImageView maskIcon;
    int j;
    private ImageView plugIcon;
    private ImageView meditationIcon;
    long modeStartTime;
    private ImageView quickSleepIcon;
    PowerManager powerManager;
    private ImageView workoutView;
    PowerManager.WakeLock wakeLock;
    private View nextLayout;
    float lightAlpha;
    private View remainingAndSkippedLayout;
    float overlayAlpha;
    BrightnessController brightnessController;
    private View dateLayout;
    SoundController soundController;
    private View startMinutesLayout;
    SessionStore sessionStore;
    boolean finishing;
    private View exteriorWindow;
    DisplayMetrics displayMetrics;
    private Button plusFiveButton;
    private BreathCircle breathCircle;
    AlarmConfig alarmSettings;
    float lastBrightness;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManagement;
    int clickCount;
    private SensorManager sensorManager;
    AppSettings settings;
    float targetBrightness;
    boolean nightMode;
    private final Handler uiHandler = new Handler();
    private final Handler postHandler = new Handler();
    boolean soundStarted = false;
    boolean soundPlaying = false;
    int timeCounter = 0;
    boolean screenOFF = false;
    boolean soundFadingOut = false;
    AlarmState alarmState = new AlarmState();
    int breathingPhase;
    private final SensorEventListener sensorListener;
    boolean brightnessUpdated;
    int[] levelValues;
    boolean sleepTimerRunning;
    DateFormat dateFormat;
    int breathRatio;
    int demoProgress;
    final int alarmRequestCode;
    int lastAction;
    long soundStartTime;
    final int settingsRequestCode;
    final int permissionRequestCode;
    boolean iconFrameVisible;
    boolean appRunning;
    BroadcastReceiver screenReceiver;
    BroadcastReceiver powerConnectionReceiver;
    BroadcastReceiver timeZoneReceiver;
    boolean powerNapStarted;
    boolean powerNapActive;
    boolean firstBreath;

    /**
     * Reads the saved alarm config and flags when a bundle is given, then builds the whole screen.
     * The three receivers registered here must stay paired with the unregister calls in
     * releaseResources.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            alarmSettings = (AlarmConfig) savedInstanceState.getSerializable("wakeupShowAlarmSettings");
            alarmState.startedOnTime = savedInstanceState.getBoolean("startedOnTime", false);
            iconFrameVisible = savedInstanceState.getBoolean("iconFrameVisible", iconFrameVisible);
        }
        appContext = this;
        logDebug("Lifecycle", "onCreate: savedInstanceState:" + (savedInstanceState != null));
        setContentView(com.gallatra.powernap.R.layout.activity_fullscreen);

        AppUtils.initialize(appContext);
        AppUtils.applyPreferences(appContext, AppUtils.getPreferences(appContext));
        IntentFilter filter1a = new IntentFilter(); //to notice screen off/on
        filter1a.addAction(Intent.ACTION_SCREEN_OFF);
        filter1a.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter1a);
        filter1a = new IntentFilter(); //to notice the charger being plugged in or out
        filter1a.addAction(Intent.ACTION_POWER_CONNECTED);
        filter1a.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, filter1a);
        registerReceiver(timeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

        settings = new AppSettings(this);
        // Default sound names come from entries 1, 0 and 1, so the array needs at least two
        // entries.
        settings.sleepTimerSettings.soundSource.name = getResources().getStringArray(com.gallatra.powernap.R.array.soundNaturalSleepEntries)[1];
        settings.quickSleep.soundSource.name = getResources().getStringArray(com.gallatra.powernap.R.array.soundNaturalSleepEntries)[0];
        settings.powerNapModeSettings.soundSource.name = getResources().getStringArray(com.gallatra.powernap.R.array.soundNaturalSleepEntries)[1];

        uiVisible = true;

        // Set up the user interface.
        timeText = (TextView) findViewById(com.gallatra.powernap.R.id.time);
        dateView = (TextView) findViewById(com.gallatra.powernap.R.id.date);
        nextAlarmText = (TextView) findViewById(com.gallatra.powernap.R.id.nextAlarmText);
        alarmLabelView = (TextView) findViewById(com.gallatra.powernap.R.id.startMinutes);
        lightBulbIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.lightBulb);
        workoutView = (ImageView) findViewById(com.gallatra.powernap.R.id.workout);
        settingsIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.settings);
        flashLightIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.flashLight);
        cloudIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.weather);
        alarmIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.alarm);
        statusView = (TextView) findViewById(com.gallatra.powernap.R.id.notifyText);
        drawView = (ImageViewWithDrawEvent) findViewById(com.gallatra.powernap.R.id.sun);
        decorView = findViewById(com.gallatra.powernap.R.id.mainFrame);
        contentView2 = findViewById(com.gallatra.powernap.R.id.infoFrame);
        centerView = findViewById(com.gallatra.powernap.R.id.clockInfoFrame);
        iconBottomFrame = findViewById(com.gallatra.powernap.R.id.iconBottomFrame);
        iconTopFrame = findViewById(com.gallatra.powernap.R.id.iconTopFrame);
        bottomFrame = findViewById(com.gallatra.powernap.R.id.notifyFrame);
        notifyFrame2 = findViewById(com.gallatra.powernap.R.id.notifyFrame2);
        skipButton = (ImageView) findViewById(com.gallatra.powernap.R.id.skip);
        forwardButton = (ImageView) findViewById(com.gallatra.powernap.R.id.forward);
        backwardButton = (ImageView) findViewById(com.gallatra.powernap.R.id.backward);
        countdownIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.countdowns);
        nightClockIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.nightClock);
        sleepTimerIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.sleepTimer);
        maskIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.mask);
        plugIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.plug);
        countdownView = (TextView) findViewById(com.gallatra.powernap.R.id.timeLeftNextAlarm);
        alarmText = (TextView) findViewById(com.gallatra.powernap.R.id.fallRemainingTime);
        plusFiveButton = (Button) findViewById(com.gallatra.powernap.R.id.plusFiveMinutes);
        meditationIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.meditation);
        quickSleepIcon = (ImageView) findViewById(com.gallatra.powernap.R.id.quicksleep);
        nextLayout = findViewById(com.gallatra.powernap.R.id.nextLayout);
        remainingAndSkippedLayout = findViewById(com.gallatra.powernap.R.id.remainingAndSkippedLayout);
        dateLayout = findViewById(com.gallatra.powernap.R.id.dateLayout);
        startMinutesLayout = findViewById(com.gallatra.powernap.R.id.startMinutesLayout);
        alarmSlider = (SeekBar) findViewById(com.gallatra.powernap.R.id.unlockSeekBar);
        controlsView = findViewById(com.gallatra.powernap.R.id.infoFrameSeekBar);
        mainFrame = findViewById(com.gallatra.powernap.R.id.mainFrameSeekBar);
        clockText2 = (TextView) findViewById(com.gallatra.powernap.R.id.skippedTime);
        // Skipped time is shown struck through.
        clockText2.setPaintFlags(clockText2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        breathCircle = (BreathCircle) findViewById(com.gallatra.powernap.R.id.quick_sleep_circle);
        exteriorWindow = findViewById(com.gallatra.powernap.R.id.exteriorWindow);
        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Both frames are sized from the smaller display dimension.
        AppUtils.setViewSize(decorView, AppUtils.getMinDimension(displayMetrics));
        AppUtils.setViewSize(mainFrame, AppUtils.getMinDimension(displayMetrics));
        // called once the sun image has been drawn
        drawView.onDrawListener = new Action() {
            @Override
            public void run() {
                // Cleared after every sun redraw.
                brightnessUpdated = false;
            }
        };
        setControlsEnabled(false);
        alarmSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider must pass through the middle range (2 to 69) before it may reach 70
                // or more. A jump straight to 70+ from a tap snaps back to 0. imageLoaded records
                // that the middle range was crossed.
                if (progress > 1 && progress < 70) imageLoaded = true;
                if (progress >= 70 && !imageLoaded) seekBar.setProgress(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a release at 90 or more after crossing the middle counts as a slide. Every
                // other release resets the bar and the crossing flag, so each attempt starts over.
                if (seekBar.getProgress() >= 90 && imageLoaded) {
                    onGesture("slider_on_screen");
                    seekBar.setProgress(0);
                } else {
                    seekBar.setProgress(0);
                    imageLoaded = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Each new touch clears the crossing flag, so an earlier drag can't count toward
                // this one.
                imageLoaded = false;
            }
        });
        brightnessController = new BrightnessController(getContentResolver(), this, savedInstanceState);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, not just keeps it
        // on.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.gallatra.powernap:my_wakelock_tag");
        sessionStore = SessionStore.getInstance(appContext);
        SharedPreferences preferences = AppUtils.getPreferences(appContext);
        resetToIdle();
        reloadSettings();
        reloadAlarms();
        Logger.instance.log("", "oncreate fullscreenSettings mAlarmSettings:" + (alarmState.alarmSettings != null) + " mAlarmSettingsIndex: " + alarmState.alarmSettingsIndex + " powerNapAlarm:" + alarmState.powerNapAlarm);
        AppUtils.updateFlag(preferences, "firstStart");
        AppUtils.updateFlag(preferences, "OfirstStart");
        soundController = new SoundController(this);

        updateClockVisibility();

        restartIdleTimer();
        AppUtils.setVisible(breathCircle, false);
        cameraManager = CameraManager.getInstance(appContext);

        // The first camera found is used for the flashlight. With no camera, the flashlight icon
        // shows only in the power-nap variant.
        if (cameraManager.cameraList.size() > 0)
            settings.flashCameraId = cameraManager.cameraList.get(0).id;
        else
            AppUtils.setVisible(flashLightIcon, AppUtils.isPowerNapApp());
        // The current brightness is read here, before the dim alpha is applied, so it can be
        // restored later.
        if (settings.restoreBrightness)
            brightness = brightnessController.getSystemBrightness();

        setDimAlpha(settings.display.dimAlpha);
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        /*Sensors*/
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Current and last acceleration both start at earth gravity, so the first reading gives a
        // delta near zero.
        shakeAcceleration = 10.0f;
        accelerationMagnitude = SensorManager.GRAVITY_EARTH;
        lastAccelerationMagnitude = SensorManager.GRAVITY_EARTH;

        setLightAlpha(lightAlpha = overlayAlpha);
        long currentTimeMillis = System.currentTimeMillis();
        /*Battery level*/
        Intent batteryStatus = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A missing status reads as -1, which counts as not charging.
        powerConnected = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        updateFromSettings(false, AppUtils.isAlarmActive(currentTimeMillis, alarmState), false);
        if (getIntent().getBooleanExtra("AlarmManStart", false)) {
            logDebug("Lifecycle", "onCreate: AlarmManStart");
            // The flag is cleared on the intent so a later read of the same intent does not treat
            // it as an alarm start again.
            getIntent().putExtra("AlarmManStart", false);
        }
        j = 0;
        loadSunImage();
        applyBitmapAndColors();
        AppUtils.showStartupDialogs(this, this, preferences, settings, new StartupCallback(this, preferences));
        AppUtils.setVisible(sleepTimerIcon, !AppUtils.isPowerNapApp());
        AppUtils.setVisible(nightClockIcon, !AppUtils.isPowerNapApp());
        AppUtils.isPowerNapApp();
        AppUtils.setVisible(maskIcon, true);
        AppUtils.setVisible(cloudIcon, !AppUtils.isPowerNapApp());
        AppUtils.setVisible(lightBulbIcon, !AppUtils.isPowerNapApp());
        AppUtils.setVisible(countdownIcon, !AppUtils.isPowerNapApp());
        AppUtils.setVisible(workoutView, !AppUtils.isPowerNapApp());
        resizeRotatedView(0);
        AppUtils.scheduleAlarms(appContext, alarmManagement, alarmState, settings, false, false);
    }

    private void releaseResources() {
        soundController.release();
        // Releasing a wake lock that is not held throws, hence the check.
        if (wakeLock.isHeld()) {
            Log.d("wakeTag", "wake.release");
            wakeLock.release();
        }
        stopScheduler();
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        // These calls rely on the registrations made during setup.
        unregisterReceiver(screenReceiver);
        unregisterReceiver(powerConnectionReceiver);
        unregisterReceiver(timeZoneReceiver);
    }

    // Runs one step of a mode: light ramp, background sound, breathing guide or relax/sleep sound.
    private void applyBreathEvent(ModeSettings settings, int event3, int counter5, long alarmTime) {
        if (settings.lightEnabled)
            applyLightRamp(event3, counter5, settings.lightStartMinutes * 10, settings.lightStartMinutes
                , minutesUntilAlarm(settings.lightStartMinutes, settings.lightEndMinutes),
                    settings.lightStartAlpha, 0, settings.lightFinalAlpha, 0
                    , false, "", false, false, 0, 0);
        // Background sound runs only in session type 0 and while dimmed2 is false.
        if (settings.soundEnabled && breathingPhase == 0 && !dimmed2) {
            // soundStarted makes the background sound start at most once per session.
            // soundPlaying keeps a record that it did. A sound already playing is left alone
            // rather than restarted.
            if (!soundStarted && !soundFadingOut) {
                soundStarted = true;
                soundPlaying = true;
                if (!soundController.isPlaying()) {
                    soundController.startSound(appContext, settings.soundStartVolume, true, this.settings.soundFade, false, settings.soundSource.getSoundItem(appContext), 3, false);
                    logDebug("soundManager", "startSound: ");
                }
            }
            targetVolume = AppUtils.interpolate(event3, settings.soundStartMinutes * 10, minutesUntilAlarm(settings.soundStartMinutes, settings.soundEndMinutes) * 10, settings.soundStartVolume, settings.soundFinalVolume);
        }
        if (breathingPhase == 1) {
            // Seconds per breath is 60 / breaths per minute, interpolated across the breath window
            // and then turned into ms. A rate of 6 gives 10 s, which is 10000 ms.
            long breathDuration = Math.round(AppUtils.interpolate(event3, settings.breathStart * 10
                    , minutesUntilAlarm(settings.breathStart, settings.breathEnd) * 10
                            , 60f / settings.startBreathsPerMinute, 60f / settings.endBreathsPerMinute) * 1000);
            float breathVolume = AppUtils.interpolate(event3, settings.breathStart * 10
                    , minutesUntilAlarm(settings.breathStart, settings.breathEnd) * 10
                    , settings.breathVolumeStart, settings.breathVolumeEnd);
            long phaseLength;
            long percentage;
            // the circle grows while breathing in and shrinks while breathing out
            if (breatheIn) {
                // Breathing in takes (100 - breathRatio)% of a breath and breathing out takes
                // breathRatio%. For example, 6000 ms with breathRatio 60 gives 2400 ms in and 3600
                // ms out. The floor of 1 ms keeps the division below from dividing by zero when
                // the ratio is 0 or 100 or the duration is 0.
                phaseLength = Math.max(1L, (100 - breathRatio) * breathDuration / 100L);
                // Percentage is elapsed time over phase length, capped at 100. At 1200 ms into a
                // 2400 ms inhale it is 50.
                percentage = Math.min((alarmTime - breathPhaseStart) * 100L / phaseLength, 100L);
            } else {
                phaseLength = Math.max(1L, breathRatio * breathDuration / 100L);
                // Breathing out counts down from 100, so the circle shrinks over the phase.
                percentage = 100L - Math.min((alarmTime - breathPhaseStart) * 100L / phaseLength, 100L);
            }
            if (AppUtils.isDemoMode()) {
                // Demo mode drives the circle from demoProgress instead of the clock. Values 0 to
                // 49 grow it (25 gives 50%), and 50 to 100 shrink it (75 gives 50%).
                if (demoProgress < 50) {
                    percentage = demoProgress * 100 * 2 / 100;
                    breatheIn = true;
                } else {
                    percentage = (100 - demoProgress) * 100 * 2 / 100;
                    breatheIn = false;
                }
            }
            breathCircle.setPercentage((int) percentage);
            // Caps screenCounterPercentage at 100.
            screenCounterPercentage = Math.min(screenCounterPercentage, 100);
            boolean wasBreathingIn = breatheIn;
            // The phase flips once more than phaseLength ms have passed since breathPhaseStart, in
            // either direction. Demo mode never flips it, because demoProgress sets the direction.
            if ((wasBreathingIn && alarmTime - breathPhaseStart > phaseLength || !wasBreathingIn && alarmTime - breathPhaseStart > phaseLength) && !AppUtils.isDemoMode()) {
                breatheIn = !wasBreathingIn;
                breathPhaseStart = alarmTime;
                int breathSound = breatheIn ? AppUtils.getRawResourceId(appContext, "breathin") : AppUtils.getRawResourceId(appContext, "breathout");
                if (!soundFadingOut) {
                    // Fade-in applies only to the first breath sound after firstBreath was set.
                    // Clearing it here keeps later breaths at full interpolated volume.
                    soundController.playSound(breathVolume, false, this.settings.soundFade && firstBreath, false, breathSound, null, AppUtils.getRawResourceId(appContext, "breathin"), 3, false);
                    firstBreath = false;
                }
            }
        }
        if (breathingPhase == 2) {
            int sound = AppUtils.getRawResourceId(appContext, "relax");
            SoundPlayer player = SoundController.currentPlayer;
            // once the relax sound has ended, the sleep sound follows
            if (soundStarted && lastAction == AppUtils.getRawResourceId(appContext, "relax") && (player == null || !player.isPlaying()))
                sound = AppUtils.getRawResourceId(appContext, "sleep");
            else if (lastAction == AppUtils.getRawResourceId(appContext, "sleep"))
                sound = AppUtils.getRawResourceId(appContext, "sleep");
            // When the chosen sound changes, soundFadingOut is set, so the new sound is not started
            // in this call.
            if (lastAction != sound) {
                soundFadingOut = true;
                soundStarted = false;
                lastAction = sound;
            }
            float volume = targetVolume = AppUtils.interpolate(event3, settings.relaxStart * 10, minutesUntilAlarm(settings.relaxStart, settings.relaxEnd) * 10, settings.soundStartVolume, settings.soundFinalVolume);
            if (!soundStarted && !soundFadingOut) {
                soundStarted = true;
                soundStartTime = alarmTime;
                // Fade-in is used only for the relax sound, never for sleep.
                soundController.playSound(volume, lastAction == AppUtils.getRawResourceId(appContext, "sleep"), this.settings.soundFade && lastAction == AppUtils.getRawResourceId(appContext, "relax"), false, sound, null, sound, 3, false);
            }
        }
    }

    private void executeAction(Action event) {
        event.run();
        logDebug("scheduler", "event finished " + describeScheduledFuture());
    }

    public void onMorningShowFinished() {
        logDebug("", "afterMorningShowFinished: ");
        startWithSettings(new Action() {
            @Override
            public void run() {
                // An app is launched only when the option is on and a non-empty package is set.
                // Any exception from resolving or starting it ends in a toast instead of a crash.
                if (alarmSettings.launchApp && alarmSettings.launchAppPackage != null && !alarmSettings.launchAppPackage.isEmpty()) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(alarmSettings.launchAppPackage);
                        if (AppUtils.canStartActivity(appContext))
                            startActivity(intent);
                    } catch (Exception ex) {
                        AppUtils.showToast("Sorry but I could not launch your start app. Please check alarm settings.", appContext);
                        Logger.instance.log("", "Exception launching" + alarmSettings.launchAppPackage + ex.getMessage());
                    }
                }
                // The alarm settings are dropped after the launch attempt, whether it worked or
                // not.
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
        alarmState.alarmTimeMillis = roundUpToMinute(modeStartTime, settings.powerNapModeSettings.duration);
        // End time is the nap length plus the alarm's extra minutes. For example, 20 + 5 gives 25
        // minutes after the start. The max with the start minute keeps the end from falling before
        // the nap began.
        alarmState.endTime = Math.max(roundUpToMinute(modeStartTime, 0), roundUpToMinute(modeStartTime, settings.powerNapModeSettings.duration + settings.powerNapStatus.getExtraMinutes()));
        settings.powerNapStatus.active = true;
        powerNapStarted = true;
        powerNapActive = true;
        firstBreath = true;
        // Without the unlock purchase the +5 button shows a lock icon. Otherwise any icon is
        // removed.
        if (!settings.isUnlocked(settings.powerNapScreen.name, AppUtils.getPreferences(appContext)))
            AppUtils.setButtonIcon(appContext, plusFiveButton, com.gallatra.powernap.R.drawable.lock, 126, 75, displayMetrics);
        else
            AppUtils.clearButtonIcon(plusFiveButton);
        restartSession();
        updateFromSettings(true, false, false);
        showAlarmScreen(settings.powerNapModeSettings.label, false, settings.powerNapModeSettings.lightEnabled);
    }

}
