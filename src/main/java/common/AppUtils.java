package common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.powernap.R;

import config.AppSettings;
import config.AppState;
import config.BaseSettingsFragment;
import config.ThemeSpec;

import java.util.ArrayList;
import java.util.List;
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

/** Static helpers shared by the app's screens. */
public class AppUtils {
    /** Preferences flag that the clock screen's display settings changed. */
    public static final String DISPLAY_CHANGED_KEY = "displayChanged";
    static final int NOTIFICATION_PERMISSION_REQUEST = 902;
    private static Consumer<Boolean> pendingPermissionCallback;

    /** The app's one preferences file, where the settings and alarms are kept. */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Opens a web address in the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void setOnClickListener(Context context, Preference preference, Preference.OnPreferenceClickListener listener) {
        preference.setOnPreferenceClickListener(listener);
    }

    public static void setChangeListener(Context context, Preference preference, Preference.OnPreferenceChangeListener listener) {
        preference.setOnPreferenceChangeListener(listener);
    }

    /** Removes a preference from the group that holds it; nothing for a missing one. */
    public static void hidePreference(BaseSettingsFragment fragment, Preference preference) {
        if (preference == null) return;
        PreferenceGroup parent = findParent(fragment.getPreferenceScreen(), preference);
        if (parent != null) parent.removePreference(preference);
    }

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
        return appState.screenKey == null || appState.settings.isUnlocked(appState.screenKey.name, getPreferences(context));
    }

    /**
     * Installs the listeners of a premium preference: for a locked feature a change or click is
     * refused and the premium screen opens instead, with the given request code.
     */
    public static void setRestrictedPreferenceListeners(Preference preference, Context context, Activity activity, AppState appState, int premiumRequestCode,
                                                        Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        preference.setOnPreferenceChangeListener((changed, value) -> {
            if (!isFeatureUnlocked(context, appState)) {
                BaseSettingsFragment.startSettings(activity, appState, premiumRequestCode, PremiumPreferenceActivity.class);
                return false;
            }
            return changeListener == null || changeListener.onPreferenceChange(changed, value);
        });
        preference.setOnPreferenceClickListener(clicked -> {
            if (!isFeatureUnlocked(context, appState)) {
                BaseSettingsFragment.startSettings(activity, appState, premiumRequestCode, PremiumPreferenceActivity.class);
                return true;
            }
            return clickListener != null && clickListener.onPreferenceClick(clicked);
        });
    }

    /** The remove-ads entry: opens the premium screen while ads are not removed. */
    public static void bindAdsPreference(Preference preference, Context context, Activity activity, AppState appState, int premiumRequestCode,
                                         Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        setRestrictedPreferenceListeners(preference, context, activity, appState, premiumRequestCode, changeListener, clickListener);
    }

    /**
     * A multi-select list of options; restricted, it is a premium preference, else its listeners
     * are installed as they are.
     */
    public static void bindOptionsPreference(MultiSelectListPreference preference, boolean restricted, Context context, Activity activity, AppState appState,
                                             int requestCode, int premiumRequestCode,
                                             Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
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
        preference.setSummary(active ? context.getString(R.string.theme_active) : null);
        setRestrictedPreferenceListeners(preference, context, activity, appState, premiumRequestCode, changeListener, clickListener);
    }

    /** Finishes a screen's setup: leaving it at once gives the settings back unchanged. */
    public static void setupAppSettings(BaseSettingsFragment fragment, Context context, AppState appState) {
        fragment.activity.setSettingsResult();
    }

    /** The entry label whose value is the given value, or null. */
    public static CharSequence getEntryForValue(Object value, CharSequence[] entries, CharSequence[] entryValues) {
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(String.valueOf(value))) return entries[i];
        }
        return null;
    }

    /** The labels of the selected values, comma separated, in the list's order. */
    public static CharSequence summarizeSet(Set<String> values, MultiSelectListPreference preference) {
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
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)
                | (allowDecimals ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        input.setText(initialValue);
        new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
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
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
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
        return Build.VERSION.SDK_INT < 33;
    }

    /** The ad service's consent state, as the consent form stored it. */
    public static int getConsentState(Context context) {
        return getPreferences(context).getInt("consentState", AppSettings.CONSENT_UNKNOWN);
    }

    /** True when the theme is the one in the saved settings. */
    public static boolean isThemeActive(Context context, ThemeSpec theme) {
        AppSettings saved = new AppSettings();
        saved.load(getPreferences(context));
        return saved.theme.key.equals(theme.key);
    }

    /** Marks that the clock screen's display settings changed. */
    public static void applyChanges(Context context) {
        getPreferences(context).edit().putBoolean(DISPLAY_CHANGED_KEY, true).apply();
    }

    /**
     * For OS notifications on Android 13 and later, asks for the notification permission; the
     * callback gets whether notifications may be posted (at once when no request is needed).
     */
    public static void requestNotificationPermission(Context context, Activity activity, AppSettings settings, String rationale, Consumer<Boolean> callback) {
        if (Build.VERSION.SDK_INT < 33 || !settings.osNotification
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            callback.accept(true);
            return;
        }
        if (rationale != null) showToast(rationale, context);
        pendingPermissionCallback = callback;
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
    }

    /** Hands the answer to a permission request to its callback. */
    public static void onPermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST || pendingPermissionCallback == null) return;
        Consumer<Boolean> callback = pendingPermissionCallback;
        pendingPermissionCallback = null;
        callback.accept(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
    // Sounds

    /**
     * Stops and frees the sound now playing (SoundController.currentPlayer) when it plays sound.
     * The callers also pass the preferences, a flag (true where the night clock is to resume) and
     * the mode's unlock state; what these should change is not known, so they are not used.
     */
    public static void releaseSound(SoundItem sound, SharedPreferences preferences, boolean resume, boolean unlocked) {
        SoundPlayer player = SoundController.currentPlayer;
        if (player != null && player.sound.uri.equals(sound.uri)) {
            player.release();
        }
    }

    // ---- The main screen's model: sun times, ramps, alarms and the alarm state ----

    /** Zenith of sunrise and sunset (the sun's top at the horizon): the golden hours' night side. */
    public static final double zenithRise = 90.833;
    /** Zenith of the sun 6 degrees up: the golden hours' day side. */
    public static final double zenithSet = 84.0;
    /** Request code of Android's alarm for the next alarm's wake-up. */
    static final int ALARM_REQUEST_CODE = 100;

    /**
     * Hour (UTC, 0..24) at which the sun passes the zenith angle on the day of the year, rising
     * or setting; NaN when it does not pass it that day. The sunrise algorithm of the Almanac for
     * Computers, good to about a minute.
     */
    public static double computeSunTime(int dayOfYear, double latitude, double longitude, boolean sunrise,
                                        double zenith) {
        double longitudeHour = longitude / 15;
        double t = dayOfYear + ((sunrise ? 6 : 18) - longitudeHour) / 24;
        double meanAnomaly = 0.9856 * t - 3.289;
        double sunLongitude = normalize(meanAnomaly + 1.916 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly)
                + 282.634, 360);
        double rightAscension = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(sunLongitude)))), 360);
        // in the same quadrant as the sun's longitude, in hours
        rightAscension += Math.floor(sunLongitude / 90) * 90 - Math.floor(rightAscension / 90) * 90;
        rightAscension /= 15;
        double sinDeclination = 0.39782 * sin(sunLongitude);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double cosHourAngle = (Math.cos(Math.toRadians(zenith)) - sinDeclination * sin(latitude))
                / (cosDeclination * Math.cos(Math.toRadians(latitude)));
        if (cosHourAngle > 1 || cosHourAngle < -1) return Double.NaN;
        double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
        if (sunrise) hourAngle = 360 - hourAngle;
        double localTime = hourAngle / 15 + rightAscension - 0.06571 * t - 6.622;
        return normalize(localTime - longitudeHour, 24);
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalize(double value, double range) {
        return ((value % range) + range) % range;
    }

    /** Maps value from inStart..inEnd linearly onto outStart..outEnd. */
    public static double mapRange(double value, double inStart, double inEnd, int outStart, int outEnd) {
        return outStart + (value - inStart) * (outEnd - outStart) / (inEnd - inStart);
    }

    public static int roundToInt(double value) {
        return (int) Math.round(value);
    }

    /** A ramp from {@code from} at x = start to {@code to} at x = start + length, level outside it. */
    public static float interpolate(long x, long start, int length, float from, float to) {
        if (x <= start) return from;
        if (x >= start + length) return to;
        return from + (to - from) * (x - start) / length;
    }

    /** {@link #interpolate} for whole numbers, rounded. */
    public static int interpolateInt(int x, int start, int length, int from, int to) {
        return Math.round(interpolate(x, start, length, from, to));
    }

    /** True when both times lie in the same minute. */
    public static boolean isSameMinute(long time1, long time2) {
        return time1 / 60000 == time2 / 60000;
    }

    /**
     * True when the state's alarm is due: its wake-up start has come and fewer than its late
     * minutes have passed since.
     */
    public static boolean isAlarmActive(long now, AlarmState alarmState) {
        return alarmState.alarmSettings != null && alarmState.wakeUpStartTime != 0
                && now >= alarmState.wakeUpStartTime
                && (now - alarmState.fadeStartTime) / 60000 < alarmState.alarmSettings.lateMinutes;
    }

    /** The time of day in the settings' 12- or 24-hour format. */
    public static String formatAlarmTime(Context context, long time, AppSettings settings) {
        return new SimpleDateFormat(settings.show24Hours ? "HH:mm" : "h:mm a",
                context.getResources().getConfiguration().locale).format(new Date(time));
    }

    /** Puts the alarm at the index of the list and stores the list. */
    public static void updateAlarm(Context context, AlarmManagement alarmManagement, AlarmConfig alarm, int index) {
        alarmManagement.alarms.set(index, alarm);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        alarmManagement.save(editor);
        editor.apply();
    }

    public static void saveAlarmState(AlarmState alarmState, SharedPreferences.Editor editor) {
        editor.putString("alarmState", toBase64(alarmState));
    }

    /** The state {@link #saveAlarmState} stored, or a new one. */
    public static AlarmState loadAlarmState(SharedPreferences preferences) {
        Object stored = fromBase64(preferences.getString("alarmState", null));
        return stored != null ? (AlarmState) stored : new AlarmState();
    }

    /**
     * Puts the next alarm into the state, after the skip time and with the alarm offset, and arms
     * Android's alarm for its wake-up start (or disarms it when no alarm is on). An alarm that is
     * due stays: always when it was missed, else unless the next one is asked for. During a power
     * nap the state's alarm time stays the nap's.
     */
    public static void scheduleAlarms(Context context, AlarmManagement alarmManagement, AlarmState alarmState,
                                      AppSettings settings, boolean nextAlarmEvenIfNotMissed, boolean missedAlarm) {
        long now = System.currentTimeMillis();
        if (missedAlarm || !nextAlarmEvenIfNotMissed && isAlarmActive(now, alarmState)) return;
        long from = Math.max(now, settings.lastSkipTime);
        int next = alarmManagement.findAlarmIndex(from, false, -1, 0);
        int index = alarmManagement.findAlarmIndex(from, false, next, settings.preAlarmMinutes);
        alarmState.alarmSettingsIndex = index;
        alarmState.startedOnTime = false;
        alarmState.testAlarm = false;
        alarmState.finished = false;
        if (index < 0) {
            alarmState.alarmSettings = null;
            alarmManagement.cancelAlarm(context, ALARM_REQUEST_CODE);
            return;
        }
        AlarmConfig alarm = alarmManagement.alarms.get(index);
        long lead = alarm.getFadeMinutes() * 60000L;
        long time = alarm.nextOccurrence(from + lead, index == next ? settings.preAlarmMinutes : 0);
        alarmState.alarmSettings = alarm;
        alarmState.fadeStartTime = time - lead;
        alarmState.wakeUpStartTime = time - lead;
        if (!settings.powerNapStatus.active) alarmState.alarmTimeMillis = time;
        alarmManagement.setAlarm(context, ALARM_REQUEST_CODE, alarmState.fadeStartTime);
    }

    /** The object serialized as Base64 text, for the preferences. */
    public static String toBase64(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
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
}
