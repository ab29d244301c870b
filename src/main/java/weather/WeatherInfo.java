package weather;

import com.gallatra.gentlewakeup.SettingsStuff.Countdown.Countdown;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.Exercise;

import java.util.ArrayList;

/** What the info screen shows after an alarm or from a button: the weather or another info page. */
public class WeatherInfo {
    /** The page is the weather (not a countdown or workout page). */
    public boolean isWeather;
    /** Index of the clothes symbol for the weather. */
    public int clothIndex;
    /** The countdowns shown, or null. */
    public ArrayList<Countdown> countdowns;
    /** The workout program shown, or null. */
    public ArrayList<Exercise> workout;
}
