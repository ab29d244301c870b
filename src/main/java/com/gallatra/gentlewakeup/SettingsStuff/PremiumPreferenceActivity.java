package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;

import com.gallatra.powernap.R;

import config.BaseSettingsFragment;

/** The screen a locked feature opens: it says which feature (appState.screenKey) is locked. */
public class PremiumPreferenceActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new PremiumFragment(), savedInstanceState);
    }

    public static class PremiumFragment extends BaseSettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_premium);
            findPreference("lockedFeature").setSummary(
                    getString(R.string.feature_locked, appState.screenKey == null ? "" : appState.screenKey.name));
        }
    }
}
