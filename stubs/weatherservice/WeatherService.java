package weatherservice;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the weather service, which can't be had here: it answers the app's request for the
 * conditions at a place from the weather data it is given, the file weather.json in the app's
 * files folder (Context.getFilesDir()), which a user or a test writes. It reaches no network.
 * The file holds the conditions per place and period, in the service's metric units:
 * <pre>
 * {"Oslo": {"today": {"temperature": 4.5, "feelsLike": 1, "humidity": 80, "windSpeed": 6,
 *                     "windGust": 12, "rain": 2.5, "description": "Showers"}},
 *  "48.14,11.58": {"current": {...}, "tomorrow": {...}}}
 * </pre>
 * A place is a name, or a location as "latitude,longitude" with two decimals ({@link #placeOf});
 * a period is "current", "today" or "tomorrow". °C, % relative humidity, m/s and mm.
 */
public class WeatherService {
    public static final String DATA_FILE = "weather.json";
    public static final String CURRENT = "current", TODAY = "today", TOMORROW = "tomorrow";

    private final File dataFile;

    public WeatherService(Context context) {
        dataFile = new File(context.getFilesDir(), DATA_FILE);
    }

    /** The name of a location as the service knows it. */
    public static String placeOf(double latitude, double longitude) {
        return String.format(Locale.ROOT, "%.2f,%.2f", latitude, longitude);
    }

    /** The conditions at the place in the period, or null when the service has none. */
    public Conditions getConditions(String place, String period) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(dataFile))) {
            byte[] data = new byte[(int) dataFile.length()];
            in.readFully(data);
            JSONObject places = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONObject periods = places.optJSONObject(place);
            JSONObject values = periods == null ? null : periods.optJSONObject(period);
            if (values == null) return null;
            Conditions conditions = new Conditions();
            conditions.temperature = (float) values.getDouble("temperature");
            conditions.feelsLike = (float) values.optDouble("feelsLike", values.getDouble("temperature"));
            conditions.humidity = values.optInt("humidity");
            conditions.windSpeed = (float) values.optDouble("windSpeed", 0);
            conditions.windGust = (float) values.optDouble("windGust", 0);
            conditions.rain = (float) values.optDouble("rain", 0);
            conditions.description = values.optString("description", "");
            return conditions;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The service's answer. */
    public static class Conditions implements Serializable {
        private static final long serialVersionUID = 1L;
        /** °C. */
        public float temperature;
        public float feelsLike;
        /** % relative humidity. */
        public int humidity;
        /** m/s. */
        public float windSpeed;
        public float windGust;
        /** mm. */
        public float rain;
        public String description;
    }
}
