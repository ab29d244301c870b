/*
 * Unit indexes pick from parallel tables; the symbol and wind lookups throw
 * ArrayIndexOutOfBoundsException outside them, while temperature and rain treat 1 as the imperial
 * unit and any other index as metric.
 */
package units;

/**
 * The unit symbols of the weather units the weather settings store, and the conversions of the
 * weather service's metric values (°C, m/s, mm) into them.
 */
public class UnitFormatter {
    private static final String[] TEMPERATURE_UNITS = {"°C", "°F"};
    private static final String[] WIND_SPEED_UNITS = {"km/h", "m/s", "mph", "kn"};
    private static final String[] RAIN_VOLUME_UNITS = {"mm", "in"};
    /** One m/s in each wind speed unit. */
    private static final float[] WIND_SPEED_PER_METER_PER_SECOND = {3.6f, 1f, 3600f / 1609.344f, 3600f / 1852f};
    private static final float MILLIMETERS_PER_INCH = 25.4f;

    public static String getTemperatureUnit(int unit) {
        return TEMPERATURE_UNITS[unit];
    }

    public static String getWindSpeedUnit(int unit) {
        return WIND_SPEED_UNITS[unit];
    }

    public static String getRainVolumeUnit(int unit) {
        return RAIN_VOLUME_UNITS[unit];
    }

    public static float toTemperature(float celsius, int unit) {
        // E.g. 20 °C with unit 1 gives 20 * 9 / 5 + 32 = 68 °F.
        return unit == 1 ? celsius * 9f / 5f + 32f : celsius;
    }

    public static float toWindSpeed(float metersPerSecond, int unit) {
        // E.g. 10 m/s is 36 km/h with unit 0 and about 19.4 kn with unit 3.
        return metersPerSecond * WIND_SPEED_PER_METER_PER_SECOND[unit];
    }

    public static float toRainVolume(float millimeters, int unit) {
        // E.g. 12.7 mm is 0.5 in with unit 1.
        return unit == 1 ? millimeters / MILLIMETERS_PER_INCH : millimeters;
    }
}
