/*
 * Checks that a 700 ms vibration reaches the system vibrator, read back through Robolectric's
 * shadow, which records whether it vibrates and for how long. The application context is enough,
 * so no activity is needed.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VibrationControllerTest {

    @Test
    public void vibrationReachesTheVibrator() {
        Context context = RuntimeEnvironment.getApplication();
        new VibrationController(context).vibrate(700);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(700, shadowOf(vibrator).getMilliseconds());
    }
}
