package common;

import android.app.Activity;

/** The ads (interim; step 4 gives the whole class). */
public class AdManager {
    public static void showConsentForm(Activity activity) {
    }
}
