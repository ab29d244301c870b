/*
 * Both callbacks run at once on the calling thread; the other calls do nothing.
 */
package ads;

import android.app.Activity;

/**
 * Stand-in for the ad network, which can't be had here: it is ready at once and shows no ad, no
 * banner and no consent form. common.AdManager makes the app's decisions and calls it.
 */
public final class AdNetwork {
    private AdNetwork() {
    }

    /** Sets the network up and runs onReady. */
    public static void initialize(Runnable onReady) {
        onReady.run();
    }

    /** Shows a full-screen ad and runs onClosed once it is closed: here at once, nothing shown. */
    public static void showFullScreenAd(Activity activity, Runnable onClosed) {
        onClosed.run();
    }

    public static void setBannerVisible(boolean visible) {
    }

    public static void resume() {
    }

    public static void pause() {
    }

    public static void showConsentForm(Activity activity) {
    }
}
