package config;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import modes.ModeSettings;

/**
 * All settings of the app; handed between the screens as the "appSettings" extra and kept in the
 * app's preferences as one serialized value.
 */
public class AppSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Preferences key of the serialized settings. */
    static final String PREFERENCES_KEY = "appSettings";
    /** Consent states of the ad service, as {@link common.AppUtils#getConsentState} reports them. */
    public static final int CONSENT_UNKNOWN = 0, CONSENT_NOT_REQUIRED = 1, CONSENT_REQUIRED = 2, CONSENT_OBTAINED = 3;

    public ModeSettings modeSettings = new ModeSettings();
    public ModeSettings powerNapModeSettings = new ModeSettings();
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

    /** True when the ad consent is settled, by the stored status or by the ad service's state. */
    public boolean isConsentGiven(int status, int serviceState) {
        return status == CONSENT_OBTAINED || status == CONSENT_NOT_REQUIRED
                || serviceState == CONSENT_OBTAINED || serviceState == CONSENT_NOT_REQUIRED;
    }

    /** True when the feature was bought: the billing flow stores each bought feature's key as true. */
    public boolean isUnlocked(String key, SharedPreferences preferences) {
        return preferences.getBoolean(key, false);
    }

    /** Writes all settings into the preferences. */
    public void save(SharedPreferences.Editor editor) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        editor.putString(PREFERENCES_KEY, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    /** Reads the settings that {@link #save} wrote; keeps the defaults when there are none. */
    public void load(SharedPreferences preferences) {
        String stored = preferences.getString(PREFERENCES_KEY, null);
        if (stored == null) return;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
            Object loaded = in.readObject();
            for (Field field : AppSettings.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.set(this, field.get(loaded));
            }
        } catch (IOException | ClassNotFoundException | IllegalAccessException e) {
            // Settings of an incompatible older version: the defaults stay.
        }
    }

    /** How the clock screen is shown. */
    public static class Display implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Alpha of the clock screen's content, 0..1. */
        public float brightness = 1f;
    }

    /** The information items shown under the clock. */
    public static class ClockInfo implements Serializable {
        private static final long serialVersionUID = 1L;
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
            temperatureUnit = Integer.parseInt(value);
        }

        public void setWindSpeedUnit(String value) {
            windSpeedUnit = Integer.parseInt(value);
        }

        public void setRainVolumeUnit(String value) {
            rainVolumeUnit = Integer.parseInt(value);
        }
    }
}
