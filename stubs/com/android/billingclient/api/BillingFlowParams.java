/*
 * launchBillingFlow matches getSku against the test purchases' products.
 */
package com.android.billingclient.api;

/** Stand-in for the billing library's purchase-flow parameters: the product to buy (see BillingClient). */
public final class BillingFlowParams {
    private String sku;
    private String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
