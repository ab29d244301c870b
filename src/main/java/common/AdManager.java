/*
 * Keeps the app's ad state: setup records whether ads are on and sets initialized from the ad
 * network's asynchronous callback. configure must run before showAd, because it stores the
 * activity that showAd uses and answers whether an ad is due. start and stop forward to the
 * network only once setup has finished. isShowing is set before a full-screen ad starts and is
 * cleared by the network's close callback.
 */
package common;

import android.app.Activity;
import android.content.SharedPreferences;

import ads.AdNetwork;
import core.Action;

/**
 * The app's ads: set up at startup unless the no-ads feature is unlocked, a full-screen ad when
 * the clock screen is shown and nothing wakes the user, and the banner of the alarm screen. The
 * ad network behind it is a stand-in that shows no ad (stubs/ads/AdNetwork).
 */
public class AdManager {
    /** True once the ad network is set up. */
    public boolean initialized;
    /** True while a full-screen ad is showing. */
    public boolean isShowing;
    /**
     * Set by setup. configure always answers false while this is false, so a user with the no-ads
     * feature is never offered a full-screen ad.
     */
    private boolean adsEnabled;
    /**
     * The activity from the last configure call, where showAd shows its ad; it is null until
     * configure runs.
     */
    private Activity activity;

    /** Shows the ad network's consent form again (the settings' consent entry). */
    public static void showConsentForm(Activity activity) {
        AdNetwork.showConsentForm(activity);
    }

    /** Sets the ad network up when adsEnabled, then runs onDone (may be null); at once without ads. */
    public void setup(boolean adsEnabled, final Action onDone) {
        this.adsEnabled = adsEnabled;
        if (!adsEnabled) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // initialized is set only in this callback, so start, stop and configure treat the network
        // as absent until it reports back.
        AdNetwork.initialize(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * Whether a full-screen ad is due on activity: ads are on and set up, and isActive (nothing
     * wakes the user). showAd() then shows it on this activity. The preferences are not read.
     */
    public boolean configure(Activity activity, SharedPreferences preferences, boolean isActive) {
        this.activity = activity;
        return adsEnabled && initialized && isActive;
    }

    /** Shows the full-screen ad that configure found due; isShowing holds until it is closed. */
    public void showAd() {
        // Set before the call, so a close callback that runs at once still leaves the flag false
        // afterwards.
        isShowing = true;
        AdNetwork.showFullScreenAd(activity, new Runnable() {
            @Override
            public void run() {
                isShowing = false;
            }
        });
    }

    /** Shows or hides the banner. */
    public void setAdsVisible(boolean visible) {
        AdNetwork.setBannerVisible(visible);
    }

    /** The screen is started: the ads go on. */
    public void start() {
        if (initialized) {
            AdNetwork.resume();
        }
    }

    /** The screen is stopped: the ads pause. */
    public void stop() {
        if (initialized) {
            AdNetwork.pause();
        }
    }
}
