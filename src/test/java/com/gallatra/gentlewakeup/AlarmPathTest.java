/*
 * Drives the real clock screen through whole alarm mornings under Robolectric: the clock is fixed
 * at 5:57 on a Wednesday, alarms are saved as the editor saves them, a test opens the screen with
 * or without the armed intent, and MainScreen.idle moves time on. Outcomes are read from
 * FullscreenActivity.currentMode, the main frame's alpha as the light, the playing MediaPlayer's
 * left volume, the Vibrator's last duration and the AlarmManager alarms found by request code.
 * Every time in these comments follows from the 5:57 start and the default alarm() at 6:00.
 */
package com.gallatra.gentlewakeup;

import static com.gallatra.gentlewakeup.FullscreenActivity.ScreenMode.IDLE;
import static com.gallatra.gentlewakeup.FullscreenActivity.ScreenMode.SNOOZE;
import static com.gallatra.gentlewakeup.FullscreenActivity.ScreenMode.WAKEUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.powernap.R;

import common.AppUtils;
import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import media.PlayingSound;
import media.SoundController;
import state.AlarmState;
import y1.AlarmEditState;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/** The alarm on the main screen: armed, fired, the wake-up's light, sound and vibration, snooze and stop. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPathTest {
    static final long MINUTE = 60000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The alarm list that alarm() fills and save() hands to AppUtils.saveAlarm.
     */
    private final AlarmManagement alarms = new AlarmManagement();
    private FullscreenActivity screen;

    /** Wednesday, 4 March 2026, 5:57; the alarm sounds play for hours without looping. */
    @Before
    public void clockAndSounds() {
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.MARCH, 4, 5, 57, 0);
        now.set(Calendar.MILLISECOND, 0);
        // Robolectric's SystemClock moves the shadow clock that now() reads.
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        // Both are static and outlive one test's activity, so each test starts with no player and
        // an idle screen.
        SoundController.currentPlayer = null;
        FullscreenActivity.currentMode = IDLE;
        // a returning user: no welcome dialog
        AppUtils.getPreferences(context).edit().putBoolean("firstStart", false).commit();
        for (String sound : new String[] {"alarm", "relax"}) {
            // Each raw sound is registered as 36,000,000 ms (ten hours) long with no preparation
            // delay, so it never completes during a test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, raw(sound)), new ShadowMediaPlayer.MediaInfo(36000000, 0));
        }
    }

    Uri raw(String name) {
        // Built the way SoundSource builds INTERN sounds, so the data sources compare equal with
        // what the app plays.
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name);
    }

    /** An alarm at 6:00 whose light starts at 5:58 and is full at 6:00, sound from 5:59, vibration from 6:00. */
    AlarmConfig alarm() {
        AlarmConfig alarm = new AlarmConfig();
        alarm.wakeUpHour = 6;
        alarm.lightRampMinutes = 2;
        alarm.soundStartMinutes = 1;
        alarm.soundRampMinutes = 1;
        alarm.vibrationEnabled = true;
        // Vibration minutes count from the wake-up's start at 5:58, so minute 2 is 6:00.
        alarm.vibrationStartMinute = 2;
        alarm.vibrationRampMinutes = 1;
        alarm.snoozeLength = 1;
        // The wake-up may start until 5:58 + 5 = 6:03 and ends by itself at 5:58 + 6 = 6:04.
        alarm.lateMinutes = 5;
        alarm.maxWakeUpMinutes = 6;
        // Every alarm built here joins the list, so a test can hold alarms that are listed besides
        // the one it saves.
        alarms.alarms.add(alarm);
        return alarm;
    }

    /** Saves the alarms as the alarm editor does, which arms the next one. */
    void save(AlarmConfig alarm) {
        AppState app = new AppState();
        app.alarmManagement = alarms;
        app.settings = new AppSettings(context);
        app.alarmState = new AlarmState();
        AlarmEditState edit = new AlarmEditState();
        edit.alarm = alarm;
        edit.index = alarms.alarms.indexOf(alarm);
        AppUtils.saveAlarm(context, app, edit);
    }

    /** Opens the clock screen, which has the window's focus as on a device. */
    void start() {
        start(null);
    }

    void start(Intent intent) {
        screen = MainScreen.start(intent);
        screen.onWindowFocusChanged(true);
    }

    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    static void idle(long millis) {
        MainScreen.idle(millis);
    }

    float dim() {
        return screen.findViewById(R.id.mainFrame).getAlpha();
    }

    static float volume() {
        return shadowOf(PlayingSound.mediaPlayer()).getLeftVolume();
    }

    String status() {
        return MainScreen.text(screen, R.id.notifyText);
    }

    /** The alarm armed under the request code: 100 the next alarm, 32002 the snooze's end. */
    ShadowAlarmManager.ScheduledAlarm armed(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    int armedMinuteOfDay() {
        Calendar armedAt = Calendar.getInstance();
        // Read in local time and turned into minutes: 6:57 gives 6 * 60 + 57 = 417.
        armedAt.setTimeInMillis(armed(100).triggerAtTime);
        return armedAt.get(Calendar.HOUR_OF_DAY) * 60 + armedAt.get(Calendar.MINUTE);
    }

    void slide() {
        MainScreen.slide(screen);
        idle(1000);
    }

    @Test
    public void theArmedIntentOpensTheClockScreenWhoseTickStartsTheWakeUpAtTheFadeStart() {
        AlarmConfig alarm = alarm();
        save(alarm);
        ShadowAlarmManager.ScheduledAlarm armed = armed(100);
        // the clock screen opens a minute before the light starts at 5:58
        assertEquals(now(), armed.triggerAtTime);
        Intent intent = shadowOf(armed.operation).getSavedIntent();
        assertTrue(intent.getBooleanExtra("AlarmManStart", false));
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // With singleTask the alarm's intent reaches the clock screen already open instead of
        // stacking a second one.
        assertEquals("one clock screen takes the alarm's intent", ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);

        start(intent);
        // 5:57:59 is still before the 5:58 fade start; two seconds later the tick has begun the
        // wake-up.
        idle(59000);
        assertEquals(IDLE, FullscreenActivity.currentMode);
        idle(2000);
        assertEquals(WAKEUP, FullscreenActivity.currentMode);
    }

    @Test
    public void theWakeUpRampsLightSoundAndVibrationToTheirEndsAndTheSecondSoundFollows() {
        AlarmConfig alarm = alarm();
        alarm.soundChangeFinal = true;
        alarm.sounds[1].value = "relax";
        save(alarm);
        start();
        // 5:58:07 is 7 of the 120 s light ramp, about 0.06.
        idle(67000);
        assertEquals(WAKEUP, FullscreenActivity.currentMode);
        assertEquals("the light rises from its start", 0.05f, dim(), 0.03f);
        // 5:58:31 is 31 of 120 s, about 0.26.
        idle(24000);
        assertEquals("a quarter of the light ramp", 0.25f, dim(), 0.03f);
        assertNull("no sound before its minute", PlayingSound.mediaPlayer());
        // 5:59:01: the sound has started at its ramp's bottom, 0.
        idle(30000);
        assertEquals(0f, volume(), 0.05f);
        // 5:59:31 is half of the one-minute sound ramp.
        idle(30000);
        assertEquals(0.5f, volume(), 0.05f);
        // 6:00:02: light and sound have reached their ends.
        idle(31000);
        assertEquals(1f, volume(), 0f);
        assertEquals(1f, dim(), 0f);
        assertEquals("the screen brightness follows the light", 1f, screen.getWindow().getAttributes().screenBrightness, 0f);
        // The Vibrator's last duration is 200 ms when vibration starts at 6:00 and 1000 ms a
        // minute later, at the end of its one-minute ramp.
        assertEquals(200, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
        idle(60000);
        assertEquals(1000, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
        // By 6:01:02 the player has moved to the second sound.
        assertEquals(DataSource.toDataSource(context, raw("relax")), shadowOf(PlayingSound.mediaPlayer()).getDataSource());
    }

    @Test
    public void theSliderStopsItAOneTimeAlarmIsSwitchedOffTheNextWeeklyOneArmedAndTheLaunchAppFollows() {
        AlarmConfig once = alarm();
        once.launchApp = true;
        once.launchAppPackage = context.getPackageName();
        AlarmConfig thursdays = alarm();
        thursdays.wakeUpHour = 7;
        // This one rings only on Thursdays at 7:00; the first alarm, with no day set, is a
        // one-time alarm.
        thursdays.days[Calendar.THURSDAY - 1] = true;
        save(once);
        start();
        // 6:01: the wake-up has run three minutes and the sound is at full volume.
        idle(4 * MINUTE);
        MediaPlayer sound = PlayingSound.mediaPlayer();
        assertEquals(1f, volume(), 0f);
        slide();

        assertEquals(IDLE, FullscreenActivity.currentMode);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        // -1 is the window's value for no override, so the screen's own brightness is back.
        assertEquals("the light gives the brightness back", -1f, screen.getWindow().getAttributes().screenBrightness, 0f);
        AlarmManagement saved = new AlarmManagement();
        saved.load(AppUtils.getPreferences(context), context);
        assertFalse(saved.alarms.get(0).enabled);
        assertTrue(saved.alarms.get(1).enabled);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(armed(100).triggerAtTime);
        assertEquals(Calendar.THURSDAY, next.get(Calendar.DAY_OF_WEEK));
        // Thursday 6:57: the 7:00 alarm's light starts at 6:58, and it is armed a minute earlier,
        // as in the first test.
        assertEquals(6 * 60 + 57, next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE));
        assertEquals("the launch app", context.getPackageName(), shadowOf(screen).getNextStartedActivity().getPackage());
        long vibrated = shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds();
        // Three more minutes, past the 6:04 end of maxWakeUpMinutes, show that nothing was left to
        // resume ringing or vibrating.
        idle(3 * MINUTE);
        assertEquals("nothing rings on", IDLE, FullscreenActivity.currentMode);
        assertEquals(vibrated, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void eachConfiguredTriggerSnoozesAndTheWakeUpResumesAfterTheSnooze() {
        AlarmConfig alarm = alarm();
        // Five snoozes cover the four triggers; 30 wake-up minutes and 20 late minutes keep the
        // alarm alive through four snooze minutes.
        alarm.snoozePossibleTimes = 5;
        alarm.snoozeText = "Snoozing";
        alarm.maxWakeUpMinutes = 30;
        alarm.lateMinutes = 20;
        save(alarm);
        AppSettings settings = new AppSettings(context);
        settings.snoozeBy.add("shake_device");
        settings.snoozeBy.add("volume_button");
        settings.snoozeBy.add("screen_off_button");
        SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
        // Saved to the preferences before the screen opens.
        settings.save(editor);
        editor.commit();
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        start();
        // 6:00:01, two minutes into the wake-up and at full volume.
        idle(3 * MINUTE + 1000);
        Runnable[] triggers = {
            () -> screen.findViewById(R.id.infoFrame).performClick(),
            () -> {
                SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] {40f, 0f, 0f}).build();
                shadowOf(sensors).sendSensorEventToListeners(shake);
            },
            () -> screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)),
            () -> context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)),
        };
        // Each round ends back in the wake-up, so the next trigger again has a ringing alarm to
        // snooze.
        for (Runnable trigger : triggers) {
            trigger.run();
            idle(1000);
            assertEquals(SNOOZE, FullscreenActivity.currentMode);
            assertEquals("Snoozing", status());
            long end = armed(32002).triggerAtTime - now();
            assertTrue("the snooze's end is armed", end > 0 && end <= MINUTE);
            idle(5000);
            assertEquals("the sound fades to the snooze's volume", 0f, volume(), 0f);
            // 1 + 5 + 55 s is just over the one-minute snoozeLength, so the wake-up is back.
            idle(MINUTE - 5000);
            assertEquals(WAKEUP, FullscreenActivity.currentMode);
        }
        float resumed = dim();
        idle(30000);
        assertTrue("the light ramps again from the snooze's level", dim() > resumed && dim() < 1f);
    }

    @Test
    public void autoSnoozeComesAtItsMinuteAndMaxWakeUpMinutesEndsAnAlarmNobodyStops() {
        AlarmConfig alarm = alarm();
        alarm.autoSnoozeEnabled = true;
        // Auto-snooze comes 3 minutes after the 5:58 start, at 6:01.
        alarm.autoSnoozeMinutes = 3;
        // Wednesday and Thursday are set, so after today the next arming falls on Thursday.
        alarm.days[Calendar.WEDNESDAY - 1] = alarm.days[Calendar.THURSDAY - 1] = true;
        save(alarm);
        start();
        // 6:00:58, just before the auto-snooze; three seconds later, at 6:01:01, the snooze has
        // begun.
        idle(4 * MINUTE - 2000);
        assertEquals(WAKEUP, FullscreenActivity.currentMode);
        idle(3000);
        assertEquals(SNOOZE, FullscreenActivity.currentMode);
        // 6:05:01 is past 6:04, the end of maxWakeUpMinutes 6 counted from 5:58, so the alarm
        // ended by itself.
        idle(4 * MINUTE);
        assertEquals(IDLE, FullscreenActivity.currentMode);
        assertNull("the sound has stopped", PlayingSound.mediaPlayer());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(armed(100).triggerAtTime);
        assertEquals("the next alarm is armed", Calendar.THURSDAY, next.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void aLateStartIsReportedOnceAndASecondWakeUpRampsAgain() {
        AlarmConfig alarm = alarm();
        alarm.days[Calendar.WEDNESDAY - 1] = alarm.days[Calendar.THURSDAY - 1] = true;
        save(alarm);
        AppUtils.getPreferences(context).edit().putBoolean("setupDone", true).commit();
        start();
        // the device held the clock back: the tick runs again three minutes after the light's start
        SystemClock.setCurrentTimeMillis(now() + 4 * MINUTE);
        // Due at 5:58, the wake-up starts at 6:01:01, three minutes after: within lateMinutes 5
        // but late by the 2-minute rule.
        idle(1000);
        assertEquals(WAKEUP, FullscreenActivity.currentMode);
        slide();
        AlertDialog late = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.alarm_late_text), shadowOf(late).getMessage());
        // Confirming the report closes it; the reset clears the dialog record so the next check
        // sees only new dialogs.
        late.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();

        // the next day's alarm on the same screen starts on time, ramps and reports nothing
        SystemClock.setCurrentTimeMillis(armed(100).triggerAtTime);
        // 5:58:01 on Thursday, one second after the fade start: on time.
        idle(61000);
        assertEquals(WAKEUP, FullscreenActivity.currentMode);
        idle(2 * MINUTE);
        assertEquals(1f, volume(), 0.05f);
        slide();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anAlarmThatAndroidDeliversLateToAClosedAppStartsLateAndIsReported() {
        AlarmConfig alarm = alarm();
        alarm.days[Calendar.THURSDAY - 1] = true;
        // Thursday only, at 6:20 with a ten-minute light from 6:10, armed for 6:09.
        alarm.wakeUpMinute = 20;
        alarm.lightRampMinutes = 10;
        alarm.lateMinutes = 20;
        save(alarm);
        AppUtils.getPreferences(context).edit().putBoolean("setupDone", true).commit();
        start();
        // With the screen closed, only the PendingIntent's saved intent can start the alarm, as
        // for a closed app.
        MainScreen.close(screen);
        Intent armed = shadowOf(armed(100).operation).getSavedIntent();
        // Thursday 6:14, four minutes after the light's start
        SystemClock.setCurrentTimeMillis(now() + 24 * 60 * MINUTE + 17 * MINUTE);
        // Started with the alarm's own intent, as Android delivers it late.
        start(armed);
        idle(1000);
        // 6:14 is inside lateMinutes 20 of 6:10, so the wake-up still runs, but it is past the
        // 2-minute rule.
        assertEquals(WAKEUP, FullscreenActivity.currentMode);
        slide();
        assertEquals(context.getString(R.string.alarm_late_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void anAlarmDueWhileAnotherRingsTakesOverWhenTheSliderStopsTheFirst() {
        AlarmConfig first = alarm();
        // A second listed alarm at 6:02, light from 6:00; only the first is saved, yet both are in
        // the stored list.
        alarm().wakeUpMinute = 2;
        save(first);
        start();
        // 6:02:30, the second alarm's time has come while the first rings
        idle(5 * MINUTE + 30000);
        slide();
        assertEquals(WAKEUP, FullscreenActivity.currentMode);
        assertEquals(1, screen.alarmState.alarmSettingsIndex);
    }

    @Test
    public void aWakeUpWithoutItsAlarmArmsARetryAndItsTickEndsWithoutACrash() {
        start();
        // The mode is forced with no alarm in the screen's state, so the tick finds none to run.
        FullscreenActivity.currentMode = WAKEUP;
        screen.alarmServiceRunnable.run();
        // Request code 32003 is the retry, armed one minute after now.
        assertEquals(now() + MINUTE, armed(32003).triggerAtTime);
    }

    @Test
    public void aLowBatterySoundsTheAlarmAtOnceAndTheSliderStopsIt() {
        save(alarm());
        start();
        // Discharging at 10 of 100; a sticky broadcast stays available to receivers that register
        // later.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle(61000);
        assertEquals(context.getString(R.string.battery_to_low_notify), status());
        MediaPlayer sound = PlayingSound.mediaPlayer();
        // 5:59:01: full volume a minute after the start instead of at 6:00 as the ramp set.
        idle(MINUTE);
        assertEquals("full volume within a minute", 1f, volume(), 0f);
        screen.findViewById(R.id.infoFrame).performClick();
        idle(1000);
        assertEquals("no snooze on a low battery", WAKEUP, FullscreenActivity.currentMode);
        slide();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void theEditorsTestAlarmRunsTheSamePathAndChangesNothingSaved() {
        AlarmConfig saved = alarm();
        // At 9:00 this alarm arms at 8:57: light two minutes before, arming one more.
        saved.wakeUpHour = 9;
        save(saved);
        Object stored = AppUtils.getPreferences(context).getAll().get("alarms");
        AlarmConfig tried = alarm();
        // Removed again, so the tried alarm is not in the list and the edit state keeps index -1.
        alarms.alarms.remove(tried);
        AlarmEditState edit = new AlarmEditState();
        edit.alarm = tried;
        AppState app = new AppState();
        app.settings = new AppSettings(context);
        // The editor gets the app state and the alarm as extras, as a screen that opens it would
        // pass them.
        Intent editor = edit.writeToIntent(new Intent().putExtra(BaseSettingsFragment.APP_STATE_EXTRA, app));
        AlarmEasyActivity easy = Robolectric.buildActivity(AlarmEasyActivity.class, editor).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) easy.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("testAlarm").performClick(fragment.getPreferenceScreen());
        // The editor's test alarm is the next activity it started, whose intent then opens the
        // clock screen.
        Intent test = shadowOf(easy).getNextStartedActivity();

        start(test);
        idle(1000);
        assertEquals(WAKEUP, FullscreenActivity.currentMode);
        idle(3 * MINUTE);
        assertEquals(1f, volume(), 0f);
        slide();
        assertEquals(IDLE, FullscreenActivity.currentMode);
        assertEquals("the alarms stay as saved", stored, AppUtils.getPreferences(context).getAll().get("alarms"));
        assertEquals("the next alarm stays armed", 8 * 60 + 57, armedMinuteOfDay());
    }
}
