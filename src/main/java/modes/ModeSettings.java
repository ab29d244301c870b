/*
 * Holds one mode's preset as public fields with defaults and no logic; being serializable, it is
 * stored and carried inside the app settings, from which ResultHolder reads the sleep timer's
 * copy.
 */
package modes;

import java.io.Serializable;

import media.SoundSource;

/**
 * The preset of a sleep mode (sleep timer, power nap or quick sleep): its length, its light and
 * sound ramps, its breathing guide and relax sounds. Ramp minutes count from the mode's start;
 * an end minute counts back from the mode's end.
 */
public class ModeSettings implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored presets readable as long as the field changes stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Length of the mode in minutes. */
    public int duration = 30;
    /** The text shown while the mode runs. */
    public String label = "";
    /** The mode's title is shown for its first 20 seconds. */
    public boolean showTitle = true;
    /** The screen is kept on while the mode runs. */
    public boolean keepScreenOn;

    public boolean lightEnabled = true;
    /**
     * E.g. duration 30, start 5 and end 10 ramp the light from minute 5 to minute 20; the defaults
     * of 0 and 0 span the whole mode.
     */
    public int lightStartMinutes = 0;
    public int lightEndMinutes = 0;
    /** Screen light (alpha 0..1) at the start and at the end of the light ramp. */
    public float lightStartAlpha = 0.5f;
    public float lightFinalAlpha = 0f;

    public boolean soundEnabled = true;
    /**
     * Same scheme as the light: with the defaults the volume falls from 0.5 to 0 over all 30
     * minutes.
     */
    public int soundStartMinutes = 0;
    public int soundEndMinutes = 0;
    /** Volume (0..1) at the start and at the end of the sound ramp. */
    public float soundStartVolume = 0.5f;
    public float soundFinalVolume = 0f;
    /**
     * The default is the app's raw resource named sleep.
     */
    public SoundSource soundSource = new SoundSource("sleep");

    /** Breaths per minute measured on the quick-sleep setup screen: where the guide ends. */
    public int endBreathsPerMinute = 12;
    /** Breaths per minute at the start of quick sleep. */
    public int startBreathsPerMinute = 6;
    /** Seconds over which the breathing slows from the start rate. */
    public int startSeconds = 60;
    /** The breathing guide runs from this minute until breathEnd minutes before the end. */
    public int breathStart = 0;
    public int breathEnd = 0;
    public float breathVolumeStart = 0.5f;
    public float breathVolumeEnd = 0.2f;
    /** Reported with quick sleep's analytics; the breath sounds play whatever it says. */
    public boolean playSound = true;
    /** The setup screen opens before quick sleep starts. */
    public boolean showSetup = true;
    /** Quick sleep, or else meditation, starts by itself after the setup. */
    public boolean autoQuickSleep;
    public boolean autoMeditation;

    /** The relax sound, then the sleep sound, play from relaxStart until relaxEnd before the end. */
    public boolean relaxationEnabled = true;
    /**
     * With both at 0 the relax and sleep sounds fill the whole mode.
     */
    public int relaxStart = 0;
    public int relaxEnd = 0;
}
