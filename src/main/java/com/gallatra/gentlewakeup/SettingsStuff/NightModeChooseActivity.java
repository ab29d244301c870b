/*
 * Binds the rows of pref_night_mode to three places: NightClockSettings for light, switches and
 * sound, the sun settings' enabled flag, and AppSettings.ClockDisplay for the big clock. The small
 * accessors read appState.settings on every call, so each lambda reaches whatever object is stored
 * there when it runs.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;

import com.gallatra.powernap.R;

import config.AppSettings;

/**
 * The night mode's settings screen, in both of its roles: opened from the settings, and opened by
 * the main screen before the night clock's first start (leaving it starts the night clock). It
 * edits the night clock's light, the sun phase it follows, its sound and how its big clock is drawn.
 */
public class NightModeChooseActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new NightModeFragment(), savedInstanceState);
    }

    public static class NightModeFragment extends ModeSettingsFragment {

        /**
         * Read on every call rather than kept in a field, so the lambdas follow a replaced
         * nightClock object.
         */
        NightClockSettings nightClock() {
            return appState.settings.nightClock;
        }

        AppSettings.ClockDisplay clockDisplay() {
            return appState.settings.clockDisplay;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_night_mode);

            bindPercent("brightness", () -> nightClock().brightness, value -> nightClock().brightness = value);
            bindSwitch("keepScreenOn", nightClock().keepScreenOn, value -> nightClock().keepScreenOn = value);
            bindSwitch("showIcons", nightClock().showIcons, value -> nightClock().showIcons = value);
            bindSwitch("autoHide", nightClock().autoHide, value -> nightClock().autoHide = value);
            // This switch writes into appState.settings.sunSettings, not into the night clock's
            // own settings.
            bindSwitch("sunEnabled", appState.settings.sunSettings.enabled, value -> appState.settings.sunSettings.enabled = value);

            bindSwitch("soundEnabled", nightClock().soundEnabled, value -> nightClock().soundEnabled = value);
            bindSound("sound", () -> nightClock().sound, value -> nightClock().sound = value);
            bindPercent("soundVolume", () -> nightClock().soundVolume, value -> nightClock().soundVolume = value);

            // The clock size is a 0..1 value shown in percent; 0.8 shows as 80.
            bindPercent("clockSize", () -> clockDisplay().size, value -> clockDisplay().size = value);
            bindSwitch("twoLines", clockDisplay().twoLines, value -> clockDisplay().twoLines = value);
            bindSwitch("moveAround", clockDisplay().moveAround, value -> clockDisplay().moveAround = value);
            bindSwitch("blink", clockDisplay().blink, value -> clockDisplay().blink = value);
            // Runs after all binders so every registered summary is filled once.
            updateSummaries();
        }
    }
}
