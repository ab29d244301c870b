/*
 * A plain holder of the sundial phase and the brightness step that follows from it. Callers set
 * both public fields, and phase starts out null.
 */
package common;

/** The sun's phase for the night clock and the brightness step it gives. */
public class SettingsStore {

    public enum SundialPhase {
        Night,
        Day,
        /** The hour after sunrise: the step falls from 39 to 0. */
        GoldenHourRise,
        /** The hour before sunset: the step rises from 0 to 39. */
        GoldenHourSet
    }

    /** Brightness step, 0 (day, image fully shown) to 39 (night, image hidden). */
    public int brightnessStep;
    public SundialPhase phase;
}
