package config;

import java.io.Serializable;

import modes.ModeSettings;

/** All settings of the app; handed between the screens as the "appSettings" extra. */
public class AppSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public ModeSettings modeSettings = new ModeSettings();
    public ModeSettings powerNapModeSettings = new ModeSettings();
    public Display display = new Display();

    /** How the clock screen is shown. */
    public static class Display implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Alpha of the clock screen's content, 0..1. */
        public float brightness = 1f;
    }
}
