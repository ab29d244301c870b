/*
 * This stub's client never calls onBillingServiceDisconnected.
 */
package com.android.billingclient.api;

/** Stand-in for the billing library's listener (see BillingClient): told of the store connection. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
