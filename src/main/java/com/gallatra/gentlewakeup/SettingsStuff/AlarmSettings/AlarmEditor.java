/*
 * Starts an alarm screen for a fragment, passing the AppState and the alarm's edit state in the
 * intent.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.Intent;

import config.AppState;
import config.BaseSettingsFragment;

import y1.AlarmEditState;

/** Opens the alarm screens. */
public class AlarmEditor {

    /**
     * Opens the alarm screen on the AppState with the alarm of the state; its result comes back to
     * the fragment under the request code.
     */
    public static void openEditor(BaseSettingsFragment fragment, AppState appState, AlarmEditState state, int requestCode, Class<?> screen) {
        Intent intent = new Intent(fragment.context, screen).putExtra(BaseSettingsFragment.APP_STATE_EXTRA, appState);
        // The edit state is written into the intent that already holds the AppState, so the screen
        // gets both. The fragment receives the result under requestCode.
        fragment.startActivityForResult(state.writeToIntent(intent), requestCode);
    }
}
