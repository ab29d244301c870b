package media;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;

/** The screen's brightness (interim; step 4 gives the whole class). */
public class BrightnessController {
    private final ContentResolver resolver;
    private int userBrightness;

    public BrightnessController(ContentResolver resolver, Activity activity, Bundle savedInstanceState) {
        this.resolver = resolver;
        userBrightness = savedInstanceState != null ? savedInstanceState.getInt("userBrightness") : getBrightness();
    }

    public void saveState(Bundle outState) {
        outState.putInt("userBrightness", userBrightness);
    }

    public int getBrightness() {
        return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    public void setBrightness(int brightness) {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public void restore() {
        setBrightness(userBrightness);
    }
}
