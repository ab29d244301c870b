package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing library's listener (see BillingClient): told of the end of a purchase flow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
