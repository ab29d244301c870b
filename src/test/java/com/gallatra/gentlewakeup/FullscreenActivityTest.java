/*
 * Checks the main clock screen against one saved alarm and a fixed clock. The tests cover the
 * shown time, date and next alarm; the clock advancing on the main looper; the settings round trip
 * and the chosen background; the phone's 12/24-hour format; and the icon frames that taps toggle
 * and a timer hides. Each test starts from savedAlarm's preferences, launches through
 * MainScreen.start so the activity's scheduler runs on the main looper, and moves time only with
 * idle.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ImageView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BackgroundChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.powernap.R;

import common.AppUtils;
import config.AppState;
import config.BaseSettingsFragment;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * Robolectric gives each test a fresh application and fresh preferences, so data saved in one
     * test does not reach the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private FullscreenActivity activity;

    /** A saved alarm at 7:30 every day, and the clock at Wednesday, 4 March 2026, 13:05. */
    @Before
    public void savedAlarm() {
        AlarmManagement alarms = new AlarmManagement();
        AlarmConfig alarm = new AlarmConfig();
        alarm.wakeUpHour = 7;
        alarm.wakeUpMinute = 30;
        Arrays.fill(alarm.days, true);
        alarms.alarms.add(alarm);
        SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
        // Committed before start(), because the activity can only see this alarm through the
        // preferences. The next-alarm text of 7:30 AM depends on it.
        alarms.save(editor);
        editor.commit();
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.MARCH, 4, 13, 5, 0);
        // With milliseconds cleared, the clock sits exactly on 13:05:00. That is why the seconds
        // display later reads ":00" and a 61 s idle lands on 13:06:01.
        now.set(Calendar.MILLISECOND, 0);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
    }

    private void start() {
        // Null extras give a plain launcher start. Each call replaces the activity field and
        // resets MainScreen's tracking of screens.
        activity = MainScreen.start(null);
    }

    private String text(int id) {
        return MainScreen.text(activity, id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private void idle(int millis) {
        MainScreen.idle(millis);
    }

    @Test
    public void startShowsTheTimeTheDateAndTheNextAlarm() {
        start();
        assertEquals("1:05 PM", text(R.id.time));
        assertEquals("Wed, Mar 4", text(R.id.date));
        assertEquals("7:30 AM", text(R.id.nextAlarmText));
        // From 13:05:00, 61 000 ms reaches 13:06:01, past the minute boundary, so the tick
        // scheduled on the looper has rewritten the time.
        idle(61000);
        assertEquals("the clock goes on", "1:06 PM", text(R.id.time));
    }

    @Test
    public void settingsButtonOpensTheSettingsAndTheirResultIsApplied() {
        start();
        activity.findViewById(R.id.settings).performClick();
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppSettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The settings screen is started for result with request code 0. Its AppState extra
        // carries the current settings (12-hour here) and the one saved alarm.
        assertEquals(0, opened.requestCode);
        AppState state = (AppState) opened.intent.getSerializableExtra(BaseSettingsFragment.APP_STATE_EXTRA);
        assertFalse(state.settings.show24Hours);
        assertEquals(1, state.alarmManagement.alarms.size());

        // the settings screen saves its settings and gives them back
        state.settings.displaySettings.showSeconds = true;
        SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
        state.settings.save(editor);
        editor.commit();
        // No time has passed since start, so once the returned settings turn seconds on, "1:05 PM"
        // becomes "1:05:00 PM".
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("appSettings", state.settings));
        assertEquals("1:05:00 PM", text(R.id.time));
    }

    @Test
    public void theClockFollowsThePhonesTimeFormat() {
        // The phone is set to "24" before the first start, with no app settings saved yet, and the
        // clock follows it: 13:05.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        start();
        assertEquals("13:05", text(R.id.time));
        // the settings saved, as every settings screen saves them
        SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
        activity.settings.save(editor);
        editor.commit();
        // The settings are saved, the phone is switched to "12", and the activity is started
        // again. The clock then shows 1:05 PM, so saved settings do not fix the 24-hour choice.
        // The next-alarm text uses the same format.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        start();
        assertEquals("1:05 PM", text(R.id.time));
        assertEquals("7:30 AM", text(R.id.nextAlarmText));
    }

    @Test
    public void theChosenBackgroundShowsOnTheClock() {
        start();
        activity.findViewById(R.id.settings).performClick();
        // MainScreen.open and back run each screen's lifecycle and pass results as parceled
        // copies. The background choice therefore travels from the chooser through the settings
        // screen to the main screen, as it would on a device.
        AppSettingsActivity settings = MainScreen.open(activity, AppSettingsActivity.class);
        SettingsScreensTest.click(settings, "backgroundSettings");
        BackgroundChooseActivity screen = MainScreen.open(settings, BackgroundChooseActivity.class);
        SettingsScreensTest.click(screen, "theme_forest");
        // Clicking the theme raises a dialog, which must be confirmed before the screens are
        // closed.
        SettingsScreensTest.confirm(ShadowAlertDialog.getLatestAlertDialog());
        MainScreen.back(screen, settings);
        MainScreen.back(settings, activity);
        // The sun ImageView must hold a BitmapDrawable at this point, or the casts throw. Only the
        // top-left pixel is compared.
        Bitmap image = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.sun)).getDrawable()).getBitmap();
        assertEquals("the forest's own image, a dark shade of its colour", 0xFF2F3B14, image.getPixel(0, 0));
    }

    @Test
    public void touchShowsAndHidesTheIconsWhichHideByThemselves() {
        start();
        assertFalse(shown(R.id.iconTopFrame));
        activity.findViewById(R.id.infoFrame).performClick();
        // Each tap on infoFrame toggles both icon frames together: the first tap shows them and
        // the second hides them.
        assertTrue(shown(R.id.iconTopFrame) && shown(R.id.iconBottomFrame));
        activity.findViewById(R.id.infoFrame).performClick();
        assertFalse(shown(R.id.iconTopFrame) || shown(R.id.iconBottomFrame));

        activity.findViewById(R.id.infoFrame).performClick();
        // A third tap shows them again and starts a hide timer. They are still visible at 4 900 ms
        // and gone at 5 100 ms, so the timer fires between the two.
        idle(4900);
        assertTrue(shown(R.id.iconTopFrame));
        idle(200);
        assertFalse(shown(R.id.iconTopFrame));
    }
}
