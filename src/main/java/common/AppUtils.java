package common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import config.AppSettings;
import state.AlarmState;

/** Static helpers shared by the app's screens. */
public class AppUtils {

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
}
