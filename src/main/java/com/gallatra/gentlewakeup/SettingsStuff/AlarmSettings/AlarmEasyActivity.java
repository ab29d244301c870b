/*
 * Edits one alarm that comes in an AlarmEditState extra. The activity reads the state before
 * adding the fragment, and the fragment changes state.alarm in place through the time picker, the
 * weekday multi-select and four switches. Every change refreshes the summaries and sets the
 * activity's result to the state with the current settings. Because setSettingsResult is
 * overridden, the base screen's back handling returns the edited alarm together with its index.
 * The test button starts the clock screen with the alarm as an extra.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.powernap.R;

import common.AppUtils;

import config.BaseSettingsFragment;

import java.text.DateFormatSymbols;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import y1.AlarmEditState;

/**
 * The alarm editor: edits the alarm's time, days, and whether its light, sound, vibration and
 * snooze are on, and gives the alarm back with its index (and the settings) when the user leaves.
 */
public class AlarmEasyActivity extends BaseSettingsActivity {
    final AlarmEditState state = new AlarmEditState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the fragment is added, because the fragment reads state.alarm in
        // its onCreate.
        state.readFromIntent(getIntent());
        setTitle(state.isNew ? R.string.new_alarm : R.string.edit_alarm);
        addSettingsFragment(new AlarmEasyFragment(), savedInstanceState);
    }

    @Override
    public void setSettingsResult() {
        // Both leaving the screen and every change go through this, so the result always carries
        // the alarm and the settings.
        setResult(RESULT_OK, state.writeToIntent(new Intent().putExtra("appSettings", appState.settings)));
    }

    public static class AlarmEasyFragment extends BaseSettingsFragment {
        AlarmConfig alarm;
        Preference timePref;
        MultiSelectListPreference daysPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // alarm is the same object as state.alarm, so every edit here is what writeToIntent
            // later writes.
            alarm = ((AlarmEasyActivity) activity).state.alarm;
            addPreferencesFromResource(R.xml.pref_alarm_edit);

            timePref = findPreference("alarmTime");
            AppUtils.setOnClickListener(context, timePref, preference -> onTimeClicked(preference));
            AppUtils.setOnClickListener(context, findPreference("testAlarm"), preference -> onTestClicked(preference));

            daysPref = (MultiSelectListPreference) findPreference("alarmDays");
            // index 0 is Sunday, as in AlarmConfig.days
            String[] weekdays = new DateFormatSymbols().getWeekdays();
            CharSequence[] entries = new CharSequence[7];
            CharSequence[] values = new CharSequence[7];
            Set<String> days = new HashSet<>();
            for (int day = 0; day < 7; day++) {
                entries[day] = weekdays[day + 1];
                // The values are the strings "0" to "6", because this preference stores a set of
                // strings; onDaysChanged parses them back by the same index.
                values[day] = String.valueOf(day);
                if (alarm.days[day]) days.add(String.valueOf(day));
            }
            daysPref.setEntries(entries);
            daysPref.setEntryValues(values);
            daysPref.setValues(days);
            AppUtils.setChangeListener(context, daysPref, (preference, value) -> onDaysChanged(preference, value));

            bindSwitch("alarmLight", alarm.lightEnabled, on -> alarm.lightEnabled = on);
            bindSwitch("alarmSound", alarm.soundEnabled, on -> alarm.soundEnabled = on);
            bindSwitch("alarmVibration", alarm.vibrationEnabled, on -> alarm.vibrationEnabled = on);
            bindSwitch("alarmSnooze", alarm.snoozePossible, on -> alarm.snoozePossible = on);

            // Called once at the start, so the summaries show the alarm and leaving without a
            // change still returns it with RESULT_OK.
            onAlarmChanged();
        }

        private void bindSwitch(String key, boolean checked, Consumer<Boolean> setter) {
            SwitchPreference preference = (SwitchPreference) findPreference(key);
            // The switch starts from the alarm's value, and the listener copies every change back
            // through the setter.
            preference.setChecked(checked);
            AppUtils.setChangeListener(context, preference, (changed, value) -> {
                // A switch preference passes a Boolean; returning true lets the switch take the
                // new state.
                setter.accept((Boolean) value);
                onAlarmChanged();
                return true;
            });
        }

        private boolean onTimeClicked(Preference preference) {
            // The picker starts at the alarm's current time and uses 24-hour mode as the settings
            // say.
            new TimePickerDialog(context, (picker, hour, minute) -> {
                alarm.wakeUpHour = hour;
                alarm.wakeUpMinute = minute;
                onAlarmChanged();
            }, alarm.wakeUpHour, alarm.wakeUpMinute, appState.settings.show24Hours).show();
            return true;
        }

        /** Runs the alarm as it is now as a test on the clock screen, which saves nothing of it. */
        private boolean onTestClicked(Preference preference) {
            startActivity(new Intent(context, FullscreenActivity.class).putExtra("testAlarm", alarm));
            return true;
        }

        @SuppressWarnings("unchecked")
        private boolean onDaysChanged(Preference preference, Object value) {
            Set<String> days = (Set<String>) value;
            for (int day = 0; day < 7; day++) alarm.days[day] = days.contains(String.valueOf(day));
            // No days gives "once", all seven give "daily", and any other set gives "custom"; for
            // example, Monday to Friday gives "custom".
            alarm.repeatProfile = days.isEmpty() ? "once" : days.size() == 7 ? "daily" : "custom";
            onAlarmChanged();
            return true;
        }

        /** Shows the change and makes the alarm the screen's result. */
        private void onAlarmChanged() {
            updateSummaries();
            activity.setSettingsResult();
        }

        @Override
        public void updateSummaries() {
            timePref.setSummary(AppUtils.getAlarmTitle(context, alarm, appState.settings));
            daysPref.setSummary(AppUtils.getAlarmDaysText(context, alarm));
        }
    }
}
