/*
 * Holds every user setting as one serializable object graph. The defaults come from the field
 * initializers and the instance block. save() writes the whole graph as one Base64 string under a
 * single preferences key, and load() reads it back and copies each instance field into this
 * object. The nested static classes group the settings of one area and must stay Serializable,
 * because they are written along with it. hasChanged() compares preferences with the values that
 * the last load() or save() recorded in prefKeys.seen, and isUnlocked() reads the separate boolean
 * preferences that the billing flow writes.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.ActiveSettings;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.Countdown;
import com.gallatra.gentlewakeup.SettingsStuff.NightClockSettings;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.Exercise;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import common.AppUtils;
import core.ScreenKey;
import modes.ModeSettings;

/**
 * All settings of the app; handed between the screens as the "appSettings" extra and kept in the
 * app's preferences as one serialized value.
 */
public class AppSettings implements Serializable {
    /**
     * This value is part of the stored form: if it changes, Java serialization rejects settings
     * stored earlier, and load() then keeps the defaults.
     */
    private static final long serialVersionUID = 1L;
    /** Preferences key of the serialized settings. */
    static final String PREFERENCES_KEY = "appSettings";
    /** Consent states of the ad service, as {@link common.AppUtils#getConsentState} reports them. */
    public static final int CONSENT_UNKNOWN = 0, CONSENT_NOT_REQUIRED = 1, CONSENT_REQUIRED = 2, CONSENT_OBTAINED = 3;

    public ModeSettings sleepTimerSettings = new ModeSettings();
    public ModeSettings powerNapModeSettings = new ModeSettings();
    public ModeSettings quickSleep = new ModeSettings();
    public Display display = new Display();
    public ThemeSpec theme = new ThemeSpec();
    /** The lowest alpha of the clock screen, 0..1. */
    public float minAlpha = 0.1f;
    /** theme.offAlpha as 0..255. */
    public int offAlphaValue = 255;
    /** The wake-up light may drive the system's screen brightness. */
    public boolean lightUseBrightness = true;
    /** The alarm sound may raise the system volume. */
    public boolean soundUseSystemVolume = true;
    /** The camera whose flash is the flashlight; null for the first with a flash. */
    public String flashCameraId;
    public boolean osNotification;
    public boolean osNotificationSticky;
    public boolean autoHideButtons = true;
    public boolean show24Hours = true;
    /** Battery percentage below which the low-battery rules apply. */
    public int lowEnergyValue = 15;
    /** The triggers that stop the alarm. */
    public Set<String> alarmOffBy = new HashSet<>(java.util.Arrays.asList("slider_on_screen"));
    /** The triggers that snooze the alarm. */
    public Set<String> snoozeBy = new HashSet<>(java.util.Arrays.asList("screen_touch"));
    public ClockInfo clockInfo = new ClockInfo();
    public ConsentInfo consentInfo = new ConsentInfo();
    /** Request code of the screens the options preferences open. */
    public int requestCode = 901;
    public WeatherSettings weather = new WeatherSettings();

    public NightClockSettings nightClock = new NightClockSettings();
    /** What the clock screen shows outside the night clock. */
    public ActiveSettings displaySettings = new ActiveSettings();
    /** How the big night clock is drawn. */
    public ClockDisplay clockDisplay = new ClockDisplay();
    public SunSettings sunSettings = new SunSettings();
    /** Where the user is, for the sun times and the weather. */
    public Location location = new Location();
    /** Fade step of the screen layers, in 1/255 per tick. */
    public int fadeSpeed = 8;
    /** Step of the system brightness per tick. */
    public int brightnessStepSize = 5;
    /** Sleep and night sounds fade in. */
    public boolean soundFade = true;
    /** The system brightness found at start is restored later. */
    public boolean restoreBrightness = true;
    /** Screen light (alpha 0..1) and system brightness (0..255) of the soft light. */
    public float lightBrightness = 1f;
    public int softLightBrightness = 255;
    /** What the sleep timer does when it ends: "displayOff", "nightMode" or "returnMain". */
    public String timerAction = "displayOff";
    /** A skip also catches an alarm that started up to this many minutes ago. */
    public int skipMinutes = 10;
    /** Alarms that start up to this time (epoch ms) are skipped; 0 for none. */
    public long lastSkipTime;
    /** Minutes the next alarm is moved by (the +5/-5 buttons); 0 for none. */
    public int preAlarmMinutes;
    public PowerNapStatus powerNapStatus = new PowerNapStatus();
    /** The user's countdowns and workout program, edited on their settings screens. */
    public ArrayList<Countdown> countdownList = new ArrayList<>();
    public ArrayList<Exercise> workoutProgram = new ArrayList<>();
    /** Feature keys of the paid features, as {@link #isUnlocked} checks them. */
    public ScreenKey sleepTimerScreen = new ScreenKey("sleepTimer");
    public ScreenKey powerNapScreen = new ScreenKey("powerNap");
    public ScreenKey nightModeScreen = new ScreenKey("nightMode");
    public ScreenKey weatherScreen = new ScreenKey("weather");
    public ScreenKey alarmScreen = new ScreenKey("alarm");
    public ScreenKey noAdsFeature = new ScreenKey("noAds");
    public ScreenKey generalScreen = new ScreenKey("general");
    public ScreenKey backgroundScreen = new ScreenKey("background");
    public ScreenKey lampScreen = new ScreenKey("lamp");
    public ScreenKey workoutsScreen = new ScreenKey("workouts");
    public ScreenKey countdownScreen = new ScreenKey("countdown");
    /** Preferences key of the subscriptions the last purchase check found owned. */
    public ScreenKey renewKey = new ScreenKey("renew");
    /** The preferences {@link #hasChanged} watches. */
    public PreferenceKeys prefKeys = new PreferenceKeys();

