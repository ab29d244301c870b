/*
 * Fills the sleep timer screen from pref_sleep_timer. It binds the preset rows of
 * appState.settings.sleepTimerSettings through bindModeSettings and adds the list for what happens
 * when the timer ends.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;

import com.gallatra.powernap.R;

/**
 * The sleep timer's settings screen, in both of its roles: opened from the settings, and opened by
 * the main screen before the sleep timer's first start (leaving it starts the sleep timer). It
 * edits the sleep timer's preset and what happens when the timer ends.
 */
public class SleepTimerChooseActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new SleepTimerFragment(), savedInstanceState);
    }

    public static class SleepTimerFragment extends ModeSettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sleep_timer);
            bindModeSettings(() -> appState.settings.sleepTimerSettings);
            // timerAction is stored as the chosen entry value string, and its summary shows the
            // matching label.
            bindList("timerAction", () -> appState.settings.timerAction, value -> appState.settings.timerAction = value);
            // Called after both bindings so the preset rows and the action list all get their
            // summaries.
            updateSummaries();
        }
    }
}
