/*
 * Holds one exercise as a serializable pair of fields, stored in order inside
 * appState.settings.workoutProgram.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import java.io.Serializable;

/** One exercise of the workout program: its name and how many minutes it lasts. */
public class Exercise implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public int minutes;
}
