/*
 * Holds every setting of one alarm, with its defaults, as a serializable object that save and load
 * store as Base64 text in SharedPreferences. nextOccurrence turns the hour, minute and weekdays
 * into the next epoch time, and callers can shift that time by a number of minutes, such as the
 * fade length from getFadeMinutes. applyShift moves the alarm's time of day for each shift time
 * that has come and consumes those times. The snooze helpers shorten every later snooze by the
 * same step.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.SharedPreferences;
import android.media.AudioManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import common.AppUtils;
import media.SoundSource;

/**
 * One alarm: when it rings, how its wake-up ramps light, sound and vibration, its snooze rules and
 * what follows it. Minutes of the wake-up count from its start, {@link #getFadeMinutes()} before
 * the alarm's time.
 */
public class AlarmConfig implements Serializable {
    /**
     * A fixed id keeps alarms stored with save readable when compatible fields are added; changing
     * it stops stored alarms from deserializing.
     */
    private static final long serialVersionUID = 1L;

    /** How the alarm's time moves over the days. */
    public enum ShiftKind {
        NONE,
        /** At every due shift time the alarm moves by shiftMinutes. */
        TIME_SHIFT,
        /** At the first due shift time the alarm moves by shiftMinutes once, then the shift ends. */
        TIME_CHANGE
    }

    /** The sun event the wake-up light imitates. */
    public enum SunEvent {
        SUNRISE,
        /** The light runs the other way, through the darker half of the sunrise images. */
        SUNSET
    }

    public boolean enabled = true;
    public int wakeUpHour = 7;
    public int wakeUpMinute = 0;
    /** The days the alarm repeats on, index 0 Sunday (Calendar.DAY_OF_WEEK - 1); none: one time. */
    public boolean[] days = new boolean[7];
    /** The repeat pattern chosen in the editor, as logged. */
    public String repeatProfile = "once";
    /** A wake-up may still start this many minutes after the alarm's start. */
    public int lateMinutes = 60;
    /** The wake-up ends this many minutes after its start. */
    public int maxWakeUpMinutes = 90;

    public boolean lightEnabled = true;
    public int lightStartMinutes = 0;
    public int lightRampMinutes = 30;
    /** Screen light (alpha 0..1) at the start and at the end of the light ramp. */
    public float lightStartDimAlpha = 0f;
    public float lightEndDimAlpha = 1f;
    /** System brightness (0..255) at the start and at the end of the light ramp. */
    public int lightStartHardwareBrightness = 0;
    public int lightEndHardwareBrightness = 255;
    /** The flashlight goes on when the light ramp has ended. */
    public boolean lightUseFlashlight;
    /** The camera whose flash is used; null for the settings' one. */
    public String flashlightMode;
    /** After the ramp the light pulses between its end level and lightColorCycle. */
    public boolean lightFlash;
    /** Period of the pulse in ms. */
    public int lightColorEnabled = 4000;
    /** Lowest light of the pulse, 0..1. */
    public float lightColorCycle = 0.5f;
    public SunEvent sunEvent = SunEvent.SUNRISE;

    public boolean soundEnabled = true;
    public int soundStartMinutes = 30;
    public int soundRampMinutes = 5;
    /** Volume (0..1) at the end of the sound ramp. */
    public float soundFinalVolume = 1f;
    /** Volume (0..1) the sound fades to while the alarm snoozes. */
    public float soundSnoozeVolume = 0f;
    /** The second sound follows once the first ramp has ended. */
    public boolean soundChangeFinal;
    /** A swipe that turns the quick light off during snooze keeps the sound. */
    public boolean soundOnQuickLight;
    public SoundSource[] sounds = {new SoundSource("alarm"), new SoundSource("alarm")};

