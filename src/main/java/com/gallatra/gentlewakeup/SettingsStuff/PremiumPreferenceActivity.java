/*
 * Connects a BillingClient to the store when the fragment is created and ends the connection in
 * onDestroy when it is ready. Buy clicks launch a purchase flow for the in-app product whose id is
 * the feature key. The store's answer arrives in onPurchasesUpdated, which passes it with the
 * client and the analytics object to handlePurchasesUpdate. Lock summaries come from
 * appState.settings.isUnlocked, checked against the app's preferences.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.Preference;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gallatra.powernap.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.AppUtils;

import config.BaseSettingsFragment;

import core.ScreenKey;

import j1.BillingStateListener;
import j1.PurchaseListener;

import java.util.List;

/**
 * The screen a locked feature opens: it says which feature (appState.screenKey) is locked and
 * offers to buy it from the store; a purchase unlocks it. Without a feature it lists them all.
 */
public class PremiumPreferenceActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new PremiumFragment(), savedInstanceState);
    }

    public static class PremiumFragment extends BaseSettingsFragment implements BillingStateListener, PurchaseListener {
        BillingClient billingClient;
        FirebaseAnalytics analytics;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            analytics = FirebaseAnalytics.getInstance(context);
            addPreferencesFromResource(R.xml.pref_premium);
            // without a feature it lists every feature; a click on a locked one buys it
            if (appState.screenKey == null) {
                // The XML rows are replaced by one generated row per feature. Each row is keyed by
                // the feature name so updateSummaries() can find it with findPreference(key.name).
                getPreferenceScreen().removeAll();
                for (ScreenKey key : AppUtils.featureKeys(appState.settings)) {
                    Preference feature = new Preference(context);
                    feature.setKey(key.name);
                    feature.setTitle(key.name);
                    // Short-circuit: an unlocked feature's click returns true without buying, and
                    // only a locked one reaches onBuyClicked.
                    AppUtils.setOnClickListener(context, feature, preference -> isUnlocked(key.name) || onBuyClicked(key.name));
                    getPreferenceScreen().addPreference(feature);
                }
            } else {
                // The single buy row always buys the feature named by appState.screenKey.
                AppUtils.setOnClickListener(context, findPreference("buyFeature"), preference -> onBuyClicked(appState.screenKey.name));
            }
            // setListener(this) routes purchase results to onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            // The setup result and disconnects come back to this fragment's onBillingSetupFinished
            // and onBillingServiceDisconnected.
            billingClient.startConnection(this);
            updateSummaries();
        }

        /** Starts the store's purchase flow for the product named by the feature's key. */
        private boolean onBuyClicked(String feature) {
            // Until the connection is ready a click does nothing, but it still returns true.
            if (billingClient.isReady()) {
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setSku(feature).setType(BillingClient.SkuType.INAPP).build());
            }
            return true;
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            handlePurchasesUpdate(billingResult, purchases, billingClient, analytics);
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
        }

        @Override
        public void onBillingServiceDisconnected() {
        }

        @Override
        public void updateSummaries() {
            // Tests screenKey the same way onCreate does, so it always picks the rows that
            // onCreate built or kept.
            if (appState.screenKey != null) {
                showLock(findPreference("lockedFeature"), appState.screenKey.name);
            } else {
                for (ScreenKey key : AppUtils.featureKeys(appState.settings)) showLock(findPreference(key.name), key.name);
            }
        }

        /** Says whether the feature is unlocked. */
        private void showLock(Preference preference, String feature) {
            // Both summary formats take the feature name as their argument.
            preference.setSummary(getString(isUnlocked(feature) ? R.string.feature_unlocked : R.string.feature_locked, feature));
        }

        private boolean isUnlocked(String feature) {
            return appState.settings.isUnlocked(feature, AppUtils.getPreferences(context));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (billingClient.isReady()) billingClient.endConnection();
        }
    }
}
