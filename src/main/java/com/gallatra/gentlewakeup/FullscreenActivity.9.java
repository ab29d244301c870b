package com.gallatra.gentlewakeup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.PowerNapChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SleepTimerChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import common.AdManager;
import common.AppUtils;
import common.BaseActivity;
import common.LateAlarmCallback;
import core.Action;
import weather.WeatherInfo;
import state.AlarmState;
import media.BrightnessController;
import media.SoundController;
import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;

import java.text.DateFormat;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Main screen of the app.
 * It lets the user choose the actions: sleep timer, power nap, quick sleep, meditation, workout and weather
 */
public class FullscreenActivity extends BaseActivity {

    public enum ScreenMode {SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP} ;
    /**
     * Static, so every instance in the process shares this value and it outlives a recreated
     * activity.
     */
    public static ScreenMode currentMode = ScreenMode.IDLE; /* currently active mode */

    public FirebaseAnalytics analytics; // firebase analytics

    private boolean uiVisible;

    private final Handler delayHandler = new Handler();
    private final Handler backgroundHandler = new Handler();
    private final Handler uiHandler = new Handler();
    DateFormat dateFormat;
    Context appContext;
    String actionLabel;

    boolean keepScheduled;
    boolean needsFullscreen;
    // hides the icon frame and refreshes the clock display
    private final Runnable hideIconFrameRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            iconFrameVisible = false;
            // The clock visibility update is posted to the UI thread.
            runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      updateClockVisibility();
                  }
              }
            );
        }
    };
    boolean finishing;

    String currentTag;
    // for late alarm report
    boolean alarmWasLate;

    AlarmManagement alarmManagement;
    AlarmConfig alarmSettings;
    final String logTag;
    View decorView;
    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };
    AlarmState alarmState = new AlarmState();

    float dimAlpha;
    int brightnessStep2 = 0;
    int lightSteps;
    long lastTickTime;
    final int MODE_AUTO;
    boolean quickSleepLaunched; // set when the user starts QuickSleepSetup activity
    boolean brightnessControlled, restoreBrightness;
    AppSettings settings; // global settings

    BrightnessController brightnessController;
    SoundController soundController;
    int breathingPhase;

    boolean sensorReady;
    boolean adPending = false;
    AdManager adManager = new AdManager();
    String remainingTimeText;
    boolean quickLightOn = false;
    boolean quickSleepActive = false;
    int countdownValue;
    long modeStartTime;
    boolean alarmCancelled;
    Timer fadeTimer;
    View contentView, iconFrame;
    boolean fullscreenApplied;
    boolean iconFrameVisible;
    int systemUiFlags; /* This is the short hand to system visibility flags. */
    private SensorManager sensorManager;
    private final SensorEventListener sensorListener;
    boolean dimmed;
    final int windowFlags;
    final int hideDelayMillis;
    final int tickInterval;
    final int fadeSteps;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    ScheduledFuture scheduledTask;
    Action pendingAction;
    boolean isStarted;
    boolean firstPlusFive;
    boolean resumePending;
    int[] levelValues;
    boolean[] levelRising;

    public void onPlusFiveMinutes(View v) {
        // Only reacts while a sleep mode is running. Other buttons here return early when any mode
        // is active.
        if (!isPowerNapOrSleepTimer()) return;

        pauseScheduler(new Action() {
            @Override
            public void run() {
                // The analytics event is logged only for the first press while firstPlusFive is
                // set.
                if (firstPlusFive) {
                    firstPlusFive = false;
                    analytics.logEvent("my_plus_five", null);
                }
                if (currentMode == ScreenMode.POWER_NAP) {
                    // If power nap is not unlocked, the premium screen opens with request code 901
                    // and awaitingPurchase is set. No minutes are added in that case.
                    if (!settings.isUnlocked(settings.powerNapScreen.name, AppUtils.getPreferences(appContext))) {
                        awaitingPurchase = true;
                        AppState state = new AppState();
                        state.screenKey = (state.settings = settings).powerNapScreen;
                        BaseSettingsFragment.startSettings((Activity) FullscreenActivity.this, state, 901, PremiumPreferenceActivity.class);
                        return;
                    }
                }
                // Time is added only when neither the sleep timer nor the power nap is restricted.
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

    @Override
    protected void onResume() {
        logDebug("Lifecycle", "onResume: wake.isHeld:" + wakeLock.isHeld());
        // The accelerometer listener is registered on resume only when a sensor manager exists.
        // wakeLock must be non-null here.
        if (sensorManager != null)
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        super.onResume();
    }


    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        logDebug("Lifecycle", "onSaveInstanceState");
        // These keys must match the ones read when the state is restored.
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
                // The search starts skipMinutes back from now, e.g. 07:00 with skipMinutes 10
                // gives 06:50.
                long skipFrom = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(settings.skipMinutes);
                if (alarmState.alarmSettings != null) {

                    int index1 = alarmManagement.findAlarmIndex(skipFrom, false, -1, 0);
                    AlarmConfig alarm1 = alarmManagement.alarms.get(index1);
                    // The start is the alarm time minus its lead, e.g. a 15-minute lead moves it
                    // 900000 ms earlier.
                    long alarmTime1 = alarm1.nextOccurrence(skipFrom, settings.skipMinutes) - alarm1.getFadeMinutes() * 60000;
                    // step past the alarms that fall into the same minute as the first one
                    long alarmTime2;
                    int index2;
                    // Steps alarmTime2 forward while it stays in alarmTime1's minute. It ends on
                    // the first start in another minute, or stays put when no further alarm is
                    // found.
                    for (alarmTime2 = alarmTime1; AppUtils.isSameMinute(alarmTime1, alarmTime2);
                            alarmTime2 = alarmManagement.alarms.get(index2).nextOccurrence(alarmTime2, 0)
                                    - alarmManagement.alarms.get(index2).getFadeMinutes() * 60000) {
                        index2 = alarmManagement.findAlarmIndex(alarmTime2, false, -1, 0);
                        if (index2 < 0)
                            break;
                    }

                    // lastSkipTime never stays older than skipFrom.
                    if (settings.lastSkipTime < skipFrom) // in case the time is back and there is a new cycle
                        settings.lastSkipTime = skipFrom;
                    int index3 = alarmManagement.findAlarmIndex(settings.lastSkipTime, false, -1, 0);
                    AlarmConfig alarm3 = alarmManagement.alarms.get(index3);

                    long alarmTime3 = alarm3.nextOccurrence(settings.lastSkipTime, settings.skipMinutes) - alarm3.getFadeMinutes() * 60000;
                    int index4 = alarmManagement.findAlarmIndex(alarmTime3, false, -1, 0);
                    // If no alarm follows alarmTime3, lastSkipTime keeps its current value.
                    if (index4 >= 0) {
                        long alarmTime4 = alarmManagement.alarms.get(index4).nextOccurrence(alarmTime3, 0)
                                - alarmManagement.alarms.get(index4).getFadeMinutes() * 60000;
                        // lastSkipTime is cleared to 0 when the next start matches neither the
                        // first nor the second candidate minute; otherwise it is set to
                        // alarmTime3.
                        if ((!AppUtils.isSameMinute(alarmTime4, alarmTime1)) && (!AppUtils.isSameMinute(alarmTime4, alarmTime2))) {
                            settings.lastSkipTime = 0L; // if not, we reset the skip time
                        } else
                            settings.lastSkipTime = alarmTime3;
                    }

                    // Main and extra settings go through one editor. apply() writes them
                    // asynchronously.
                    SharedPreferences.Editor editor = AppUtils.getPreferences(appContext).edit();
                    settings.save(editor);
                    settings.save(editor);
                    editor.apply();
                    updateFromSettings(true, false, false);
                }
                // The idle timer restarts whether or not an alarm is active.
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
                // Toggles the sleep timer: it starts when it is not the current mode and stops
                // otherwise. Starting goes through request code 5 and the sleep timer feature key.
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
                    // The flag is cleared on the intent so a later onStart with the same intent
                    // does not see it again.
                    getIntent().putExtra("AlarmManStart", false);
                }
                // Alarms are rescheduled on every start.
                AppUtils.scheduleAlarms(appContext, alarmManagement, alarmState, settings, false, false);
                long currentTimeMillis = System.currentTimeMillis();
                // With the display off, the content starts fully transparent.
                if (!AppUtils.isScreenOn(powerManager)) {
                    logDebug("onStart", "display is off, starting with zero alpha");
                    setDimAlpha(0.0F);
                }
                // Leaving this block with break checkModes skips resetScreen. That happens when a
                // wakeup is due and there is no active alarm or its light is enabled.
                checkModes:
                {
                    if (isWakingUp()) {
                        // This early return ends the action, so night clock handling, brightness
                        // restore and isStarted = true do not run.
                        if ((alarmState == null || alarmState.alarmSettings == null) && AppUtils.shouldReportErrors()) {
                            AppUtils.reportException(appContext, new Exception(""), "Crash OnResume", true);
                            AppUtils.showToast("App is not working properly any more. Please swipe away and restart it.",
                                    appContext);
                            return;
                        }
                        if (!alarmState.alarmSettings.lightEnabled) {
                            resetScreen();
                        }
                        // A snooze turns quick light on unless it is already on. Other wakeups
                        // wake the screen, with light following the alarm's setting.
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
                // Brightness is restored once and the flag cleared, so a later start does not
                // restore it again.
                if (brightnessControlled) {
                    brightnessController.restore();
                    brightnessControlled = false;
                }
                // isStarted becomes true only after the whole action ran; onStop clears it.
                isStarted = true;
            }
        });
        // These two calls sit outside the action given to pauseScheduler.
        applyPreferences(AppUtils.getPreferences(appContext));
        adManager.start();
    }

    @Override
    protected void onStop() {
        logDebug("Lifecycle", "onStop: wake.isHeld:" + wakeLock.isHeld());
        isStarted = false;
        // The pending hide is removed so it cannot fire while the activity is stopped.
        uiHandler.removeCallbacks(hideIconFrameRunnable);
        adManager.stop();
        super.onStop();
    }

    View iconBottomFrame;
    // Clock field

    View bottomFrame;


    private TextView alarmText;


    private TextView clockText2;

    private ImageView backwardButton;



    private ImageView lightBulbIcon;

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
        alarmCancelled = hasFocus;
        if (hasFocus) {
            // System UI flags are reapplied on regaining focus only while fullscreenApplied is set.
            if (fullscreenApplied)
                decorView.setSystemUiVisibility(systemUiFlags);
            if (needsFullscreen) initializeStartup();
        }

        super.onWindowFocusChanged(hasFocus);
    }






    /** called on Workout button */
    public void onWorkout(View v) {
        if (isAnyModeActive()) return;
        // Unlike the other buttons, this does not go through pauseScheduler.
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
            // clothIndex is added only when clothes symbols are shown.
            if (settings.weather.showClothesSymbols) {
                bundle.putInt("clothIndex", info.clothIndex);
            }
            analytics.logEvent("my_weather4", bundle);
        }
        int requestCode;
        // Request code 4 is used from the button and 2 from a wakeup.
        if (!fromWakeup) {
            requestCode = 4;
        } else {
            requestCode = 2;
        }
        if (AppUtils.startInfoActivity(this, requestCode, settings, info)) {
            awaitingPurchase = true;
        } else {
            // When no activity was started, the result handler runs directly with -1
            // (Activity.RESULT_OK) and null data, so the same follow-up happens.
            onActivityResult(requestCode, -1, null);
        }
    }

    /** Reports a late alarm once and tells the callback whether a dialog was shown */
    public void reportLateAlarm(Context context, LateAlarmCallback callback) {
        // The report is shown once: alarmWasLate is cleared after the dialog is shown. Either
        // button passes true to the callback; when nothing was late, false is passed at once.
        if (alarmWasLate) {
            SharedPreferences preferences = AppUtils.getPreferences(context);
            Bundle bundle = new Bundle();
            // Inside this branch this value is always "true"; every value is sent as a string.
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
            bundle.putString("Version", AppUtils.getVersionName(context) + " (" + AppUtils.getVersionCode(context) + ")");
            analytics.logEvent("my_late", bundle);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(com.gallatra.powernap.R.string.alarm_late_text);
            builder.setPositiveButton(com.gallatra.powernap.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(true);
                }
            });
            builder.setNeutralButton(com.gallatra.powernap.R.string.website,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.openUrl(context, "http://support.example/app-support/?Display_FAQ=395");
                    callback.onResult(true);
                }
            });
            builder.create().show();
            alarmWasLate = false;
        } else {
            callback.onResult(false);
        }
    }

    /** Starts the follow-up action of the current timer preset */
    public void resumeAfterSetup() {
        breathingPhase = 0;
        quickSleepLaunched = false;
        // autoQuickSleep takes precedence over autoMeditation; with neither set, nothing starts.
        // The phase and launch flag are reset first.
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
                // Toggles the power nap: it starts through request code 6 and the power nap key,
                // and stops otherwise.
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
        // With breathingPhase at 1, this call ends quick sleep. It resets the phase, marks an ad
        // as pending, and puts the preset label back on the UI thread.
        if (breathingPhase == 1) {
            breathingPhase = 0;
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
            // Set before launching; resumeAfterSetup clears it.
            quickSleepLaunched = true;
            adPending = true;
            startActivityForResult(intent, 3);
        } else {
            startQuickSleep();
        }
    }

    private TextView statusView;
}
