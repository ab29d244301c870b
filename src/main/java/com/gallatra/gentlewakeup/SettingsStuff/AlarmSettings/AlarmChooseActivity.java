/*
 * Creates a new alarm by asking only for its time. The activity reads an AlarmEditState from the
 * intent, makes a default AlarmConfig when none came, and marks the state as new. It then adds the
 * fragment, which reads that state through its host activity. Picking a time writes it into the
 * alarm and returns the whole state with RESULT_OK. Back and up cancel.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.powernap.R;

import common.AppUtils;

import config.BaseSettingsFragment;

import y1.AlarmEditState;

/**
 * The first screen of a new alarm: the user picks its time, and the screen gives the new alarm
 * back. Leaving it without a time adds no alarm.
 */
public class AlarmChooseActivity extends BaseSettingsActivity {
    final AlarmEditState state = new AlarmEditState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state.readFromIntent(getIntent());
        // A default config rings at 7:00, which is also where the time picker starts.
        if (state.alarm == null) state.alarm = new AlarmConfig();
        // The state is marked new whatever the intent said, so the screens that follow treat the
        // alarm as a new one.
        state.isNew = true;
        addSettingsFragment(new AlarmChooseFragment(), savedInstanceState);
    }

    @Override
    public void handleBack() {
        // This overrides the base screen, which would return the settings with RESULT_OK; here,
        // leaving returns no alarm.
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Gives the new alarm back and closes the screen. */
    void returnAlarm() {
        setResult(RESULT_OK, state.writeToIntent(new Intent()));
        finish();
    }

    public static class AlarmChooseFragment extends BaseSettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm_choose);
            AppUtils.setOnClickListener(context, findPreference("alarmTime"),
                    preference -> onTimeClicked(preference));
        }

        private boolean onTimeClicked(Preference preference) {
            // The fragment works only when this activity hosts it, because it reads the state from
            // the activity.
            AlarmChooseActivity screen = (AlarmChooseActivity) activity;
            AlarmConfig alarm = screen.state.alarm;
            new TimePickerDialog(context, (picker, hour, minute) -> {
                alarm.wakeUpHour = hour;
                alarm.wakeUpMinute = minute;
                // The screen closes as soon as a time is set; dismissing the picker keeps it open.
                screen.returnAlarm();
            }, alarm.wakeUpHour, alarm.wakeUpMinute, appState.settings.show24Hours).show();
            return true;
        }
    }
}
