package com.gallatra.gentlewakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.powernap.R;

import common.AdManager;
import common.AppUtils;
import common.BaseActivity;
import common.SettingsStore;
import core.Action;
import core.Logger;
import state.AlarmState;
import media.BrightnessController;
import media.SoundController;
import config.AppSettings;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends BaseActivity {

    /**
     * This is static, so the mode is shared by all instances of the activity and persists beyond
     * any single one.
     */
    public static ScreenMode currentMode = ScreenMode.IDLE;
    static boolean flashlightOn = false;
    long lastTickTime;
    Bitmap backgroundBitmap;
    int textColor;
    private SeekBar alarmSlider;
    boolean imageLoaded;
    long nightClockStartTime;
    Action pendingCallback;
    boolean breatheIn;
    boolean blinkSuppressed;
    boolean needsFullscreen;
    ScheduledFuture scheduledTask;
    int snoozeCount;
    Context appContext;
    private TextView timeText;
    int dateFormatFlags;
    private TextView dateView;
    private TextView nextAlarmText;
    String clockText;
    private TextView statusView;
    String dateText;
    private TextView alarmLabelView;
    String alarmTimeText;
    private TextView clockText2;
    String label;
    private TextView countdownView;
    String infoText;
    private TextView alarmText;
    String actionLabel;
    String remainingTimeText;
    private ImageView workoutView;
    boolean dimAlphaChanged;
    ImageViewWithDrawEvent drawView;
    boolean imageAlphaChanged;
    View decorView;
    boolean overlayAlphaChanged;
    float dimAlpha;
    View iconTopFrame;
    float backgroundAlpha;
    View frameView;
    SimpleDateFormat timeFormat2;
    View overlayView;
    private ImageView alarmIcon;
    View notifyFrame2;
    View centerView;
    int brightnessStep;
    private ImageView blinkImageView;
    long lastOrientationCheck;
    int brightnessStep2;
    long modeStartTime;
    long lastBlinkTime;
    PowerManager powerManager;
    private ImageView iconView;
    PowerManager.WakeLock wakeLock;
    private View contentView;
    float overlayAlpha;
    float lastBrightness;
    SettingsStore sunPhase;
    BrightnessController brightnessController;
    SoundController soundController;
    boolean blinkVisible;
    AlarmConfig alarmSettings;
    boolean nightMode;
    AlarmManagement alarmManagement;
    AppSettings settings;
    float accelY;
    boolean lowBatteryAlarmActive;
    /**
     * Each Handler binds to the looper of the thread that creates the activity, so posted
     * runnables run on that thread.
     */
    private final Handler uiHandler = new Handler();
    private final Handler backgroundHandler = new Handler();
    private final Handler delayHandler = new Handler();
    AdManager adManager = new AdManager();
    // hides the controls again and refreshes the clock visibility
    private final Runnable hideIconFrameRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            iconFrameVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateClockVisibility();
                }
            });
        }
    };
    boolean quickLightOn = false;
    int lockRetry = 30;
    int stepCounter = 0;
    boolean adPending = false;
    AlarmState alarmState = new AlarmState();
    final int flagEnabled;
    final int sizeFlag;
    int breathingPhase;
    private final SensorEventListener sensorListener;
    ScheduledExecutorService scheduler;
    boolean lightRampApplied;
    boolean imageNeedsRefresh;
    int[] levelValues;
    boolean[] levelRising;
    long lastSensorTime;
    boolean medAvailable;
    int countdownValue;
    boolean batteryLow;
    int soundIndex;
    String pendingMessage;
    Semaphore schedulerLock;
    final int alarmRequestCode;
    long modeStartTime;
    final int actionTap;
    final int actionDoubleTap;
    final int actionSwipe;
    final int actionLongPress;
    final int actionShake;
    Timer fadeTimer;
    boolean iconFrameVisible;
    boolean alarmFired;
    final int MODE_OFF;
    final int MODE_AUTO;
    boolean displayUpdatesInProgress;
    long lastHeartbeat;
    float lastAngle;
    boolean alarmCancelled;
    BroadcastReceiver broadcastReceiver;
    boolean alarmStartReqPending;

    public enum ScreenMode {
        SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP}

    /**
     * size is a progress value, converted to pixels for each dimension before the view is
     * repositioned.
     */
    public void resizeRotatedView(float size) {
        ViewGroup.LayoutParams layoutParams = centerView.getLayoutParams();
        layoutParams.width = widthForProgress(size);
        layoutParams.height = heightForProgress(size);
        centerView.setLayoutParams(layoutParams);
        applyViewPosition(true, true);
    }

    /**
     * The pending hide is cancelled first, so at most one is queued. A new one is posted for 5 s
     * only when no mode is active, the icon frame is shown and auto-hide is enabled.
     */
    public void restartIdleTimer() {
        cancelHideIconFrame();
        if (!isAnyModeActive() && iconFrameVisible && settings.autoHideButtons) {
            uiHandler.postDelayed(hideIconFrameRunnable, 5000L);
        }
    }

    public void applyBitmapAndColors() {
        drawView.setImageBitmap(backgroundBitmap);
        statusView.setTextColor(textColor);
        alarmText.setTextColor(textColor);
    }

    /**
     * The same request code, 32002, is passed to setAlarm and saved under "snoozeAlarm", so
     * the two values must stay equal.
     */
    void scheduleSnooze() {
        long now = System.currentTimeMillis();
        long triggerTime = computeSnoozeEnd();
        alarmManagement.setAlarm(appContext, 32002, triggerTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // triggerTime is epoch milliseconds, and the pattern also prints the millisecond part.
        logDebug("snooze", "schedule: " + triggerTime + " " + simpleDateFormat.format(triggerTime));
        SharedPreferences sharedPref = AppUtils.getPreferences(appContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("snoozeAlarm", 32002);
        editor.apply();
    }

    /**
     * Texts are built on the calling thread and pushed to the views in one UI-thread post. Every
     * text field is reset to empty first, so a display whose condition is false this tick is
     * cleared rather than left stale.
     */
    void refreshTimeDisplays() {
        final long now = System.currentTimeMillis();
        clockText = "";
        dateText = "";
        alarmTimeText = "";
        label = "";
        infoText = "";
        actionLabel = "";
        remainingTimeText = "";
        if (shouldShowInfo()) {
            clockText = timeFormat2.format(now);
        }
        Date currentDate = new Date(now);
        if (shouldShowSnoozeUi()) {
            dateText = DateUtils.formatDateTime(appContext, now, dateFormatFlags);
        }
        if (isAlarmFlagged()) {
            long alarmTime = alarmState.alarmTimeMillis;
            // While isSnoozeExpired holds, the computed snooze end replaces the stored alarm time
            // in this text. In the same state the label below is cleared.
            if (isSnoozeExpired(now)) {
                alarmTime = computeSnoozeEnd();
            }
            alarmTimeText = alarmTimeText + AppUtils.formatAlarmTime(appContext, alarmTime, settings);
        }
        if (isSpecialModeActive()) {
            label = AppUtils.getAlarmLabel(appContext, alarmState.alarmSettings);
            if (isSnoozeExpired(now)) {
                label = "";
            }
        }
        if (shouldKeepScreenOn(now)) {
            long fadeStart = settings.lastSkipTime;
            // If the auto light time is already at or before now, getFadeStartMillis() is shown
            // instead.
            if (fadeStart <= now) {
                fadeStart = getFadeStartMillis();
            }
            infoText = AppUtils.formatAlarmTime(appContext, fadeStart, settings);
        }
        if (isCountdownVisible()) {
            long remaining = alarmState.alarmTimeMillis - now;
            actionLabel = formatRemainingTime(remaining);
        }
        if (isPowerNapActive()) {
            long remaining = alarmState.endTime - now;
            // After the end time, remaining goes negative. The text is then left empty instead of
            // showing a negative duration.
            if (remaining >= 0) {
                remainingTimeText = formatRemainingTime(remaining);
            }
        }
        // The image is loaded on the calling thread and applied on the UI thread below. The flag
        // is not cleared in this method, so the load repeats while the flag stays set.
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
                AppUtils.setText(countdownView, actionLabel);
                AppUtils.setText(alarmText, remainingTimeText);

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
                    // size. The offsets in levelValues are then zeroed, so the move-around starts
                    // again from the center position.
                    if (widthForProgress(settings.clockDisplay.size) != centerView.getWidth() || heightForProgress(settings.clockDisplay.size) != centerView.getHeight()) {

                        if (settings.clockDisplay.twoLines) {
                            setMaxLines(2);
                        } else {
                            setMaxLines(1);
                        }
                        resizeRotatedView(settings.clockDisplay.size);
                        levelValues[0] = 0;
                        levelValues[1] = 0;
                    }
                    // The clock moves at most once a second. The first axis always steps, and the
                    // second axis steps only when the first axis's flag in levelRising changed
                    // during that step. Landscape starts with X and portrait starts with Y.
                    if (settings.clockDisplay.moveAround && (now - lastOrientationCheck) > 1000) {
                        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            boolean fillWidth = levelRising[0];
                            stepLevel(getCenterX(), 1, 0);
                            if (levelRising[0] != fillWidth) {
                                stepLevel(getCenterY(), 1, 1);
                            }
                        } else {
                            boolean fillWidth = levelRising[1];
                            stepLevel(getCenterY(), 1, 1);
                            if (fillWidth != levelRising[1]) {
                                stepLevel(getCenterX(), 1, 0);
                            }
                        }

                        centerView.setX(getCenterX() + levelValues[0]);
                        centerView.setY(getCenterY() + levelValues[1]);

                        lastOrientationCheck = now;
                    }
                }
                if (isNightClockNow()) {
                    // The blink image toggles at most once every 990 ms while in night clock, and
                    // not while blinkSuppressed is set.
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

                AppUtils.setText(clockText2, infoText);

                // Status text is chosen by priority. Snooze and wakeup texts come first, then the
                // breathing prompt, the app name, and then titles shown only at the start of a
                // mode. Anything else clears the status.
                if (currentMode == ScreenMode.SNOOZE) {
                    String statusText = "";
                    if (alarmState != null && alarmState.alarmSettings != null) {

                        if (alarmState.alarmSettings.snoozeText != null && !alarmState.alarmSettings.snoozeText.isEmpty()) {
                            statusText = alarmState.alarmSettings.snoozeText;
                        }
                        AppUtils.setText(statusView, statusText);
                    } else {
                        // With no alarm settings, the status view keeps its previous text. The
                        // problem is only logged, and reported when error reporting is on.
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

                } else if (isPowerNapOrSleepTimer() && breathingPhase == 1) {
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
                // the auto light time has just been passed since the last refresh
                if (now > settings.lastSkipTime &&
                        lastSensorTime <= settings.lastSkipTime) {
                    updateControls(now);
                }

                // This is stored after the check above, so crossing lastSkipTime triggers
                // updateControls only once and not on every later refresh.
                lastSensorTime = now;
            }
        });

    }

    /**
     * This builds a debug string. isDone is queried only when a task exists, which avoids a null
     * dereference.
     */
    String describeScheduledFuture() {
        String s = " scheduledFuture: " + (scheduledTask != null);
        if (scheduledTask != null) {
            s += " scheduledFuture.isDone " + scheduledTask.isDone();
        }
        return s;
    }

    public void onSwipeAction() {
        if (currentMode == ScreenMode.WAKEUP && shouldTransitToSnooze()) {
            // A snoozeMode of "fullOnly" passes false and any other value passes true. snoozeMode
            // must not be null here.
            transitToSnooze(!alarmState.alarmSettings.snoozeMode.equals("fullOnly"));
        } else if (currentMode == ScreenMode.SNOOZE && !alarmState.alarmSettings.snoozeMode.equals("softOnly")) {
            setQuickLight(!quickLightOn, true, false);

            // quickLightOn is read after the toggle, so adPending is set only when this swipe
            // turned the quick light off while sound is still active.
            if (alarmState.alarmSettings.soundOnQuickLight && !quickLightOn && soundController.isPlaying()) {
                adPending = true;
            }

        }
    }

    /**
     * message must not be null, because isEmpty is called on it. An empty message clears the
     * status view.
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

                // The slider is shown if either the gesture or the screen control list contains
                // "slider_on_screen".
                AppUtils.setVisible(alarmSlider, settings.alarmOffBy.contains("slider_on_screen")
                        || settings.snoozeBy.contains("slider_on_screen"));
                updateClockVisibility();
                Logger.instance.log("", "setting seekBar and notifyFrame2 to visible" + " nf2:" +
                        (notifyFrame2.getVisibility() == View.VISIBLE) + " sb:" + (alarmSlider.getVisibility() == View.VISIBLE) + " if:" + (iconTopFrame.getVisibility() == View.VISIBLE) +
                        " adManager initialized: " + adManager.initialized);
                // Ads are toggled only after adManager has initialized, and they are shown only
                // while the app is not unlocked.
                if (adManager.initialized) {
                    adManager.setAdsVisible(!settings.isUnlocked(settings.noAdsFeature.name, AppUtils.getPreferences(appContext)));
                }
            }
        });
    }

    /**
     * countdownValue is raised only after the semaphore is acquired, so it counts actions running
     * under schedulerLock rather than callers still waiting. The finally block releases the
     * permit even when the action throws.
     */
    void runLocked(Action action) {
        try {
            schedulerLock.acquireUninterruptibly();
            countdownValue++;
            action.run();
        } finally {
            schedulerLock.release();
            countdownValue--;
        }
    }

    public void deactivateAlarmBySlider() {
        logDebug("", "alarm deactivation using slider");

        logDebug("", "calling pauseThread");
        // All deactivation work runs inside the pauseScheduler callback, so it happens only once
        // the scheduler reports it is paused.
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
                    // When stopWakeup reports an overlapping alarm, both the tip and runAlarmStart
                    // are skipped.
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
     * The action is always stored in pendingCallback. It runs at once only when settings report
     * unlocked. Otherwise startup is initialized if alarmCancelled is set, or needsFullscreen is
     * set, and the action stays pending. A null action is stored and nothing runs.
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
}
