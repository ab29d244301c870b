/*
 * Builds WeatherInfo objects holding only the conditions a rule needs and checks them against the
 * default WeatherSettings. JUnit makes a new instance per test, so the units and flags one test
 * changes don't reach the next. Changing a unit mid-test shows that thresholds are compared after
 * conversion to that unit.
 */
package weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import common.AppUtils;
import config.AppSettings;
import units.UnitFormatter;
import weatherservice.WeatherService;

/** The rules of the info screen: unit conversions, the weather symbols' thresholds, the days left. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    /** The default thresholds: feels-like 3; windy 20 (gusts 40), stormy 40 (60); humid 15..20 at 60 %, very humid 20..25 at 70 %. */
    private final AppSettings.WeatherSettings settings = new AppSettings.WeatherSettings();

    /**
     * Inputs are °C and m/s: wind 5 is the 18 km/h of the comments below.
     */
    private static WeatherInfo weather(float temperature, float feelsLike, int humidity, float wind, float gust) {
        WeatherInfo info = new WeatherInfo();
        info.conditions = new WeatherService.Conditions();
        info.conditions.temperature = temperature;
        info.conditions.feelsLike = feelsLike;
        info.conditions.humidity = humidity;
        info.conditions.windSpeed = wind;
        info.conditions.windGust = gust;
        return info;
    }

    @Test
    public void unitConversions() {
        // Temperature unit 1 is Fahrenheit. Wind units are 0 km/h (×3.6), 1 m/s, 2 mph and 3
        // knots. Rain unit 1 turns millimetres into inches (÷25.4).
        assertEquals(212f, UnitFormatter.toTemperature(100f, 1), 1e-4f);
        assertEquals(-40f, UnitFormatter.toTemperature(-40f, 1), 1e-4f);
        assertEquals(36f, UnitFormatter.toWindSpeed(10f, 0), 1e-4f);
        assertEquals(10f, UnitFormatter.toWindSpeed(10f, 1), 0f);
        assertEquals(22.369f, UnitFormatter.toWindSpeed(10f, 2), 1e-3f);
        assertEquals(19.438f, UnitFormatter.toWindSpeed(10f, 3), 1e-3f);
        assertEquals(1f, UnitFormatter.toRainVolume(25.4f, 1), 1e-6f);
    }

    @Test
    public void feelsLikeIsShownFromItsDifferenceInTheChosenUnit() {
        // A difference of exactly 3 is shown and 2 is not, so the threshold is inclusive.
        assertTrue(weather(20, 23, 0, 0, 0).showsFeelsLike(settings));
        assertFalse(weather(20, 22, 0, 0, 0).showsFeelsLike(settings));
        settings.temperatureUnit = 1;
        assertTrue("2 °C are 3.6 °F", weather(20, 22, 0, 0, 0).showsFeelsLike(settings));
    }

    @Test
    public void windyAndStormyFromTheWindOrTheGustsInTheChosenUnit() {
        // 0 is calm, 1 windy and 2 stormy; the wind or the gusts alone passing a threshold is
        // enough.
        assertEquals(0, weather(0, 0, 0, 5, 10).getWindyLevel(settings)); // 18 km/h, gusts 36 km/h
        assertEquals(1, weather(0, 0, 0, 6, 6).getWindyLevel(settings)); // 21.6 km/h
        assertEquals(1, weather(0, 0, 0, 1, 12).getWindyLevel(settings)); // gusts 43.2 km/h
        assertEquals(2, weather(0, 0, 0, 12, 12).getWindyLevel(settings)); // 43.2 km/h
        assertEquals(2, weather(0, 0, 0, 1, 17).getWindyLevel(settings)); // gusts 61.2 km/h
        settings.windSpeedUnit = 1;
        // In m/s the thresholds 20 and 40 are compared with 12 itself, so the wind that was stormy
        // is now calm.
        assertEquals(0, weather(0, 0, 0, 12, 12).getWindyLevel(settings)); // 12 m/s
    }

    @Test
    public void humidFromItsStartTemperatureAtFallingHumidity() {
        assertEquals(0, weather(14, 14, 100, 0, 0).getHumidLevel(settings));
        // From 20 °C up the floor is 60 %, inclusive: 60 counts and 59 does not.
        assertEquals(1, weather(22, 22, 60, 0, 0).getHumidLevel(settings));
        assertEquals(0, weather(22, 22, 59, 0, 0).getHumidLevel(settings));
        // half way from the start to the orientation temperature it takes half way from 100 % to 60 %
        assertEquals(1, weather(17.5f, 17.5f, 80, 0, 0).getHumidLevel(settings));
        assertEquals(0, weather(17.5f, 17.5f, 79, 0, 0).getHumidLevel(settings));
        // Past 25 °C, very humid's 70 % applies, giving 2.
        assertEquals(2, weather(26, 26, 70, 0, 0).getHumidLevel(settings));
    }

    @Test
    public void clothesByTheFeelsLikeTemperature() {
        // Feels-like 20 and above gives 0; colder values give higher indices.
        assertEquals(0, WeatherInfo.getClothIndex(20f));
        assertEquals(1, WeatherInfo.getClothIndex(19.9f));
        assertEquals(2, WeatherInfo.getClothIndex(12.9f));
        assertEquals(3, WeatherInfo.getClothIndex(4.9f));
    }

    @Test
    public void daysLeftCountLocalDaysAcrossTheYearEnd() {
        // Counted by local calendar dates: from 23:00, the midnight an hour away is 1 day and the
        // one 49 hours away is 3.
        long lateEvening = time(2026, Calendar.DECEMBER, 30, 23);
        assertEquals(3, WeatherInfo.getDaysLeft(lateEvening, time(2027, Calendar.JANUARY, 2, 0)));
        assertEquals(1, WeatherInfo.getDaysLeft(lateEvening, time(2026, Calendar.DECEMBER, 31, 0)));
        // Past targets give negative counts; a whole year without a leap day gives 365.
        assertEquals(-7, WeatherInfo.getDaysLeft(time(2027, Calendar.JANUARY, 1, 10), time(2026, Calendar.DECEMBER, 25, 0)));
        assertEquals(365, WeatherInfo.getDaysLeft(time(2027, Calendar.JANUARY, 1, 0), time(2028, Calendar.JANUARY, 1, 0)));
    }

    @Test
    public void theNextDayInTheEvening() {
        // Hour 18 already shows the next day and 17 does not. Without current conditions it is
        // today's forecast, and with nextDayOnEvening off even hour 20 gives today.
        assertEquals(WeatherService.TOMORROW, AppUtils.getWeatherPeriod(settings, 18));
        assertEquals(WeatherService.CURRENT, AppUtils.getWeatherPeriod(settings, 17));
        settings.showCurrent = false;
        assertEquals(WeatherService.TODAY, AppUtils.getWeatherPeriod(settings, 17));
        settings.nextDayOnEvening = false;
        assertEquals(WeatherService.TODAY, AppUtils.getWeatherPeriod(settings, 20));
    }

    private static long time(int year, int month, int day, int hour) {
        Calendar time = Calendar.getInstance();
        // clear() drops the fields getInstance took from now, so seconds and milliseconds are 0
        // and only the given fields count, in the default zone.
        time.clear();
        time.set(year, month, day, hour, 0);
        return time.getTimeInMillis();
    }
}
