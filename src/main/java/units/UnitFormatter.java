package units;

/** The unit symbols of the weather units the weather settings store. */
public class UnitFormatter {
    private static final String[] TEMPERATURE_UNITS = {"°C", "°F"};
    private static final String[] WIND_SPEED_UNITS = {"km/h", "m/s", "mph", "kn"};
    private static final String[] RAIN_VOLUME_UNITS = {"mm", "in"};

    public static String getTemperatureUnit(int unit) {
        return TEMPERATURE_UNITS[unit];
    }

    public static String getWindSpeedUnit(int unit) {
        return WIND_SPEED_UNITS[unit];
    }

    public static String getRainVolumeUnit(int unit) {
        return RAIN_VOLUME_UNITS[unit];
    }
}
