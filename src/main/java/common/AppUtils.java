/*
 * Static helpers for the app's screens, built around one preferences file, "settings". They wire
 * the settings screens' listeners and premium gating, and show input dialogs and toasts.
 * Permission answers come back through onPermissionResult. The next alarm is scheduled into an
 * AlarmState that is serialized into the preferences, purchases are synced from the billing
 * client, and the clock screen's views and its weather, workout and countdown pages are filled.
 * initialize must run first, because the weather and location helpers use the application context
 * it stores. All permission requests share one pending callback, so only one answer can be awaited
 * at a time.
 */
package common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.gallatra.gentlewakeup.InfoActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.Countdown;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.Exercise;
import com.gallatra.powernap.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import config.ThemeSpec;

import core.Action;
import core.ErrorReporter;
import core.ResultCallback;
import core.ScreenKey;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import media.SoundController;
import media.SoundItem;
import media.SoundPlayer;
import android.util.Base64;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmConfig;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import state.AlarmState;

import weather.WeatherInfo;
import weatherservice.WeatherService;

import y1.AlarmEditState;

/** Static helpers shared by the app's screens. */
public class AppUtils {
    /** Preferences flag that the clock screen's display settings changed. */
    public static final String DISPLAY_CHANGED_KEY = "displayChanged";
    /**
     * Request codes that onPermissionResult accepts; the activity must pass its permission results
     * on for any callback to run.
     */
    static final int NOTIFICATION_PERMISSION_REQUEST = 902;
    static final int LOCATION_PERMISSION_REQUEST = 903;
    /**
     * Id of the next-alarm notification; it is posted and cancelled under this one id, so there is
     * at most one.
     */
    static final int NEXT_ALARM_NOTIFICATION = 1;
    /**
     * The callback of the one permission request awaited. A new request replaces it, and
     * onPermissionResult clears it before calling it, so each callback runs at most once.
     */
    private static Consumer<Boolean> pendingPermissionCallback;

