package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing library's listener (see BillingClient): gets the purchase history. */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
