/*
 * Opens a settings screen with the lamp's two rows, both edited in percent through
 * ModeSettingsFragment's binders. lightBrightness is a 0..1 value, and softLightBrightness is
 * scaled to the 0..255 range.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;

import com.gallatra.powernap.R;

/** The settings of the soft light (the lamp): its screen light and its system brightness. */
public class LampSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new LampFragment(), savedInstanceState);
    }

    public static class LampFragment extends ModeSettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_lamp);

            bindPercent("lightBrightness", () -> appState.settings.lightBrightness,
                    value -> appState.settings.lightBrightness = value);
            // The system brightness is 0..255, shown in percent: 50 % is stored as 128.
            bindNumber("softLightBrightness", () -> Math.round(appState.settings.softLightBrightness * 100 / 255f),
                    value -> appState.settings.softLightBrightness = Math.round(value * 255 / 100f),
                    R.string.percent_summary);
            // The summaries can only be filled once both bindings have registered them.
            updateSummaries();
        }
    }
}
