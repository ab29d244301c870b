/*
 * Keeps the alarm, sleep-timer and power-nap state together as public fields with no logic,
 * serialized as one object. The times fit together as in a wake-up: a 6:00 alarm with a two-minute
 * fade has fadeStartTime 5:58 and alarmTimeMillis 6:00, and a null alarmSettings goes with index
 * -1 when nothing is due.
 */
package state;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;

import java.io.Serializable;

/**
 * The state of the running or next alarm and of the sleep timer and power nap; saved with
 * {@link common.AppUtils#saveAlarmState} and read back with {@link common.AppUtils#loadAlarmState}.
 */
public class AlarmState implements Serializable {
    /**
     * A fixed serialVersionUID keeps a saved state readable as long as the field changes stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /** The current alarm; null when no alarm is due. */
    public AlarmConfig alarmSettings;
    /** Index of {@link #alarmSettings} in the alarm list; -1 when it is not in the list. */
    public int alarmSettingsIndex = -1;
    /** Start of the alarm's wake-up (its time minus its fade minutes); its minutes count from here. */
    public long fadeStartTime;
    /**
     * When the wake-up became due (scheduled: its start). It may start from then on, within the
     * alarm's late minutes; one that starts more than 2 minutes after it was late.
     */
    public long wakeUpStartTime;
    /** The time the alarm rings (its wake-up's light is full), shown in the countdown; for a power nap its alarm. */
    public long alarmTimeMillis;
    /** End of the sleep timer or of the power nap with its extra minutes. */
    public long endTime;
    /** The wake-up started in time (and its analytics were logged). */
    public boolean startedOnTime;
    /** The alarm is a test alarm: it writes no settings and no reminder. */
    public boolean testAlarm;
    /** The alarm was stopped and is no longer pending. */
    public boolean finished;
    /** The pending alarm is the end of a power nap. */
    public boolean powerNapAlarm;
}
