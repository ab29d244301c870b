/*
 * Drives the main clock screen under Robolectric through its sleep timer, power nap, quick sleep,
 * meditation, night clock, lights and alarm-shift buttons, checking the mode, shown text, frame
 * alpha, playing sound and volume. Each test first writes alarms and settings to the preferences,
 * then start() launches the screen, which reads them. choose() covers a button's first tap, which
 * opens a choose screen whose result the test delivers by hand. Time is moved with MainScreen.idle
 * and SystemClock from a clock fixed in setUp. The mode, the light flags and the current player
 * are static, so noModeRuns resets them around every test.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.gentlewakeup.FullscreenActivity.ScreenMode;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PowerNapChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest;
import com.gallatra.gentlewakeup.SettingsStuff.SleepTimerChooseActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.powernap.R;

import common.AppUtils;
import config.AppSettings;
import media.SoundController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's modes, from their buttons, with the clock under the test's control. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * The Robolectric application; the preferences below are where alarms() and save() commit what
     * start() later reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default zone as it stood when the test object was built; two night-clock tests replace
     * it, and noModeRuns puts it back.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final SharedPreferences preferences = AppUtils.getPreferences(context);
    /**
     * Only the flashlight test uses it: its shadow is given a camera with a flash, and its torch
     * state is read back from it.
     */
    private final android.hardware.camera2.CameraManager cameras =
            (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    private FullscreenActivity activity;
    /**
     * The fixed clock in milliseconds, kept so that a test can jump relative to it.
     */
    private long now;

    /**
     * An alarm at 7:30 every day (its torch goes on when its light is full); the clock at
     * Wednesday, 4 March 2026, 13:05.
     */
    @Before
    public void setUp() {
        // Replaces any saved alarm list with one 7:30 alarm; a test that calls alarms() again
        // overwrites it before start().
        alarms(7, 30);
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 4, 13, 5, 0);
        // Calendar.set leaves the current milliseconds in place, so they are zeroed to keep every
        // minute computed from now exact.
        calendar.set(Calendar.MILLISECOND, 0);
        // Every expected time is worked out from this 13:05: for example the 7:30 alarm is 18h 25m
        // away, and a 2-minute nap ends at 1:07 PM.
        SystemClock.setCurrentTimeMillis(now = calendar.getTimeInMillis());
        // Every sound reports a length of 30 000 ms and no preparation delay, so a sound ends 30 s
        // after it starts; the meditation test relies on that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** The modes are static: none runs on into the next test. */
    @Before
    @After
    public void noModeRuns() {
        TimeZone.setDefault(timeZone);
        // Also run before each test, so the first test here starts from IDLE with both lights off
        // and no player left from elsewhere.
        FullscreenActivity.currentMode = ScreenMode.IDLE;
        FullscreenActivity.softLightOn = FullscreenActivity.flashlightOn = false;
        // Releases the last player so that its playback cannot carry into the next test.
        if (SoundController.currentPlayer != null) SoundController.currentPlayer.release();
    }

    /**
     * Takes the hour and minute in pairs: (7, 30, 7, 31) gives alarms at 7:30 and 7:31. An odd
     * count throws on hourMinutes[i + 1].
     */
    private void alarms(int... hourMinutes) {
        AlarmManagement alarms = new AlarmManagement();
        for (int i = 0; i < hourMinutes.length; i += 2) {
            AlarmConfig alarm = new AlarmConfig();
            alarm.wakeUpHour = hourMinutes[i];
            alarm.wakeUpMinute = hourMinutes[i + 1];
            // Every day is enabled, so the next alarm is always the coming morning, whatever
            // weekday the clock shows.
            Arrays.fill(alarm.days, true);
            // Each alarm uses the flashlight; the flashlight test checks that the torch is on
            // after 7:30.
            alarm.lightUseFlashlight = true;
            alarms.alarms.add(alarm);
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Committed synchronously, so the list is stored before the screen starts and loads it.
        alarms.save(editor);
        editor.commit();
    }

    /** The settings as a settings screen saves them; the main screen reads them at its start. */
    private void save(Consumer<AppSettings> edit) {
        AppSettings settings = new AppSettings(context);
        // Loading first means that edit changes only the fields it sets; every other setting keeps
        // its saved value.
        settings.load(preferences);
        edit.accept(settings);
        SharedPreferences.Editor editor = preferences.edit();
        settings.save(editor);
        editor.commit();
    }

    /** The screen is started and has the focus, as when the user taps it. */
    private void start() {
        activity = MainScreen.start(null);
        activity.onWindowFocusChanged(true);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return MainScreen.text(activity, id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private float alpha(int id) {
        return activity.findViewById(id).getAlpha();
    }

    private static ScreenMode mode() {
        return FullscreenActivity.currentMode;
    }

    /** The sound playing (its raw resource's name), or null. */
    private static String sound() {
        // A player that has stopped also gives null, so a sound that has ended reads the same as
        // no sound.
        return SoundController.currentPlayer != null && SoundController.currentPlayer.isPlaying()
                ? SoundController.currentPlayer.sound.uri.getLastPathSegment() : null;
    }

    private static float volume() {
        // Reads the private mediaPlayer field by reflection and takes its left volume as the
        // sound's volume; it needs a current player.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(SoundController.currentPlayer, "mediaPlayer")).getLeftVolume();
    }

    private IntentForResult opened(Class<?> screen, int requestCode) {
        // Takes the screen's next start-for-result request; the asserts fail if another screen or
        // request code was opened instead.
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        assertEquals(requestCode, opened.requestCode);
        return opened;
    }

    /** The button's first use opens its choose screen, which saves what the user edits and returns OK. */
    private void choose(int button, Class<?> screen, int requestCode, Consumer<AppSettings> edit) {
        tap(button);
        IntentForResult opened = opened(screen, requestCode);
        save(edit);
        // The result intent carries no extras, so the edits reach the main screen only through the
        // preferences that save() committed.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, new Intent());
    }

    /** The slider pulled through to its end stops what runs. */
    private void slide() {
        // Checked first, so that slide() fails plainly when no mode is running to show the slider.
        assertTrue(activity.findViewById(R.id.unlockSeekBar).isShown());
        MainScreen.slide(activity);
    }

    @Test
    public void sleepTimerFadesLightAndSoundDownItsPlusFiveIsLockedAndTheSliderStopsIt() {
        start();
        // Request 5 with a 10-minute timer.
        choose(R.id.sleepTimer, SleepTimerChooseActivity.class, 5, settings -> settings.sleepTimerSettings.duration = 10);
        assertEquals(ScreenMode.SLEEP_TIMER, mode());
        // Five seconds in, the light and the sound both stand at 0.5.
        MainScreen.idle(5000);
        assertEquals("sleep", sound());
        assertEquals(0.5f, alpha(R.id.mainFrame), 0.02f);
        assertEquals(0.5f, volume(), 0.02f);
        // Five minutes more is half of the 10-minute timer, and both values have fallen to half of
        // 0.5.
        MainScreen.idle(5 * 60000);
        assertEquals("the light and the sound are halfway down", 0.25f, alpha(R.id.mainFrame), 0.03f);
        assertEquals(0.25f, volume(), 0.03f);
        // Plus five is a premium feature here: the tap opens the premium screen with request 901
        // instead of adding time, so the remaining time still shows 5m.
        tap(R.id.plusFiveMinutes);
        opened(PremiumPreferenceActivity.class, 901);
        MainScreen.idle(1000);
        assertEquals("not bought: no five minutes more", "5m", text(R.id.fallRemainingTime));

        slide();
        assertEquals(ScreenMode.IDLE, mode());
        assertNull(sound());
        // The duration is saved now, so this tap enters the mode without a choose screen.
        tap(R.id.sleepTimer);
        assertEquals("its choose screen opens only the first time", ScreenMode.SLEEP_TIMER, mode());
    }

    @Test
    public void sleepTimerEndsWithItsTimerAction() {
        start();
        // A 1-minute timer; 65 s takes it past its end.
        choose(R.id.sleepTimer, SleepTimerChooseActivity.class, 5, settings -> settings.sleepTimerSettings.duration = 1);
        MainScreen.idle(65000);
        assertEquals("displayOff with the light on: it waits for the display to go off",
                ScreenMode.SLEEP_TIMER, mode());
        // Sending the screen-off broadcast is what lets the ended timer run its action; one second
        // later the mode is IDLE.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        MainScreen.idle(1000);
        assertEquals(ScreenMode.IDLE, mode());
        // Right after this tap the mode is not checked; it is read only once the display has gone
        // off.
        tap(R.id.sleepTimer);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        MainScreen.idle(1000);
        assertEquals("the next timer goes on when the display goes off", ScreenMode.SLEEP_TIMER, mode());
        slide();

        // Each action is saved through the settings screen (request 0) before a fresh timer
        // starts: nightMode ends in the night clock and returnMain ends in idle.
        for (String action : new String[] {"nightMode", "returnMain"}) {
            tap(R.id.settings);
            IntentForResult opened = opened(AppSettingsActivity.class, 0);
            save(settings -> settings.timerAction = action);
            shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, new Intent());
            tap(R.id.sleepTimer);
            MainScreen.idle(65000);
            assertEquals(action.equals("nightMode") ? ScreenMode.NIGHT_CLOCK : ScreenMode.IDLE, mode());
            // Leaves the night clock, so the next round starts its timer from idle.
            if (action.equals("nightMode")) tap(R.id.nightClock);
        }
    }

    @Test
    public void powerNapEndsWithItsAlarmAndPlusFiveMinutesNeedsItsPurchase() {
        start();
        // Request 6 with a 2-minute nap: 13:05 plus 2 minutes gives the 1:07 PM alarm.
        choose(R.id.mask, PowerNapChooseActivity.class, 6, settings -> settings.powerNapModeSettings.duration = 2);
        assertEquals(ScreenMode.POWER_NAP, mode());
        assertEquals("1:07 PM", text(R.id.nextAlarmText));

        tap(R.id.plusFiveMinutes);
        // Builds the premium screen that the tap started; its appState's screenKey names the
        // feature being sold.
        PremiumPreferenceActivity premium = MainScreen.open(activity, PremiumPreferenceActivity.class);
        assertEquals("powerNap", premium.appState.screenKey.name);
        // The user goes back without buying, so the nap alarm stays at 1:07.
        MainScreen.back(premium, activity);
        MainScreen.idle(1000);
        assertEquals("the nap keeps its alarm", "1:07 PM", text(R.id.nextAlarmText));
        // With the powerNap flag stored as true, the next tap adds its 5 minutes: 1:07 becomes
        // 1:12 PM.
        preferences.edit().putBoolean("powerNap", true).commit(); // bought
        tap(R.id.plusFiveMinutes);
        assertEquals("1:12 PM", text(R.id.nextAlarmText));

        // Eight minutes from about 13:05 passes the 1:12 alarm, so the wake-up is running with the
        // alarm sound and full light.
        MainScreen.idle(8 * 60000);
        assertEquals("the nap's alarm wakes", ScreenMode.WAKEUP, mode());
        assertEquals("alarm", sound());
        assertEquals(1f, alpha(R.id.mainFrame), 0.01f);
        // Three minutes into the wake-up, the alarm volume has risen above half.
        MainScreen.idle(3 * 60000);
        assertTrue(volume() > 0.5f);
        slide();
        assertEquals(ScreenMode.IDLE, mode());
        // Once the nap is stopped, the daily 7:30 alarm is the next one again.
        assertEquals("7:30 AM", text(R.id.nextAlarmText));
    }

    @Test
    public void quickSleepBreathesAtTheMeasuredRateAfterItsSetup() {
        start();
        // Quick sleep is offered once a sleep timer runs, which is why the timer is chosen first.
        choose(R.id.sleepTimer, SleepTimerChooseActivity.class, 5, settings -> settings.sleepTimerSettings.duration = 10);
        assertTrue(shown(R.id.quicksleep));
        tap(R.id.quicksleep);
        // The setup is opened with request 3. The false flag is asserted against a default of
        // true, so the extra must be present and false.
        Intent setup = opened(QuickSleepSetup.class, 3).intent;
        assertFalse(setup.getBooleanExtra("isPowerNap", true));
        // the setup measured 10 breaths a minute; quick sleep starts at half
        AppSettings measured = (AppSettings) setup.getSerializableExtra("appSettings");
        measured.sleepTimerSettings.startBreathsPerMinute = 5;
        measured.sleepTimerSettings.endBreathsPerMinute = 10;
        // The settings that went to the setup come back with the rates written into them, as the
        // setup's own result would.
        shadowOf(activity).receiveResult(setup, Activity.RESULT_OK, new Intent().putExtra("appSettings", measured));
        // Two and a half seconds pass before the breathing circle is checked.
        MainScreen.idle(2500);
        assertTrue(shown(R.id.quick_sleep_circle));

        // a breath of 12 s at the start: 6 s in, 6 s out, with their sounds
        assertEquals("Breathe in", text(R.id.notifyText));
        assertEquals("breathin", sound());
        MainScreen.idle(6000);
        assertEquals("Breathe out", text(R.id.notifyText));
        assertEquals("breathout", sound());
        MainScreen.idle(6000);
        assertEquals("Breathe in", text(R.id.notifyText));
        // near the end of the sleep timer, 10 breaths a minute: 3 s in
        MainScreen.idle(9 * 60000);
        String phase = text(R.id.notifyText);
        MainScreen.idle(3000);
        assertFalse(phase.equals(text(R.id.notifyText)));

        // A second tap on quick sleep ends it and hides the circle.
        tap(R.id.quicksleep);
        assertFalse(shown(R.id.quick_sleep_circle));
    }

    @Test
    public void meditationPlaysTheRelaxSoundThenTheSleepSound() {
        start();
        choose(R.id.mask, PowerNapChooseActivity.class, 6, settings -> {
            // Equal start and final volumes keep the meditation sound at 0.8 throughout.
            settings.powerNapModeSettings.soundStartVolume = 0.8f;
            settings.powerNapModeSettings.soundFinalVolume = 0.8f;
        });
        tap(R.id.meditation);
        MainScreen.idle(5000);
        assertEquals("relax", sound());
        assertEquals(0.8f, volume(), 0.01f);
        // Quick sleep is not offered while meditation runs, and it is offered again once
        // meditation is tapped off.
        assertFalse(shown(R.id.quicksleep));
        // The 30 s length set in setUp means the relax sound has ended by now and the sleep sound
        // follows it.
        MainScreen.idle(30000);
        assertEquals("sleep", sound());
        tap(R.id.meditation);
        assertTrue(shown(R.id.quicksleep));
    }

    @Test
    public void nightClockShowsItsIconsByDayAndTheBigClockWhenTheyHide() {
        // the sun's phase reads the device's calendar: a zone where it is about noon, on its meridian
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Whole hours that bring UTC to about noon. For example, UTC 09:30 gives 12 - 9 - 0.5 =
        // 2.5, which rounds to 3, so GMT+3 and a local time of 12:30; UTC 20:00 gives -8.
        int zone = Math.round(12 - utc.get(Calendar.HOUR_OF_DAY) - utc.get(Calendar.MINUTE) / 60f);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", zone)));
        // Fifteen degrees per hour puts the place on its zone's meridian, so local solar noon
        // falls near 12:00; a zone of 3 gives 45.
        save(settings -> settings.location.longitude = zone * 15);
        start();
        tap(R.id.nightClock);
        NightModeChooseActivity screen = MainScreen.open(activity, NightModeChooseActivity.class);
        // Clicking these two switches on the night choose screen turns on the sun display and the
        // sound.
        SettingsScreensTest.click(screen, "sunEnabled");
        SettingsScreensTest.click(screen, "soundEnabled");
        MainScreen.back(screen, activity);
        assertEquals(ScreenMode.NIGHT_CLOCK, mode());
        // Four seconds in, it is daytime, so the icons show beside a clock at 0.3 alpha and the
        // sleep sound plays at 0.3.
        MainScreen.idle(4000);
        assertTrue("by day the icons show", shown(R.id.iconTopFrame));
        assertEquals("with the dim clock", 0.3f, alpha(R.id.mainFrame), 0.02f);
        assertEquals("sleep", sound());
        assertEquals(0.3f, volume(), 0.01f);
        // The small clock's height is kept for comparison once the big clock shows.
        int clockHeight = activity.findViewById(R.id.clockInfoFrame).getLayoutParams().height;

        // A tap on the info frame hides the icons; ten seconds later the sun has faded out and the
        // clock frame is taller.
        tap(R.id.infoFrame);
        MainScreen.idle(10000);
        assertFalse(shown(R.id.iconTopFrame));
        assertEquals("the sun image is faded out", 0f, alpha(R.id.sun), 0.01f);
        assertTrue("the big night clock", activity.findViewById(R.id.clockInfoFrame).getLayoutParams().height > clockHeight);

        // A second tap brings the icons back, then the night-clock button leaves the mode, and the
        // sun is at full alpha again five seconds later.
        tap(R.id.infoFrame);
        tap(R.id.nightClock);
        assertEquals(ScreenMode.IDLE, mode());
        assertNull("its sound ends with it", sound());
        MainScreen.idle(5000);
        assertEquals(1f, alpha(R.id.sun), 0.01f);
    }

    @Test
    public void theNightClocksSunKeepsTheHalfHourOfItsZone() {
        // the sun's phase reads the device's calendar: a zone of a whole hour and a half where it is
        // about 17:30, and a place at 20 N where that is the middle of the evening's golden hour
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The UTC time in hours: 10:12:00 gives 10.2.
        double hour = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0 + utc.get(Calendar.SECOND) / 3600.0;
        // A half-hour zone that brings local time to between 17:00 and 18:00. For example, 10.2
        // gives round(6.8) = 7, then 7 + 12 = 19, and 19 - 11.5 = 7.5, so local time is 17.7. The
        // result always lies between -11.5 and 11.5.
        double offset = Math.floorMod(Math.round(17 - hour) + 12, 24) - 11.5;
        // For example -3.5 gives "GMT-03:30": the int cast drops the half hour, and ":30" adds it
        // back with the same sign.
        TimeZone zone = TimeZone.getTimeZone(String.format("GMT%s%02d:30", offset < 0 ? "-" : "+", (int) Math.abs(offset)));
        TimeZone.setDefault(zone);
        // The day of the year is read in the new zone, where it may differ from the day in UTC.
        int day = Calendar.getInstance(zone).get(Calendar.DAY_OF_YEAR);
        // Averages the two computeSunTime results for the golden-hour and horizon zeniths at
        // latitude 20 on the zone's meridian, then adds offset to turn them into local hours.
        double middle = (AppUtils.computeSunTime(day, 20, offset * 15, false, AppUtils.GOLDEN_HOUR_ZENITH)
                + AppUtils.computeSunTime(day, 20, offset * 15, false, AppUtils.HORIZON_ZENITH)) / 2 + offset;
        // Adding 24 keeps a negative offset from giving a negative hour before the modulo.
        double local = (hour + offset + 24) % 24;
        save(settings -> {
            settings.location.latitude = 20;
            // Each hour between that middle and the present local time moves the place 15 degrees:
            // a middle of 18.2 against a local 17.7 adds 7.5 degrees, so the middle falls at the
            // present time.
            settings.location.longitude = offset * 15 + (middle - local) * 15;
        });
        start();
        tap(R.id.nightClock);
        NightModeChooseActivity screen = MainScreen.open(activity, NightModeChooseActivity.class);
        SettingsScreensTest.click(screen, "sunEnabled");
        MainScreen.back(screen, activity);
        MainScreen.idle(1000);
        // The sun phase's brightnessStep must be within 1.5 of 19.5.
        assertEquals("half way through the golden hour", 19.5, activity.sunPhase.brightnessStep, 1.5);
    }

    @Test
    public void bigNightClockShowsItsSizeInTheTime() {
        start();
        // The normal size of the time text is read before the night clock starts.
        float normal = ((TextView) activity.findViewById(R.id.time)).getTextSize();
        // Request 7, with the clock size set to 1.
        choose(R.id.nightClock, NightModeChooseActivity.class, 7, settings -> settings.clockDisplay.size = 1f);
        MainScreen.idle(10000);
        assertTrue("the time fills the screen-sized clock", ((TextView) activity.findViewById(R.id.time)).getTextSize() > 2 * normal);
    }

    @Test
    public void nightClockGivesThePhonesBrightnessBack() {
        // The phone's own mode and brightness are set before the screen starts, so it can be
        // checked that both come back a minute after the night clock ends.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        start();
        choose(R.id.nightClock, NightModeChooseActivity.class, 7, settings -> { });
        MainScreen.idle(10000);
        tap(R.id.nightClock);
        MainScreen.idle(60000);
        assertEquals(100, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
    }

    @Test
    public void flashLightAndSoftLightGoOnAndOff() {
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // A camera "0" that reports a flash, so the flashlight button shows and the shadow can
        // report its torch.
        shadowOf(cameras).addCamera("0", flash);
        // The theme brightness of 0.4 is the alpha the main frame returns to when the soft light
        // goes off.
        save(settings -> settings.theme.brightness = 0.4f);
        // The user's own system brightness, which the idle clock and the soft light must both
        // leave or restore at 60.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 60);
        start();
        MainScreen.idle(5000);
        assertEquals("the idle clock keeps the user's brightness", 60, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashLight).getVisibility());
        tap(R.id.flashLight);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        tap(R.id.flashLight);
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        tap(R.id.lightBulb);
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the soft light's tip, shown once
        MainScreen.idle(5000);
        assertEquals(1f, alpha(R.id.mainFrame), 0.01f);
        // While the soft light is on, the frame is fully opaque and the system brightness is at
        // 255.
        assertEquals(255, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        tap(R.id.lightBulb);
        assertEquals("the user's brightness", 60, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        MainScreen.idle(5000);
        assertEquals(0.4f, alpha(R.id.mainFrame), 0.01f);
        assertEquals("and keeps it", 60, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));

        // the alarm has no camera of its own: its torch is the settings' one
        SystemClock.setCurrentTimeMillis(now + (18 * 60 + 29) * 60000L);
        // The jump above moves 13:05 on by 18h 29m to 7:34, past the 7:30 alarm; a minute later
        // the alarm has switched on the torch of camera "0".
        MainScreen.idle(60000);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void skipAndShiftMoveTheNextAlarm() {
        start();
        assertEquals("7:30 AM", text(R.id.nextAlarmText));
        // From 13:05 to 7:30 is 18h 25m.
        assertEquals("18h 25m", text(R.id.timeLeftNextAlarm));
        // Skipping pushes the next alarm a whole day on, and the skip time is saved in the
        // settings.
        tap(R.id.skip);
        assertEquals("skipped: the next is a day later", "1d 18h", text(R.id.timeLeftNextAlarm));
        assertEquals("7:00 AM", text(R.id.skippedTime));
        AppSettings saved = new AppSettings(context);
        saved.load(preferences);
        assertTrue(saved.lastSkipTime > 0);
        // A second tap undoes the skip, and the time left is back to 18h 25m.
        tap(R.id.skip);
        assertEquals("18h 25m", text(R.id.timeLeftNextAlarm));
        assertEquals("", text(R.id.skippedTime));

        // Forward moves the alarm by 5 minutes to 7:35; two taps back make a net -5, so 7:25,
        // which is saved as preAlarmMinutes.
        tap(R.id.forward);
        assertEquals("7:35 AM", text(R.id.nextAlarmText));
        tap(R.id.backward);
        tap(R.id.backward);
        assertEquals("7:25 AM", text(R.id.nextAlarmText));
        saved.load(preferences);
        // Undoing the skip reset lastSkipTime to 0.
        assertEquals(0, saved.lastSkipTime);
        assertEquals(-5, saved.preAlarmMinutes);
    }

    @Test
    public void skipTakesTheAlarmsOfTheSkippedMinuteOnly() {
        // Two alarms at 7:30 and one at 7:31.
        alarms(7, 30, 7, 30, 7, 31);
        start();
        // Skipping takes out both 7:30 alarms together and leaves 7:31 as the next one.
        tap(R.id.skip);
        assertEquals("7:31 AM", text(R.id.nextAlarmText));
        // The second tap undoes the skip, bringing both 7:30 alarms back.
        tap(R.id.skip);
        assertEquals("7:30 AM", text(R.id.nextAlarmText));
        assertEquals("18h 25m", text(R.id.timeLeftNextAlarm));
    }
}
