/*
 * Checks the info screen that the main screen opens from its weather, countdown and workout
 * buttons, and after a wake-up. Each test is judged by the rows the screen lists and by what
 * happens once it closes. A test sets alarm and settings fields first; start() then writes the
 * weather JSON, saves the alarm and settings, and launches the main screen. openedInfo takes the
 * main screen's pending request, checks its class and request code, builds InfoActivity and
 * returns its row texts. closeInfo taps the last row and feeds the result back, so it needs the
 * rows, info and infoIntent that openedInfo stored.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.Countdown;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.ModeScreensTest;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.Exercise;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.powernap.R;

import common.AppUtils;
import config.AppSettings;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The info screen from the main screen's buttons and after a wake-up. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A fresh object for each test. Tests change its fields before start() saves them; changes
     * made after start() never reach the activity.
     */
    private final AppSettings settings = new AppSettings(context);
    /**
     * clock() sets this alarm to 7:30 on all days, and each test may change it before start()
     * saves it.
     */
    private final AlarmConfig alarm = new AlarmConfig();
    private FullscreenActivity activity;

    /** An alarm at 7:30 every day; the clock at Wednesday, 4 March 2026, 13:05. */
    @Before
    public void clock() {
        alarm.wakeUpHour = 7;
        alarm.wakeUpMinute = 30;
        Arrays.fill(alarm.days, true);
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.MARCH, 4, 13, 5, 0);
        now.set(Calendar.MILLISECOND, 0);
        // With milliseconds zeroed, the clock is exactly 13:05:00, which the wake-up test's 61 s
        // idle is measured from.
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
    }

    /** Saves the settings and the alarm, gives the stand-in its weather data and starts the main screen. */
    private void start(String weather) throws IOException {
        // Written before the activity exists, so it is in place whenever the app reads it. Tests
        // that need no weather pass "{}".
        try (FileWriter file = new FileWriter(context.getFilesDir() + "/weather.json")) {
            file.write(weather);
        }
        AlarmManagement alarms = new AlarmManagement();
        alarms.alarms.add(alarm);
        // The setupDone flag, the alarm and the settings all go into one editor and one commit,
        // before the main screen is created.
        SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit().putBoolean("setupDone", true);
        alarms.save(editor);
        settings.save(editor);
        editor.commit();
        activity = MainScreen.start(null);
        activity.onWindowFocusChanged(true); // the window has the focus, as on a device
    }

    /** The info screen that the main screen opened with the request code: its rows. */
    private List<String> openedInfo(int requestCode) {
        // Takes the main screen's oldest pending start-for-result and removes it from the queue.
        // It must be InfoActivity with the expected request code.
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InfoActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(requestCode, opened.requestCode);
        infoIntent = opened.intent;
        // Clears the other started intents, so that after closeInfo, getNextStartedActivity
        // reports only what closing started, such as the launch app.
        shadowOf(activity).clearNextStartedActivities();
        // Built from the same intent, not a parceled copy as MainScreen.open makes. The info
        // screen is also not registered with MainScreen, so MainScreen.back cannot close it.
        info = Robolectric.buildActivity(InfoActivity.class, opened.intent).setup().get();
        rows = rows(info);
        List<String> texts = new ArrayList<>();
        // Every child of the rows container must be a TextView, or this cast throws.
        for (int i = 0; i < rows.getChildCount(); i++) texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        return texts;
    }

    private static ViewGroup rows(Activity info) {
        // Follows content, then its first child, then that child's first child, taken as the
        // container with one child per row. A layout nested differently would return the wrong
        // view or throw.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The user closes the info screen; the main screen gets its result. */
    private void closeInfo() {
        // The last row is Close in every list these tests check.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        assertTrue(info.isFinishing());
        // Hands the result code and intent that the info screen set when finishing back to the
        // main screen, under the request's own intent, as onActivityResult would receive them.
        shadowOf(activity).receiveResult(infoIntent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
    }

    private ViewGroup rows;
    private InfoActivity info;
    private Intent infoIntent;

    @Test
    public void weatherButtonShowsTheWeatherAtTheDeviceLocationInTheChosenUnits() throws IOException {
        // These are the unit indices as the weather settings store them. With them, the expected
        // rows read 20 → 68.0 °F (20 × 9/5 + 32), 24 → 75.2 °F, wind 10 → 22.4 mph, gusts 12 →
        // 26.8 mph, and rain 2.54 → 0.10 in (2.54 / 25.4).
        settings.weather.temperatureUnit = 1;
        settings.weather.windSpeedUnit = 2;
        settings.weather.rainVolumeUnit = 1;
        settings.weather.locationLiveUpdate = true;
        settings.weather.nextDayOnEvening = false;
        // Coarse location is granted and a last known network fix is set, so the live location
        // update can read a position without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.137);
        here.setLongitude(11.575);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The key is the device position rounded to two places: 48.137 → 48.14 and 11.575 → 11.58.
        // The same text names the place in the first row.
        start("{'48.14,11.58': {'current': {'temperature': 20, 'feelsLike': 24, 'humidity': 40, 'windSpeed': 10,"
                + " 'windGust': 12, 'rain': 2.54, 'description': 'Sunny'}}}");

        activity.findViewById(R.id.weather).performClick();
        // the first time, the weather settings open first
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WeatherSettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The weather settings return RESULT_OK with no data, and only then does the info screen
        // open.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);

        // Request code 4 is the one these tests expect for every info screen opened from a
        // main-screen button.
        List<String> shown = openedInfo(4);
        assertEquals(Arrays.asList("48.14,11.58: Sunny", "Temperature: 68.0 °F", "Feels like: 75.2 °F", "Humidity: 40 %",
                "Wind: 22.4 mph, gusts 26.8 mph", "Rain: 0.10 in", "Windy", "Light clothes", "Settings", "Close"), shown);
        closeInfo();
        // Close starts nothing further, and the clock is in view again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.time).isShown());
    }

    @Test
    public void countdownsButtonShowsTheDaysLeftAfterTheTip() throws IOException {
        // Holidays falls ten days after the clock's day, giving "10 days left"; Birthday falls on
        // the clock's own day, giving "today". The rows keep the list's order, not date order.
        settings.countdownList.add(countdown("Holidays", 2026, Calendar.MARCH, 14));
        settings.countdownList.add(countdown("Birthday", 2026, Calendar.MARCH, 4));
        start("{}");
        activity.findViewById(R.id.countdowns).performClick();
        // Without the CountdownTip preference, the button first shows a tip dialog titled
        // Countdowns and starts no activity.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.countdowns), shadowOf(tip).getTitle());
        assertNull("the tip comes first", shadowOf(activity).getNextStartedActivity());
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs what the positive button posted to the main looper, and that starts the
        // info screen.
        MainScreen.idle(0);

        assertEquals(Arrays.asList("Countdowns", "Holidays: 10 days left", "Birthday: today", "Settings", "Close"), openedInfo(4));
        // Leaves with back instead of Close. The result then comes with no data, and again nothing
        // else starts.
        info.onBackPressed();
        shadowOf(activity).receiveResult(infoIntent, shadowOf(info).getResultCode(), null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void countdownAddedInTheInfoSettingsShowsOnTheNextTap() throws IOException {
        // Setting CountdownTip before start() skips the tip dialog. start's own commit adds to the
        // preferences and leaves this key in place.
        AppUtils.getPreferences(context).edit().putBoolean("CountdownTip", true).commit();
        start("{}");
        activity.findViewById(R.id.countdowns).performClick();
        InfoActivity shown = MainScreen.open(activity, InfoActivity.class);
        // The second-to-last row is Settings, just above Close.
        rows(shown).getChildAt(rows(shown).getChildCount() - 2).performClick();
        AppSettingsActivity settings = MainScreen.open(shown, AppSettingsActivity.class);
        SettingsScreensTest.click(settings, "countdownSettings");
        CountdownListActivity countdowns = MainScreen.open(settings, CountdownListActivity.class);
        SettingsScreensTest.click(countdowns, "addCountdown");
        // The title is entered first. The date picker that follows gets a date ten days after the
        // clock's day.
        ModeScreensTest.enterText("Holiday");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.MARCH, 14);
        SettingsScreensTest.confirm(picker);
        // Each back delivers its screen's result to the screen below and resumes it, innermost
        // first, down to the main screen. The main screen then lists the new countdown.
        MainScreen.back(countdowns, settings);
        MainScreen.back(settings, shown);
        MainScreen.back(shown, activity);
        activity.findViewById(R.id.countdowns).performClick();
        // Only the added countdown is listed, since the settings held none before.
        assertEquals(Arrays.asList("Countdowns", "Holiday: 10 days left", "Settings", "Close"), openedInfo(4));
    }

    @Test
    public void workoutButtonShowsTheWorkoutProgram() throws IOException {
        settings.workoutProgram.add(exercise("Stretching", 5));
        settings.workoutProgram.add(exercise("Push-ups", 3));
        start("{}");
        activity.findViewById(R.id.workout).performClick();
        // Exercises are listed in program order with their minutes, and the list ends with the
        // same Settings and Close rows.
        assertEquals(Arrays.asList("Workout program", "Stretching: 5 min", "Push-ups: 3 min", "Settings", "Close"), openedInfo(4));
        closeInfo();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void morningShowAfterTheWakeUpThenTheLaunchApp() throws IOException {
        // The clock stands at 13:05:00, so a 61 s idle reaches 13:06:01 and should put the screen
        // into WAKEUP mode.
        alarm.wakeUpHour = 13; // its light starts at 13:06, a minute from now
        alarm.wakeUpMinute = 36;
        alarm.weatherAnimation = true;
        alarm.weatherLocation = "Oslo";
        alarm.showGoodMorning = true;
        alarm.showWorkout = true;
        alarm.launchApp = true;
        alarm.launchAppPackage = "org.example.news";
        settings.weather.showClothesSymbols = true;
        settings.workoutProgram.add(exercise("Squats", 4));
        ComponentName news = new ComponentName("org.example.news", "org.example.news.Main");
        // The launch-app package gets an activity with a MAIN and LAUNCHER filter, so the package
        // manager can resolve a launch intent for it after the show.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(news);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(news, launcher);
        // The key is the alarm's weatherLocation, and the data is in its "today" entry rather than
        // "current".
        start("{'Oslo': {'today': {'temperature': 4, 'feelsLike': 1, 'humidity': 80, 'windSpeed': 5,"
                + " 'windGust': 15, 'rain': 3, 'description': 'Snow'}}}");

        // the alarm wakes the user; the slider stops it
        MainScreen.idle(61000);
        assertEquals(FullscreenActivity.ScreenMode.WAKEUP, FullscreenActivity.currentMode);
        // slide pulls the stop bar through to its end. That ends the wake-up and opens the morning
        // show.
        MainScreen.slide(activity);

        // Default units apply: 4 → 4.0 °C, wind 5 → 18.0 km/h and gusts 15 → 54.0 km/h (× 3.6),
        // rain 3 → 3.00 mm. This show uses request code 2 and lists no Settings row.
        assertEquals(Arrays.asList("Good morning!", "Oslo: Snow", "Temperature: 4.0 °C", "Feels like: 1.0 °C", "Humidity: 80 %",
                "Wind: 18.0 km/h, gusts 54.0 km/h", "Rain: 3.00 mm", "Windy", "Winter coat", "Workout program",
                "Squats: 4 min", "Close"), openedInfo(2));
        closeInfo();
        // Closing the show starts the alarm's chosen launch app.
        assertEquals("org.example.news", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    private static Countdown countdown(String title, int year, int month, int day) {
        Countdown countdown = new Countdown();
        countdown.title = title;
        Calendar date = Calendar.getInstance();
        // clear() zeroes the time of day and the milliseconds, so the date is local midnight and
        // the distance to the clock's day comes out in whole days.
        date.clear();
        date.set(year, month, day);
        countdown.date = date.getTimeInMillis();
        return countdown;
    }

    private static Exercise exercise(String name, int minutes) {
        Exercise exercise = new Exercise();
        exercise.name = name;
        exercise.minutes = minutes;
        return exercise;
    }
}
