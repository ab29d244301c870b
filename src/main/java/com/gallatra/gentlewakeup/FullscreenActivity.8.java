package com.gallatra.gentlewakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.ActiveSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.NightClockSettings;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import common.AdManager;
import common.AppUtils;
import common.BaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import config.ThemeSpec;
import camera.CameraManager;
import media.SoundController;
import media.SoundPlayer;
import modes.ModeSettings;
import state.AlarmState;
import core.Action;
import core.ErrorReporter;
import core.ScreenKey;

public class FullscreenActivity extends BaseActivity {

    /**
     * These statics are shared by every instance of the activity and outlive any single one.
     */
    public static boolean softLightOn;
    public static ScreenMode currentMode = ScreenMode.IDLE;
    public static boolean flashlightOn = false;
    boolean quickSleepLaunched;
    boolean awaitingPurchase;
    int lightSteps;
    boolean settingsOpened;
    Action pendingAction;
    long lastTickTime;
    Action pendingCallback;
    boolean finishing;
    boolean imageAlphaChanged;
    long softLightStartTime;
    boolean needsFullscreen;
    long alarmTime;
    ScheduledFuture scheduledTask;
    Context appContext;
    private TextView timeText;
    int soundIndex;
    private TextView dateView;
    private TextView alarmLabelView;
    private TextView statusView;
    private TextView nextAlarmText;
    private TextView clockText2;
    private TextView countdownView;
    String currentTag;
    String actionLabel;
    ImageViewWithDrawEvent drawView;
    boolean dimmed;
    View decorView;
    View contentView;
    float targetDimAlpha;
    float lastBrightness;
    View iconTopFrame;
    float lastBrightness2;
    View iconBottomFrame;
    SimpleDateFormat timeFormat2;
    View dateLayout;
    private ImageView iconView;
    CameraManager cameraManager;
    View topBar;
    int targetBrightnessStep;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    private View rootView;
    SoundController soundController;
    SoundPlayer soundPlayer;
    AlarmConfig alarmSettings;
    float accelX;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManagement;
    int pixelCount;
    private SensorManager sensorManager;
    AppSettings settings;

    private final Handler delayHandler = new Handler();
    AdManager adManager = new AdManager();

    /**
     * Immersive sticky: a swipe shows the bars briefly, then they hide again without the app
     * clearing the flag.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    };

    final private Runnable idleRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // Does nothing if the quick light was already switched off in the meantime.
            if (quickLightOn)
                setQuickLight(false, false, false);
        }
    };

    boolean quickLightOn = false;
    boolean overlayShown = false;
    float targetImageAlpha = 1.0f;
    boolean adPending = false;
    AlarmState alarmState = new AlarmState();
    final int maxSteps;
    int breathingPhase;
    private final View.OnTouchListener touchListener;
    final String logTag;
    private final SensorEventListener sensorListener;
    boolean imageNeedsRefresh;
    long lastTouchTime;
    int[] levelValues;
    boolean forcedMode;
    int countdownValue;
    boolean configuredAdvanced;
    DateFormat dateFormat;
    int configuredRotation;
    String configuredTheme;
    String invokedFrom;
    int shapeNumber;
    final int minAlpha;
    int lastAction;
    final int maxAlpha;
    final int fadeSteps;
    final int fadeDelay;
    final int brightnessSteps;
    final int tickInterval;
    Timer fadeTimer;
    boolean iconFrameVisible;
    ClockMode clockMode;
    final int idleDelayMillis;
    boolean fullscreenApplied;
    float accelThreshold;
    int configuredThemeName;
    BroadcastReceiver broadcastReceiver;
    final int permissionRequestCode;
    boolean pendingRestart;
    boolean firstMeditation;

    enum ClockMode {OFF, PREPARING_BIG_NIGHT_CLOCK, BIG_NIGHT_CLOCK, MOON}

    public enum ScreenMode {SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP}

    /**
     * Picks the clock mode, fade target and brightness for the current screen mode. While
     * softLightOn is set, the light brightness replaces the night-clock or theme brightness.
     */
    public void refreshDisplayMode() {
        if (currentMode == ScreenMode.NIGHT_CLOCK) {
            if (iconFrameVisible) {
                clockMode = ClockMode.MOON;
                resetLayout();
                levelValues[1] = 0;
                levelValues[0] = 0;
                targetImageAlpha = 1.0f;
                if (!softLightOn)
                    targetDimAlpha = settings.nightClock.brightness;
                else
                    targetDimAlpha = settings.lightBrightness;
            } else {
                // Before the big night clock the screen goes to full brightness with a fade target
                // of 0. System bars are hidden on the UI thread.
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
            levelValues[1] = 0;
            levelValues[0] = 0;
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

    public void wakeDeviceAndScreen(final boolean showClock, final boolean isAlarm) {
        logDebug("wakeTag", "wakeupDeviceAndScreen: wakeIsHeld:" + wakeLock.isHeld());
        // The old lock is released before the field is overwritten, so it is not left held. A
        // failed release is reported and does not stop the new lock from being acquired.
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
        // Alarms get a screen-level lock: during wake-up the alarm's fullWakeLock setting picks
        // between the two screen levels, otherwise a fixed level is used. Non-alarm calls only
        // keep the CPU awake.
        if (isAlarm) {
            if (isWakingUp())
                levelAndFlags = alarmState.alarmSettings.fullWakeLock ? 268435482 : 268435466;
            else
                levelAndFlags = 268435462;
        } else
            levelAndFlags = 1;
        wakeLock = powerManager.newWakeLock(levelAndFlags, "com.gallatra.powernap:my_wakelock_tag");
        logDebug("wakeTag", "wake.acquire");
        // Acquired without a timeout, so the lock stays held until something releases it.
        wakeLock.acquire();

        // Window flags are changed on the UI thread, because this method can be called from the
        // scheduler's actions.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // From API 27 the activity methods setShowWhenLocked and setTurnScreenOn are used.
                // Older releases get the same effect through window flags only.
                if (Build.VERSION.SDK_INT >= 27) {
                    setShowWhenLocked(true);
                    getWindow().addFlags(1);
                    if (isAlarm) {
                        setTurnScreenOn(true);
                        getWindow().addFlags(128);
                    }
                } else {
                    getWindow().addFlags(524288);
                    getWindow().addFlags(4194305);
                    if (isAlarm)
                        getWindow().addFlags(2097280);
                }
                // fullscreenApplied records that fullscreen was forced here.
                if (showClock) {
                    getWindow().addFlags(1024);
                    hideSystemUi();
                    fullscreenApplied = true;
                }
            }
        });
    }

