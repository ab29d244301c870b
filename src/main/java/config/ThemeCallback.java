/*
 * A single-method callback that receives a ThemeSpec to fill in or change.
 */
package config;

/** Fills in a theme. */
public interface ThemeCallback {
    void apply(ThemeSpec theme);
}
