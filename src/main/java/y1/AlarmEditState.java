/*
 * Writes and reads the same three extras under fixed keys, so a screen reads back exactly what its
 * caller or its result put in.
 */
package y1;

import android.content.Intent;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;

/**
 * An alarm on its way to or from an alarm screen: the alarm, its index in the alarm list (-1 when
 * it is not in the list) and whether it is new; carried as extras of the screen's intent and
 * result.
 */
public class AlarmEditState {
    static final String ALARM_EXTRA = "alarm";
    static final String INDEX_EXTRA = "alarmIndex";
    static final String IS_NEW_EXTRA = "isNewAlarm";

    public AlarmConfig alarm;
    public int index = -1;
    public boolean isNew;

    public void readFromIntent(Intent data) {
        alarm = (AlarmConfig) data.getSerializableExtra(ALARM_EXTRA);
        // Missing extras give index -1 and isNew false, and a missing alarm gives null.
        index = data.getIntExtra(INDEX_EXTRA, -1);
        isNew = data.getBooleanExtra(IS_NEW_EXTRA, false);
    }

    /** Puts the state into the intent, which it returns. */
    public Intent writeToIntent(Intent intent) {
        // putExtra returns the intent, so the calls chain and the same intent comes back.
        return intent.putExtra(ALARM_EXTRA, alarm).putExtra(INDEX_EXTRA, index).putExtra(IS_NEW_EXTRA, isNew);
    }
}
