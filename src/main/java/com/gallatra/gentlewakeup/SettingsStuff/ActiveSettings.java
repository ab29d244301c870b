/*
 * Holds the clock screen's display switches with their defaults and is passed around as a
 * serialized object.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import java.io.Serializable;

/** What the clock screen shows; the night clock has its own set. */
public class ActiveSettings implements Serializable {
    /**
     * A fixed id keeps serialized instances readable when compatible fields are added; changing it
     * makes stored ones fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public boolean showSeconds;
    /** The date line shows the weekday. */
    public boolean hideNavigation = true;
    /** The date line shows the date. */
    public boolean lightNavigation = true;
    public boolean snoozeButton = true;
    public boolean dismissButton = true;
    /** The next alarm's time is shown. */
    public boolean showAlarmInfo = true;
    /** The next alarm's label is shown too. */
    public boolean showAlarmDetails = true;
    /** The time left until the next alarm is shown. */
    public boolean showCountdown = true;
    /** The clock's time is shown. */
    public boolean showInfo = true;
}
