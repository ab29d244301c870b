package com.gallatra.gentlewakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.AppUtils;
import common.BaseActivity;
import common.SettingsStore;
import common.SetupCallback;

import core.Action;
import core.Logger;
import core.ScreenKey;
import state.AlarmState;
import media.BrightnessController;
import media.SoundController;
import camera.CameraManager;
import config.AppSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends BaseActivity {

    public static ScreenMode currentMode = ScreenMode.IDLE;

    public enum ScreenMode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    }

    public static boolean softLightOn = false;
    public static boolean flashlightOn = false;

    boolean resumedOnce;
    boolean activityStarted;
    boolean reloadSettingsOnReturn;
    int touchCount;
    boolean reloadAlarmsOnReturn;
    private SeekBar alarmSlider;
    Action pendingAction;
    long breathPhaseStart;
    long nightClockStartTime;
    Action queuedAction;
    boolean quickSleepFinished;
    long softLightStartTime;
    boolean settingsOpened;
    ScheduledFuture scheduledTask;
    int snoozeStartedMinutes;
    int lastOrientation;
    Context appContext;
    private TextView timeText;
    int dateFormatFlags;
    private TextView dateView;
    private TextView alarmLabelView;
    private TextView statusView;
    private TextView nextAlarmText;
    private TextView clockText2;
    private TextView countdownView;
    private TextView alarmText;
    private ImageView lightBulbIcon;
    private ImageView alarmIcon;
    ImageViewWithDrawEvent drawView;
    private ImageView flashLightIcon;
    View decorView;
    private ImageView alarmImage;
    View controlsFrame;
    private ImageView cloudIcon;
    float targetDimAlpha;
    float touchStartX;
    View iconTopFrame;
    float snoozeLight;
    View iconBottomFrame;
    SimpleDateFormat timeFormat2;
    View overlayFrame;
    private ImageView menuIcon;
    CameraManager cameraManager;
    private ImageView countdownIcon;
    View centerView;
    private ImageView nightClockIcon;
    private ImageView sleepTimerIcon;
    private ImageView maskIcon;
    private ImageView blinkImageView;
    long nightClockTickMillis;
    int snoozeCount;
    private ImageView meditationIcon;
    long nightClockRefreshMillis;
    private ImageView quickSleepIcon;
    private ImageView workoutView;
    PowerManager.WakeLock wakeLock;
    private View nextLayout;
    private View remainingAndSkippedLayout;
    private View dateLayout;
    BrightnessController brightnessController;
    SettingsStore sunPhase;
    private View startMinutesLayout;
    SoundController soundController;
    private View exteriorWindow;
    private Button plusFiveButton;
    private BreathCircle breathCircle;
    boolean batteryLow;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManagement;
    long infoStartMillis;
    AppSettings settings;
    boolean appInForeground;
    private final Handler handler = new Handler();
    boolean overlayShown = false;
    boolean hintShown = false;
    boolean noticeShown = false;
    boolean resumeNightClock = false;
    boolean promptShown = false;
    float targetImageAlpha = 1.0F;
    boolean adPending = false;
    AlarmState alarmState = new AlarmState();
    final int settingsRequestCode;
    int breathingPhase;
    private final View.OnTouchListener touchListener;
    private final SensorEventListener sensorListener;
    boolean imageNeedsRefresh;
    long lastTouchTime;
    int[] levelValues;
    boolean[] levelRising;
    DateFormat dateFormat;
    Semaphore schedulerLock;
    int debugCounter;
    final int alarmRequestCode;
    int retryCount;
    final int soundRequestCode;
    final int timerRequestCode;
    final int countdownRequestCode;
    final int workoutRequestCode;
    final int cloudRequestCode;
    final int maskRequestCode;
    boolean iconFrameVisible;
    boolean lightDuringSnooze;
    ClockMode clockMode;
    final int purchaseRequestCode;
    final int permissionRequestCode;
    boolean fullscreenApplied;
    float lastBrightness;
    int lastLightLevel;
    BroadcastReceiver screenReceiver;
    BroadcastReceiver timeZoneReceiver;
    BroadcastReceiver powerConnectionReceiver;
    final int nightClockRequestCode;
    boolean receiversRegistered;
    boolean sensorRegistered;
    boolean permissionAsked;
    int tapCount;

    void transitToSnooze(boolean lightDuringSnooze) {
        logDebug("Lifecycle", "transitToSnooze: " + lightDuringSnooze);
        this.lightDuringSnooze = lightDuringSnooze;
        stopActiveMode(false);
        currentMode = ScreenMode.SNOOZE;
        snoozeCount++;
        logDebug("snooze", "snoozeCount: " + snoozeCount);
        // Integer division truncates: 150000 ms elapsed gives 150 s and then 2 minutes.
        int minutes = (int) (System.currentTimeMillis() - alarmState.fadeStartTime) / 1000 / 60;
        setQuickLight(this.lightDuringSnooze, true, false);
        snoozeStartedMinutes = minutes;
        logDebug("snooze", "setting snoozeStartedMinutes to " + snoozeStartedMinutes);
        com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig alarmConfig = alarmState.alarmSettings;
        // The assignment runs before the `||`, so snoozeLight is always refreshed from the config,
        // even when light during snooze is off.
        if ((snoozeLight = alarmConfig.snoozeDimAlpha) == 0.0F || !this.lightDuringSnooze) {
            adPending = true;
        }
        if (alarmConfig.flashOnSnooze) {
            setFlashLight(appContext, alarmConfig.flashlightMode, false);
        }
        if (!lightDuringSnooze) {
            // The parameter and the field hold the same value here, because the field was assigned
            // from it above.
            clearWakeFlags(false);
        }
        scheduleSnooze();
    }

    public void runPendingActions(){
        // Runs the pending action at most once; if it throws, the action stays set.
        if (pendingAction != null ) pendingAction.run();
        pendingAction =null;}

    void stopSoftLight() {
        // toSeconds truncates, so 15.9 s counts as 15 and logs nothing. A start of 0 measures from
        // the epoch and always logs.
        if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - softLightStartTime) > 15L) {
            analytics.logEvent("my_soft_light_over", createInfoBundle());
        }
        softLightStartTime = 0L;
        softLightOn = false;
        resetToIdle();
        stopPlayer();
        // Wake flags are kept while the screen is still in use by another mode.
        if (!isScreenInUse()) {
            clearWakeFlags(false);
        }
        updateFromSettings(false, false, false);
    }

    void reloadAfterReturn() {
        // Settings reload first, because reloadAlarms schedules with the settings field.
        if (reloadSettingsOnReturn) {
            reloadSettings();
        }
        if (reloadAlarmsOnReturn) {
            reloadAlarms();
        }
    }

    void askForSetup(SetupCallback callback) {
        if (!isWakingUp() && AppUtils.needsSetup(alarmState)) {
            AppUtils.showSetup(this, alarmManagement, settings, callback);
        } else {
            // Without setup, the callback still fires, always with false.
            callback.onResult(false);
        }
    }

    Bundle addQuickSleepInfo(Bundle bundle) {
        // Always records "true" or "false"; preset details are added only in breathing phase 1.
        bundle.putString("quickSleepOn", String.valueOf(breathingPhase == 1));
        if (breathingPhase == 1) {
            bundle.putInt("quickStartBreathsPerMinute", getTimerPreset().startBreathsPerMinute);
            bundle.putInt("quickEndBreathsPerMinute", getTimerPreset().endBreathsPerMinute);
            bundle.putString("quickPlaySound", String.valueOf(getTimerPreset().playSound));
            bundle.putString("quickAutostart", String.valueOf(getTimerPreset().autoQuickSleep));
            bundle.putString("quickSetup", String.valueOf(getTimerPreset().showSetup));
            // Logs a separate event as a side effect; the same bundle is mutated and returned.
            analytics.logEvent("my_quicksleep_on", null);
        }
        return bundle;
    }

    public void stopNightClock() {
        // toHours truncates, so this logs only after 5 full hours: 4 h 59 min counts as 4 and is
        // skipped.
        if (TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - nightClockStartTime) > 4L) {
            Bundle bundle = new Bundle();
            bundle.putString("soundActive", String.valueOf(settings.nightClock.soundEnabled));
            // Alphas are logged as whole percentages: 0.35 becomes 35.
            bundle.putInt("infoAlpha", Math.round(settings.nightClock.infoAlpha * 100.0F));
            bundle.putInt("infoAlphaMoon", Math.round(settings.nightClock.infoAlphaMoon * 100.0F));
            com.gallatra.gentlewakeup.SettingsStuff.NightClockSettings nightClock = settings.nightClock;
            if (nightClock.soundEnabled) {
                bundle.putString("soundName", getSourceName(nightClock.sound));
                bundle.putInt("soundVolume", Math.round(settings.nightClock.soundVolume * 100.0F));
            }
            analytics.logEvent("my_night_clock_over", bundle);
        }
        resetToIdle();
        // Restarts night clock mode after the reset to idle, passing the resume flag captured
        // before.
        startNightClockMode(resumeNightClock);
        if (!isScreenInUse()) {
            clearWakeFlags(true);
        }
        updateFromSettings(false, false, false);
    }

    void onGesture(String gesture) {
        // A gesture in both sets triggers both actions, deactivation first.
        if (settings.alarmOffBy.contains(gesture)) {
            deactivateAlarmBySlider();
        }
        if (settings.snoozeBy.contains(gesture)) {
            onSwipeAction();
        }
    }

    void reloadAlarms() {
        (alarmManagement = new AlarmManagement()).init(appContext);
        alarmManagement.load(AppUtils.getPreferences(appContext), appContext);
        // Scheduling is skipped while waking up, so the running alarm is not rescheduled under it.
        if (!isWakingUp()) {
            AppUtils.scheduleAlarms(appContext, alarmManagement, alarmState, settings, false, false);
        }
    }

    public void startNightClock() {
        analytics.logEvent("my_night_clock", null);
        currentMode = ScreenMode.NIGHT_CLOCK;
        nightClockStartTime = System.currentTimeMillis();
        wakeDeviceAndScreen(true, settings.nightClock.keepScreenOn);
        resumeNightClock = false;
        boolean showIcons = this.iconFrameVisible;
        // The two checks are exact opposites, so showIcons always ends up as showIcons-setting &&
        // phase != Night, and the starting value is always overwritten.
        if (!settings.nightClock.showIcons || computeSunPhase().phase == SettingsStore.SundialPhase.Night) {
            showIcons = false;
        }
        if (settings.nightClock.showIcons && computeSunPhase().phase != SettingsStore.SundialPhase.Night) {
            showIcons = true;
        }
        // The visibility update is posted only when the value changes, which avoids redundant UI
        // work.
        if (this.iconFrameVisible != showIcons) {
            this.iconFrameVisible = showIcons;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateClockVisibility();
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
        // Both fade slots are re-armed and their counts zeroed, so these arrays need a length of
        // at least 2.
        boolean[] fadeEnabled = levelRising;
        fadeEnabled[1] = true;
        fadeEnabled[0] = true;
        int[] fadeCounts = this.levelValues;
        fadeCounts[1] = 0;
        fadeCounts[0] = 0;
        nightClockTickMillis = System.currentTimeMillis();
        nightClockRefreshMillis = System.currentTimeMillis();
        refreshDisplayMode();
        updateFromSettings(false, false, false);
    }

    // Opens the given screen unless its preference key is already set; otherwise runs the action.
    public void openScreenIfNotShown(Context context, String key, Class<?> target, int requestCode,
                                     ScreenKey screenKey, Action otherwise) {
        SharedPreferences preferences = AppUtils.getPreferences(context);
        if (!preferences.getBoolean(key, false)
                && (!AppUtils.hasInstallVersion(preferences) || AppUtils.getInstallVersion(preferences) > 459)) {
            // Both flags are set, so returning from the screen reloads settings and alarms.
            reloadSettingsOnReturn = true;
            reloadAlarmsOnReturn = true;
            openSettings(requestCode, target, screenKey);
        } else {
            otherwise.run();
        }
    }

    public void startQuickSleep() {
        AppUtils.getPreferences(appContext);
        String alarmKey = getActiveAlarm().name;
        breathingPhase = 1;
        breathPhaseStart = 0L;
        quickSleepFinished = false;
        adPending = true;
        Bundle bundle = new Bundle();
        addQuickSleepInfo(bundle);
        analytics.logEvent("my_quicksleep", bundle);
        updateFromSettings(false, false, false);
        if (AppUtils.debugBuild) {
            // Wraps within 0..99.
            debugCounter = (debugCounter + 1) % 100;
        }
    }

    public void undisplayAlarm(boolean alsoSetAlarm,boolean skipNight){
        Logger.instance.log("","undisplayAlarmMode");
        adPending = true;

        stopPlayer();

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
                updateClockVisibility();

            }
        });
    }

    public void resetFlags(){
        hintShown = false;
        promptShown = false;
        overlayShown = false;
        noticeShown = false;
    }

    protected void stopScheduler(){
        if (scheduledTask != null && !scheduledTask.isDone()) {
            // cancel(false) lets a task already running finish; the log line is written even when
            // nothing was cancelled.
            scheduledTask.cancel(false);
        }
        logDebug("scheduler","scheduler stop requested");
    }

    public void refreshAfterInterval(long now, boolean increaseCheck) {

        // Battery state is rechecked at most every 4 minutes unless increaseCheck forces it; the
        // timer then restarts from now.
        if (TimeUnit.MILLISECONDS.toMinutes(now - infoStartMillis) >= 4L || increaseCheck){
            batteryLow =isBatteryLow();
            infoStartMillis = now;
        }

    }

    public void clearWakeFlags(boolean clearDecorView) {

        logDebug("wakeTag","clearWakeupDeviceAndScreen: wakeIsHeld:"+wakeLock.isHeld());

        // Releases only a held lock, since releasing an unheld reference-counted wake lock throws;
        // wakeLock must be non-null here.
        if (wakeLock.isHeld()){
            Log.d("wakeTag","wake.release");
            wakeLock.release();
        }

        // Cleared at once on the calling thread, while the window changes below are posted to the
        // UI thread and may run later.
        fullscreenApplied=false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (clearDecorView){
                    decorView.setSystemUiVisibility(0);
                }
                // window flags are cleared by their raw values
                if (Build.VERSION.SDK_INT>=27){
                    // Show-when-locked stays set while any mode is active or the night clock is
                    // showing, so the clock can still appear over the lock screen.
                    if (!isAnyModeActive() && currentMode !=ScreenMode.NIGHT_CLOCK){
                        setShowWhenLocked(false);
                    }
                    setTurnScreenOn(false);
                    getWindow().clearFlags(1);
                    getWindow().clearFlags(128);
                }

                else {

                    if (!isAnyModeActive()&& currentMode !=ScreenMode.NIGHT_CLOCK){
                        getWindow().clearFlags(524288);
                    }
                    // Clears 4194304 | 1 and 2097152 | 128 by raw value, so this branch drops the
                    // same two low bits as the API 27 branch plus two more.
                    getWindow().clearFlags(4194305);
                    getWindow().clearFlags(2097280);
                }
                getWindow().clearFlags(1024);

            }
        });
    }


    void stopPlayer() {
        // Stops only a running player, so repeated calls are harmless.
        if (brightnessController.isControlled()){
            brightnessController.restore();
        }
    }

    protected void updateFromSettings(boolean alsoSetAlarm,
                                      final boolean skipNight, boolean skipKillDate2) {
        logDebug("", "updateFromSettings nextAlarmEvenIfNotMissed: " + String.valueOf(alsoSetAlarm) + " missedAlarm: " + skipNight + describeScheduledFuture());
        AppUtils.updateAlarms(appContext, alsoSetAlarm, skipNight,
                this.alarmManagement, settings, alarmState, skipKillDate2, false);


        SharedPreferences.Editor pref = AppUtils.getPreferences(appContext).edit();
        pref.putBoolean("iconFrameVisible", iconFrameVisible);
        // apply() writes asynchronously; the in-memory preference value is visible at once.
        pref.apply();

        String timeFormat =  ("");


        // Examples: 24-hour with seconds gives "HH:mm:ss"; 12-hour without seconds gives "h:mm a".
        timeFormat = settings.show24Hours ? (timeFormat+"HH") :timeFormat+"h";

        timeFormat+=":mm";

        if (getActiveSettings().showSeconds) timeFormat+=":ss";
        if (!settings.show24Hours) timeFormat+=" a";
        // Built in the default locale and rebuilt on every settings update.
        timeFormat2 = new SimpleDateFormat(timeFormat);

        // Rebuilt from the base value on every call, so bits from earlier settings never carry
        // over; bits 2 and 16 are ORed in.
        dateFormatFlags = 524296;
        if (getActiveSettings().hideNavigation){
            dateFormatFlags |= 2;
        }
        if (getActiveSettings().lightNavigation){
            dateFormatFlags |= 16;
        }
        updateBrightnessValue();
        imageNeedsRefresh = true;
        // Called on the UI thread, this runs immediately and before refreshTimeDisplays; from
        // another thread, the order between the two is not fixed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float[] nightA = new float[]{0f, 0f, 0f};
                boolean setNightSun = currentMode == ScreenMode.NIGHT_CLOCK;
                if (setNightSun) nightA[2] = 1f;
                AppUtils.setVisible(exteriorWindow, setNightSun && settings.nightClock.showIcons);
                boolean isYoung = isOlderUser();
                String mood="lightoff";
                // The icon shows the opposite of the current state: "lightoff" while soft light is
                // on.
                if(!softLightOn) mood="lighton";
                AppUtils.setIcon(appContext, lightBulbIcon, mood, isYoung);
                String flashName = "flashon";
                // The free version always shows "download", whatever the flash state.
                if (AppUtils.isPowerNapApp()) {
                    flashName = "download";
                }
                else if (flashlightOn) flashName = "flashoff";
                AppUtils.setIcon(appContext, flashLightIcon, flashName, isYoung);
                if (setNightSun)AppUtils.setIcon(appContext, nightClockIcon, "moonoff", isYoung);
                else AppUtils.setIcon(appContext, nightClockIcon, "moonon", isYoung);
                long now = System.currentTimeMillis();
                updateControls(now);
                AppUtils.setIcon(appContext, countdownIcon, "countdowns", isYoung);
                AppUtils.setIcon(appContext, sleepTimerIcon, "timer", isYoung);
                AppUtils.setIcon(appContext, maskIcon, "mask", isYoung);
                AppUtils.setIcon(appContext, workoutView, "workout", isYoung);
                mood = "alarm_clock";
                if (AppUtils.isPowerNapApp()&& !AppUtils.isPurchased()) {
                    mood = "settings";
                }
                AppUtils.setIcon(appContext, alarmIcon, mood, isYoung);
                AppUtils.setIcon(appContext, cloudIcon, "cloud", isYoung);

                AppUtils.setTintedImage(appContext, alarmImage, com.gallatra.powernap.R.drawable.alarm,
                        settings.display.textColor);

                // flashLightIcon visibility is only changed when no light sources are configured;
                // otherwise it is left as it was.
                if (settings.lightSources.isEmpty()){
                    AppUtils.setVisible(flashLightIcon, AppUtils.isPowerNapApp());
                }
                AppUtils.setVisible(nextLayout, isAlarmFlagged());
                AppUtils.setVisible(remainingAndSkippedLayout, shouldKeepScreenOn(now)|| isCountdownVisible());
                AppUtils.setVisible(dateLayout, !isNightClockAllowed()||shouldShowSnoozeUi());
                AppUtils.setVisible(startMinutesLayout, isSpecialModeActive());
                AppUtils.setVisible(countdownView, isCountdownVisible());

                if (settings.display.roundedBackground){
                    centerView.setBackgroundResource(com.gallatra.powernap.R.drawable.rounded_white);
                }
                else centerView.setBackgroundResource(0);

                timeText.setTextColor(settings.display.textColor);
                dateView.setTextColor(settings.display.textColor);
                alarmLabelView.setTextColor(settings.display.textColor);
                statusView.setTextColor(settings.display.textColor);
                nextAlarmText.setTextColor(settings.display.textColor);
                clockText2.setTextColor(settings.display.secondaryTextColor);
                countdownView.setTextColor(settings.display.secondaryTextColor);
                alarmText.setTextColor(settings.display.secondaryTextColor);


                if (isNightClockAllowed() ) {
                    AppUtils.setVisible(blinkImageView, false);
                }
                AppUtils.setVisible(plusFiveButton,isPowerNapRunning() && !AppUtils.isPowerNapApp());
                AppUtils.setVisible(meditationIcon, false);
                if(breathingPhase==1) AppUtils.setImage(quickSleepIcon,com.gallatra.powernap.R.drawable.quicksleepoff);
                else AppUtils.setImage(quickSleepIcon,com.gallatra.powernap.R.drawable.quicksleepon);
                AppUtils.setVisible(quickSleepIcon, isPowerNapOrSleepTimer() && !AppUtils.isPowerNapApp()&& breathingPhase !=2);
                AppUtils.setVisible(breathCircle, isPowerNapOrSleepTimer() && breathingPhase==1);
                if (breathingPhase==2) AppUtils.setImage(meditationIcon,com.gallatra.powernap.R.drawable.meditation_n);
                else AppUtils.setImage(meditationIcon,com.gallatra.powernap.R.drawable.meditation);
                iconTopFrame.setAlpha(settings.display.frameAlpha);
                iconBottomFrame.setAlpha(settings.display.frameAlpha);


            }});
        refreshTimeDisplays();
    }

    void restoreMainFrameAlpha() {
        // A negative value means nothing is saved; after a restore it is set to -1, so each saved
        // value is restored only once.
        if (lastBrightness>=0) {
            targetDimAlpha = lastBrightness;
            logDebug("setMainFrameAlpha", "restoreSetAlpha: setMainFrameAlpha restoring " + lastBrightness);
            lastBrightness=-1;}
        else {
            logDebug("setMainFrameAlpha", "restoreSetAlpha: no value to restore");
        }
        logDebug("", "current setSunAlpha " + targetImageAlpha);
    }
}