    /** The app's one preferences file, where the settings and alarms are kept. */
    public static SharedPreferences getPreferences(Context context) {
        // Every helper reads and writes through this file, so keys such as displayChanged,
        // alarmState and the feature unlocks share one namespace.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Opens a web address in the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start from a context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The context is not used; the listener is installed as given, like setChangeListener below.
     */
    public static void setOnClickListener(Context context, Preference preference, Preference.OnPreferenceClickListener listener) {
        preference.setOnPreferenceClickListener(listener);
    }

    public static void setChangeListener(Context context, Preference preference, Preference.OnPreferenceChangeListener listener) {
        preference.setOnPreferenceChangeListener(listener);
    }

    /** Removes a preference from the group that holds it; nothing for a missing one. */
    public static void hidePreference(BaseSettingsFragment fragment, Preference preference) {
        if (preference == null) return;
        // The search starts at the screen's root, because the preference may sit in a nested
        // category and a group removes only its own direct children.
        PreferenceGroup parent = findParent(fragment.getPreferenceScreen(), preference);
        if (parent != null) parent.removePreference(preference);
    }

    /**
     * Depth-first search for the group whose direct child is the preference, compared by identity;
     * null when no group under group holds it.
     */
    private static PreferenceGroup findParent(PreferenceGroup group, Preference preference) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child == preference) return group;
            if (child instanceof PreferenceGroup) {
                PreferenceGroup parent = findParent((PreferenceGroup) child, preference);
                if (parent != null) return parent;
            }
        }
        return null;
    }

    /** True when the feature of the screen is free (no key) or was bought. */
    static boolean isFeatureUnlocked(Context context, AppState appState) {
        // A screen with no key is free; otherwise the unlock is looked up in the preferences under
        // the key's name.
        return appState.screenKey == null || appState.settings.isUnlocked(appState.screenKey.name, getPreferences(context));
    }

    /**
     * Installs the listeners of a premium preference: for a locked feature a change or click is
     * refused and the click opens the premium screen instead (once for a switch, whose tap is both),
     * with the given request code.
     */
    public static void setRestrictedPreferenceListeners(Preference preference, Context context, Activity activity, AppState appState, int premiumRequestCode,
                                                        Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        // Returning false refuses the new value, so a locked switch or list keeps its state; an
        // unlocked one defers to changeListener and accepts when there is none.
        preference.setOnPreferenceChangeListener((changed, value) -> {
            if (!isFeatureUnlocked(context, appState)) {
                return false;
            }
            return changeListener == null || changeListener.onPreferenceChange(changed, value);
        });
        // Returning true marks the click as handled. An unlocked click counts as handled only when
        // clickListener says so, which leaves the default click behaviour in place otherwise.
        preference.setOnPreferenceClickListener(clicked -> {
            if (!isFeatureUnlocked(context, appState)) {
                // The premium screen opens under premiumRequestCode, so the calling activity can
                // tell its result apart from others.
                BaseSettingsFragment.startSettings(activity, appState, premiumRequestCode, PremiumPreferenceActivity.class);
                return true;
            }
            return clickListener != null && clickListener.onPreferenceClick(clicked);
        });
    }

    /** The remove-ads entry: opens the premium screen of the no-ads feature while ads are not removed. */
    public static void bindAdsPreference(Preference preference, Context context, Activity activity, AppState appState, int premiumRequestCode,
                                         Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        // A new state that shares the settings but carries the no-ads key, so the gate checks that
        // purchase rather than the current screen's.
        AppState noAds = new AppState();
        noAds.settings = appState.settings;
        noAds.screenKey = appState.settings.noAdsFeature;
        setRestrictedPreferenceListeners(preference, context, activity, noAds, premiumRequestCode, changeListener, clickListener);
    }

    /**
     * A multi-select list of options; restricted, it is a premium preference, else its listeners
     * are installed as they are.
     */
    public static void bindOptionsPreference(MultiSelectListPreference preference, boolean restricted, Context context, Activity activity, AppState appState,
                                             int requestCode, int premiumRequestCode,
                                             Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        // requestCode is not used in either branch.
        if (restricted) {
            setRestrictedPreferenceListeners(preference, context, activity, appState, premiumRequestCode, changeListener, clickListener);
        } else {
            preference.setOnPreferenceChangeListener(changeListener);
            preference.setOnPreferenceClickListener(clickListener);
        }
    }

    /** A premium theme entry: says whether it is the active theme. */
    public static void bindThemePreference(Preference preference, boolean active, Context context, Activity activity, AppState appState, int premiumRequestCode,
                                           Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        // A null summary clears the text of an inactive theme.
        preference.setSummary(active ? context.getString(R.string.theme_active) : null);
        setRestrictedPreferenceListeners(preference, context, activity, appState, premiumRequestCode, changeListener, clickListener);
    }

    /** Finishes a screen's setup: leaving it at once gives the settings back unchanged. */
    public static void setupAppSettings(BaseSettingsFragment fragment, Context context, AppState appState) {
        // The fragment, context and state are not read; only the activity's settings result is
        // set.
        fragment.activity.setSettingsResult();
    }

    /** The entry label whose value is the given value, or null. */
    public static CharSequence getEntryForValue(Object value, CharSequence[] entries, CharSequence[] entryValues) {
        for (int i = 0; i < entryValues.length; i++) {
            // Values compare as text, so an Integer 5 matches the entry value "5" and gives the
            // label at the same index.
            if (entryValues[i].toString().equals(String.valueOf(value))) return entries[i];
        }
        return null;
    }

    /** The labels of the selected values, comma separated, in the list's order. */
    public static CharSequence summarizeSet(Set<String> values, MultiSelectListPreference preference) {
        // Walking the entry values rather than the set keeps the list's order and drops values
        // that have no entry; an empty set gives "".
        List<CharSequence> labels = new ArrayList<>();
        CharSequence[] entryValues = preference.getEntryValues();
        for (int i = 0; i < entryValues.length; i++) {
            if (values.contains(entryValues[i].toString())) labels.add(preference.getEntries()[i]);
        }
        return String.join(", ", labels);
    }

    /** Asks for a number; the listener gets it when the user confirms a valid number. */
    public static void showNumberInputDialog(Context context, String title, String initialValue, boolean signed, boolean allowDecimals, FloatInputListener listener) {
        EditText input = new EditText(context);
        // The flags only shape the keyboard; the text is still parsed when the user confirms.
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)
                | (allowDecimals ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        input.setText(initialValue);
        new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // Empty text or a lone "-" fails to parse, so the listener is not called
                        // and a toast says why; "7.5" gives 7.5f.
                        listener.onNumberEntered(Float.parseFloat(input.getText().toString()));
                    } catch (NumberFormatException e) {
                        showToast(context.getString(R.string.not_a_number), context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Tells the user that the theme is already the active one. */
    public static void showAlreadyApplied(Context context) {
        showToast(context.getString(R.string.theme_already_applied), context);
    }

    /** A copy of the bitmap in one colour, keeping its shape (its alpha). */
    public static Bitmap tintBitmap(int color, Bitmap bitmap) {
        // A new ARGB_8888 bitmap of the same size is drawn into; the source bitmap is left as it
        // is.
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN, with the colour as source, keeps each pixel's coverage and replaces its colour,
        // so opaque red over a half-transparent pixel gives half-transparent red.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    /** True for the pro variant of the app, which leaves out the expert options; this is not it. */
    public static boolean isPro() {
        return false;
    }

    /** Android 10 and later, where the clock follows the system's time format and light level. */
    public static boolean isNewAndroid() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** True where the app sets the alarm volume itself, so the system-volume option is not offered. */
    public static boolean isVolumeSupported() {
        return false;
    }

    /** True where notifications need no runtime permission (before Android 13). */
    public static boolean isNotificationAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    }

    /** The ad service's consent state, as the consent form stored it. */
    public static int getConsentState(Context context) {
        // CONSENT_UNKNOWN until the consent form has stored an answer.
        return getPreferences(context).getInt("consentState", AppSettings.CONSENT_UNKNOWN);
    }

    /** True when the theme is the one in the saved settings. */
    public static boolean isThemeActive(Context context, ThemeSpec theme) {
        // A fresh AppSettings loaded from the preferences, so the answer reflects what was saved
        // and not edits held in memory.
        AppSettings saved = new AppSettings();
        saved.load(getPreferences(context));
        return saved.theme.key.equals(theme.key);
    }

    /** Marks that the clock screen's display settings changed. */
    public static void applyChanges(Context context) {
        // applyPreferences sets the flag back to false once the clock screen has rebuilt itself.
        getPreferences(context).edit().putBoolean(DISPLAY_CHANGED_KEY, true).apply();
    }

    /**
     * For OS notifications on Android 13 and later, asks for the notification permission; the
     * callback gets whether notifications may be posted (at once when no request is needed).
     */
    public static void requestNotificationPermission(Context context, Activity activity, AppSettings settings, String rationale, Consumer<Boolean> callback) {
        // Three cases answer true without a dialog: a system before Android 13, OS notifications
        // switched off in the settings (nothing will be posted), or the permission already
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !settings.osNotification
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            callback.accept(true);
            return;
        }
        // The rationale is a toast, shown just before the system's dialog.
        if (rationale != null) showToast(rationale, context);
        // Stored before the request so that onPermissionResult finds it; a request still waiting
        // loses its callback here.
        pendingPermissionCallback = callback;
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
    }

    /**
     * For the weather's location update, asks for the device's location; the callback gets whether
     * the app may read it (at once when it may already).
     */
    public static void requestLocationPermission(Context context, Activity activity, Consumer<Boolean> callback) {
        // Only coarse location is checked and asked for, which is enough for the weather's
        // network-based position.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.accept(true);
            return;
        }
        pendingPermissionCallback = callback;
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    /** Hands the answer to a permission request to its callback. */
    public static void onPermissionResult(int requestCode, int[] grantResults) {
        // Parsed as "neither of the two codes, or nothing awaited"; in either case the answer is
        // ignored.
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST && requestCode != LOCATION_PERMISSION_REQUEST || pendingPermissionCallback == null) return;
        Consumer<Boolean> callback = pendingPermissionCallback;
        // Cleared before the call, so a callback that starts a new request keeps that request's
        // callback pending.
        pendingPermissionCallback = null;
        // An empty result, as for an interrupted request, counts as refused.
        callback.accept(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
    // Sounds

    /**
     * Stops and frees the sound now playing (SoundController.currentPlayer) when it plays sound.
     * The callers also pass the preferences, a flag (true where the night clock is to resume) and
     * the mode's unlock state; these are not used.
     */
    public static void releaseSound(SoundItem sound, SharedPreferences preferences, boolean resume, boolean unlocked) {
        SoundPlayer player = SoundController.currentPlayer;
        // Only a current player with the same sound URI is released; a different sound that has
        // since taken over keeps playing.
        if (player != null && player.sound.uri.equals(sound.uri)) {
            player.release();
        }
    }

    // ---- The main screen's model: sun times, ramps, alarms and the alarm state ----

    /** Zenith of sunrise and sunset (the sun's top at the horizon): the golden hours' night side. */
    public static final double HORIZON_ZENITH = 90.833;
    /** Zenith of the sun 6 degrees up: the golden hours' day side. */
    public static final double GOLDEN_HOUR_ZENITH = 84.0;
    /** Request code of Android's alarm for the next alarm's wake-up. */
    static final int ALARM_REQUEST_CODE = 100;

    /**
     * Hour (UTC) at which the sun passes the zenith angle on the day of the year, rising or
     * setting; NaN when it does not pass it that day. The sunrise algorithm of the Almanac for
     * Computers, good to about a minute. It is the local mean time (0..24) less the longitude's
     * hours, so the zone's offset added to it gives the hour of the local day (the night clock).
     */
    public static double computeSunTime(int dayOfYear, double latitude, double longitude, boolean sunrise,
                                        double zenith) {
        // 15 degrees of longitude to the hour, east positive: longitude 30 gives 2 hours.
        double longitudeHour = longitude / 15;
        // Approximate time in days: the day of the year plus 6 h for a rise or 18 h for a set,
        // shifted by the longitude. Day 172, sunrise, longitude 15: 172 + (6 - 1) / 24 ≈ 172.21.
        double t = dayOfYear + ((sunrise ? 6 : 18) - longitudeHour) / 24;
        // The sun's mean anomaly in degrees, from the day count.
        double meanAnomaly = 0.9856 * t - 3.289;
        // The sun's true longitude, folded into 0..360.
        double sunLongitude = normalize(meanAnomaly + 1.916 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly)
                + 282.634, 360);
        // atan returns only -90..90, so this right ascension can lie in the wrong quadrant until
        // the step below moves it.
        double rightAscension = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(sunLongitude)))), 360);
        // in the same quadrant as the sun's longitude, in hours
        rightAscension += Math.floor(sunLongitude / 90) * 90 - Math.floor(rightAscension / 90) * 90;
        // Degrees to hours, at 15 degrees an hour.
        rightAscension /= 15;
        // Sine of the sun's declination, from its longitude.
        double sinDeclination = 0.39782 * sin(sunLongitude);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        // Cosine of the local hour angle at which the sun stands at the given zenith angle for
        // this latitude.
        double cosHourAngle = (Math.cos(Math.toRadians(zenith)) - sinDeclination * sin(latitude))
                / (cosDeclination * Math.cos(Math.toRadians(latitude)));
        // Above 1 the sun stays beyond the zenith angle all day, and below -1 it never reaches it;
        // both give NaN, which callers must test with Double.isNaN, since NaN compares false.
        if (cosHourAngle > 1 || cosHourAngle < -1) return Double.NaN;
        double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
        // A rise lies before noon, so its hour angle is taken on the eastern side, 360 minus the
        // angle.
        if (sunrise) hourAngle = 360 - hourAngle;
        // Local mean time of the event, in hours, before folding.
        double localTime = hourAngle / 15 + rightAscension - 0.06571 * t - 6.622;
        // Folded into 0..24, then the longitude's hours are taken off, so the result can leave
        // 0..24: 23.5 at longitude -30 gives 25.5.
        return normalize(localTime, 24) - longitudeHour;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    /**
     * Java's % keeps the sign of the dividend, so the range is added once and the remainder taken
     * again: -30 in 360 gives 330.
     */
    private static double normalize(double value, double range) {
        return ((value % range) + range) % range;
    }

    /** Maps value from inStart..inEnd linearly onto outStart..outEnd. */
    public static double mapRange(double value, double inStart, double inEnd, int outStart, int outEnd) {
        // Not clamped, so values outside inStart..inEnd extrapolate: mapRange(5, 0, 10, 0, 100)
        // gives 50, and 15 gives 150.
        return outStart + (value - inStart) * (outEnd - outStart) / (inEnd - inStart);
    }

    public static int roundToInt(double value) {
        return (int) Math.round(value);
    }

    /** A ramp from {@code from} at x = start to {@code to} at x = start + length, level outside it. */
    public static float interpolate(long x, long start, int length, float from, float to) {
        // Example: x 30, start 0, length 60, from 0, to 1 gives 0.5. With length 0 the division is
        // never reached, because x is then at or before start or at or after start + length.
        if (x <= start) return from;
        if (x >= start + length) return to;
        return from + (to - from) * (x - start) / length;
    }

    /** {@link #interpolate} for whole numbers, rounded. */
    public static int interpolateInt(int x, int start, int length, int from, int to) {
        // Math.round of a float rounds half up: 2.5 gives 3, -2.5 gives -2.
        return Math.round(interpolate(x, start, length, from, to));
    }

    /** True when both times lie in the same minute. */
    public static boolean isSameMinute(long time1, long time2) {
        // Whole minutes since the epoch are compared, so 12:00:59.9 and 12:01:00.0 differ although
        // they are under a second apart.
        return time1 / 60000 == time2 / 60000;
    }

    /**
     * True when the state's alarm is due or rings: its wake-up start has come, and fewer minutes
     * have passed since than its late minutes (it may still start) or its wake-up lasts.
     */
    public static boolean isAlarmActive(long now, AlarmState alarmState) {
        // A wakeUpStartTime of 0 means nothing is scheduled. Elapsed minutes count from
        // fadeStartTime and are truncated: with lateMinutes 30 and maxWakeUpMinutes 20, the alarm
        // stays active for 30 whole minutes.
        return alarmState.alarmSettings != null && alarmState.wakeUpStartTime != 0
                && now >= alarmState.wakeUpStartTime
                && (now - alarmState.fadeStartTime) / 60000
                < Math.max(alarmState.alarmSettings.lateMinutes, alarmState.alarmSettings.maxWakeUpMinutes);
    }

    /** The time of day in the settings' 12- or 24-hour format. */
    public static String formatAlarmTime(Context context, long time, AppSettings settings) {
        // "h:mm a" gives 7:05 with the locale's AM marker, and "HH:mm" gives 07:05.
        return new SimpleDateFormat(settings.show24Hours ? "HH:mm" : "h:mm a",
                context.getResources().getConfiguration().locale).format(new Date(time));
    }

    /** Puts the alarm at the index of the list and stores the list. */
    public static void updateAlarm(Context context, AlarmManagement alarmManagement, AlarmConfig alarm, int index) {
        // index must be a valid position in the list; the whole list is then saved, not just this
        // alarm.
        alarmManagement.alarms.set(index, alarm);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        alarmManagement.save(editor);
        editor.apply();
    }

    public static void saveAlarmState(AlarmState alarmState, SharedPreferences.Editor editor) {
        // Java serialization turned into Base64, so the AlarmState and everything it holds must be
        // Serializable.
        editor.putString("alarmState", toBase64(alarmState));
    }

    /** The state {@link #saveAlarmState} stored, or a new one. */
    public static AlarmState loadAlarmState(SharedPreferences preferences) {
        Object stored = fromBase64(preferences.getString("alarmState", null));
        // Null or unreadable text gives a new, empty state.
        return stored != null ? (AlarmState) stored : new AlarmState();
    }

    /**
     * Puts the next alarm into the state, after the skip time and with the alarm offset, and arms
     * Android's alarm a minute before its wake-up start (or disarms it when no alarm is on): the
     * clock screen it opens then has the alarm ahead, and its tick starts the wake-up on time. An
     * alarm that is due stays: always when it was missed, else unless the next one is asked for.
     * During a power nap the state's alarm time stays the nap's.
     */
    public static void scheduleAlarms(Context context, AlarmManagement alarmManagement, AlarmState alarmState,
                                      AppSettings settings, boolean nextAlarmEvenIfNotMissed, boolean missedAlarm) {
        long now = System.currentTimeMillis();
        // Returning here also skips the saving, arming and notification below, so the stored state
        // and Android's alarm stay as they were.
        if (missedAlarm || !nextAlarmEvenIfNotMissed && isAlarmActive(now, alarmState)) return;
        // The search starts at the later of now and the skip time, so an alarm the user skipped is
        // not found again.
        long from = Math.max(now, settings.lastSkipTime);
        // Two searches: the first, without offset, gives next, which the second receives along
        // with the pre-alarm minutes; the occurrence below applies the offset only when both
        // searches find the same alarm.
        int next = alarmManagement.findAlarmIndex(from, false, -1, 0);
        int index = alarmManagement.findAlarmIndex(from, false, next, settings.preAlarmMinutes);
        alarmState.alarmSettingsIndex = index;
        // A new schedule resets the flags that the previous alarm may have left set.
        alarmState.startedOnTime = false;
        alarmState.testAlarm = false;
        alarmState.finished = false;
        alarmState.powerNapAlarm = settings.powerNapStatus.active;
        if (alarmState.powerNapAlarm) {
            // The nap ends with its alarm: light and sound from its alarm time on, for its extra
            // minutes. It is in no list and, as a test alarm, it saves nothing.
            AlarmConfig nap = new AlarmConfig();
            nap.lightRampMinutes = 0;
            nap.soundStartMinutes = 0;
            // lateMinutes and maxWakeUpMinutes are equal, so isAlarmActive keeps the nap's alarm
            // active for its extra minutes after the nap ends.
            nap.lateMinutes = nap.maxWakeUpMinutes = settings.powerNapStatus.getExtraMinutes();
            alarmState.alarmSettings = nap;
            alarmState.alarmSettingsIndex = -1;
            alarmState.testAlarm = true;
            // The nap's end, already in alarmTimeMillis, is both the fade and the wake-up start
            // because both ramps are zero minutes; Android's alarm is armed at that moment, with
            // no minute ahead.
            alarmState.fadeStartTime = alarmState.wakeUpStartTime = alarmState.alarmTimeMillis;
            alarmManagement.setAlarm(context, ALARM_REQUEST_CODE, alarmState.fadeStartTime);
        } else if (index < 0) {
            // No alarm left: the cleared settings read as "no alarm" to needsSetup and to the
            // notification, and Android's alarm is cancelled.
            alarmState.alarmSettings = null;
            alarmManagement.cancelAlarm(context, ALARM_REQUEST_CODE);
        } else {
            AlarmConfig alarm = alarmManagement.alarms.get(index);
            // The light and sound lead before the alarm time, in ms; 60000L keeps the product in
            // long.
            long lead = alarm.getFadeMinutes() * 60000L;
            // The search runs from from + lead because the returned time is the alarm time, while
            // its fade start lies a lead earlier.
            long time = alarm.nextOccurrence(from + lead, index == next ? settings.preAlarmMinutes : 0);
            alarmState.alarmSettings = alarm;
            alarmState.fadeStartTime = time - lead;
            // Both starts are the same here; isAlarmActive counts the elapsed minutes from
            // fadeStartTime.
            alarmState.wakeUpStartTime = time - lead;
            if (!settings.powerNapStatus.active) alarmState.alarmTimeMillis = time;
            // A fade start of 06:30 arms Android's alarm for 06:29.
            alarmManagement.setAlarm(context, ALARM_REQUEST_CODE, alarmState.fadeStartTime - 60000L);
        }
        // stored, so a clock screen that Android starts anew for a late alarm still has it
        SharedPreferences.Editor editor = getPreferences(context).edit();
        saveAlarmState(alarmState, editor);
        editor.apply();
        // Runs in every branch that schedules, so the notification disappears once no alarm is
        // left.
        updateNextAlarmNotification(context, alarmState, settings);
    }

    /**
     * While the settings ask for it and an alarm is armed, shows the next alarm's time and days as a
     * notification on its own channel, one the user cannot swipe away when it is to be kept;
     * otherwise removes it.
     */
    public static void updateNextAlarmNotification(Context context, AlarmState alarmState, AppSettings settings) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled when OS notifications are off or no alarm is armed; cancelling a notification
        // that is not shown does nothing.
        if (!settings.osNotification || alarmState == null || alarmState.alarmSettings == null) {
            manager.cancel(NEXT_ALARM_NOTIFICATION);
            return;
        }
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.alarm)
                .setContentTitle(context.getString(R.string.next_alarm, formatAlarmTime(context, alarmState.alarmTimeMillis, settings)))
                .setContentText(getAlarmDaysText(context, alarmState.alarmSettings))
                .setOngoing(settings.osNotificationSticky);
        // From Android 8 a notification needs a channel; the platform allows the channel to be
        // created again on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("nextAlarm", context.getString(R.string.alarms),
                    NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("nextAlarm");
        }
        manager.notify(NEXT_ALARM_NOTIFICATION, builder.build());
    }

    /** The object serialized as Base64 text, for the preferences. */
    public static String toBase64(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            // Writing to memory fails only for the object itself, for instance a member that is
            // not serializable; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // NO_WRAP keeps the text on one line; fromBase64 decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** The object {@link #toBase64} wrote; null for null or for text of an incompatible version. */
    public static Object fromBase64(String text) {
        if (text == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    // ---- The settings screens of the modes ----

    /** Asks for a text; the listener gets it when the user confirms. */
    public static void showTextInputDialog(Context context, String title, String initialValue, Consumer<String> listener) {
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(initialValue);
        new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.accept(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---- The main settings screen: the variant flags, the alarm list, purchases and links ----

    /** Test mode keeps the alarm list and feedback in the power-nap app; nothing turns it on. */
    public static boolean testMode;
    /** The vote entry is offered; nothing turns it on. */
    public static boolean votingEnabled;

    /** True for the power-nap variant of the app, which leaves out alarms and most screens; this build is the full app. */
    public static boolean isPowerNapApp() {
        return false;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * Stores the state's alarm at its index (-1: not in the list, nothing to store) with the alarm
     * list, and schedules the alarms again.
     */
    public static void saveAlarm(Context context, AppState appState, AlarmEditState state) {
        // Index -1 marks an alarm outside the list, which is not stored but still scheduled. The
        // true flag moves the state to the new schedule even while an alarm is due.
        if (state.index >= 0) updateAlarm(context, appState.alarmManagement, state.alarm, state.index);
        scheduleAlarms(context, appState.alarmManagement, appState.alarmState, appState.settings, true, false);
    }

    /**
     * Whether an alarm may be switched now: not while the wake-up of an alarm runs (it started, not
     * skipped, within its late minutes), which a dialog over the activity says. The callback gets
     * whether a wake-up runs (the switch is then undone; once the dialog is closed), then onDone
     * runs. The second activity is not used.
     */
    public static void confirmAlarmToggle(Context context, AlarmManagement alarmManagement, AppSettings settings,
                                          Activity activity, Activity owner, Action onDone, Consumer<Boolean> callback) {
        long now = System.currentTimeMillis();
        boolean alarmIsOn = false;
        // Disabled alarms cannot be running and are passed over.
        for (AlarmConfig alarm : alarmManagement.alarms) {
            if (!alarm.enabled) continue;
            long lead = alarm.getFadeMinutes() * 60000L;
            // The occurrence is looked for from the late minutes before now, shifted by the lead
            // as in scheduleAlarms, so a wake-up started within its late window comes back with a
            // start at or before now.
            long start = alarm.nextOccurrence(now - alarm.lateMinutes * 60000L + lead, 0) - lead;
            // A start no later than lastSkipTime belongs to a skipped alarm and does not count.
            if (start <= now && start > settings.lastSkipTime) alarmIsOn = true;
        }
        if (alarmIsOn) {
            // after the switch has taken the change, so that undoing it holds
            new AlertDialog.Builder(activity).setMessage(R.string.alarm_running).setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(dialog -> {
                        // The callback and onDone wait for the dialog to be dismissed, however it
                        // is closed, so both run after it is gone.
                        callback.accept(true);
                        onDone.run();
                    })
                    .show();
            return;
        }
        callback.accept(false);
        onDone.run();
    }

    /** The alarm's time in the settings' 12- or 24-hour format. */
    public static String getAlarmTitle(Context context, AlarmConfig alarm, AppSettings settings) {
        // Today's date only carries the hour and minute; the day does not show in the format.
        return formatAlarmTime(context, timeToday(alarm, 0), settings);
    }

    /** Today at the alarm's time moved by the minutes, in epoch ms. */
    private static long timeToday(AlarmConfig alarm, int minutes) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, alarm.wakeUpHour);
        // Calendar is lenient, so minutes outside 0..59 roll the hour: 7:00 with -30 gives 6:30,
        // and 0:10 with -30 gives 23:40 of the day before.
        time.set(Calendar.MINUTE, alarm.wakeUpMinute + minutes);
        return time.getTimeInMillis();
    }

    /** The weekday and date the alarm rings next, or that it is off. */
    public static String getNextAlarmText(Context context, AlarmConfig alarm) {
        // A disabled alarm says so instead of giving a next time.
        if (!alarm.enabled) return context.getString(R.string.alarm_off);
        long next = alarm.nextOccurrence(System.currentTimeMillis(), 0);
        return context.getString(R.string.next_alarm, DateUtils.formatDateTime(context, next,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
    }

    /** The summary with the alarm's days and, with its light on, the time its light starts. */
    public static String extendAlarmSummary(Context context, AppSettings settings, AlarmConfig alarm, String summary) {
        String extended = summary + " · " + getAlarmDaysText(context, alarm);
        // Only a light that starts before the alarm adds the text; its start is the alarm time
        // minus the fade minutes.
        if (alarm.lightEnabled && alarm.getFadeMinutes() > 0) {
            extended += " · " + context.getString(R.string.light_from,
                    formatAlarmTime(context, timeToday(alarm, -alarm.getFadeMinutes()), settings));
        }
        return extended;
    }

    /** The alarm's days as short weekday names from Sunday on, or that it rings once. */
    public static String getAlarmDaysText(Context context, AlarmConfig alarm) {
        if (alarm.isOneTime()) return context.getString(R.string.once);
        // getShortWeekdays is indexed from 1 (Sunday) and leaves slot 0 empty, so days[0] maps to
        // names[1].
        String[] names = new DateFormatSymbols().getShortWeekdays();
        List<String> days = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            if (alarm.days[day]) days.add(names[day + 1]);
        }
        return String.join(" ", days);
    }

    /** The features that are bought under their key (AppSettings.isUnlocked). */
    public static List<ScreenKey> featureKeys(AppSettings settings) {
        // These keys decide what syncPurchases writes and what getVersionText checks; a feature
        // left out here is never synced.
        return Arrays.asList(settings.generalScreen, settings.backgroundScreen, settings.sleepTimerScreen,
                settings.powerNapScreen, settings.nightModeScreen, settings.lampScreen, settings.weatherScreen,
                settings.workoutsScreen, settings.countdownScreen, settings.alarmScreen, settings.noAdsFeature);
    }

    /** The purchase history of the in-app products. */
    public static void queryPurchaseHistory(BillingClient billingClient, AppSettings settings, PurchaseHistoryResponseListener listener) {
        // The settings are not used here or in querySubscriptionHistory.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, listener);
    }

    /** The purchase history of the subscriptions. */
    public static void querySubscriptionHistory(BillingClient billingClient, AppSettings settings, PurchaseHistoryResponseListener listener) {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, listener);
    }

    public static void queryOwnedProducts(BillingClient billingClient, PurchasesResponseListener listener) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
    }

    public static void queryOwnedSubscriptions(BillingClient billingClient, PurchasesResponseListener listener) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
    }

    /**
     * The subscriptions that ran out since the last check, one product a line ("" for none): those
     * of the history that the owned ones of the last check (kept under renewKey) held and the owned
     * ones (listToString of them) no longer hold. Keeps the owned ones for the next check. The
     * AppState is not used.
     */
    public static String findExpiredPurchases(AppState appState, SharedPreferences preferences, ScreenKey renewKey,
                                              String ownedSubscriptions, List<PurchaseHistoryRecord> history) {
        // Membership is a substring test for the product id in double quotes, so only ids that
        // appear quoted in the stored text count; the quotes keep "pro" from matching inside
        // "pro_year".
        String ownedBefore = preferences.getString(renewKey.name, "");
        List<String> expired = new ArrayList<>();
        for (PurchaseHistoryRecord record : history) {
            for (String product : record.getProducts()) {
                String quoted = "\"" + product + "\"";
                // Each product is added only once, even when the history lists it in several
                // records.
                if (ownedBefore.contains(quoted) && !ownedSubscriptions.contains(quoted) && !expired.contains(product)) {
                    expired.add(product);
                }
            }
        }
        // The current list replaces the stored one on every call, so a product is reported as
        // expired only on the first check after it disappears.
        preferences.edit().putString(renewKey.name, ownedSubscriptions).apply();
        return String.join("\n", expired);
    }

    /**
     * Sets the stored unlock of every feature to whether the store has it owned (bought or
     * subscribed), then runs onDone (if any) on the activity's thread. Nothing changes when the
     * store does not answer.
     */
    public static void syncPurchases(BillingClient billingClient, AppSettings settings, Context context, Activity activity, Action onDone) {
        // The subscription query starts only inside the product query's callback, so both answers
        // are at hand together.
        queryOwnedProducts(billingClient, (productsResult, products) ->
                queryOwnedSubscriptions(billingClient, (subscriptionsResult, subscriptions) -> {
                    // If either query fails, every stored unlock stays as it was and onDone does
                    // not run, so a failed connection revokes nothing.
                    if (productsResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || subscriptionsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    Set<String> owned = new HashSet<>();
                    for (List<Purchase> purchases : Arrays.asList(products, subscriptions)) {
                        for (Purchase purchase : purchases) {
                            // Purchases that are still pending do not unlock anything.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) owned.addAll(purchase.getProducts());
                        }
                    }
                    SharedPreferences.Editor editor = getPreferences(context).edit();
                    // Every feature key is written, so one that is no longer owned is locked
                    // again; the store's product id must equal the key's name.
                    for (ScreenKey key : featureKeys(settings)) editor.putBoolean(key.name, owned.contains(key.name));
                    editor.apply();
                    // The billing callbacks may run off the main thread, so onDone is posted to
                    // the activity's UI thread.
                    if (onDone != null) activity.runOnUiThread(onDone::run);
                }));
    }

    /** The elements' texts, comma separated ("" for null). */
    public static String listToString(List<?> list) {
        // Example: [a, 1] gives "a, 1"; a null element gives "null".
        if (list == null) return "";
        List<String> texts = new ArrayList<>();
        for (Object element : list) texts.add(String.valueOf(element));
        return String.join(", ", texts);
    }

    public static boolean isActivityGone(Activity activity) {
        // Also true for null, so a single test covers an activity that was never set.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** The app's version name; withPurchases adds "Premium" when a feature is bought. */
    public static String getVersionText(Context context, boolean withPurchases, AppSettings settings) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Missing package info gives an empty version, so the text can start with a space when
            // "Premium" follows.
            version = "";
        }
        if (withPurchases) {
            for (ScreenKey key : featureKeys(settings)) {
                // Returns at the first unlocked feature found, so "Premium" is added only once.
                if (settings.isUnlocked(key.name, getPreferences(context))) return version + " " + context.getString(R.string.premium);
            }
        }
        return version;
    }

    /** The group's translation entry opens the translation page of the device's language. */
    public static void setupTranslationPreference(BaseSettingsFragment fragment, Context context, String key, PreferenceGroup group) {
        setOnClickListener(context, group.findPreference(key), preference -> {
            // Only the language code, such as de, is passed, not the country.
            openUrl(context, "http://apps.example/translate?lang=" + Locale.getDefault().getLanguage());
            return true;
        });
    }

    /** Logs the click of the preference to the analytics service. */
    public static void trackPreferenceClick(Context context, Preference preference) {
        Bundle params = new Bundle();
        params.putString("item_id", preference.getKey());
        // The preference's key is sent as item_id of a preference_click event.
        FirebaseAnalytics.getInstance(context).logEvent("preference_click", params);
    }

    public static CharSequence getGentleWakeupSummary(Context context) {
        return context.getString(R.string.get_gentle_wakeup_summary);
    }

    /** The full alarm app, for the power-nap app. */
    public static void openGentleWakeupApp(Context context) {
        openUrl(context, "http://apps.example/gentle-wakeup");
    }

    /** The voice skill that tells the weather. */
    public static void openAlexaSkill(Context context) {
        openUrl(context, "http://apps.example/voice-skill");
    }

    public static void showVideoDemo(Context context) {
        openUrl(context, "http://apps.example/video-demo");
    }

    public static void openMoreApps(Context context) {
        openUrl(context, "http://apps.example/more-apps");
    }

    public static void openRating(Context context) {
        openUrl(context, "http://apps.example/rate");
    }

    public static void openArticle(Context context) {
        openUrl(context, "http://apps.example/article");
    }

    public static void openVote(Context context) {
        openUrl(context, "http://apps.example/vote");
    }

    /** Offers the apps that share text, with a line about the app. */
    public static void shareApp(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text) + " http://apps.example/gentle-wakeup");
        Intent chooser = Intent.createChooser(share, context.getString(R.string.share));
        // NEW_TASK for a context that is not an activity, as in openUrl.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** A mail to the app's makers that tells the version, the device and the alarms. */
    public static void sendFeedback(Context context, AlarmManagement alarmManagement, AppSettings settings) {
        // The details follow two blank lines and a rule, leaving the top of the mail free for the
        // user's text.
        StringBuilder text = new StringBuilder("\n\n----\n");
        text.append(context.getString(R.string.app_name)).append(' ').append(getVersionText(context, true, settings))
                .append(", Android ").append(Build.VERSION.RELEASE).append(", ")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        // One line per alarm: its time, its days, and on or off.
        for (AlarmConfig alarm : alarmManagement.alarms) {
            text.append(getAlarmTitle(context, alarm, settings)).append(' ').append(getAlarmDaysText(context, alarm))
                    .append(alarm.enabled ? " on\n" : " off\n");
        }
        // A bare mailto: limits the choice to mail apps; the recipient comes from EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@apps.example"})
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject))
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The unlock dialog of the feature under the key: it unlocks (calls the callback) only a
     * feature that was bought; else it says that it is not bought.
     */
    public static void showUnlockDialog(String key, Context context, AppSettings settings, UnlockCallback callback) {
        new AlertDialog.Builder(context).setTitle(R.string.unlock).setMessage(R.string.unlock_text)
                .setPositiveButton(R.string.unlock, (dialog, which) -> {
                    // The purchase is checked when the button is pressed, not when the dialog
                    // opens.
                    if (settings.isUnlocked(key, getPreferences(context))) {
                        callback.onUnlocked();
                    } else {
                        showToast(context.getString(R.string.not_unlocked), context);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---- The clock screen (FullscreenActivity): its views, start-up, dialogs and reports ----

    public static void setVisible(View view, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no space in the layout.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setText(TextView view, String text) {
        view.setText(text);
    }

    /** The icon of the drawable named name; for a bright screen it is drawn dark. */
    public static void setIcon(Context context, ImageView view, String name, boolean brightScreen) {
        view.setImageResource(getDrawableId(context, name));
        // Otherwise the filter is cleared, so an icon that was drawn dark before shows its own
        // colours again.
        if (brightScreen) view.setColorFilter(Color.DKGRAY);
        else view.clearColorFilter();
    }

    public static void setImage(ImageView view, int drawableId) {
        view.setImageResource(drawableId);
    }

    /** The drawable in one colour. */
    public static void setTintedImage(Context context, ImageView view, int drawableId, int color) {
        view.setImageResource(drawableId);
        // setColorFilter with only a colour tints in SRC_ATOP mode, which keeps the drawable's
        // shape.
        view.setColorFilter(color);
    }

    /** Puts the drawable, width x height dp, left of the button's text. */
    public static void setButtonIcon(Context context, Button button, int drawableId, int width, int height,
                                     DisplayMetrics displayMetrics) {
        Drawable icon = context.getDrawable(drawableId);
        // setCompoundDrawables needs bounds on the drawable, unlike the intrinsic-bounds variant;
        // 24 dp at density 2 gives 48 px.
        icon.setBounds(0, 0, dpToPx(width, displayMetrics), dpToPx(height, displayMetrics));
        button.setCompoundDrawables(icon, null, null, null);
    }

    public static void clearButtonIcon(Button button) {
        button.setCompoundDrawables(null, null, null, null);
    }

    /** Makes the view a square of size pixels. */
    public static void setViewSize(View view, int size) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size;
        params.height = size;
        view.setLayoutParams(params);
    }

    /** The shorter side of the display, in pixels. */
    public static int getMinDimension(DisplayMetrics displayMetrics) {
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
        // Rounded: 10 dp at density 1.5 gives 15 px, and 3 dp gives 5 px (4.5 rounds up).
        return Math.round(dp * displayMetrics.density);
    }

    /** The id of the app's drawable of that name; 0 for none. */
    public static int getDrawableId(Context context, String name) {
        // The name is looked up at run time; a name that does not exist gives 0.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The id of the app's raw resource (sound) of that name; 0 for none. */
    public static int getRawResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /** current moved toward target by at most step. */
    public static float fadeTowards(float current, float target, float step) {
        // Never overshoots: current 0.2, target 1, step 0.5 gives 0.7, then 1; when current equals
        // target it stays there.
        return current < target ? Math.min(current + step, target) : Math.max(current - step, target);
    }

    /** current moved toward target by at most step. */
    public static int stepTowards(int current, int target, int step) {
        // Whole-number levels: 250 toward 200 by 30 gives 220, then 200.
        return current < target ? Math.min(current + step, target) : Math.max(current - step, target);
    }

    /** The app is a debuggable build; set by initialize. */
    public static boolean debugBuild;

    /** Takes what the helpers need from the app at its start: the app itself and whether it is a debug build. */
    public static void initialize(Context context) {
        // The application context outlives the screen that passes it in, so the weather and
        // location helpers can keep it.
        applicationContext = context.getApplicationContext();
        // FLAG_DEBUGGABLE follows the manifest's debuggable attribute, which debug builds set.
        debugBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The clock screen is built from the preferences now: the change that applyChanges marked is applied. */
    public static void applyPreferences(Context context, SharedPreferences preferences) {
        preferences.edit().putBoolean(DISPLAY_CHANGED_KEY, false).apply();
    }

    /** Marks a first start: the flag is true from the first start until it is cleared (StartupCallback). */
    public static void updateFlag(SharedPreferences preferences, String key) {
        // Only a missing key is written: the first start sets it true, and a later false is never
        // overwritten, so clearing it lasts.
        if (!preferences.contains(key)) preferences.edit().putBoolean(key, true).apply();
    }

    /** True when the version code the app was first installed with is known (stored as "installVersion"). */
    public static boolean hasInstallVersion(SharedPreferences preferences) {
        return preferences.contains("installVersion");
    }

    public static int getInstallVersion(SharedPreferences preferences) {
        // 0 when nothing is stored; hasInstallVersion tells that case apart from a stored 0.
        return preferences.getInt("installVersion", 0);
    }

    /** True once the first-use setup ran (PreferencesCallback). */
    public static boolean isSetupDone(Context context) {
        return getPreferences(context).getBoolean("setupDone", false);
    }

    /** The setup is needed while no alarm is set. */
    public static boolean needsSetup(AlarmState alarmState) {
        return alarmState.alarmSettings == null;
    }

    /** Tells the user how to set an alarm; the callback follows when the dialog is closed. */
    public static void showSetup(Activity activity, AlarmManagement alarmManagement, AppSettings settings, SetupCallback callback) {
        new AlertDialog.Builder(activity).setMessage(R.string.setup_text).setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialog -> callback.onResult(true)).show();
    }

    /** The start-up dialogs: on the first start a welcome; the callback follows it, or comes at once. */
    public static void showStartupDialogs(Activity activity, Context context, SharedPreferences preferences,
                                          AppSettings settings, SetupCallback callback) {
        // The flag that updateFlag sets on the first start; without it the callback gets false at
        // once and no dialog shows.
        if (!preferences.getBoolean("firstStart", false)) {
            callback.onResult(false);
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.welcome_text)
                .setPositiveButton(R.string.ok, null).setOnDismissListener(dialog -> callback.onResult(true)).show();
    }

    /** Shows the tip once (key), then runs then; a tip shown before only runs then. */
    public static void showTip(Context context, String key, String title, String text, Action then) {
        SharedPreferences preferences = getPreferences(context);
        // The key is stored true before the dialog shows, so a tip the user never closes still
        // counts as shown.
        if (preferences.getBoolean(key, false)) {
            then.run();
            return;
        }
        preferences.edit().putBoolean(key, true).apply();
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialog -> then.run()).show();
    }

    /** Gives the screen's window the light of the settings (windowLevel; below 0 the system's), then runs onReady (may be null). */
    public static void setupActivity(Context context, Activity activity, AppSettings settings, Action onReady) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // A value in 0..1 sets the window's own brightness, so 0.5 is half.
        params.screenBrightness = settings.display.windowLevel;
        activity.getWindow().setAttributes(params);
        // onReady runs in the same call, after the attributes are applied.
        if (onReady != null) onReady.run();
    }

    /**
     * Tells the callback whether a permission is missing, with the intent that asks for it: the
     * right to change the system brightness, when the light may drive it.
     */
    public static void checkPermissions(Activity activity, AlarmManagement alarmManagement, AppSettings settings, ResultCallback callback) {
        // Before Android 6 the write-settings right needs no grant at run time, so no intent is
        // offered.
        if (settings.lightUseBrightness && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            // The package URI opens the system page for this app rather than the list of all apps.
            callback.onResult(true, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        } else {
            // Nothing is missing: false and no intent.
            callback.onResult(false, null);
        }
    }

    /** True for the demo build, which shows fixed images; this is not it. */
    public static boolean isDemoMode() {
        return false;
    }

    /** The power-nap app's full version was bought; the billing stand-in sells none. */
    public static boolean isPurchased() {
        return false;
    }

    /** The app's name shows under the idle clock. */
    public static boolean shouldShowAppName() {
        return true;
    }

    /** Errors the app catches are reported (to the log, ErrorReporter). */
    public static boolean shouldReportErrors() {
        return true;
    }

    /** Reports the caught error with the message; the flag (true at every call) is not used. */
    public static void reportException(Context context, Exception exception, String message, boolean flag) {
        // The caught exception becomes the cause, so the report keeps its stack trace under the
        // message.
        ErrorReporter.instance.report(new RuntimeException(message, exception));
    }

    /** Reports the caught error with what the screen was doing. */
    public static void reportErrorWithState(Context context, Exception exception, String message, String details,
                                            AlarmManagement alarmManagement, AppSettings settings, boolean modeActive) {
        // Only the number of alarms is added, not the alarms themselves.
        ErrorReporter.instance.report(new RuntimeException(message + " " + details + " alarms: "
                + alarmManagement.alarms.size() + " mode active: " + modeActive, exception));
    }

    /** The app's page in the store. */
    public static String getStoreLink(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /** True when the app may start another app: from a screen always, else with the overlay permission. */
    public static boolean canStartActivity(Context context) {
        return context instanceof Activity || !needsOverlayPermission(context);
    }

    /** From Android 10 on, an app starts screens from the background only with the overlay permission. */
    public static boolean needsOverlayPermission(Context context) {
        // Before Android 10 no check is made and the answer is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(context);
    }

    /** True when the battery optimization may hold the app's alarms back. */
    public static boolean hasAlarmSuppression(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The version is checked first, so isIgnoringBatteryOptimizations is called only on
        // Android 6 and later, where it exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static int getVersionCode(Context context) {
        try {
            // 0 when the package info cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isScreenOn(PowerManager powerManager) {
        return powerManager.isInteractive();
    }

    /** Tells the app's home-screen widgets to show the new state. */
    public static void updateWidgets(Context context) {
        // setPackage limits the broadcast to this app's own receivers.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()));
    }

    /** The app, for the weather service and the device's location; set by initialize. */
    private static Context applicationContext;

    /** The weather last received; null until the weather service answered. */
    public static WeatherInfo lastWeather;

    /**
     * The weather page: the conditions at the user's location (see updateLocation) for the period
     * that getWeatherPeriod chooses now.
     */
    public static WeatherInfo loadWeather(AppSettings settings) {
        WeatherInfo info = new WeatherInfo();
        // The location is read first because, with live updates, this also stores the device's
        // position into the settings.
        AppSettings.Location location = updateLocation(settings);
        requestWeather(info, WeatherService.placeOf(location.latitude, location.longitude),
                getWeatherPeriod(settings.weather, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), lastWeather);
        return info;
    }

    /** The next day's weather in the evening (from 18:00) when nextDayOnEvening, else the current or the day's. */
    public static String getWeatherPeriod(AppSettings.WeatherSettings weather, int hourOfDay) {
        // Example: with nextDayOnEvening at 19:00 this gives TOMORROW; at 17:00 it falls through
        // to the showCurrent choice.
        if (weather.nextDayOnEvening && hourOfDay >= 18) return WeatherService.TOMORROW;
        return weather.showCurrent ? WeatherService.CURRENT : WeatherService.TODAY;
    }

    /**
     * The user's location; with locationLiveUpdate the device's last known one, when the app may
     * know it, which the settings then keep.
     */
    static AppSettings.Location updateLocation(AppSettings settings) {
        // checkPermission with this process's pid and uid asks whether the app holds the
        // permission; the application context is used because no activity is at hand.
        if (settings.weather.locationLiveUpdate && applicationContext.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            // The network provider's cached position, which may be old; no new fix is requested.
            Location last = ((LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Without a cached position, the saved coordinates stay as they are.
            if (last != null) {
                settings.location.latitude = last.getLatitude();
                settings.location.longitude = last.getLongitude();
            }
        }
        return settings.location;
    }

    /**
     * Asks the weather service for the conditions at the place in the period and puts them into
     * the info with their clothes symbol; without an answer the weather last received is shown.
     */
    static void requestWeather(WeatherInfo info, String place, String period, WeatherInfo last) {
        // isWeather and place are set even when the service fails, so the page shows as a weather
        // page either way.
        info.isWeather = true;
        info.place = place;
        // A null result counts as no answer.
        info.conditions = new WeatherService(applicationContext).getConditions(place, period);
        if (info.conditions != null) {
            // Only a real answer becomes lastWeather, so the fallback is the last reading that
            // actually arrived.
            lastWeather = info;
        } else if (last != null) {
            // The fallback also takes the old place, so the place shown matches the conditions.
            info.place = last.place;
            info.conditions = last.conditions;
        }
        // The clothes symbol follows the felt temperature; with neither fresh nor old conditions
        // it stays unset.
        if (info.conditions != null) info.clothIndex = WeatherInfo.getClothIndex(info.conditions.feelsLike);
    }

    /** The workout page: the exercises of the workout program. */
    public static WeatherInfo loadWorkoutPlan(AppSettings settings) {
        WeatherInfo info = new WeatherInfo();
        // The settings' own list is put in, not a copy, so later changes to it show on the page.
        info.workout = settings.workoutProgram;
        return info;
    }

    /** The info page of the countdowns. */
    public static WeatherInfo loadCountdowns(AppSettings settings) {
        WeatherInfo info = new WeatherInfo();
        // The settings' own list is put in, not a copy, like the workout page's.
        info.countdowns = settings.countdownList;
        return info;
    }

    /**
     * The morning show's info after an alarm, for duration seconds: the day's weather at the
     * alarm's weather location (or the user's location), the good-morning text, the countdowns
     * and the workout that it asks for.
     */
    public static WeatherInfo createWeatherInfo(int duration, boolean weather, String weatherLocation, int weatherUnit,
                                                boolean weatherDetails, boolean weatherSpeech, String goodMorningText,
                                                boolean goodMorningSpeech, boolean showGoodMorning, String goodMorningImage,
                                                String goodMorningMusic, boolean showCountdowns, ArrayList<Countdown> countdowns,
                                                float volume, WeatherInfo lastWeather, String text, AppSettings.Location location,
                                                boolean showWorkout, ArrayList<Exercise> workout, boolean autoStartWorkout) {
        WeatherInfo info = new WeatherInfo();
        // weatherUnit, weatherDetails, the speech flags, the image, music, volume, text and
        // autoStartWorkout are not read here.
        info.duration = duration;
        if (weather) {
            // An empty or null weatherLocation falls back to the coordinates of the given
            // location.
            requestWeather(info, TextUtils.isEmpty(weatherLocation) ? WeatherService.placeOf(location.latitude, location.longitude)
                    : weatherLocation, WeatherService.TODAY, lastWeather);
        }
        // A null text becomes "", so a greeting that is shown is never null.
        if (showGoodMorning) info.goodMorningText = goodMorningText == null ? "" : goodMorningText;
        if (showCountdowns) info.countdowns = countdowns;
        if (showWorkout) info.workout = workout;
        return info;
    }

    /** Opens the info screen with the info and the AppState of its settings; it gives RESULT_OK back when it is closed. */
    public static boolean startInfoActivity(Activity activity, int requestCode, AppState appState, WeatherInfo info) {
        // Always answers true; the result reaches the activity's onActivityResult under
        // requestCode.
        activity.startActivityForResult(new Intent(activity, InfoActivity.class).putExtra(InfoActivity.INFO_EXTRA, info)
                .putExtra(BaseSettingsFragment.APP_STATE_EXTRA, appState), requestCode);
        return true;
    }
}
