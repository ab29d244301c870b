/*
 * A single-method callback, called with the value a number-input dialog produced.
 */
package common;

/** Receives the number the user entered in a number-input dialog. */
public interface FloatInputListener {
    void onNumberEntered(float value);
}
