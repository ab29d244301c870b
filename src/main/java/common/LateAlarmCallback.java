/*
 * A single-method callback that reports whether the late-alarm report dialog appeared.
 */
package common;

/** Told when the late-alarm report is done: shown is true when its dialog was shown and closed. */
public interface LateAlarmCallback {
    void onResult(boolean shown);
}
