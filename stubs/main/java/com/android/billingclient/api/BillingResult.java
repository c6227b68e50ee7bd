// Stand-in for the Play billing library (3.x API as Purchaser calls it): the store answers unpaid;
// its products and any purchase are set only by a test's own call on BillingClient.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    public BillingResult(int responseCode) { this.responseCode = responseCode; }
    public int getResponseCode() { return responseCode; }
}
