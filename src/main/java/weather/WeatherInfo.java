/*
 * Carries one page of the info screen and turns the weather service's metric values into symbol
 * levels. Clothes come straight from the feels-like temperature in °C; feels-like display, wind
 * and humidity first convert to the user's units and then compare with the WeatherSettings
 * thresholds. The instance methods read conditions, so they need a page that has an answer.
 */
package weather;

import android.text.format.DateUtils;

import com.gallatra.gentlewakeup.SettingsStuff.Countdown.Countdown;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.Exercise;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import config.AppSettings;
import units.UnitFormatter;
import weatherservice.WeatherService;

/**
 * What the info screen shows after an alarm or from a button: the weather, the good-morning text,
 * the countdowns and the workout. The weather's symbols follow the thresholds of the
 * Weather-symbols settings, which are in the units the user chose.
 */
public class WeatherInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The lowest feels-like temperatures (°C) of light clothes, sweater and jacket; below them the winter coat. */
    private static final float[] CLOTHES_MIN_FEELS_LIKE = {20f, 13f, 5f};

    /** The page is the weather (not a countdown or workout page). */
    public boolean isWeather;
    /** Index of the clothes symbol for the weather: light clothes, sweater, jacket, winter coat. */
    public int clothIndex;
    /** The countdowns shown, or null. */
    public ArrayList<Countdown> countdowns;
    /** The workout program shown, or null. */
    public ArrayList<Exercise> workout;
    /** The place of the weather, as the weather service names it. */
    public String place;
    /** The weather service's answer, or null when it had none. */
    public WeatherService.Conditions conditions;
    /** The good-morning text (empty for the default greeting), or null when none is shown. */
    public String goodMorningText;
    /** Seconds after which the info screen closes by itself; 0 for never. */
    public int duration;

    /** The clothes symbol for a feels-like temperature in °C. */
    public static int getClothIndex(float feelsLikeCelsius) {
        // Walks the falling thresholds while the temperature is below each: 15 °C is only below
        // 20, giving 1 (sweater); 5 °C stops at 5, giving 2; 0 °C passes all three, giving 3
        // (winter coat).
        int index = 0;
        while (index < CLOTHES_MIN_FEELS_LIKE.length && feelsLikeCelsius < CLOTHES_MIN_FEELS_LIKE[index]) index++;
        return index;
    }

    /** The feels-like temperature is shown when it differs from the temperature by feelsLikeMinDiff or more. */
    public boolean showsFeelsLike(AppSettings.WeatherSettings settings) {
        // Both values go into the same unit, so the difference is in it too: 3 °C apart is 5.4 °F
        // apart, compared with a feelsLikeMinDiff set in °F.
        return Math.abs(UnitFormatter.toTemperature(conditions.feelsLike, settings.temperatureUnit)
                - UnitFormatter.toTemperature(conditions.temperature, settings.temperatureUnit)) >= settings.feelsLikeMinDiff;
    }

    /** 2 for the stormy symbol, 1 for the windy one, 0 for none: from the wind speed or the gusts. */
    public int getWindyLevel(AppSettings.WeatherSettings settings) {
        float speed = UnitFormatter.toWindSpeed(conditions.windSpeed, settings.windSpeedUnit);
        float gust = UnitFormatter.toWindSpeed(conditions.windGust, settings.windSpeedUnit);
        // The level-2 thresholds are tested first, so a gust at windyMinGust2 gives 2 even when
        // the mean speed is calm.
        if (speed >= settings.windyMinSpeed2 || gust >= settings.windyMinGust2) return 2;
        return speed >= settings.windyMinSpeed || gust >= settings.windyMinGust ? 1 : 0;
    }

    /** 2 for the very-humid symbol, 1 for the humid one, 0 for none. */
    public int getHumidLevel(AppSettings.WeatherSettings settings) {
        float temperature = UnitFormatter.toTemperature(conditions.temperature, settings.temperatureUnit);
        // The level-2 curve is tried first; each level has its own start, orientation and minimum
        // humidity.
        if (isHumid(temperature, conditions.humidity, settings.humid2TempStart, settings.humidTempOrientation2,
                settings.humidMinRH2)) return 2;
        return isHumid(temperature, conditions.humidity, settings.humidTempStart, settings.humidTempOrientation,
                settings.humidMinRH) ? 1 : 0;
    }

    /**
     * Humid from the start temperature on: there only at 100 % humidity; the humidity needed falls
     * in a straight line to minHumidity at the orientation temperature and stays there above it.
     */
    static boolean isHumid(float temperature, int humidity, float start, float orientation, int minHumidity) {
        if (temperature < start) return false;
        // This also covers a start equal to or above the orientation, so the division below never
        // gets a zero or negative divisor.
        if (temperature >= orientation) return humidity >= minHumidity;
        // E.g. start 20, orientation 30, minHumidity 60: at 25 degrees the need is 60 + 40 * 5 /
        // 10 = 80 %, at 20 it is 100 %.
        return humidity >= minHumidity + (100 - minHumidity) * (orientation - temperature) / (orientation - start);
    }

    /** Days from the day of now to the day of date, in local days; negative when it is past. */
    public static int getDaysLeft(long now, long date) {
        // Math.round absorbs daylight-saving days: midnights 23 or 25 hours apart still count as
        // one day.
        return (int) Math.round((startOfDay(date) - startOfDay(now)) / (double) DateUtils.DAY_IN_MILLIS);
    }

    private static long startOfDay(long time) {
        // Calendar.getInstance uses the default time zone, so the day starts at local midnight.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