    /**
     * pendingAction is kept for later. Until setup is done, the dialog is shown instead of
     * continuing.
     */
    public void startWithSettings(final Action action) {
        pendingAction = action;
        final SharedPreferences sharedPreferences = AppUtils.getPreferences(appContext);
        if (!AppUtils.isSetupDone(this))
            reportLateAlarm(appContext, new PreferencesCallback(this, this, sharedPreferences));
        else
            runPendingActions();
    }

    public void setMaxLines(int lines) {
        clockText2.setMaxLines(lines);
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

        // The torch call is made on the UI thread, whatever thread called this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraManager.setTorch(context, cameraId, flash);
            }
        });
    }

    /**
     * The lock is checked only when candidate is the current mode. Returning true means the
     * purchase screen was opened and the caller should not continue.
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

    public void updateClockVisibility() {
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
     * The height runs from 70% of getMinScreenSize() at l = 0 to the full content height at l = 1.
     * With a min size of 1080 the floor is 756; with a content height of 1920 and l = 0.5 the
     * result is 756 + 1164 * 0.5 = 1338.
     */
    public int heightForProgress(float l) {
        int minSize = getMinScreenSize() * 7 / 10;
        return Math.round(minSize + (contentView.getHeight() - minSize) * l);
    }

    /**
     * The width starts from the full getMinScreenSize(), not 70% of it. With a min size of 1080, a
     * content width of 1920 and a proportion of 0.25 the result is 1080 + 840 * 0.25 = 1290.
     */
    public int widthForProgress(float proportion) {
        int minSize = getMinScreenSize();
        return Math.round(minSize + (contentView.getWidth() - minSize) * proportion);
    }

    void setQuickLight(boolean turnOn, boolean dimScreen, boolean alwaysOn) {
        logDebug("", "setQuickLight " + turnOn);
        quickLightOn = turnOn;

        if (dimScreen) {
            if (turnOn) {
                wakeDeviceAndScreen(true, true);
            } else
                clearWakeFlags(false);
        }

        if (quickLightOn && alwaysOn) {
            // Only a light turned on with alwaysOn switches itself off, after 20 seconds, through
            // idleRunnable.
            delayHandler.postDelayed(idleRunnable, 20000L);
        }
    }

    public ActiveSettings getActiveSettings() {
        // Once the fade has completed, the night clock's display settings replace the normal ones.
        if (isFadeComplete())
            return settings.nightClock.displaySettings;
        return settings.displaySettings;
    }

    /**
     * Returns null outside sleep timer and power nap; callers must handle that.
     */
    public ModeSettings getTimerPreset() {
        if (currentMode == ScreenMode.SLEEP_TIMER)
            return settings.sleepTimerSettings;
        if (currentMode == ScreenMode.POWER_NAP)
            return settings.powerNapModeSettings;
        return null;
    }

    /**
     * Returns null outside sleep timer and power nap; callers must handle that.
     */
    public ScreenKey getActiveAlarm() {
        if (currentMode == ScreenMode.SLEEP_TIMER)
            return settings.sleepTimerScreen;
        if (currentMode == ScreenMode.POWER_NAP)
            return settings.powerNapScreen;
        return null;
    }

    public void initializeStartup() {
        SharedPreferences sharedPreferences = AppUtils.getPreferences(appContext);
        needsFullscreen = false;
        // Ads are enabled unless the no-ads feature is unlocked; pendingCallback is handed to the
        // ad manager.
        adManager.setup(!settings.isUnlocked(settings.noAdsFeature.name, sharedPreferences), pendingCallback);
    }

    /**
     * All result handling runs inside pauseScheduler, so it does not interleave with the
     * scheduler's work. Every path ends by reapplying preferences and refreshing the layout.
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
                    if (resultCode == RESULT_OK && isPowerNapOrSleepTimer() && breathingPhase != 1) {
                        // The settings object is replaced by the copy returned in the intent. This
                        // happens only in power nap or sleep timer mode, and not while
                        // breathingPhase is 1.
                        settings = (AppSettings) data.getSerializableExtra("appSettings");
                        resumeAfterSetup();
                    } else if (resultCode != RESULT_OK) {
                        isPowerNapOrSleepTimer();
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
                    // The follow-on mode starts only when no alarm can trigger now and no mode is
                    // active. Request 0 continues even without RESULT_OK; the others need it.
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

    public void onBackward(View view) {
        long now = System.currentTimeMillis();
        // Moves the alarm back by at most 5 minutes. The +1 counts the partial minute that
        // toMinutes drops. An alarm 3 min 40 s away gives 3 + 1 = 4, so the step is -4. An alarm
        // 20 minutes away gives -5.
        adjustAlarmOffset((int) -Math.min(5L, TimeUnit.MILLISECONDS.toMinutes(alarmState.alarmTimeMillis - now) + 1L));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The sun image is reloaded and reapplied because the screen size and orientation can
        // change with the configuration.
        loadSunImage();
        applyBitmapAndColors();
    }

    public void onCountdowns(View view) {
        if (isAnyModeActive())
            return;
        runWhenSettingsReady(new Action() {
            @Override
            public void run() {
                AppUtils.showTip(appContext, "CountdownTip", appContext.getString(com.gallatra.powernap.R.string.countdowns), appContext.getString(com.gallatra.powernap.R.string.countdown_tips) + "\n\n" + appContext.getString(com.gallatra.powernap.R.string.configure_countdowns), new Action() {
                    @Override
                    public void run() {
                        analytics.logEvent("my_countdowns", null);
                        logDebug("", "onCountdowns");
                        showWeather(false, AppUtils.getWeatherOption(settings));
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Action scheduleCallback = new Action() {
            @Override
            public void run() {
                restoreState(savedInstanceState);
            }
        };

        // Saved state is restored inside pauseScheduler, so it does not overlap the scheduler's
        // work.
        pauseScheduler(scheduleCallback);
    }

    @Override
    protected void onDestroy() {
        logDebug("Lifecycle", "OnDestroy");

        Action releaseCallback = new Action() {
            @Override
            public void run() {
                releaseResources();
            }
        };
        // Resources are released under runLocked before super.onDestroy.
        runLocked(releaseCallback);

        super.onDestroy();
    }

    public void onFlashLight(final View view) {
        // While a download is needed, the button opens the store link instead of toggling the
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
                        // alarmTime doubles as the time the torch went on, and 0 means not
                        // tracked. The long-use event is logged only after more than 15 seconds,
                        // e.g. 16 s on logs it and 15 s does not.
                        if (alarmTime > 0) {
                            long stillOn = System.currentTimeMillis() - alarmTime;
                            if (TimeUnit.MILLISECONDS.toSeconds(stillOn) > 15)
                                analytics.logEvent("my_flashlight_over", null);
                        }
                        alarmTime = 0;
                        stopFlashlight();
                    } else {
                        alarmTime = System.currentTimeMillis();
                        analytics.logEvent("my_flash_light", null);
                        startFlashlight();
                    }
                }
            });
        }
    }

    public void onInfoFrame(View view) {
        // Test mode forces full brightness and text alpha on the night clock and theme, and turns
        // off auto-dim. The live settings object is changed in place.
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
                // The meditation event is logged only on the first use.
                if (firstMeditation) {
                    firstMeditation = false;
                    analytics.logEvent("my_meditation", null);
                }

                // breathingPhase toggles between 0 and 2; any other value is left as it is.
                // Leaving phase 2 sets adPending and clears overlayShown.
                if (breathingPhase == 0) {
                    breathingPhase = 2;
                    lastAction = 0;
                    new Bundle();
                } else if (breathingPhase == 2) {
                    breathingPhase = 0;
                    adPending = true;
                    overlayShown = false;
                }

                updateFromSettings(false, false, false);
            }
        });
    }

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

    @Override
    protected void onPause() {
        logDebug("Lifecycle", "onPause: hasWindowFocus " + hasWindowFocus());

        // sensorManager may never have been set. Unregistering stops sensor callbacks while the
        // activity is paused.
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
        super.onPause();
    }
}
