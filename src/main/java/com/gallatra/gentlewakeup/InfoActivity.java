/*
 * Shows a WeatherInfo and an AppState, both read from the intent extras, as a scrolling column of
 * text rows built in code. getRows is a static function of the context, the info, the weather
 * settings and the time, so the rows depend on nothing else. The settings button opens the
 * settings screen, and onActivityResult stores the settings it returns in appState.settings. The
 * result is set to RESULT_OK before anything can close the screen, so the close button, back and
 * the timer all report the same result.
 */
package com.gallatra.gentlewakeup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.Countdown;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.Exercise;
import com.gallatra.powernap.R;

import java.util.ArrayList;

import common.BaseActivity;
import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import units.UnitFormatter;
import weather.WeatherInfo;

/**
 * The info screen (AppUtils.startInfoActivity): shows the WeatherInfo it is started with as rows
 * of text, the weather in the units of the settings with the words of its symbols. With a screen
 * key in its AppState, its settings button opens the settings of that feature. It gives
 * RESULT_OK back when the user closes it, or by itself after the info's duration.
 */
public class InfoActivity extends BaseActivity {
    /**
     * Key of the serialized WeatherInfo extra; onCreate needs it and the AppState extra, and it
     * uses both without null checks.
     */
    public static final String INFO_EXTRA = "weatherInfo";
    /**
     * Kept as a field so the settings that onActivityResult stores are the ones the next settings
     * click passes on.
     */
    AppState appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeatherInfo info = (WeatherInfo) getIntent().getSerializableExtra(INFO_EXTRA);
        appState = (AppState) getIntent().getSerializableExtra(BaseSettingsFragment.APP_STATE_EXTRA);
        AppSettings settings = appState.settings;
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        // The time is read once, so every countdown row is counted from the moment the screen
        // opened.
        for (String row : getRows(this, info, settings.weather, System.currentTimeMillis())) {
            TextView text = new TextView(this);
            text.setText(row);
            rows.addView(text);
        }
        // Without a screen key there is no settings button, only the rows and the close button.
        if (appState.screenKey != null) {
            Button settingsButton = new Button(this);
            settingsButton.setText(R.string.settings);
            // The lambda reads appState when it runs, so a later click passes the settings that
            // onActivityResult stored.
            settingsButton.setOnClickListener(view -> BaseSettingsFragment.startSettings(this, appState, 0, AppSettingsActivity.class));
            rows.addView(settingsButton);
        }
        Button close = new Button(this);
        close.setText(R.string.close);
        close.setOnClickListener(view -> finish());
        rows.addView(close);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        setContentView(scroll);
        // however the screen is closed, the main screen goes on after it
        setResult(RESULT_OK);
        // The duration is in seconds; for example, 60 becomes 60000 ms. A duration of 0 or less
        // leaves the screen open until the user closes it.
        if (info.duration > 0) scroll.postDelayed(this::finish, info.duration * 1000L);
    }

    /** The settings screen gave back what it saved; a next visit edits that. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or missing data keeps the current settings.
        if (resultCode == RESULT_OK && data != null) appState.settings = (AppSettings) data.getSerializableExtra("appSettings");
    }

    /** The rows the screen shows for the info at the time now. */
    static ArrayList<String> getRows(Context context, WeatherInfo info, AppSettings.WeatherSettings settings, long now) {
        // The rows always follow the same order: greeting, weather, countdowns, workout. A section
        // appears only when its field in the info is set.
        ArrayList<String> rows = new ArrayList<>();
        // A null text means no greeting; an empty one shows the default greeting string.
        if (info.goodMorningText != null) {
            rows.add(info.goodMorningText.isEmpty() ? context.getString(R.string.good_morning) : info.goodMorningText);
        }
        // Weather was asked for but no conditions came, so only the row naming the place is shown.
        if (info.isWeather && info.conditions == null) {
            rows.add(context.getString(R.string.weather_none, info.place));
        } else if (info.isWeather) {
            String temperatureUnit = UnitFormatter.getTemperatureUnit(settings.temperatureUnit);
            String windSpeedUnit = UnitFormatter.getWindSpeedUnit(settings.windSpeedUnit);
            String description = info.conditions.description;
            // An empty description shows the place alone; otherwise the row reads, for example,
            // "Oslo: light rain".
            rows.add(description.isEmpty() ? info.place : info.place + ": " + description);
            rows.add(context.getString(R.string.weather_temperature,
                    UnitFormatter.toTemperature(info.conditions.temperature, settings.temperatureUnit), temperatureUnit));
            if (info.showsFeelsLike(settings)) {
                rows.add(context.getString(R.string.weather_feels_like,
                        UnitFormatter.toTemperature(info.conditions.feelsLike, settings.temperatureUnit), temperatureUnit));
            }
            rows.add(context.getString(R.string.weather_humidity, info.conditions.humidity));
            // The gust is converted with the same unit as the speed and shares the one unit label.
            rows.add(context.getString(R.string.weather_wind,
                    UnitFormatter.toWindSpeed(info.conditions.windSpeed, settings.windSpeedUnit), windSpeedUnit,
                    UnitFormatter.toWindSpeed(info.conditions.windGust, settings.windSpeedUnit)));
            rows.add(context.getString(R.string.weather_rain,
                    UnitFormatter.toRainVolume(info.conditions.rain, settings.rainVolumeUnit),
                    UnitFormatter.getRainVolumeUnit(settings.rainVolumeUnit)));
            int windy = info.getWindyLevel(settings);
            // Level 2 picks the strong symbol; any other positive level picks the normal one.
            if (windy > 0) rows.add(context.getString(windy == 2 ? R.string.symbol_windy2 : R.string.symbol_windy));
            int humid = info.getHumidLevel(settings);
            if (humid > 0) rows.add(context.getString(humid == 2 ? R.string.symbol_humid2 : R.string.symbol_humid));
            if (settings.showClothesSymbols) {
                int[] clothes = {R.string.clothes_light, R.string.clothes_sweater, R.string.clothes_jacket, R.string.clothes_coat};
                // clothIndex must be 0 to 3, going from light clothes to a coat; any other value
                // throws.
                rows.add(context.getString(clothes[info.clothIndex]));
            }
        }
        if (info.countdowns != null) {
            rows.add(context.getString(R.string.countdowns));
            // An empty list, unlike a null one, shows the heading with a prompt to set countdowns
            // up.
            if (info.countdowns.isEmpty()) rows.add(context.getString(R.string.configure_countdowns));
            for (Countdown countdown : info.countdowns) {
                int days = WeatherInfo.getDaysLeft(now, countdown.date);
                // A negative count means the day has passed and is shown as a positive number; for
                // example, -3 shows 3 days ago.
                rows.add(days == 0 ? context.getString(R.string.countdown_today, countdown.title)
                        : days > 0 ? context.getString(R.string.countdown_days_left, countdown.title, days)
                        : context.getString(R.string.countdown_days_ago, countdown.title, -days));
            }
        }
        if (info.workout != null) {
            rows.add(context.getString(R.string.workout_program));
            // An empty workout shows only the heading.
            for (Exercise exercise : info.workout) {
                rows.add(context.getString(R.string.workout_exercise, exercise.name, exercise.minutes));
            }
        }
        return rows;
    }
}
