/*
 * Passed to the start-up setup. Once the setup finishes, it clears the first-start flag and then
 * asks FullscreenActivity for missing permissions, whatever the value of shown.
 */
package com.gallatra.gentlewakeup;

import android.content.SharedPreferences;

import common.SetupCallback;

/** Goes on after the start-up dialogs: the first start is over, and missing permissions are asked for. */
public class StartupCallback implements SetupCallback {
    private final FullscreenActivity activity;
    private final SharedPreferences preferences;

    public StartupCallback(FullscreenActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onResult(boolean shown) {
        // apply() stores the flag in the background, and it is cleared whether or not the dialogs
        // were shown.
        preferences.edit().putBoolean("firstStart", false).apply();
        activity.requestMissingPermissions();
    }
}
