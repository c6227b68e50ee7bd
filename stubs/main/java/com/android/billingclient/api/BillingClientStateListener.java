// Stand-in for the Play billing library (3.x API as Purchaser calls it): the store answers unpaid;
// its products and any purchase are set only by a test's own call on BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
