package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/** Stand-in for the billing library's record of a past purchase (see BillingClient). */
public class PurchaseHistoryRecord {
    private final JSONObject parsed;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) {
        try {
            parsed = new JSONObject(jsonPurchaseInfo);
        } catch (JSONException e) {
            // Bad JSON throws IllegalArgumentException in this stub, unlike the billing library's
            // constructor, which throws JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    public List<String> getProducts() {
        return Collections.singletonList(parsed.optString("productId"));
    }

    public long getPurchaseTime() {
        return parsed.optLong("purchaseTime");
    }
}
