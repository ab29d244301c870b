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

import j1.BillingStateListener;
import j1.PurchaseListener;

import java.util.List;

/**
 * The screen a locked feature opens: it says which feature (appState.screenKey) is locked and
 * offers to buy it from the store; a purchase unlocks it.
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
            // without a feature there is nothing named to buy
            if (appState.screenKey == null) {
                AppUtils.hidePreference(this, findPreference("buyFeature"));
            } else {
                AppUtils.setOnClickListener(context, findPreference("buyFeature"), preference -> onBuyClicked(preference));
            }
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(this);
            updateSummaries();
        }

        /** Starts the store's purchase flow for the product named by the feature's key. */
        private boolean onBuyClicked(Preference preference) {
            if (billingClient.isReady()) {
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setSku(appState.screenKey.name).setType(BillingClient.SkuType.INAPP).build());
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
            String feature = appState.screenKey == null ? "" : appState.screenKey.name;
            boolean unlocked = appState.screenKey != null
                    && appState.settings.isUnlocked(feature, AppUtils.getPreferences(context));
            findPreference("lockedFeature").setSummary(getString(unlocked ? R.string.feature_unlocked : R.string.feature_locked, feature));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (billingClient.isReady()) billingClient.endConnection();
        }
    }
}
