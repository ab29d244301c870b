/*
 * Holds one countdown; the info screen counts the days between now and its date with
 * WeatherInfo.getDaysLeft.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import java.io.Serializable;

/** A countdown of the user's: a title and the day it counts down to. */
public class Countdown implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    /** The day counted down to, as the epoch ms of its local midnight. */
    public long date;
}