    public boolean vibrationEnabled;
    public int vibrationStartMinute = 35;
    public int vibrationRampMinutes = 5;
    /** Seconds between vibrations at the start and at the end of the ramp. */
    public int vibrationIntervalStart = 10;
    public int vibrationIntervalEnd = 2;
    /** Length of a vibration in ms at the start and at the end of the ramp. */
    public int vibrationLengthStart = 200;
    public int vibrationLengthEnd = 1000;

    public boolean snoozePossible = true;
    public int snoozeLength = 10;
    /** Each snooze is this much shorter than the one before. */
    public int snoozeShortenMinutes = 0;
    /** Snoozing is possible within this many minutes of the start, at most snoozePossibleTimes. */
    public int snoozePossibleMinutes = 60;
    public int snoozePossibleTimes = 3;
    /** Minutes the sound ramps again after a snooze. */
    public int rampMinutesAfter = 5;
    public boolean autoSnoozeEnabled;
    /** An unanswered wake-up snoozes by itself after this many minutes. */
    public int autoSnoozeMinutes = 10;
    /** "fullOnly": a snooze turns the light off; "softOnly": it keeps the light; else either. */
    public String snoozeMode = "both";
    public float snoozeDimAlpha = 0.2f;
    public int snoozeHardwareBrightness = 50;
    public boolean flashOnSnooze;

    public String wakeupText = "";
    public String snoozeText = "";
    public String lateText = "";
    /** The soft light goes on when the alarm was stopped. */
    public boolean lightOnAfter;
    public boolean showInfo = true;
    /** The wake-up holds a full wake lock (keyboard light too). */
    public boolean fullWakeLock;
    public boolean launchApp;
    public String launchAppPackage;

    /** The morning show after the alarm: weather, good-morning message, countdowns, workout. */
    public boolean weatherAnimation;
    public boolean showGoodMorning;
    public boolean showCountdowns;
    public boolean showWorkout;
    public boolean autoStartWorkout;
    /** Seconds the morning show runs. */
    public int morningShowDuration = 60;
    public String weatherLocation = "";
    public int weatherUnit;
    public boolean weatherDetails;
    public boolean weatherSpeech;
    public String goodMorningText = "";
    public boolean goodMorningSpeech;
    public String goodMorningImage = "";
    public String goodMorningMusic = "";
    public float morningShowVolume = 0.5f;

    public ShiftKind shiftKind = ShiftKind.NONE;
    /** Minutes the alarm moves at a shift; negative moves it earlier. */
    public int shiftMinutes;
    /** The times (epoch ms) from which the next shift applies, oldest first. */
    public ArrayList<Long> shiftTimes = new ArrayList<>();

    public boolean isOneTime() {
        // days must have seven entries; an alarm with none set rings once.
        for (boolean day : days) {
            if (day) return false;
        }
        return true;
    }

