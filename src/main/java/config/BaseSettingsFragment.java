/*
 * Base of the preference screens that edit one shared AppState. onCreate takes the activity,
 * context and state from the hosting BaseSettingsActivity, so a subclass must call super.onCreate
 * before it uses them. Edits are written back through saveSettings, which stores the settings,
 * refreshes the summaries and sets the activity's result. Child screens are opened with the state
 * as an extra, and onActivityResult takes the settings they return. The purchase handlers turn
 * bought products into boolean preferences and acknowledge those purchases through the billing
 * client.
 */
package config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.AppUtils;

import core.Logger;

import java.util.List;

/**
 * The preferences of a settings screen. Its fields are set before a subclass's onCreate code runs;
 * each change is saved with {@link #saveSettings()}.
 */
public class BaseSettingsFragment extends PreferenceFragment {
    /** Extra that carries the AppState to a settings screen. */
    public static final String APP_STATE_EXTRA = "appState";

    public Context context;
    public BaseSettingsActivity activity;
    public AppState appState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This throws ClassCastException when another kind of activity hosts the fragment. The
        // activity's appState must already be set, because it is read here once and then shared by
        // reference.
        activity = (BaseSettingsActivity) getActivity();
        context = activity;
        appState = activity.appState;
    }

    /** Stores the settings in the app's preferences, shows them and makes them the screen's result. */
    public void saveSettings() {
        SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
        // The order matters: the settings are queued and applied before the summaries read them
        // and before the result carries them back.
        appState.settings.save(editor);
        editor.apply();
        updateSummaries();
        activity.setSettingsResult();
    }

    /** Shows the current values in the summaries; screens with summaries override it. */
    public void updateSummaries() {
    }

    /** Opens a child settings screen on the same AppState; its result comes back to this fragment. */
    public void openSettings(int requestCode, Class<?> screen) {
        // The screen is started from the fragment, so its result arrives in this fragment's
        // onActivityResult.
        startActivityForResult(settingsIntent(context, appState, screen), requestCode);
    }

    /** Opens a settings screen from an activity; its result comes back to that activity. */
    public static void startSettings(Activity activity, AppState appState, int requestCode, Class<?> screen) {
        activity.startActivityForResult(settingsIntent(activity, appState, screen), requestCode);
    }

    static Intent settingsIntent(Context context, AppState appState, Class<?> screen) {
        // The state is serialized into the extra, so the child screen works on its own copy; its
        // changes come back only through its result.
        return new Intent(context, screen).putExtra(APP_STATE_EXTRA, appState);
    }

    /** Takes the settings a child screen gave back and passes them on in this screen's result. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child, or a result without settings, leaves the current settings as they
        // are.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("appSettings")) {
            // Only the settings are replaced; the alarms, the alarm state and the screen key stay
            // this screen's own.
            appState.settings = (AppSettings) data.getSerializableExtra("appSettings");
            // Passes the new settings on, so they also reach the screen that opened this one.
            activity.setSettingsResult();
        }
    }

    /**
     * Unlocks the features of the bought purchases: the true boolean preference named by each
     * product, which AppSettings.isUnlocked reads. Acknowledges those not yet acknowledged (the
     * store takes back an unacknowledged purchase) and logs each new unlock.
     */
    public void handlePurchases(List<Purchase> purchases, BillingClient billingClient, FirebaseAnalytics analytics) {
        // With a null list nothing is unlocked, and the summaries are not refreshed.
        if (purchases == null) return;
        SharedPreferences preferences = AppUtils.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (Purchase purchase : purchases) {
            // Pending and other purchases that are not in the purchased state unlock nothing and
            // are not acknowledged.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            if (!purchase.isAcknowledged()) {
                // This runs asynchronously; its result is only logged, and the unlock below does
                // not wait for it.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        result -> Logger.instance.log("InApp", "acknowledged: " + result.getResponseCode()));
            }
            for (String product : purchase.getProducts()) {
                // Products that are already unlocked are skipped, so the analytics event is logged
                // once per product, on its first unlock.
                if (appState.settings.isUnlocked(product, preferences)) continue;
                editor.putBoolean(product, true);
                Bundle params = new Bundle();
                params.putString("item_id", product);
                analytics.logEvent("feature_unlocked", params);
            }
        }
        // All products are written in one go, and then the summaries show the new unlocks.
        editor.apply();
        updateSummaries();
    }

    /** The end of a purchase flow: what was bought is unlocked; a flow that bought nothing is logged. */
    public void handlePurchasesUpdate(BillingResult billingResult, List<Purchase> purchases, BillingClient billingClient, FirebaseAnalytics analytics) {
        // A cancelled or failed flow, or an OK one without purchases, unlocks nothing; only the
        // response code is logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases, billingClient, analytics);
        } else {
            Logger.instance.log("InApp", "purchase not completed: " + billingResult.getResponseCode());
        }
    }
}
