/*
 * Shows a fixed preferences screen loaded from pref_weather_clothes. Nothing is bound, read or
 * saved here.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;

import com.gallatra.powernap.R;

import config.BaseSettingsFragment;

/** The clothes symbols of the weather info: what each one means (the weather screen's switch shows them). */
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
            // No listeners or summaries are set, so the rows show only what the XML defines.
            addPreferencesFromResource(R.xml.pref_weather_clothes);
        }
    }
}
