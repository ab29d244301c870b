/*
 * Checks the alarm rules against fixed clock times: when an AlarmConfig next occurs, how early its
 * light lead makes it start, and which alarm AlarmManagement picks next. It also covers when
 * AppUtils counts an alarm as active, how snoozes shorten and how shifts move the wake-up time. It
 * then round-trips settings, alarms and state through shared preferences and schedules the clock
 * screen with the system alarm manager. friday builds every expected time from one local date, so
 * the comparisons hold in any default time zone.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import config.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import state.AlarmState;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    /**
     * One minute in milliseconds; days are written as 24 * 60 * MINUTE.
     */
    static final long MINUTE = 60000L;

    /** 2024-06-21 (a Friday) at the given time, in the default time zone. */
    static long friday(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, so two calls with the same hour and
        // minute give equal values.
        calendar.clear();
        calendar.set(2024, Calendar.JUNE, 21, hour, minute);
        return calendar.getTimeInMillis();
    }

    static AlarmConfig alarm(int hour, int minute, boolean enabled) {
        AlarmConfig alarm = new AlarmConfig();
        alarm.wakeUpHour = hour;
        alarm.wakeUpMinute = minute;
        alarm.enabled = enabled;
        return alarm;
    }

    @Test
    public void nextOccurrenceOfWeekdayAndOneTimeAlarms() {
        AlarmConfig weekdays = alarm(7, 0, true);
        // days is indexed by Calendar day minus one, so Monday to Friday fill indexes 1 to 5, and
        // Sunday would be index 0.
        for (int day = Calendar.MONDAY; day <= Calendar.FRIDAY; day++) weekdays.days[day - 1] = true;
        // At 6:00 on Friday, the 7:00 alarm is still ahead that same day.
        assertEquals(friday(7, 0), weekdays.nextOccurrence(friday(6, 0), 0));
        // past Friday's alarm the weekend is skipped: Monday 7:00, or 6:55 moved by -5
        assertEquals(friday(7, 0) + 3 * 24 * 60 * MINUTE, weekdays.nextOccurrence(friday(8, 0), 0));
        assertEquals(friday(6, 55) + 3 * 24 * 60 * MINUTE, weekdays.nextOccurrence(friday(8, 0), -5));
        AlarmConfig once = alarm(7, 0, true);
        assertTrue(once.isOneTime());
        // A one-time alarm asked at exactly 7:00 gives the next day's 7:00, so a time equal to
        // from does not count.
        assertEquals(friday(7, 0) + 24 * 60 * MINUTE, once.nextOccurrence(friday(7, 0), 0));
    }

    @Test
    public void leadIsTheLightRampWhenTheLightIsOn() {
        AlarmConfig alarm = alarm(7, 0, true);
        alarm.lightStartMinutes = 5;
        alarm.lightRampMinutes = 25;
        // The lead is the start delay plus the ramp, 5 + 25 = 30. The first check relies on a
        // fresh config having the light on.
        assertEquals(30, alarm.getFadeMinutes());
        alarm.lightEnabled = false;
        assertEquals(0, alarm.getFadeMinutes());
    }

    @Test
    public void findAlarmIndexPicksTheFirstStartAndMovesTheOffsetAlarm() {
        AlarmManagement management = new AlarmManagement();
        management.alarms.add(alarm(7, 0, true));   // starts 6:30
        management.alarms.add(alarm(6, 40, true));  // starts 6:10
        management.alarms.add(alarm(6, 0, false));  // off
        // From 5:00, alarm 1 starts first at 6:10. With true, the off alarm 2 is counted too, and
        // its 5:30 start wins.
        assertEquals(1, management.findAlarmIndex(friday(5, 0), false, -1, 0));
        assertEquals(2, management.findAlarmIndex(friday(5, 0), true, -1, 0));
        // moved by +30 alarm 1 starts after alarm 0; a start at or before from is skipped
        assertEquals(0, management.findAlarmIndex(friday(5, 0), false, 1, 30));
        // From 6:10, alarm 1's start equals from and is skipped, which leaves alarm 0 at 6:30.
        assertEquals(0, management.findAlarmIndex(friday(6, 10), false, -1, 0));
        // An empty alarm list gives -1.
        assertEquals(-1, new AlarmManagement().findAlarmIndex(friday(5, 0), false, -1, 0));
    }

    @Test
    public void anAlarmIsActiveFromItsStartWhileItMayStartOrStillRings() {
        AlarmState state = new AlarmState();
        state.alarmSettings = alarm(7, 0, true);
        state.alarmSettings.lateMinutes = 20;
        state.alarmSettings.maxWakeUpMinutes = 15;
        state.fadeStartTime = state.wakeUpStartTime = friday(6, 30);
        // The start is 6:30. With 20 late minutes, the window runs to 6:50 exclusive, and the 15
        // wake-up minutes end at 6:45, inside that window.
        assertFalse(AppUtils.isAlarmActive(friday(6, 29), state));
        assertTrue(AppUtils.isAlarmActive(friday(6, 49), state));
        assertFalse(AppUtils.isAlarmActive(friday(6, 50), state));
        state.alarmSettings.maxWakeUpMinutes = 25;
        // With 25 wake-up minutes the end moves to 6:55, past the late limit, so the later of the
        // two ends applies.
        assertTrue("it still rings", AppUtils.isAlarmActive(friday(6, 54), state));
        assertFalse(AppUtils.isAlarmActive(friday(6, 55), state));
        state.alarmSettings = null;
        // Without alarm settings, nothing counts as active.
        assertFalse(AppUtils.isAlarmActive(friday(6, 40), state));
    }

    @Test
    public void snoozesGetShorterByCount() {
        AlarmConfig alarm = alarm(7, 0, true);
        alarm.snoozeLength = 10;
        alarm.snoozeShortenMinutes = 4;
        assertEquals(10, alarm.getSnoozeMinutes(1));
        assertEquals(6, alarm.getSnoozeMinutes(2));
        // Each snooze is 4 minutes shorter than the one before: 10, 6, 2, and the fourth, 10 - 12,
        // floors at 0.
        assertEquals(0, alarm.getSnoozeMinutes(4));
    }

    @Test
    public void shiftsMoveTheAlarmWhenDue() {
        AlarmConfig alarm = alarm(7, 0, true);
        alarm.shiftKind = AlarmConfig.ShiftKind.TIME_SHIFT;
        alarm.shiftMinutes = -10;
        alarm.shiftTimes = new ArrayList<>(Arrays.asList(friday(0, 0), friday(0, 0) + 24 * 60 * MINUTE));
        ArrayList<Long> times = alarm.getShiftTimes();
        // Nothing is due before the first shift time, Friday midnight.
        assertFalse(alarm.isShiftDue(friday(0, 0) - 1, times));
        // At 6:30 the Friday midnight entry is due. Applying it moves 7:00 by -10 to 6:50 and uses
        // up that entry.
        assertTrue(alarm.isShiftDue(friday(6, 30), times) && alarm.applyShift(friday(6, 30), times));
        assertEquals(6 * 60 + 50, alarm.wakeUpHour * 60 + alarm.wakeUpMinute);
        assertEquals(1, alarm.getShiftTimes().size());
        // With one shift time left, the alarm must be scheduled again.
        assertTrue(alarm.needsReschedule());
        // a time change moves once and ends
        alarm.shiftKind = AlarmConfig.ShiftKind.TIME_CHANGE;
        // Two days later the remaining entry is due. As a time change, it moves the alarm once
        // more by -10, to 6:40, and leaves nothing to reschedule.
        assertTrue(alarm.applyShift(friday(6, 30) + 2 * 24 * 60 * MINUTE, alarm.getShiftTimes()));
        assertEquals(6 * 60 + 40, alarm.wakeUpHour * 60 + alarm.wakeUpMinute);
        assertFalse(alarm.needsReschedule());
    }

    @Test
    public void settingsAlarmsAndStateSurviveSaveAndLoad() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = AppUtils.getPreferences(context);
        AppSettings settings = new AppSettings(context);
        settings.lastSkipTime = 1234L;
        settings.nightClock.brightness = 0.2f;
        AlarmManagement management = new AlarmManagement();
        management.init(context);
        management.alarms.get(0).lateText = "late";
        AlarmState state = new AlarmState();
        state.alarmSettingsIndex = 3;
        SharedPreferences.Editor editor = preferences.edit();
        settings.save(editor);
        management.save(editor);
        management.alarms.get(0).save(editor, "_0");
        AppUtils.saveAlarmState(state, editor);
        editor.apply();
        // Straight after saving, hasChanged compares the settings with the preferences over its
        // key list and finds no difference.
        assertFalse(settings.hasChanged(settings.prefKeys.keys, preferences));

        AppSettings loadedSettings = new AppSettings(context);
        loadedSettings.load(preferences);
        assertEquals(1234L, loadedSettings.lastSkipTime);
        assertEquals(0.2f, loadedSettings.nightClock.brightness, 0f);
        AlarmManagement loaded = new AlarmManagement();
        loaded.load(preferences, context);
        assertEquals("late", loaded.alarms.get(0).lateText);
        assertEquals("late", AlarmConfig.load(preferences, "_0").lateText);
        // Nothing was saved under "_1", so load gives null rather than a default config.
        assertNull(AlarmConfig.load(preferences, "_1"));
        assertEquals(3, AppUtils.loadAlarmState(preferences).alarmSettingsIndex);
        // the purchase check only reads what the billing flow stored
        assertFalse(settings.isUnlocked(settings.powerNapScreen.name, preferences));
    }

    @Test
    public void scheduleAlarmsArmsTheClockScreenForTheNextStartAfterSkipAndOffset() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManagement management = new AlarmManagement();
        Calendar inTwoHours = Calendar.getInstance();
        inTwoHours.add(Calendar.HOUR_OF_DAY, 2);
        // Minute 0 of the hour two hours ahead lies 60 to 120 minutes away. So the start 30
        // minutes earlier and the trigger before it are still in the future, even across midnight.
        management.alarms.add(alarm(inTwoHours.get(Calendar.HOUR_OF_DAY), 0, true));
        AppSettings settings = new AppSettings();
        AlarmState state = new AlarmState();
        AppUtils.scheduleAlarms(context, management, state, settings, false, false);
        long start = state.fadeStartTime;
        // With default settings, the start is 30 minutes before the alarm time.
        assertEquals(state.alarmTimeMillis - 30 * MINUTE, start);
        ShadowAlarmManager alarmManager = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm armed = alarmManager.peekNextScheduledAlarm();
        // The clock screen is armed one minute before the start.
        assertEquals(start - MINUTE, armed.triggerAtTime);
        Intent intent = shadowOf(armed.operation).getSavedIntent();
        assertEquals("com.gallatra.gentlewakeup.FullscreenActivity", intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("AlarmManStart", false));

        // Marking this start as skipped and setting a -5 offset makes the next planned start the
        // following day's, moved 5 minutes earlier.
        settings.lastSkipTime = start;
        settings.preAlarmMinutes = -5;
        AppUtils.scheduleAlarms(context, management, state, settings, true, false);
        // the next day's start, moved by the offset
        long next = management.alarms.get(0).nextOccurrence(start + 30 * MINUTE, -5) - 30 * MINUTE;
        assertEquals(next, state.fadeStartTime);
        assertTrue(next > start + 23 * 60 * MINUTE);
        assertEquals(next - MINUTE, alarmManager.peekNextScheduledAlarm().triggerAtTime);
        management.alarms.get(0).enabled = false;
        AppUtils.scheduleAlarms(context, management, state, settings, true, false);
        // With its only alarm off, scheduling clears the chosen alarm and leaves nothing armed.
        assertNull(state.alarmSettings);
        assertNull(alarmManager.peekNextScheduledAlarm());
    }
}
