/*
 * Wraps the system brightness settings and the window's brightness attribute. setBrightness is
 * called once per step of a ramp: the first call records the user's level and mode, and every call
 * forces manual mode and writes the new level. restore undoes this. saveState and the constructor
 * must be paired across recreation; otherwise a recreated activity would record the app's own
 * level as the user's.
 */
package media;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Drives the screen brightness for the wake-up light: the window's brightness and, where the app
 * may write the system settings, the system's. The user's own level (and its automatic mode) is
 * remembered at the first change and given back by restore(); it survives the activity's
 * recreation through saveState and the constructor's Bundle.
 */
public class BrightnessController {
    /**
     * These are the Bundle keys written by saveState; the constructor reads the same three.
     */
    private static final String KEY_CONTROLLED = "brightnessControlled";
    private static final String KEY_USER_BRIGHTNESS = "userBrightness";
    private static final String KEY_USER_MODE = "userBrightnessMode";

    private final ContentResolver resolver;
    private final Activity activity;
    /** True from the first setBrightness until restore(). */
    private boolean controlled;
    /** The user's system brightness (0..255) and brightness mode before the first change. */
    private int userBrightness;
    private int userMode;

    /**
     * A null Bundle means a fresh start: not controlled and nothing remembered.
     */
    public BrightnessController(ContentResolver resolver, Activity activity, Bundle savedInstanceState) {
        this.resolver = resolver;
        this.activity = activity;
        if (savedInstanceState != null) {
            // These values come from the previous instance, so restore later gives back the level
            // the user had, not the one the app set.
            controlled = savedInstanceState.getBoolean(KEY_CONTROLLED);
            userBrightness = savedInstanceState.getInt(KEY_USER_BRIGHTNESS);
            userMode = savedInstanceState.getInt(KEY_USER_MODE);
        }
    }

    /** Keeps the user's level in outState, for the constructor of the recreated activity. */
    public void saveState(Bundle outState) {
        outState.putBoolean(KEY_CONTROLLED, controlled);
        outState.putInt(KEY_USER_BRIGHTNESS, userBrightness);
        outState.putInt(KEY_USER_MODE, userMode);
    }

    /** True when the app may change the system brightness (Android 6 asks the user for it). */
    public boolean isAvailable() {
        // Below Android 6 no runtime grant is checked here. From Android 6 on,
        // Settings.System.canWrite reports whether the user allowed the app to write system
        // settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity);
    }

    /** True while the brightness is the app's and the user's level waits to be restored. */
    public boolean isControlled() {
        return controlled;
    }

    /** The system's screen brightness, 0..255. */
    public int getSystemBrightness() {
        // Returns 255 when the setting is missing.
        return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /**
     * Sets the screen brightness (0..255) of the window and, when available, of the system (in
     * manual mode). The first call remembers the user's level. Callers ramp the brightness by
     * calling it with one step after another.
     */
    public void setBrightness(int brightness) {
        // Only the first call records the level, so later ramp steps don't overwrite the user's
        // value with one the app set.
        if (!controlled) {
            userBrightness = getSystemBrightness();
            userMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            controlled = true;
        }
        if (isAvailable()) {
            // Manual mode is set first, so the written level is what the screen shows rather than
            // an automatic one.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
        // The window follows as well, even when the system settings may not be written. Example:
        // 128 gives 128/255, about 0.50.
        setWindowBrightness(brightness / 255f);
    }

    /**
     * Gives the user's level back: the system brightness and mode as they were before the first
     * change, and the window follows the system again. Does nothing to the system when the
     * brightness is not controlled.
     */
    public void restore() {
        // Without write access the remembered level is not written back, but controlled is still
        // cleared.
        if (controlled && isAvailable()) {
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, userBrightness);
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, userMode);
        }
        // This is cleared so that the next setBrightness records the user's level again.
        controlled = false;
        // BRIGHTNESS_OVERRIDE_NONE hands the window's brightness back to the system.
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setWindowBrightness(final float brightness) {
        // The window may only be changed on the UI thread; the scheduler calls from its own.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                attributes.screenBrightness = brightness;
                activity.getWindow().setAttributes(attributes);
            }
        });
    }
}