    {
        // The instance block runs before the body of either constructor, so both kinds of default
        // settings start with a power nap duration of 20; load() replaces it with the stored
        // value.
        powerNapModeSettings.duration = 20;
    }

    /**
     * With this constructor, show24Hours keeps its initializer value of true, whatever the
     * system's format is.
     */
    public AppSettings() {
    }

    /** The default settings; the clock's 24-hour format follows the system's. */
    public AppSettings(Context context) {
        // The initializers and the instance block run first, then this line overrides show24Hours;
        // a later load() may replace it again with the stored value.
        show24Hours = android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * True when the feature under the key was bought: the billing flow stores that as a true
     * boolean preference named by the key.
     */
    public boolean isUnlocked(String key, SharedPreferences preferences) {
        // A key that was never written reads as false, so every feature starts locked. The unlock
        // lives in its own preference, not in the serialized settings, so save() and load() never
        // touch it.
        return preferences.getBoolean(key, false);
    }

    /** True when one of the preferences differs from what these settings last loaded or saved. */
    public boolean hasChanged(String[] keys, SharedPreferences preferences) {
        // seen is transient, so it is null on a new object and on any deserialized copy (a loaded
        // one or one passed as an extra). Until this object runs load() or save(), nothing is
        // known, and a change is reported.
        if (prefKeys.seen == null) return true;
        for (String key : keys) {
            // Objects.equals treats a key missing on both sides as unchanged. Example: save()
            // recorded string S; another screen then saves S' under the same key, so this compares
            // S' with S and returns true.
            if (!Objects.equals(preferences.getAll().get(key), prefKeys.seen.get(key))) return true;
        }
        return false;
    }

    /** True when the ad consent is settled, by the stored status or by the ad service's state. */
    public boolean isConsentGiven(int status, int serviceState) {
        // Either source is enough. Status CONSENT_UNKNOWN (0) with serviceState
        // CONSENT_NOT_REQUIRED (1) gives true; REQUIRED (2) or UNKNOWN (0) on both sides gives
        // false.
        return status == CONSENT_OBTAINED || status == CONSENT_NOT_REQUIRED
                || serviceState == CONSENT_OBTAINED || serviceState == CONSENT_NOT_REQUIRED;
    }

    /** Writes all settings into the preferences. */
    public void save(SharedPreferences.Editor editor) {
        // The whole graph, nested settings included, becomes one string. The editor only queues
        // it, so the caller must apply or commit the editor before the value reaches the
        // preferences.
        String stored = AppUtils.toBase64(this);
        editor.putString(PREFERENCES_KEY, stored);
        // seen is replaced, not merged, so after a save it holds only this key and its new value;
        // hasChanged reports false for this key until something else writes to it.
        prefKeys.seen = new HashMap<>();
        prefKeys.seen.put(PREFERENCES_KEY, stored);
    }

    /** Reads the settings that {@link #save} wrote; keeps the defaults when there are none. */
    public void load(SharedPreferences preferences) {
        String stored = preferences.getString(PREFERENCES_KEY, null);
        Object loaded = AppUtils.fromBase64(stored);
        // none stored, or settings of an incompatible older version: the defaults stay
        if (loaded == null) return;
        try {
            // The loaded object cannot replace this one, so it is copied field by field.
            // getDeclaredFields lists only AppSettings' own fields, and the static ones are
            // skipped because they are shared constants.
            for (Field field : AppSettings.class.getDeclaredFields()) {
                // The nested objects are taken over by reference from the freshly deserialized
                // copy, which is then dropped.
                if (!Modifier.isStatic(field.getModifiers())) field.set(this, field.get(loaded));
            }
        } catch (IllegalAccessException e) {
            // This is rethrown unchecked because load() declares no checked exception; fields
            // copied before the failure keep their loaded values.
            throw new IllegalStateException(e);
        }
        // This is set after the copy because the copy replaced prefKeys with the loaded one, whose
        // transient seen came back null.
        prefKeys.seen = new HashMap<>();
        prefKeys.seen.put(PREFERENCES_KEY, stored);
    }

    /** How the clock screen is shown. */
    public static class Display implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Alpha of the clock screen's content, 0..1. */
        public float brightness = 1f;
        /** Alpha of the screen at start, 0..1. */
        public float dimAlpha = 1f;
        public int textColor = 0xFFFFFFFF;
        public int secondaryTextColor = 0xFFC0C0C0;
        public boolean roundedBackground;
        /** Alpha of the frames around the clock, 0..1. */
        public float frameAlpha = 1f;
        /** The window's brightness (0..1) when the user sets the light; below 0 the system's. */
        public float windowLevel = -1f;
        /** Without system brightness the icons are drawn for a bright screen. */
        public boolean alwaysBright;

        /** True when the window leaves its brightness to the system. */
        public boolean isSystemControlled() {
            // Example: the default of -1 gives true; 0 is a user-chosen level (the darkest window)
            // and gives false.
            return windowLevel < 0;
        }
    }

