// Stand-in for the Play billing library (3.x API as Purchaser calls it): the store answers unpaid;
// its products and any purchase are set only by a test's own call on BillingClient.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String purchaseToken;
    private AcknowledgePurchaseParams(String purchaseToken) { this.purchaseToken = purchaseToken; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private String purchaseToken;
        public Builder setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; return this; }
        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(purchaseToken); }
    }
}
