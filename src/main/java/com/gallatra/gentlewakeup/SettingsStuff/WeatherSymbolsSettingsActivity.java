/*
 * Lets the user edit numeric thresholds kept in appState.settings.weather: a feels-like
 * difference, windy speed and gust, and humid temperature and relative-humidity limits, with a
 * second set of the windy and humid values. The activity hosts one fragment and then hands it the
 * app's SharedPreferences. Each threshold entry gets a click listener through
 * AppUtils.setRestrictedPreferenceListeners, and that listener opens a number dialog seeded with
 * the current value. When a number is entered, the dialog stores it in the settings object and
 * calls saveSettings. Summaries combine each value with a unit label derived from the current
 * temperature or wind-speed unit setting.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.powernap.R;

import units.UnitFormatter;

import common.AppUtils;
import common.FloatInputListener;

import config.BaseSettingsFragment;

public class WeatherSymbolsSettingsActivity extends BaseSettingsActivity {

    WeatherSymbolsSettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsFragment = new WeatherSymbolsSettingsFragment();
        addSettingsFragment(settingsFragment, savedInstanceState);

        // prefs is assigned only after addSettingsFragment returns, so the field is still null
        // while the fragment is being created and added.
        settingsFragment.prefs = AppUtils.getPreferences(this);
    }

    /**
     * Each threshold preference opens a number dialog that is pre-filled with the current value.
     * The dialog writes the result back to appState.settings.weather and calls saveSettings.
     * Every dialog goes through setRestrictedPreferenceListeners with the same request code and no
     * change handler.
     */
    public static class WeatherSymbolsSettingsFragment extends BaseSettingsFragment {

        Preference feelsLikeMinDiffPref;
        Preference windySymbolMinSpeedPref;
        Preference windySymbolMinSpeed2Pref;
        Preference humiditySymbolTempOrientationPref;
        Preference humiditySymbolMinRHPref;
        Preference humiditySymbolTempStartPref;
        Preference humiditySymbol2TempStartPref;
        Preference humiditySymbolTempOrientation2Pref;
        Preference humiditySymbolMinRH2Pref;

        /**
         * Supplied by the hosting activity rather than looked up by the fragment itself.
         */
        public SharedPreferences prefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_weather_symbols);

            feelsLikeMinDiffPref = findPreference("feelsLikeMinDiff");
            // onPreferenceClick returns false, so under the Preference click contract the click is
            // not reported as consumed.
            AppUtils.setRestrictedPreferenceListeners(feelsLikeMinDiffPref, context, activity, appState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog is seeded with String.valueOf of the stored float, e.g. "2.0" for
                    // 2f, so the user edits the present value. The temperature-style thresholds
                    // pass false, true as the two flags.
                    AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(appState.settings.weather.feelsLikeMinDiff),
                    false, true, new FloatInputListener() {
                        @Override
                        public void onNumberEntered(float value) {
                            appState.settings.weather.feelsLikeMinDiff = value;
                            // The value is written and saved only in this callback, once a number
                            // is entered. Opening the dialog changes nothing.
                            saveSettings();
                        }
                    });
                    return false;
                }
            });

            humiditySymbolTempOrientationPref = findPreference("humiditySymbolTempOrientation");
            AppUtils.setRestrictedPreferenceListeners(humiditySymbolTempOrientationPref, context, activity, appState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(appState.settings.weather.humidTempOrientation),
                            false, true, new FloatInputListener() {
                        @Override
                        public void onNumberEntered(float value) {
                            appState.settings.weather.humidTempOrientation = value;
                            saveSettings();
                        }
                    });
                    return false;
                }
            });

            // The second orientation threshold works like the first and shares the show_humid_temp
            // summary template, but it reads and writes humidTempOrientation2.
            humiditySymbolTempOrientation2Pref = findPreference("humiditySymbolTempOrientation2");
            AppUtils.setRestrictedPreferenceListeners(humiditySymbolTempOrientation2Pref, context, activity, appState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(appState.settings.weather.humidTempOrientation2),
                            false, true, new FloatInputListener() {
                        @Override
                        public void onNumberEntered(float value) {
                            appState.settings.weather.humidTempOrientation2 = value;
                            saveSettings();
                        }
                    });
                    return false;
                }
            });

            humiditySymbolTempStartPref = findPreference("humiditySymbolTempStart");
            AppUtils.setRestrictedPreferenceListeners(humiditySymbolTempStartPref, context, activity, appState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(appState.settings.weather.humidTempStart),
                            false, true, new FloatInputListener() {
                                @Override
                                public void onNumberEntered(float value) {
                                    appState.settings.weather.humidTempStart = value;
                                    saveSettings();
                                }
                            });
                    return false;
                }
            });

            // The second start threshold reads and writes humid2TempStart and shares the
            // humid_start_temp template with humidTempStart.
            humiditySymbol2TempStartPref = findPreference("humiditySymbol2TempStart");
            AppUtils.setRestrictedPreferenceListeners(humiditySymbol2TempStartPref, context, activity, appState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(appState.settings.weather.humid2TempStart),
                            false, true, new FloatInputListener() {
                                @Override
                                public void onNumberEntered(float value) {
                                    appState.settings.weather.humid2TempStart = value;
                                    saveSettings();
                                }
                            });
                    return false;
                }
            });

            humiditySymbolMinRHPref = findPreference("humiditySymbolMinRH");
            AppUtils.setRestrictedPreferenceListeners(humiditySymbolMinRHPref, context, activity, appState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Unlike the temperature thresholds, this dialog passes false as the second
                    // flag.
                    AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(appState.settings.weather.humidMinRH),
                            false, false, new FloatInputListener() {
                        @Override
                        public void onNumberEntered(float value) {
                            // The float from the dialog is rounded to the nearest whole number
                            // with Math.round, e.g. 64.4 becomes 64 and 64.5 becomes 65, so the RH
                            // threshold only ever holds whole values.
                            appState.settings.weather.humidMinRH = Math.round(value);
                            saveSettings();
                        }
                    });
                    return false;
                }
            });

            humiditySymbolMinRH2Pref = findPreference("humiditySymbolMinRH2");
            AppUtils.setRestrictedPreferenceListeners(humiditySymbolMinRH2Pref, context, activity, appState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(appState.settings.weather.humidMinRH2),
                            false, false, new FloatInputListener() {
                                @Override
                                public void onNumberEntered(float value) {
                                    // Uses the same rounding as humidMinRH, applied to the second
                                    // RH threshold.
                                    appState.settings.weather.humidMinRH2 = Math.round(value);
                                    saveSettings();
                                }
                            });
                    return false;
                }
            });

            windySymbolMinSpeedPref = findPreference("windySymbolMinSpeed");
            AppUtils.setRestrictedPreferenceListeners(windySymbolMinSpeedPref, context, activity, appState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The click first asks for the speed under the enter_wind_speed title. The
                    // gust dialog is opened only from inside the speed callback, so the gust can
                    // be changed only after a speed has been entered.
                    AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_wind_speed), String.valueOf(appState.settings.weather.windyMinSpeed),
                            false, true, new FloatInputListener() {
                        @Override
                        public void onNumberEntered(float value) {
                            appState.settings.weather.windyMinSpeed = value;
                            // The speed is saved before the gust dialog opens, so the new speed
                            // stays stored even if no gust is entered.
                            saveSettings();
                            // Ask for the gust threshold right after the wind speed
                            AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_wind_gust), String.valueOf(appState.settings.weather.windyMinGust),
                                    false, true, new FloatInputListener() {
                                @Override
                                public void onNumberEntered(float value) {
                                    // The gust is stored separately from the speed, but both
                                    // appear together in the single show_windy summary.
                                    appState.settings.weather.windyMinGust = value;
                                    saveSettings();
                                }
                            });
                        }
                    });
                    return false;
                }
            });
            windySymbolMinSpeed2Pref = findPreference("windySymbolMinSpeed2");
            AppUtils.setRestrictedPreferenceListeners(windySymbolMinSpeed2Pref, context, activity, appState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The second windy threshold follows the same speed-then-gust chain, using
                    // windyMinSpeed2 and windyMinGust2.
                    AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_wind_speed), String.valueOf(appState.settings.weather.windyMinSpeed2),
                            false, true, new FloatInputListener() {
                        @Override
                        public void onNumberEntered(float value) {
                            appState.settings.weather.windyMinSpeed2 = value;
                            // As in the first set, the speed is stored before the gust dialog
                            // appears.
                            saveSettings();
                            // Ask for the gust threshold right after the wind speed
                            AppUtils.showNumberInputDialog(context, context.getString(R.string.enter_wind_gust), String.valueOf(appState.settings.weather.windyMinGust2),
                                    false, true, new FloatInputListener() {
                                @Override
                                public void onNumberEntered(float value) {
                                    appState.settings.weather.windyMinGust2 = value;
                                    saveSettings();
                                }
                            });
                        }
                    });
                    return false;
                }
            });

            // Builds the summaries from the values present when the fragment is created. The
            // dialog callbacks above save, but they do not call updateSummaries.
            updateSummaries();
        }

        @Override
        public void updateSummaries() {
            // Unit labels come from the current unit settings. The stored threshold numbers are
            // not converted here; only the label next to them follows the chosen unit.
            String temperatureUnitString = UnitFormatter.getTemperatureUnit(appState.settings.weather.temperatureUnit);
            String windSpeedUnitString = UnitFormatter.getWindSpeedUnit(appState.settings.weather.windSpeedUnit);

            // Each template receives the threshold value and then its unit label, e.g. a
            // feelsLikeMinDiff of 3.0 is passed as the first argument and the temperature label as
            // the second.
            feelsLikeMinDiffPref.setSummary(String.format(context.getString(R.string.show_feels_like),
                    appState.settings.weather.feelsLikeMinDiff, temperatureUnitString));
            // show_windy takes four arguments in the order speed, unit, gust, unit, with the same
            // wind-speed label used twice; both windy sets reuse it.
            windySymbolMinSpeedPref.setSummary(String.format(context.getString(R.string.show_windy),
                    appState.settings.weather.windyMinSpeed, windSpeedUnitString, appState.settings.weather.windyMinGust, windSpeedUnitString));
            windySymbolMinSpeed2Pref.setSummary(String.format(context.getString(R.string.show_windy),
                    appState.settings.weather.windyMinSpeed2, windSpeedUnitString, appState.settings.weather.windyMinGust2, windSpeedUnitString));
            // The two orientation thresholds share show_humid_temp, and the two start thresholds
            // below share humid_start_temp, each paired with the temperature label.
            humiditySymbolTempOrientationPref.setSummary(String.format(context.getString(R.string.show_humid_temp),
                    appState.settings.weather.humidTempOrientation, temperatureUnitString));
            humiditySymbolTempOrientation2Pref.setSummary(String.format(context.getString(R.string.show_humid_temp),
                    appState.settings.weather.humidTempOrientation2, temperatureUnitString));
            humiditySymbolTempStartPref.setSummary(String.format(context.getString(R.string.humid_start_temp),
                    appState.settings.weather.humidTempStart, temperatureUnitString));
            humiditySymbol2TempStartPref.setSummary(String.format(context.getString(R.string.humid_start_temp),
                    appState.settings.weather.humid2TempStart, temperatureUnitString));
            // The RH templates receive only the rounded value and no unit label argument.
            humiditySymbolMinRHPref.setSummary(String.format(context.getString(R.string.show_humid_rh),
                    appState.settings.weather.humidMinRH));
            humiditySymbolMinRH2Pref.setSummary(String.format(context.getString(R.string.show_humid_rh),
                    appState.settings.weather.humidMinRH2));
        }

    }

}