    /** How the big night clock is drawn. */
    public static class ClockDisplay implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Size from the smallest (0) to the screen's size (1). */
        public float size = 0.5f;
        public boolean twoLines;
        /** The clock moves a little every second, so the screen does not burn in. */
        public boolean moveAround = true;
        /** A dot blinks every second. */
        public boolean blink;
    }

    /** The night clock's light follows the sun on the days of the year from firstDay to lastDay. */
    public static class SunSettings implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean enabled;
        /** Days of the year, 1..366; a range that crosses the year's end when firstDay > lastDay. */
        public int firstDay = 1;
        public int lastDay = 366;

        public boolean isActiveOn(int dayOfYear) {
            // Example: with firstDay 300 and lastDay 60 the range wraps, so day 10 is active (10
            // <= 60) and day 200 is not. With the defaults 1..366, every day is active.
            return firstDay <= lastDay ? dayOfYear >= firstDay && dayOfYear <= lastDay
                    : dayOfYear >= firstDay || dayOfYear <= lastDay;
        }
    }

    /** A place on earth, in degrees (north and east positive). */
    public static class Location implements Serializable {
        private static final long serialVersionUID = 1L;
        public double latitude;
        public double longitude;
    }

    /** The running power nap. */
    public static class PowerNapStatus implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean active;
        /** Minutes the nap's wake-up goes on after its alarm. */
        public int extraMinutes = 5;

        public int getExtraMinutes() {
            return extraMinutes;
        }
    }

    /** The preferences an ad waits for: none may have changed since the settings read them. */
    public static class PreferenceKeys implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * This is the default key list for hasChanged: only the serialized settings' key.
         */
        public String[] keys = {PREFERENCES_KEY};
        /** Their values when the settings were last loaded or saved; null when unknown. */
        transient HashMap<String, Object> seen;
    }

    /** The information items shown under the clock. */
    public static class ClockInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The field is private, so callers go through save() and load(), which both copy the set.
         * Later changes to the set the caller passed in, or to the one returned, leave the stored
         * items unchanged.
         */
        private HashSet<String> items = new HashSet<>(java.util.Arrays.asList("date", "nextAlarm"));

        public void save(HashSet<String> values) {
            items = new HashSet<>(values);
        }

        public Set<String> load() {
            return new HashSet<>(items);
        }
    }

    /** The ad consent the user gave. */
    public static class ConsentInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public int status = CONSENT_UNKNOWN;
    }

    /** Units of the weather info and the thresholds of its symbols. */
    public static class WeatherSettings implements Serializable {
        private static final long serialVersionUID = 1L;
        /** 0 °C, 1 °F. */
        public int temperatureUnit;
        /** 0 km/h, 1 m/s, 2 mph, 3 knots. */
        public int windSpeedUnit;
        /** 0 mm, 1 inches. */
        public int rainVolumeUnit;
        public boolean showClothesSymbols = true;
        public boolean showCurrent = true;
        public boolean nextDayOnEvening = true;
        public boolean locationLiveUpdate;
        /** Feels-like temperature shown when it differs from the temperature by at least this. */
        public float feelsLikeMinDiff = 3f;
        public float humidTempOrientation = 20f;
        public float humidTempOrientation2 = 25f;
        public float humidTempStart = 15f;
        public float humid2TempStart = 20f;
        public int humidMinRH = 60;
        public int humidMinRH2 = 70;
        public float windyMinSpeed = 20f;
        public float windyMinGust = 40f;
        public float windyMinSpeed2 = 40f;
        public float windyMinGust2 = 60f;

        public void setTemperatureUnit(String value) {
            // Takes a preference's string value. A string that is not a whole number throws
            // NumberFormatException and leaves the unit unchanged.
            temperatureUnit = Integer.parseInt(value);
        }

        public void setWindSpeedUnit(String value) {
            // Follows the same rule as setTemperatureUnit; there is no range check, so any number
            // parsed is stored as given.
            windSpeedUnit = Integer.parseInt(value);
        }

        public void setRainVolumeUnit(String value) {
            rainVolumeUnit = Integer.parseInt(value);
        }
    }
}
