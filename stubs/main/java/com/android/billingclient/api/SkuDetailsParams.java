// Stand-in for the Play billing library (3.x API as Purchaser calls it): the store answers unpaid;
// its products and any purchase are set only by a test's own call on BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final String type;
    final List<String> skus;
    private SkuDetailsParams(String type, List<String> skus) { this.type = type; this.skus = skus; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private String type;
        private List<String> skus;
        public Builder setType(String type) { this.type = type; return this; }
        public Builder setSkusList(List<String> skus) { this.skus = skus; return this; }
        public SkuDetailsParams build() { return new SkuDetailsParams(type, skus); }
    }
}
