/*
 * Bundles everything a settings screen works on into one Serializable object, which travels as the
 * appState extra, so every field's type must be serializable too. The settings inside are replaced
 * when a child screen returns new ones. readResult fills an AlarmEditState from the alarm editor's
 * result intent and hands it, together with this state, to AppUtils.saveAlarm.
 */
package config;

import android.content.Context;
import android.content.Intent;

import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import common.AppUtils;

import core.ScreenKey;

import java.io.Serializable;

import state.AlarmState;

import y1.AlarmEditState;

/** What a settings screen edits: the settings, the alarms, the alarm state and the screen's key. */
public class AppState implements Serializable {
    private static final long serialVersionUID = 1L;
    public AppSettings settings;
    public AlarmManagement alarmManagement;
    public AlarmState alarmState;
    public ScreenKey screenKey;

    /** Takes the alarm the alarm editor gave back into the alarm list, stores it and schedules the alarms again. */
    public void readResult(Intent data, Context context) {
        AlarmEditState state = new AlarmEditState();
        state.readFromIntent(data);
        AppUtils.saveAlarm(context, this, state);
    }
}
