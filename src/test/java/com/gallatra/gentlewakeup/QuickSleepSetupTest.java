/*
 * Exercises QuickSleepSetup, which turns the user's taps, one for each breath, into a breathing
 * rate. start() builds the screen with fresh AppSettings, the power-nap flag and a brightness;
 * tapAfter moves the shadow clock on before each tap, so the gaps between taps are exact. The rate
 * is 60 000 ms divided by the mean of the latest ten gaps, clamped to 1..40. It is stored as the
 * end rate, with half of it as the start rate, in the power-nap or sleep-timer settings as the
 * flag says. onStart returns those settings with OK and finishes the screen.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.gallatra.powernap.R;

import config.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuickSleepSetupTest {

    static ActivityController<QuickSleepSetup> start(boolean isPowerNap) {
        Intent intent = new Intent().putExtra("appSettings", new AppSettings())
                .putExtra("isPowerNap", isPowerNap).putExtra("brightness", 0.5f);
        return Robolectric.buildActivity(QuickSleepSetup.class, intent).setup();
    }

    static void tapAfter(QuickSleepSetup screen, long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // Called with a null view, as a click handler is when it is invoked directly.
        screen.onDetermineBreath(null);
    }

    static String shown(QuickSleepSetup screen) {
        return ((TextView) screen.findViewById(R.id.measured_breaths)).getText().toString();
    }

    @Test
    public void measuredRateIsShownAndReturned() {
        QuickSleepSetup screen = start(false).get();
        // The first tap only marks a start, so the screen waits for a second breath.
        tapAfter(screen, 1000);
        assertEquals(screen.getString(R.string.waiting_second_breath), shown(screen));
        tapAfter(screen, 4000);
        tapAfter(screen, 5000);
        tapAfter(screen, 6000);
        // The gaps of 4, 5 and 6 s average 5 s, and 60 / 5 = 12.
        assertTrue(shown(screen).startsWith("12 "));
        screen.onStart(null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        AppSettings result = (AppSettings) shadowOf(screen).getResultIntent().getSerializableExtra("appSettings");
        assertEquals(12, result.sleepTimerSettings.endBreathsPerMinute);
        assertEquals(6, result.sleepTimerSettings.startBreathsPerMinute);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void surveyOpensTheBrowser() {
        QuickSleepSetup screen = start(false).get();
        screen.onSurvey(null);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getData().toString().startsWith("https://"));
    }

    @Test
    public void powerNapWritesPowerNapSettings() {
        QuickSleepSetup screen = start(true).get();
        int normalRate = screen.settings.sleepTimerSettings.endBreathsPerMinute;
        tapAfter(screen, 1000);
        tapAfter(screen, 3000);
        // A single 3 s gap gives 20 and a start rate of 10, written to the power-nap settings
        // only.
        assertEquals(20, screen.settings.powerNapModeSettings.endBreathsPerMinute);
        assertEquals(10, screen.settings.powerNapModeSettings.startBreathsPerMinute);
        assertEquals(normalRate, screen.settings.sleepTimerSettings.endBreathsPerMinute);
    }

    @Test
    public void gapOver20SecondsRestartsMeasurement() {
        QuickSleepSetup screen = start(false).get();
        tapAfter(screen, 1000);
        tapAfter(screen, 2000);
        // A 21 s gap is over 20 s, so this tap starts the measurement again as a first tap.
        tapAfter(screen, 21000);
        assertEquals(screen.getString(R.string.waiting_second_breath), shown(screen));
        tapAfter(screen, 10000);
        // The one gap since the restart is 10 s, which gives 6 a minute.
        assertEquals(6, screen.settings.sleepTimerSettings.endBreathsPerMinute);
    }

    @Test
    public void onlyTheLatestTenIntervalsCount() {
        QuickSleepSetup screen = start(false).get();
        tapAfter(screen, 1000);
        for (int i = 0; i < 10; i++) tapAfter(screen, 15000);
        for (int i = 0; i < 10; i++) tapAfter(screen, 6000);
        // The ten 15 s gaps fall out of the window; the ten 6 s gaps average 6 s, which gives 10.
        assertEquals(10, screen.settings.sleepTimerSettings.endBreathsPerMinute);
    }

    @Test
    public void rateIsClampedTo1To40() {
        QuickSleepSetup fast = start(false).get();
        tapAfter(fast, 1000);
        tapAfter(fast, 500);
        // A 0.5 s gap would give 120, which is clamped to 40, with 20 at the start.
        assertEquals(40, fast.settings.sleepTimerSettings.endBreathsPerMinute);
        assertEquals(20, fast.settings.sleepTimerSettings.startBreathsPerMinute);
    }

    /**
     * A local shadowOf, because this file has no static import of Shadows.shadowOf.
     */
    private static org.robolectric.shadows.ShadowActivity shadowOf(Activity a) {
        return org.robolectric.Shadows.shadowOf(a);
    }
}
