/*
 * Checks the sun-time calculation against known values for one place and day, then rebuilds the
 * night clock's step from four sun times. The step is 39 at night, falls linearly to 0 over the
 * morning golden hour, stays 0 by day and rises back to 39 over the evening one.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunAndRampTest {
    // Berlin on 2024-06-21 (day 173): sunrise 02:43, sunset 19:33 UTC (NOAA's solar equations)
    static final double LATITUDE = 52.52, LONGITUDE = 13.405;
    /**
     * Day of the year counted from 1, as 31+29+31+30+31+21 gives for the date above.
     */
    static final int DAY = 173;

    static double sun(boolean sunrise, double zenith) {
        return AppUtils.computeSunTime(DAY, LATITUDE, LONGITUDE, sunrise, zenith);
    }

    /** The night clock's step at the UTC hour, worked out as the clock screen does it. */
    static int step(double hour) {
        double riseStart = sun(true, AppUtils.HORIZON_ZENITH), riseEnd = sun(true, AppUtils.GOLDEN_HOUR_ZENITH);
        double setStart = sun(false, AppUtils.GOLDEN_HOUR_ZENITH), setEnd = sun(false, AppUtils.HORIZON_ZENITH);
        // Worked: 3.2 lies (3.2-2.72)/0.94 ≈ 0.51 of the way from riseStart to riseEnd, so the
        // step is about 39×0.49 ≈ 19; 19.1 in the evening likewise gives about 20.
        if (hour > riseStart && hour < riseEnd) return AppUtils.roundToInt(AppUtils.mapRange(hour, riseStart, riseEnd, 39, 0));
        if (hour >= riseEnd && hour < setStart) return 0;
        if (hour >= setStart && hour < setEnd) return AppUtils.roundToInt(AppUtils.mapRange(hour, setStart, setEnd, 0, 39));
        // NaN sun times make every comparison false, so a place without sunrise or sunset stays at
        // 39.
        return 39;
    }

    @Test
    public void sunTimesAndPhasesForAKnownPlaceAndDate() {
        // Sun times are fractional UTC hours, e.g. 2.7197 h is 02:43.
        double threeMinutes = 3 / 60.0;
        assertEquals(2.7197, sun(true, AppUtils.HORIZON_ZENITH), threeMinutes);
        assertEquals(19.5565, sun(false, AppUtils.HORIZON_ZENITH), threeMinutes);
        // the golden hours run from the horizon to the sun 6 degrees up
        assertEquals(3.6558, sun(true, AppUtils.GOLDEN_HOUR_ZENITH), threeMinutes);
        assertEquals(18.6205, sun(false, AppUtils.GOLDEN_HOUR_ZENITH), threeMinutes);
        assertEquals(39, step(1.0));
        assertEquals(39, step(23.0));
        int goldenRise = step(3.2);
        assertTrue(goldenRise > 10 && goldenRise < 30);
        assertEquals(0, step(12.0));
        int goldenSet = step(19.1);
        assertTrue(goldenSet > 10 && goldenSet < 30);
        assertTrue(Double.isNaN(AppUtils.computeSunTime(DAY, 80, 0, false, AppUtils.HORIZON_ZENITH)));
        // far from Greenwich the zone's offset added gives the local hour: sunrise and sunset at the equator
        assertEquals(6, AppUtils.computeSunTime(DAY, 0, 135, true, AppUtils.HORIZON_ZENITH) + 9, 0.25);
        assertEquals(18, AppUtils.computeSunTime(DAY, 0, -120, false, AppUtils.HORIZON_ZENITH) - 8, 0.25);
    }

    @Test
    public void rampsHoldTheirEndsAndRunLinearly() {
        // The third argument is a length, so the ramp runs from 10 to 30: 20 is half way,
        // 0.2+0.5×0.8 = 0.6, and 5 and 40 hold the two ends.
        assertEquals(0.2f, AppUtils.interpolate(5, 10, 20, 0.2f, 1f), 1e-6f);
        assertEquals(0.6f, AppUtils.interpolate(20, 10, 20, 0.2f, 1f), 1e-6f);
        assertEquals(1f, AppUtils.interpolate(40L, 10L, 20, 0.2f, 1f), 1e-6f);
        assertEquals(39, AppUtils.interpolateInt(0, 10, 20, 39, 0));
        assertEquals(20, AppUtils.interpolateInt(20, 10, 20, 39, 0));
        assertEquals(0, AppUtils.interpolateInt(30, 10, 20, 39, 0));
        assertEquals(5.0, AppUtils.mapRange(6, 4, 8, 0, 10), 1e-9);
    }
}
