/*
 * A single-method callback with no arguments, called after an unlock succeeds.
 */
package common;

/** Told when the unlock dialog unlocked its feature. */
public interface UnlockCallback {
    void onUnlocked();
}
