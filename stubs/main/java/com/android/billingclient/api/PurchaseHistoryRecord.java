// Stand-in for the Play billing library (3.x API as Purchaser calls it): the store answers unpaid;
// its products and any purchase are set only by a test's own call on BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    protected final String originalJson;
    protected final JSONObject json;
    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }
    public String getOriginalJson() { return originalJson; }
    public String getSku() { return json.optString("productId"); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
}
