package com.gallatra.gentlewakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import core.Action;
import common.AdManager;
import common.BaseActivity;
import common.SettingsStore;
import control.AlarmStore;
import media.BrightnessController;
import media.SoundController;
import camera.CameraManager;
import config.AppSettings;
import state.AlarmState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;

/**
 * Full-screen clock and alarm screen. Each blank final field below must be assigned exactly once,
 * in a constructor or instance initializer, or the class does not compile.
 */
public class FullscreenActivity extends BaseActivity {

    enum ClockMode { OFF, PREPARING_BIG_NIGHT_CLOCK, BIG_NIGHT_CLOCK, MOON }

    public enum ScreenMode { SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP }

    /**
     * These three fields are static, so they are shared by every instance and survive the activity
     * being recreated, but not the process being restarted.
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
    boolean imageLoaded;
    private boolean paused;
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
    long alarmTime;
    Action stopAction;
    boolean nightClockSleepMode;
    boolean receiversRegistered;
    long snoozeTime;
    boolean keepScheduled;
    long sleepTimerEnd;
    boolean settingsChanged;
    ScheduledFuture scheduledTask;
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
    private TextView alarmText;
    String sleepTimerText;
    private TextView alarmLabelView;
    int textColor;
    String nightClockText;
    private TextView clockText2;
    String powerNapText;
    private ImageView cloudIcon;
    String statusMessage;
    private ImageView meditationIcon;
    boolean dimmed;
    ImageViewWithDrawEvent drawView;
    private ImageView countdownIcon;
    int textColor;
    boolean lightOn;
    View decorView;
    private ImageView backwardButton;
    int iconColor;
    boolean soundPlaying;
    View backgroundView;
    private ImageView forwardButton;
    float startBrightness;
    float targetBrightness;
    View animationFrame;
    private ImageView settingsIcon;
    float targetDimAlpha;
    float displayBrightness;
    View nightClockView;
    private ImageView alarmIcon;
    SimpleDateFormat timeFormat2;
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
    PowerManager.WakeLock wakeLock;
    private View contentView;
    float touchStartX;
    private View centerView;
    float touchStartY;
    SettingsStore sunPhase;
    private View controlsView;
    BrightnessController brightnessController;
    SettingsStore previousSunPhase;
    private View bottomView;
    AlarmStore alarmStore;
    private View iconTopFrame;
    SoundController soundController;
    boolean brightnessControlled;
    private Button plusFiveButton;
    DisplayMetrics displayMetrics;
    boolean lightRampApplied;
    private BreathCircle breathCircle;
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
     * The no-argument Handler binds to the looper of the thread that builds the activity, normally
     * the main thread. Keeping three handlers lets one group of posted callbacks be cleared
     * without touching the others.
     */
    private final Handler uiHandler = new Handler();
    private final Handler backgroundHandler = new Handler();
    private final Handler delayHandler = new Handler();
    AdManager adManager = new AdManager();
    /**
     * decorView must be assigned before this is posted, or run() throws a NullPointerException.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // With IMMERSIVE_STICKY a swipe shows the bars only for a moment before they hide
            // again. The two LAYOUT flags keep content laid out as if the navigation bar were
            // hidden, so the view does not jump when the bar appears.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    private final Runnable hideIconFrameRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // The flag is cleared before the UI update is queued so that updateClockVisibility
            // already sees the frame as hidden.
            iconFrameVisible = false;
            // View changes must run on the UI thread. runOnUiThread runs the update at once when
            // it is already there and posts it otherwise.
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
            // Does nothing unless the quick light is on, so a late or repeated run leaves the
            // light untouched.
            if (quickLightOn) setQuickLight(false, false, false);
        }
    };
    private final Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme has no action bar, so the hide is
            // skipped.
            if (actionBar != null) actionBar.hide();
        }
    };
    private final Runnable stopSchedulerRunnable = new Runnable() {
        @Override
        public void run() {
            // Only stops the scheduler and changes no views.
            stopScheduler();
        }
    };
    boolean quickLightOn = false;
    boolean lightFading = false;
    float brightnessOffset = 0.0f;
    int tapCount = 0;
    boolean touchActive = false;
    boolean sliderMoved = false;
    int retryCount = 0;
    boolean alarmStopped = false;
    /**
     * Default fade length in seconds.
     */
    int fadeSeconds = 30;
    /**
     * A factor of 1.0 leaves the volume unscaled.
     */
    float volumeFactor = 1.0f;
    long lastClickTime = 0L;
    long lastShakeTime = 0L;
    int shakeCount = 0;
    float lightLevel = 0.0f;
    boolean flashBlinking = false;
    /**
     * Each activity instance starts with its own fresh AlarmState, which is not shared through the
     * static fields.
     */
    AlarmState alarmState = new AlarmState();
    final int settingsRequestCode;
    final int alarmRequestCode;
    final int soundRequestCode;
    int selectedIndex;
    private final View.OnTouchListener touchListener;
    final String logTag;
    private final SensorEventListener sensorListener;
    ScheduledExecutorService scheduler;
    boolean schedulerRunning;
    boolean nightClockMode;
    long lastTickTime;
    boolean colorsInverted;
    int[] levelValues;
    boolean[] levelRising;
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
    Runnable alarmServiceRunnable;
    Semaphore schedulerLock;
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
    Timer fadeTimer;
    boolean iconFrameVisible;
    boolean iconFrameLocked;
    ClockMode clockMode;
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
    BroadcastReceiver timeZoneReceiver;
    BroadcastReceiver powerConnectionReceiver;
    BroadcastReceiver alarmReceiver;
    final int maxProximityCount;
    boolean powerNapActive;
    boolean sleepTimerExpired;
    boolean wakeupActive;
    int sleepTimerMinutes;
}
