/*
 * Fills the power nap screen from pref_power_nap and binds its rows to
 * appState.settings.powerNapModeSettings through bindModeSettings.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;

import com.gallatra.powernap.R;

/**
 * The power nap's settings screen, in both of its roles: opened from the settings, and opened by
 * the main screen before the power nap's first start (leaving it starts the power nap). It edits
 * the power nap's preset.
 */
public class PowerNapChooseActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new PowerNapFragment(), savedInstanceState);
    }

    public static class PowerNapFragment extends ModeSettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_power_nap);
            // The supplier reads the field on each call, and the XML must contain every key
            // bindModeSettings looks up.
            bindModeSettings(() -> appState.settings.powerNapModeSettings);
            // Fills the summaries of all rows bindModeSettings registered.
            updateSummaries();
        }
    }
}
