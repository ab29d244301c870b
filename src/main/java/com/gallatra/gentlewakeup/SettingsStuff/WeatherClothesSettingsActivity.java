package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.SwitchPreference;

import com.gallatra.powernap.R;

import common.AppUtils;

import config.BaseSettingsFragment;

/** The clothes symbols of the weather info: whether they are shown, and what each one means. */
public class WeatherClothesSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new WeatherClothesSettingsFragment(), savedInstanceState);
    }

    public static class WeatherClothesSettingsFragment extends BaseSettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_weather_clothes);
            SwitchPreference showClothesSymbols = (SwitchPreference) findPreference("showClothesSymbols");
            showClothesSymbols.setChecked(appState.settings.weather.showClothesSymbols);
            AppUtils.setChangeListener(context, showClothesSymbols, (preference, newValue) -> {
                appState.settings.weather.showClothesSymbols = (Boolean) newValue;
                saveSettings();
                return true;
            });
        }
    }
}
