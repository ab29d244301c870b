/*
 * Shows the weather settings screen. The activity hosts one fragment, which fills each preference
 * widget from appState.settings.weather, attaches handlers that write the chosen value back and
 * save, and fills in the unit summaries. Two entries hold no value and open the weather-symbol and
 * clothes-symbol sub-screens instead. The location live-update switch goes through
 * AppUtils.setRestrictedPreferenceListeners with request code 901, and switching it on starts a
 * location permission request whose denial turns the setting back off. Unit summaries are
 * recomputed when the fragment is created and whenever an activity result reaches the fragment.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.powernap.R;


import common.AppUtils;

import config.BaseSettingsFragment;

public class WeatherSettingsActivity extends BaseSettingsActivity {

    /**
     * Holds the fragment created in onCreate so the activity keeps a reference to the screen it
     * attached.
     */
    WeatherSettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsFragment  = new WeatherSettingsFragment();
        addSettingsFragment(settingsFragment, savedInstanceState);
    }

    /**
     * Mirrors appState.settings.weather into preference widgets. Each handler writes one
     * field and then calls saveSettings, so the settings object stays the single source of the
     * stored values.
     */
    public static class WeatherSettingsFragment extends BaseSettingsFragment {
        ListPreference temperatureUnitPref;
        ListPreference windSpeedUnitPref;
        ListPreference rainVolumePref;
        Preference weatherSymbolsPref;
        Preference clothesSymbolsPref;
        SwitchPreference showClothesSymbolsPref;
        SwitchPreference weatherShowCurrentPref;
        SwitchPreference nextDayOnEveningPref;
        SwitchPreference locationLiveUpdatePref;

        @Override
        public void onActivityResult(final int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Recomputes the three unit summaries from the settings object on every activity
            // result, whatever the request or result code.
            updateSummaries();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The XML must be inflated before findPreference can return anything. If a key below
            // is missing from pref_weather, findPreference gives null and the next call on that
            // widget fails.
            addPreferencesFromResource(R.xml.pref_weather);

            temperatureUnitPref = (ListPreference) findPreference("temperatureUnit");
            // List values are strings, so the numeric unit field is turned into its String form to
            // select the matching entry. setValue does not run the change listener, which is
            // attached only on the next line anyway.
            temperatureUnitPref.setValue(String.valueOf(appState.settings.weather.temperatureUnit));
            // The unit setter receives the raw string taken from the list's entry values.
            // Returning true from the handler lets the widget keep the new value.
            AppUtils.setChangeListener(context, temperatureUnitPref,
                    (preference, value) -> onTemperatureUnitChanged(preference, value));

            windSpeedUnitPref = (ListPreference) findPreference("windSpeedUnit");
            windSpeedUnitPref.setValue(String.valueOf(appState.settings.weather.windSpeedUnit));
            AppUtils.setChangeListener(context, windSpeedUnitPref,
                    (preference, value) -> onWindSpeedUnitChanged(preference, value));

            rainVolumePref = (ListPreference) findPreference("rainVolumeUnit");
            rainVolumePref.setValue(String.valueOf(appState.settings.weather.rainVolumeUnit));
            AppUtils.setChangeListener(context, rainVolumePref,
                    (preference, value) -> onRainVolumeUnitChanged(preference, value));

            weatherSymbolsPref = findPreference("weatherSymbols");
            // A click-only entry with no stored value; its handler opens the symbol threshold
            // screen.
            AppUtils.setOnClickListener(context, weatherSymbolsPref,
                    (preference) -> openWeatherSymbolsSettings(preference));

            clothesSymbolsPref = findPreference("clothesSymbols");
            AppUtils.setOnClickListener(context, clothesSymbolsPref,
                    (preference) -> openClothesSymbolsSettings(preference));

            showClothesSymbolsPref = (SwitchPreference) findPreference("showClothesSymbols");
            showClothesSymbolsPref.setChecked(appState.settings.weather.showClothesSymbols);
            AppUtils.setChangeListener(context, showClothesSymbolsPref,
                    (preference, newValue) -> onShowClothesSymbolsChanged(preference, newValue));

            weatherShowCurrentPref = (SwitchPreference) findPreference("weatherShowCurrent");
            weatherShowCurrentPref.setChecked(appState.settings.weather.showCurrent);
            AppUtils.setChangeListener(context, weatherShowCurrentPref,
                    (preference, newValue) -> onShowCurrentChanged(preference, newValue));

            nextDayOnEveningPref = (SwitchPreference) findPreference("weatherNextDayOnEvening");
            nextDayOnEveningPref.setChecked(appState.settings.weather.nextDayOnEvening);
            AppUtils.setChangeListener(context, nextDayOnEveningPref,
                (preference, newValue) -> onNextDayOnEveningChanged(preference, newValue));

            locationLiveUpdatePref = (SwitchPreference) findPreference("weatherLocationLiveUpdate");
            locationLiveUpdatePref.setChecked(appState.settings.weather.locationLiveUpdate);
            // Passes request code 901 and a null click listener. The change listener stores and
            // saves the flag before any permission request, so the saved value is already true
            // while the request is pending.
            AppUtils.setRestrictedPreferenceListeners(locationLiveUpdatePref, context, activity, appState, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    appState.settings.weather.locationLiveUpdate = (Boolean)o;
                    saveSettings();
                    // switched on, it asks for the device's location; refused, it goes off again
                    if ((Boolean)o) AppUtils.requestLocationPermission(context, activity, granted -> onLocationPermissionResult(granted));
                    return true;
                }
            }, null);

            updateSummaries();
        }

        /**
         * Each list handler writes, saves and returns true. The summary is not refreshed here;
         * updateSummaries runs only on creation and on activity results.
         */
        private boolean onTemperatureUnitChanged(Preference preference, Object value) {
            appState.settings.weather.setTemperatureUnit((String)value);
            saveSettings();
            return true;
        }

        private boolean onWindSpeedUnitChanged(Preference preference, Object value) {
            appState.settings.weather.setWindSpeedUnit((String)value);
            saveSettings();
            return true;
        }

        private boolean onRainVolumeUnitChanged(Preference preference, Object value) {
            appState.settings.weather.setRainVolumeUnit((String)value);
            saveSettings();
            return true;
        }

        private boolean openWeatherSymbolsSettings(Preference preference) {
            // Request code 0 is handed to openSettings. Returning true reports the click as
            // handled.
            openSettings(0, WeatherSymbolsSettingsActivity.class);
            return true;
        }

        private boolean openClothesSymbolsSettings(Preference preference) {
            openSettings(0, WeatherClothesSettingsActivity.class);
            return true;
        }

        private boolean onShowClothesSymbolsChanged(Preference preference, Object value) {
            appState.settings.weather.showClothesSymbols = (Boolean)value;
            saveSettings();
            return true;
        }

        private void onLocationPermissionResult(boolean granted) {
            // A grant leaves the already-saved true value in place; only a denial reverts it.
            if (granted) return;
            appState.settings.weather.locationLiveUpdate = false;
            saveSettings();
            // The widget is unchecked by hand because the setting changed outside a preference
            // change. setChecked does not run the change listener, so this starts no second
            // permission request.
            locationLiveUpdatePref.setChecked(false);
        }

        private boolean onShowCurrentChanged(Preference preference, Object value) {
            appState.settings.weather.showCurrent = (Boolean)value;
            saveSettings();
            return true;
        }

        private boolean onNextDayOnEveningChanged(Preference preference, Object value) {
            appState.settings.weather.nextDayOnEvening = (Boolean)value;
            saveSettings();
            return true;
        }

        @Override
        public void updateSummaries() {
            // getEntryForValue maps the stored unit to its display label by matching it against
            // the entry values. Only the three list preferences get summaries; the switches show
            // their own state.
            temperatureUnitPref.setSummary(AppUtils.getEntryForValue(appState.settings.weather.temperatureUnit,
                    temperatureUnitPref.getEntries(), temperatureUnitPref.getEntryValues()));

            windSpeedUnitPref.setSummary(AppUtils.getEntryForValue(appState.settings.weather.windSpeedUnit,
                    windSpeedUnitPref.getEntries(), windSpeedUnitPref.getEntryValues()));

            rainVolumePref.setSummary(AppUtils.getEntryForValue(appState.settings.weather.rainVolumeUnit,
                    rainVolumePref.getEntries(), rainVolumePref.getEntryValues()));
        }

    }

}