    /**
     * The first time after {@code from} the alarm rings when it is moved by offsetMinutes. The day
     * rule applies to the alarm's own day, before the offset.
     */
    public long nextOccurrence(long from, int offsetMinutes) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        day.set(Calendar.HOUR_OF_DAY, wakeUpHour);
        day.set(Calendar.MINUTE, wakeUpMinute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // from yesterday, since an offset may move yesterday's alarm past from
        day.add(Calendar.DAY_OF_MONTH, -1);
        boolean oneTime = isOneTime();
        // The loop ends: each pass adds a day, and either every day matches or at least one
        // weekday is set, so a match comes within about eight passes.
        while (true) {
            // 60000L makes the product a long, so large offsets cannot overflow an int.
            long time = day.getTimeInMillis() + offsetMinutes * 60000L;
            // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 gives the index into days. The
            // weekday checked is that of the alarm's own day, before the offset.
            if (time > from && (oneTime || days[day.get(Calendar.DAY_OF_WEEK) - 1])) return time;
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /** Minutes from the wake-up's start to the alarm's time: the light is full at the alarm. */
    public int getFadeMinutes() {
        // With the defaults this gives 0 + 30 = 30 minutes; with the light off the wake-up starts
        // at the alarm's time.
        return lightEnabled ? lightStartMinutes + lightRampMinutes : 0;
    }

    /** Length of the snooze with the given number (1 for the first), never below 0. */
    public int getSnoozeMinutes(int snoozeCount) {
        // Example: with a length of 10 and a shortening of 3, snoozes 1 to 5 last 10, 7, 4, 1 and
        // then 0 minutes. A count of 0 or less counts as the first snooze.
        return Math.max(0, snoozeLength - snoozeShortenMinutes * (Math.max(snoozeCount, 1) - 1));
    }

    /** Minutes the sound ramps again after the snooze with the given number, never below 0. */
    public int getRampMinutesAfterSnooze(int snoozeCount) {
        // Example: with rampMinutesAfter 5 and a shortening of 3, the ramps after snoozes 1 to 3
        // last 5, 2 and 0 minutes.
        return Math.max(0, rampMinutesAfter - snoozeShortenMinutes * (Math.max(snoozeCount, 1) - 1));
    }

    /** The audio stream the alarm's sounds play on. */
    public int streamType() {
        return AudioManager.STREAM_ALARM;
    }

    /** A shifting alarm changes after a wake-up, so it is stored and scheduled again. */
    public boolean needsReschedule() {
        return shiftKind != ShiftKind.NONE;
    }

    public ArrayList<Long> getShiftTimes() {
        // Returns a copy, so changing it does not touch shiftTimes.
        return new ArrayList<>(shiftTimes);
    }

    /** True when one of the shift times has come by the wake-up that starts at fadeStart. */
    public boolean isShiftDue(long fadeStart, ArrayList<Long> times) {
        for (long time : times) {
            // A time equal to fadeStart counts as due; an empty list is never due.
            if (time <= fadeStart) return true;
        }
        return false;
    }

    /**
     * Moves the alarm by shiftMinutes for every shift time that has come by fadeStart (once for
     * TIME_CHANGE, which then ends) and drops those times; true when the alarm moved.
     */
    public boolean applyShift(long fadeStart, ArrayList<Long> times) {
        // The due count comes from the list passed in, while the removal below works on the
        // alarm's own shiftTimes.
        int due = 0;
        for (long time : times) {
            if (time <= fadeStart) due++;
        }
        for (Iterator<Long> it = shiftTimes.iterator(); it.hasNext(); ) {
            if (it.next() <= fadeStart) it.remove();
        }
        // A time change moves the alarm only once, however many times are due, then turns shifting
        // off and drops any times left.
        if (due > 0 && shiftKind == ShiftKind.TIME_CHANGE) {
            due = 1;
            shiftKind = ShiftKind.NONE;
            shiftTimes.clear();
        }
        int minutesPerDay = 24 * 60;
        // The double modulo keeps the result between 0 and 1439, because Java's % keeps the sign
        // of the negative dividend. Example: 0:20 with one due shift of -30 gives -10, then 1430,
        // which is 23:50.
        int minutes = ((wakeUpHour * 60 + wakeUpMinute + due * shiftMinutes) % minutesPerDay + minutesPerDay) % minutesPerDay;
        // The result is false when nothing is due or the total shift is a whole number of days;
        // for example, a shift of 1440 minutes.
        boolean moved = minutes != wakeUpHour * 60 + wakeUpMinute;
        wakeUpHour = minutes / 60;
        wakeUpMinute = minutes % 60;
        return moved;
    }

    /** Stores the alarm under the given key suffix. */
    public void save(SharedPreferences.Editor editor, String suffix) {
        // The key is "alarm" followed by the suffix; for example, suffix "2" stores under
        // "alarm2".
        editor.putString("alarm" + suffix, AppUtils.toBase64(this));
    }

    /** The alarm {@link #save} stored under the suffix, or null. */
    public static AlarmConfig load(SharedPreferences preferences, String suffix) {
        // The alarm must be loaded with the suffix it was saved under.
        return (AlarmConfig) AppUtils.fromBase64(preferences.getString("alarm" + suffix, null));
    }
}
