/*
 * Holds the user's alarm list, stored in preferences as one Base64 string. findAlarmIndex picks
 * which alarm's wake-up starts next, counting each alarm's fade time before it. setAlarm and
 * cancelAlarm arm and remove Android alarm clocks that open FullscreenActivity. Both build the
 * same PendingIntent per request code, so cancelAlarm matches what setAlarm armed.
 */
package com.gallatra.gentlewakeup.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import common.AppUtils;

/** The user's alarms, and Android's alarms that start the clock screen for them. */
public class AlarmManagement implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Preferences key of the stored list. */
    static final String PREFERENCES_KEY = "alarms";

    public ArrayList<AlarmConfig> alarms = new ArrayList<>();

    /** Starts with the default list: one weekday alarm at 7:00, off until the user turns it on. */
    public void init(Context context) {
        AlarmConfig alarm = new AlarmConfig();
        alarm.enabled = false;
        // Entries 1 to 5 of the days array are set. Index 0 and any others keep their defaults.
        for (int day = 1; day <= 5; day++) alarm.days[day] = true;
        alarm.repeatProfile = "weekdays";
        alarms = new ArrayList<>();
        alarms.add(alarm);
    }

    /** Reads the list {@link #save} stored; keeps the current one when none is stored. */
    @SuppressWarnings("unchecked")
    public void load(SharedPreferences preferences, Context context) {
        Object stored = AppUtils.fromBase64(preferences.getString(PREFERENCES_KEY, null));
        // When nothing decodes, the current list, such as the one init built, stays.
        if (stored != null) alarms = (ArrayList<AlarmConfig>) stored;
    }

    public void save(SharedPreferences.Editor editor) {
        editor.putString(PREFERENCES_KEY, AppUtils.toBase64(alarms));
    }

    public List<AlarmConfig> getAlarmList() {
        return alarms;
    }

    /**
     * Index of the alarm whose wake-up starts first after {@code from}, or -1. The alarm at
     * offsetIndex is taken as moved by offsetMinutes; disabled alarms count only when asked.
     */
    public int findAlarmIndex(long from, boolean includeDisabled, int offsetIndex, int offsetMinutes) {
        int index = -1;
        long firstStart = Long.MAX_VALUE;
        for (int i = 0; i < alarms.size(); i++) {
            AlarmConfig alarm = alarms.get(i);
            if (!alarm.enabled && !includeDisabled) continue;
            // The fade lead in milliseconds; a 30-minute fade gives 1,800,000.
            long lead = alarm.getFadeMinutes() * 60000L;
            // The search starts at from + lead and subtracts lead again, so start is when the fade
            // before that occurrence begins. With a 30-minute fade and from at 6:40, the search
            // starts at 7:10, and an occurrence at 7:30 gives a start of 7:00.
            long start = alarm.nextOccurrence(from + lead, i == offsetIndex ? offsetMinutes : 0) - lead;
            // A strict comparison keeps the lower index when two alarms start at the same time.
            if (start < firstStart) {
                index = i;
                firstStart = start;
            }
        }
        // Stays -1 when the list is empty or every alarm was skipped.
        return index;
    }

    /**
     * Arms Android's alarm clock to start the clock screen at the time, with the extra
     * "AlarmManStart"; an alarm under the same request code is replaced.
     */
    public void setAlarm(Context context, int requestCode, long time) {
        PendingIntent start = startIntent(context, requestCode);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same intent is the alarm clock's show intent, so the system's alarm display opens
        // the clock screen too.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, start), start);
    }

    /** Removes the alarm {@link #setAlarm} armed under the request code. */
    public void cancelAlarm(Context context, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(startIntent(context, requestCode));
    }

    private static PendingIntent startIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, FullscreenActivity.class)
                .putExtra("AlarmManStart", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Intents differ only by request code, so the code tells alarms apart. FLAG_UPDATE_CURRENT
        // reuses a matching PendingIntent with the new extras, and cancel matches on the same
        // code.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
