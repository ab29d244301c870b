package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the billing library's purchase (see BillingClient), read from the store's JSON:
 * productId, purchaseToken, purchaseTime, purchaseState (0 bought, 4 pending) and acknowledged.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String json;
    private final String signature;
    private final JSONObject parsed;
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        this.parsed = new JSONObject(jsonPurchaseInfo);
        this.acknowledged = parsed.optBoolean("acknowledged", false);
    }

    /**
     * Only productId is read, giving a one-item list (holding "" when it is absent), unlike the
     * billing library's Purchase, which also reads a productIds array and gives an empty list when
     * neither is set.
     */
    public List<String> getProducts() {
        return Collections.singletonList(parsed.optString("productId"));
    }

    public String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return parsed.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        switch (parsed.optInt("purchaseState", 0)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }
}
