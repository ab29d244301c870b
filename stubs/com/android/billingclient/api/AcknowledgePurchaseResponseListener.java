/*
 * Receives the result posted by acknowledgePurchase.
 */
package com.android.billingclient.api;

/** Stand-in for the billing library's listener (see BillingClient): told when a purchase is acknowledged. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
