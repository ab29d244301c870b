/*
 * Runs a single vibration of a given length through the system Vibrator, which is looked up once
 * when the controller is built.
 */
package media;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Vibrates the device for the alarm, through the system Vibrator. */
public class VibrationController {
    private final Vibrator vibrator;

    public VibrationController(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** One vibration of the given length in milliseconds. */
    public void vibrate(int millis) {
        // From Android O on, a one-shot VibrationEffect at the default amplitude; older versions
        // take the plain duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
    }
}
