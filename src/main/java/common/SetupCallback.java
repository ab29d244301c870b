/*
 * A single-method callback that reports whether a setup dialog appeared before the work ended.
 */
package common;

/** Told when a setup or start-up dialog is done: shown is true when a dialog was shown and closed. */
public interface SetupCallback {
    void onResult(boolean shown);
}
