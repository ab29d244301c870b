/*
 * Drives the mode and list settings screens under Robolectric, using the helpers of
 * SettingsScreensTest. Each test starts a screen on fresh settings, clicks a preference, fills the
 * dialog that opens and then reads the AppSettings the screen hands back in its result. The list
 * tests chain two dialogs per entry: a text dialog, then a date or number dialog. Because the
 * helpers always act on the latest dialog shown, they must run in the order the screen opens the
 * dialogs.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.click;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.confirm;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.enterNumber;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.find;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.fragment;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.returned;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsScreensTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.EditText;

import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;

import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModeScreensTest {

    /** Types the text into the latest text dialog and confirms it. */
    public static void enterText(String text) {
        // Only the most recent alert dialog can be reached here. So this must run right after the
        // click that opened the text dialog and before any other dialog appears.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        confirm(dialog);
    }

    /** Clicks the first row of the list and confirms its removal. */
    static void removeFirst(Activity screen, String list) {
        ((PreferenceCategory) find(screen, list)).getPreference(0).performClick(fragment(screen).getPreferenceScreen());
        // Clicking a row opens a confirmation dialog instead of removing the row at once, and the
        // list stays unchanged until that dialog is confirmed.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sleepTimerScreenSetsDuration() {
        SleepTimerChooseActivity screen = start(SleepTimerChooseActivity.class, "sleepTimer");
        click(screen, "duration");
        enterNumber("45");
        // Leaving the screen is what delivers the result, so the duration is read only after back.
        screen.onBackPressed();
        assertEquals(45, returned(screen).sleepTimerSettings.duration);
        assertEquals("45 min", find(screen, "duration").getSummary().toString());
    }

    @Test
    public void chooseRoleStartGivesSettingsBackWhenLeft() {
        // started as the main screen starts it on the sleep timer's first use, left unchanged
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        AppState appState = new AppState();
        appState.settings = new AppSettings();
        appState.settings.sleepTimerSettings.duration = 40;
        appState.screenKey = appState.settings.sleepTimerScreen;
        BaseSettingsFragment.startSettings(main, appState, 5, SleepTimerChooseActivity.class);
        // The captured intent is replayed into the settings screen, so the test covers the exact
        // extras that startSettings packs rather than those of start.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SleepTimerChooseActivity screen = Robolectric.buildActivity(SleepTimerChooseActivity.class, intent).setup().get();

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Backing out with no change still finishes with RESULT_OK (checked inside returned) and
        // keeps the caller's 40 rather than a fresh default.
        assertEquals(40, returned(screen).sleepTimerSettings.duration);
    }

    @Test
    public void powerNapScreenSetsLight() {
        PowerNapChooseActivity screen = start(PowerNapChooseActivity.class, "powerNap");
        click(screen, "lightEnabled");
        // One click flips the switch, so for this to read false a fresh config must have the light
        // on.
        assertFalse(returned(screen).powerNapModeSettings.lightEnabled);
    }

    @Test
    public void nightModeScreenSetsSound() {
        NightModeChooseActivity screen = start(NightModeChooseActivity.class, "nightMode");
        Preference sound = find(screen, "sound");
        // The listener is called directly with the stored value and returns true to accept it. The
        // screen then maps "relax" to the display name "Relax", both in the settings and in the
        // summary.
        assertTrue(sound.getOnPreferenceChangeListener().onPreferenceChange(sound, "relax"));
        assertEquals("relax", returned(screen).nightClock.sound.value);
        assertEquals("Relax", returned(screen).nightClock.sound.name);
        assertEquals("Relax", sound.getSummary().toString());
    }

    @Test
    public void lampScreenSetsSystemBrightnessInPercent() {
        LampSettingsActivity screen = start(LampSettingsActivity.class, "lamp");
        click(screen, "softLightBrightness");
        enterNumber("50");
        // The entry is a percentage, but the settings keep another scale: 50 comes back as 128,
        // while the summary still shows the 50 that was typed.
        assertEquals(128, returned(screen).softLightBrightness);
        assertEquals("50 %", find(screen, "softLightBrightness").getSummary().toString());
    }

    @Test
    public void countdownAddedAndRemoved() {
        CountdownListActivity screen = start(CountdownListActivity.class, "countdown");
        click(screen, "addCountdown");
        enterText("Holiday");
        // Confirming the title opens a date picker next. It is a plain dialog, not an alert, hence
        // getLatestDialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, Calendar.JANUARY, 15);
        confirm(picker);
        Calendar day = Calendar.getInstance();
        // clear() zeroes the time fields, so the expected value is local midnight of 15 January,
        // the millis the screen must store for the picked date.
        day.clear();
        day.set(2030, Calendar.JANUARY, 15);
        assertEquals("Holiday", returned(screen).countdownList.get(0).title);
        assertEquals(day.getTimeInMillis(), returned(screen).countdownList.get(0).date);
        assertEquals(1, ((PreferenceCategory) find(screen, "countdownList")).getPreferenceCount());

        removeFirst(screen, "countdownList");
        assertTrue(returned(screen).countdownList.isEmpty());
    }

    @Test
    public void exerciseAddedAndRemoved() {
        WorkoutsSettingsActivity screen = start(WorkoutsSettingsActivity.class, "workouts");
        click(screen, "addExercise");
        enterText("Push-ups");
        // After the name, the screen opens a number dialog for the minutes, which enterNumber
        // picks up as the latest alert.
        enterNumber("5");
        assertEquals("Push-ups", returned(screen).workoutProgram.get(0).name);
        assertEquals(5, returned(screen).workoutProgram.get(0).minutes);
        Preference row = ((PreferenceCategory) find(screen, "workoutProgram")).getPreference(0);
        assertEquals("5 min", row.getSummary().toString());

        removeFirst(screen, "workoutProgram");
        assertTrue(returned(screen).workoutProgram.isEmpty());
    }
}
