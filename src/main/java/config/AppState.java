package config;

import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import core.ScreenKey;

import java.io.Serializable;

import state.AlarmState;

/** What a settings screen edits: the settings, the alarms, the alarm state and the screen's key. */
public class AppState implements Serializable {
    private static final long serialVersionUID = 1L;
    public AppSettings settings;
    public AlarmManagement alarmManagement;
    public AlarmState alarmState;
    public ScreenKey screenKey;
}
