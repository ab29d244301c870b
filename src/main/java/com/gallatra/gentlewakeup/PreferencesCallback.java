/*
 * Runs when the late-alarm report is done and goes on to the first-use setup. When the setup's
 * callback runs, the setupDone flag is written and the activity runs the actions that were
 * waiting. The shown flags of both callbacks are not read, so the same steps follow whatever the
 * dialogs did.
 */
package com.gallatra.gentlewakeup;

import android.app.Activity;
import android.content.SharedPreferences;

import common.LateAlarmCallback;

/**
 * Goes on after the late-alarm report: the first-use setup runs, is recorded as done, and the
 * action that waited for it runs. The dialogs show on the activity (dialogHost is the same screen).
 */
public class PreferencesCallback implements LateAlarmCallback {
    private final FullscreenActivity activity;
    private final SharedPreferences preferences;

    public PreferencesCallback(FullscreenActivity activity, Activity dialogHost, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onResult(boolean shown) {
        activity.askForSetup(setupShown -> {
            // apply() changes the in-memory preferences at once and writes them to disk later, so
            // code run by the pending actions already reads the flag as done.
            preferences.edit().putBoolean("setupDone", true).apply();
            activity.runPendingActions();
        });
    }
}
