/*
 * Holds the night clock's settings as one serializable object whose defaults are set in the field
 * initializers, so a new instance starts with them.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import java.io.Serializable;

import media.SoundSource;

/** The night clock: its light, texts, sound and what it shows. */
public class NightClockSettings implements Serializable {
    /**
     * A fixed serialVersionUID lets stored instances be read back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /** Screen light (alpha 0..1) of the night clock. */
    public float brightness = 0.3f;
    /** Alpha of the info texts, and of the texts beside the moon. */
    public float infoAlpha = 0.5f;
    public float infoAlphaMoon = 0.3f;
    public boolean soundEnabled;
    /**
     * The default sound is a SoundSource made from the value "sleep".
     */
    public SoundSource sound = new SoundSource("sleep");
    /**
     * A 0..1 volume, which the night mode screen shows in percent (0.3 shows as 30).
     */
    public float soundVolume = 0.3f;
    /** The night clock turns the screen on and keeps it on. */
    public boolean keepScreenOn = true;
    /** The icons show while the sun is up. */
    public boolean showIcons = true;
    /** The night clock dims by itself. */
    public boolean autoDim = true;
    /** The night clock hides its controls by itself. */
    public boolean autoHide = true;
    /**
     * Each instance gets its own ActiveSettings object.
     */
    public ActiveSettings displaySettings = new ActiveSettings();
}
