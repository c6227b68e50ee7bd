// Stand-in for the Play billing library (3.x API as Purchaser calls it): the store answers unpaid;
// its products and any purchase are set only by a test's own call on BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;
    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }
    public String getOriginalJson() { return originalJson; }
    public String getSku() { return json.optString("productId"); }
    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
    public long getIntroductoryPriceAmountMicros() { return json.optLong("introductoryPriceAmountMicros"); }
}
