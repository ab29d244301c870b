/*
 * Takes the AppSettings from a result intent and keeps only its sleep-timer ModeSettings; without
 * the extra the field access throws.
 */
package modes;

import android.content.Intent;

import config.AppSettings;

/** The sleep-timer settings out of the settings a mode's screen gave back ("appSettings" extra). */
public class ResultHolder {
    public ModeSettings modeSettings;

    public void readFromIntent(Intent data) {
        modeSettings = ((AppSettings) data.getSerializableExtra("appSettings")).sleepTimerSettings;
    }
}
