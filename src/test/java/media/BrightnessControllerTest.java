/*
 * Ramps the brightness as a wake-up light would, then recreates the activity. It checks that the
 * user's own level and automatic mode come back, both in the system settings and in the new
 * window.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrightnessControllerTest {

    static float windowBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    static int system(ContentResolver resolver, String name) {
        // The -1 default makes a missing setting differ from every value asserted.
        return Settings.System.getInt(resolver, name, -1);
    }

    @Test
    public void rampedBrightnessIsRestoredToTheUsersLevelAfterRecreation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 60);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        BrightnessController controller = new BrightnessController(resolver, activity, null);
        assertTrue(controller.isAvailable());
        assertFalse(controller.isControlled());

        // the wake-up light ramps the brightness up in steps, as the scheduler's tick does
        for (int step = 0; step < 4; step++) {
            // Each step adds 40 to the current system level: 60, 100, 140, 180, 220. Writing also
            // switches the mode to manual, as asserted below.
            controller.setBrightness(controller.getSystemBrightness() + 40);
        }
        assertEquals(220, controller.getSystemBrightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                system(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // The window override is the same level on a 0..1 scale: 220/255 ≈ 0.863.
        assertEquals(220 / 255f, windowBrightness(activity), 0.001f);
        assertTrue(controller.isControlled());

        // the activity is recreated: the user's level comes back through the saved state
        Bundle state = new Bundle();
        controller.saveState(state);
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // The system setting now reads 220, so the 60 restored below can only come from the saved
        // Bundle.
        BrightnessController restored = new BrightnessController(resolver, recreated, state);
        assertTrue(restored.isControlled());
        restored.restore();

        assertEquals(60, system(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                system(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // restore drops the recreated window's override, giving brightness back to the system.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, windowBrightness(recreated), 0f);
        assertFalse(restored.isControlled());
    }
}
