// Stand-in for the Play billing library (3.x API as Purchaser calls it): the store answers unpaid;
// its products and any purchase are set only by a test's own call on BillingClient.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;
    private BillingFlowParams(SkuDetails skuDetails) { this.skuDetails = skuDetails; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private SkuDetails skuDetails;
        public Builder setSkuDetails(SkuDetails skuDetails) { this.skuDetails = skuDetails; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(skuDetails); }
    }
}
