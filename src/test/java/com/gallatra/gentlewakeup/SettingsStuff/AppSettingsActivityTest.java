/*
 * Tests the settings screen as the main screen opens it. open() builds an AppState with one
 * default alarm, lets startSettings start the screen for a result, and builds the screen from that
 * request's intent. Child screens are reached through started() or MainScreen.open, and their
 * results are passed back by calling the fragment's onActivityResult. The checks cover the alarm
 * list, saving and arming alarms, notifications, premium purchases through BillingClient's test
 * purchases, permission answers, the feedback mail, and which entries each screen key shows.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.click;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.confirm;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.find;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.MainScreen;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.powernap.R;

import common.AppUtils;
import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import core.ScreenKey;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import state.AlarmState;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {
    /**
     * Used only for its screen keys and isUnlocked; no test here edits it.
     */
    static final AppSettings keys = new AppSettings();

    @After
    public void unpaid() {
        // Clears the test purchases, so a feature bought in one test is not owned in the next.
        BillingClient.setTestPurchases();
    }

    /** Opens the settings as the main screen does: startSettings with request 0 on its AppState. */
    static AppSettingsActivity open(ScreenKey screenKey, boolean alarmOn) {
        // A plain activity stands in for the main screen, only so that the settings can be started
        // from it.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        AppState appState = new AppState();
        appState.settings = new AppSettings();
        appState.alarmManagement = new AlarmManagement();
        // init supplies the default alarm that get(0) needs; with the "+" row it makes the two
        // rows the list starts with.
        appState.alarmManagement.init(main);
        appState.alarmManagement.alarms.get(0).enabled = alarmOn;
        appState.alarmState = new AlarmState();
        appState.screenKey = screenKey;
        BaseSettingsFragment.startSettings(main, appState, 0, AppSettingsActivity.class);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        shadowOf(main).clearNextStartedActivities();
        // The screen is built from the very intent startSettings produced, so it receives the
        // AppState that intent carries.
        return Robolectric.buildActivity(AppSettingsActivity.class, request.intent).setup().get();
    }

    static AppSettingsActivity.SettingsFragment settings(Activity screen) {
        return (AppSettingsActivity.SettingsFragment) fragment(screen);
    }

    static PreferenceCategory alarmList(Activity screen) {
        return (PreferenceCategory) find(screen, "alarms");
    }

    /** Starts the screen the settings opened with the request code, and the request's intent. */
    static <T extends Activity> T started(Activity screen, Class<T> type, int requestCode) {
        // Takes the settings screen's next request and checks its target and code before building
        // that screen.
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    static void pickTime(Activity screen, int hour, int minute) {
        click(screen, "alarmTime");
        // The latest dialog is the time picker that the alarmTime click opened.
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        confirm(picker);
    }

    /** Hands the finished screen's result to the settings, as Android does. */
    static void returnTo(Activity settings, int requestCode, Activity screen) {
        // The finished screen's result code and intent are read from its shadow and handed
        // straight to the settings fragment.
        settings(settings).onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static AlarmManagement savedAlarms(Context context) {
        AlarmManagement saved = new AlarmManagement();
        // Loaded fresh from the preferences, so asserts on it check what was actually committed.
        saved.load(AppUtils.getPreferences(context), context);
        return saved;
    }

    @Test
    public void opensFromTheMainScreenWithTheAlarmList() {
        // A null screen key opens the full app's settings.
        AppSettingsActivity screen = open(null, true);
        PreferenceCategory alarms = alarmList(screen);
        assertEquals(2, alarms.getPreferenceCount());
        // The default alarm is at 07:00, and its light starts 30 minutes earlier, at 06:30.
        assertTrue(alarms.getPreference(0).getSummary().toString().contains("light from 06:30"));
        assertEquals("+", alarms.getPreference(1).getTitle());
        assertTrue(find(screen, "about").getTitle().toString().startsWith("About 0.1"));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void eachEntryOpensItsScreenAndTakesBackItsSettings() {
        // Each row gives a screen key, an entry key and the screen that entry must open; the last
        // three entries exist only under their own screen key.
        Object[][] entries = {
                {null, "generalSettings", GeneralSettingsActivity.class},
                {null, "backgroundSettings", BackgroundChooseActivity.class},
                {null, "powerNapSettings", PowerNapChooseActivity.class},
                {null, "sleepTimerSettings", SleepTimerChooseActivity.class},
                {null, "lampSettings", LampSettingsActivity.class},
                {null, "nightModeSettings", NightModeChooseActivity.class},
                {keys.weatherScreen, "weatherSettings", WeatherSettingsActivity.class},
                {keys.workoutsScreen, "workoutSettings", WorkoutsSettingsActivity.class},
                {keys.countdownScreen, "countdownSettings", CountdownListActivity.class}};
        for (Object[] entry : entries) {
            // A fresh settings screen for each entry, so every entry's request is the next one
            // taken.
            AppSettingsActivity screen = open((ScreenKey) entry[0], false);
            click(screen, (String) entry[1]);
            IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(((Class<?>) entry[2]).getName(), request.intent.getComponent().getClassName());
            assertEquals(0, request.requestCode);
        }
        AppSettingsActivity screen = open(null, false);
        AppSettings edited = new AppSettings();
        // An OK result with appSettings makes that same object the AppState's settings.
        settings(screen).onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("appSettings", edited));
        assertSame(edited, screen.appState.settings);
    }

    @Test
    public void alarmAddedThroughPlusChooserAndEditorIsListedSavedAndScheduled() {
        AppSettingsActivity screen = open(null, false);
        // The "+" row sits at index 1, after the one alarm.
        alarmList(screen).getPreference(1).performClick(fragment(screen).getPreferenceScreen());
        // The chooser has request 4; once its result is handed back, the editor opens with request
        // 2.
        AlarmChooseActivity chooser = started(screen, AlarmChooseActivity.class, 4);
        pickTime(chooser, 6, 15);
        returnTo(screen, 4, chooser);
        AlarmEasyActivity editor = started(screen, AlarmEasyActivity.class, 2);
        Preference vibration = find(editor, "alarmVibration");
        // The change listener is called directly, as a switch would call it.
        vibration.getOnPreferenceChangeListener().onPreferenceChange(vibration, true);
        editor.onBackPressed();
        returnTo(screen, 2, editor);

        assertEquals(3, alarmList(screen).getPreferenceCount());
        assertEquals("06:15", alarmList(screen).getPreference(1).getTitle());
        AlarmManagement saved = savedAlarms(screen);
        assertEquals(2, saved.alarms.size());
        assertTrue(saved.alarms.get(1).vibrationEnabled);
        // the light starts its 30 minutes before the alarm; the clock screen opens a minute before that
        Calendar wakeUp = Calendar.getInstance();
        // 6:15 minus the 30 minutes of light is 5:45, and one minute earlier gives the 5:44
        // trigger.
        wakeUp.setTimeInMillis(((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock().getTriggerTime());
        assertEquals(5, wakeUp.get(Calendar.HOUR_OF_DAY));
        assertEquals(44, wakeUp.get(Calendar.MINUTE));
    }

    @Test
    public void editingAnAlarmChangesItsRow() {
        AppSettingsActivity screen = open(null, true);
        // Tapping an existing alarm's row opens the editor directly, with no chooser.
        alarmList(screen).getPreference(0).performClick(fragment(screen).getPreferenceScreen());
        AlarmEasyActivity editor = started(screen, AlarmEasyActivity.class, 2);
        pickTime(editor, 8, 30);
        editor.onBackPressed();
        returnTo(screen, 2, editor);
        assertEquals("08:30", alarmList(screen).getPreference(0).getTitle());
        assertEquals(8, savedAlarms(screen).alarms.get(0).wakeUpHour);
    }

    @Test
    public void switchingAnAlarmOffSavesItAndItsRowSaysSo() {
        AppSettingsActivity screen = open(null, true);
        Preference row = alarmList(screen).getPreference(0);
        // The listener returns true, which accepts the change.
        assertTrue(row.getOnPreferenceChangeListener().onPreferenceChange(row, false));
        assertFalse(savedAlarms(screen).alarms.get(0).enabled);
        // With its only alarm off, nothing is armed.
        assertNull(((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock());
        assertTrue(row.getSummary().toString().startsWith("Off · "));
        row.getOnPreferenceChangeListener().onPreferenceChange(row, true);
        assertTrue(row.getSummary().toString().startsWith("Next: "));
    }

    /** The clock's settings button, the settings screen, and back to the clock after {@code edit}. */
    static void inTheSettings(FullscreenActivity clock, Consumer<AppSettingsActivity> edit) {
        // The clock's own settings button starts the screen, and MainScreen.open builds that
        // started screen.
        clock.findViewById(R.id.settings).performClick();
        AppSettingsActivity screen = MainScreen.open(clock, AppSettingsActivity.class);
        edit.accept(screen);
        MainScreen.back(screen, clock);
    }

    static String armedAt(Context context) {
        long time = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock().getTriggerTime();
        // Formatted in the default zone as the weekday and a 24-hour time.
        return android.text.format.DateFormat.format("EEE H:mm", time).toString();
    }

    @Test
    public void anAlarmAddedOrChangedInTheSettingsIsTheClocksNextAlarmAndArmed() {
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.MARCH, 4, 13, 5, 0);
        android.os.SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("setupDone", true).commit();
        FullscreenActivity clock = MainScreen.start(null);
        inTheSettings(clock, screen -> {
            alarmList(screen).getPreference(1).performClick(fragment(screen).getPreferenceScreen());
            AlarmChooseActivity chooser = MainScreen.open(screen, AlarmChooseActivity.class);
            pickTime(chooser, 6, 40);
            MainScreen.back(chooser, screen);
            AlarmEasyActivity editor = MainScreen.open(screen, AlarmEasyActivity.class);
            Preference days = find(editor, "alarmDays");
            // The days are given as the set of strings the days preference hands to its listener.
            days.getOnPreferenceChangeListener().onPreferenceChange(days, new HashSet<>(Arrays.asList("3", "5")));
            MainScreen.back(editor, screen);
        });
        assertEquals("6:40 AM", MainScreen.text(clock, R.id.nextAlarmText));
        // 6:40 minus 31 minutes is 6:09, on the first chosen day after the fixed clock, which is a
        // Friday.
        assertEquals("Fri 6:09", armedAt(clock));
        inTheSettings(clock, screen -> {
            alarmList(screen).getPreference(1).performClick(fragment(screen).getPreferenceScreen());
            AlarmEasyActivity editor = MainScreen.open(screen, AlarmEasyActivity.class);
            // The alarm's row is still at index 1; moving it to 6:05 arms 5:34.
            pickTime(editor, 6, 5);
            MainScreen.back(editor, screen);
        });
        assertEquals("6:05 AM", MainScreen.text(clock, R.id.nextAlarmText));
        assertEquals("Fri 5:34", armedAt(clock));
    }

    @Test
    public void armedAlarmShowsAsANotificationWhileItsSwitchIsOn() {
        // The permission is granted up front, so that the alarm notification can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppSettingsActivity screen = open(null, false);
        click(screen, "generalSettings");
        GeneralSettingsActivity general = started(screen, GeneralSettingsActivity.class, 0);
        click(general, "osNotification");
        click(general, "osNotificationSticky");
        general.onBackPressed();
        returnTo(screen, 0, general);
        Preference row = alarmList(screen).getPreference(0);
        // Switching the alarm on posts it: the title holds the next time, the text its weekdays,
        // and the sticky option makes it ongoing.
        row.getOnPreferenceChangeListener().onPreferenceChange(row, true);
        Notification shown = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Next: 07:00", shadowOf(shown).getContentTitle());
        assertEquals("Mon Tue Wed Thu Fri", shadowOf(shown).getContentText());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        click(screen, "generalSettings");
        // Turning the notification option off again removes the posted notification.
        click(started(screen, GeneralSettingsActivity.class, 0), "osNotification");
        assertTrue(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void noAlarmIsSwitchedWhileAWakeUpRuns() {
        // the app's clock is the device's
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppSettingsActivity screen = open(null, true);
        // a one-time alarm in 10 minutes: its 30-minute light started 20 minutes ago
        AlarmConfig alarm = screen.appState.alarmManagement.alarms.get(0);
        // With no days set, the alarm is a one-time alarm.
        Arrays.fill(alarm.days, false);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        // Calendar carries a minute past 59 into the next hour, so the pair always forms a valid
        // time 10 minutes ahead.
        alarm.wakeUpHour = soon.get(Calendar.HOUR_OF_DAY);
        alarm.wakeUpMinute = soon.get(Calendar.MINUTE);
        Preference row = alarmList(screen).getPreference(0);
        // Switching off while the alarm's light is running asks first; after the dialog is
        // confirmed, the alarm is still enabled and the switch still checked.
        row.getOnPreferenceChangeListener().onPreferenceChange(row, false);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(alarm.enabled);
        assertTrue(((SwitchPreference) row).isChecked());
    }

    @Test
    public void buyingUnlocksOnlyWhatTheStoreSold() throws Exception {
        AppSettingsActivity screen = open(null, false);
        click(screen, "buyPremium");
        // The premium entry starts its screen with request 901.
        assertEquals(901, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        AppSettings settings = new AppSettings();
        // The premium screen is started for the weather feature.
        PremiumPreferenceActivity premium = SettingsScreensTest.start(PremiumPreferenceActivity.class, "weather");
        click(premium, "buyFeature");
        // Running the main looper lets the purchase flow's queued callbacks complete before the
        // unlock is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With no test purchases set, weather stays locked.
        assertFalse(settings.isUnlocked("weather", AppUtils.getPreferences(premium)));

        BillingClient.setTestPurchases(new Purchase("{\"productId\":\"weather\",\"purchaseToken\":\"t\"}", ""));
        click(premium, "buyFeature");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(settings.isUnlocked("weather", AppUtils.getPreferences(premium)));
        assertEquals("weather is unlocked.", find(premium, "lockedFeature").getSummary());
    }

    @Test
    public void premiumEntryListsTheFeaturesAndBuysALockedOne() throws Exception {
        AppSettingsActivity screen = open(null, false);
        click(screen, "buyPremium");
        PremiumPreferenceActivity premium = MainScreen.open(screen, PremiumPreferenceActivity.class);
        // The premium screen lists 11 rows.
        assertEquals(11, fragment(premium).getPreferenceScreen().getPreferenceCount());
        BillingClient.setTestPurchases(new Purchase("{\"productId\":\"weather\",\"purchaseToken\":\"t\"}", ""));
        // With only weather sold, clicking noAds leaves it locked, while clicking weather unlocks
        // it.
        click(premium, "noAds");
        click(premium, "weather");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("noAds is a premium feature and is locked.", find(premium, "noAds").getSummary());
        assertEquals("weather is unlocked.", find(premium, "weather").getSummary());
    }

    @Test
    public void removeAdsOffersTheNoAdsFeature() {
        AppSettingsActivity screen = open(null, false);
        click(screen, "generalSettings");
        GeneralSettingsActivity general = MainScreen.open(screen, GeneralSettingsActivity.class);
        click(general, "removeAds");
        PremiumPreferenceActivity premium = MainScreen.open(general, PremiumPreferenceActivity.class);
        // Remove ads opens the premium screen on the noAds feature, which is still locked.
        assertEquals("noAds is a premium feature and is locked.", find(premium, "lockedFeature").getSummary());
    }

    @Test
    public void boughtLocationSwitchAsksForTheLocation() throws Exception {
        BillingClient.setTestPurchases(new Purchase("{\"productId\":\"weather\",\"purchaseToken\":\"t\"}", ""));
        AppSettingsActivity screen = open(keys.weatherScreen, false);
        click(screen, "weatherSettings");
        WeatherSettingsActivity settings = MainScreen.open(screen, WeatherSettingsActivity.class);
        SwitchPreference location = (SwitchPreference) find(settings, "weatherLocationLiveUpdate");
        // The request is answered with a denial, then a grant; each time the switch follows the
        // answer, and the saved setting follows the switch.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            click(settings, "weatherLocationLiveUpdate");
            String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
            // Android's answer to the request
            shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, location.isChecked());
            assertEquals(location.isChecked(), SettingsScreensTest.saved(settings).weather.locationLiveUpdate);
        }
    }

    @Test
    public void openingSyncsTheUnlocksWithTheStore() throws Exception {
        // The nightMode flag is stored as true locally, but the store has sold only weather.
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("nightMode", true).commit();
        BillingClient.setTestPurchases(new Purchase("{\"productId\":\"weather\",\"purchaseToken\":\"t\"}", ""));
        AppSettingsActivity screen = open(null, false);
        // Opening the settings brings the unlocks in line with the store: weather becomes unlocked
        // and the local nightMode flag no longer counts.
        assertTrue(keys.isUnlocked("weather", AppUtils.getPreferences(screen)));
        assertFalse(keys.isUnlocked("nightMode", AppUtils.getPreferences(screen)));
    }

    @Test
    public void feedbackStartsAMail() {
        AppSettingsActivity screen = open(null, false);
        click(screen, "feedback");
        // A dialog is confirmed before the mail starts.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail text includes the default alarm's 07:00.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("07:00"));
    }

    @Test
    public void entriesFollowTheScreenKey() {
        AppSettingsActivity top = open(null, false);
        // With no screen key, these entries are all present.
        for (String shown : new String[]{"generalSettings", "backgroundSettings", "nightModeSettings", "videoDemo", "buyPremium", "feedback"}) {
            assertNotNull(shown, find(top, shown));
        }
        // the full app: neither the power-nap app's entries nor the vote
        for (String hidden : new String[]{"weatherSettings", "weatherAlexa", "workoutSettings", "countdownSettings", "getGentleWakeup", "unlock", "vote"}) {
            assertNull(hidden, find(top, hidden));
        }
        AppSettingsActivity weather = open(keys.weatherScreen, false);
        assertNotNull(find(weather, "weatherAlexa"));
        assertNotNull(find(weather, "generalSettings"));
        // The weather screen key hides the alarm and clock entries.
        for (String hidden : new String[]{"alarms", "backgroundSettings", "powerNapSettings", "sleepTimerSettings", "lampSettings", "nightModeSettings"}) {
            assertNull(hidden, find(weather, hidden));
        }
        // The countdown screen key hides even the general settings.
        assertNull(find(open(keys.countdownScreen, false), "generalSettings"));
    }

    @Test
    public void aResultThatIsNotOkChangesNothing() {
        AppSettingsActivity screen = open(null, false);
        AppSettings before = screen.appState.settings;
        Intent data = new Intent().putExtra("appSettings", new AppSettings());
        // Each request code gets a cancelled result carrying new settings; none of them replaces
        // the settings, changes the list or starts a screen.
        for (int requestCode : new int[]{0, 2, 3, 4}) {
            settings(screen).onActivityResult(requestCode, Activity.RESULT_CANCELED, data);
        }
        assertSame(before, screen.appState.settings);
        assertEquals(2, alarmList(screen).getPreferenceCount());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
