/*
 * Exercises PurchaserApi over Purchaser and a BillingClient whose static storeProducts and
 * storePurchase fields set the products and the purchase the store reports. The @Before clears the
 * Purchaser singleton, the purchase history and a static MainActivity flag, so each test starts
 * with no billing connection. The tests check the product list sent to the native side, the
 * applyPurchasingData outcome after a purchase or a sync, and the history JSON that Purchaser
 * keeps.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lordanex.wokkalokkanew.purchasing.Purchaser;
import com.lordanex.wokkalokkanew.purchasing.PurchaserApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @Before
    public void storeWithTwoSubscriptions() throws Exception {
        // As in a new process: no billing connection or purchase data yet, the native side not loaded.
        ReflectionHelpers.setStaticField(Purchaser.class, "instance", null);
        // The history starts with a zero trial time and an empty order and product; the unpaid
        // test reads that empty product back.
        Purchaser.Companion.setPurchasingHystoryData(new JSONObject().put("isTrialActivated", 0).put("orderId", "").put("productId", ""));
        // This static flag is set to true by other tests, so it is reset here.
        MainActivity.qt = false;
        BillingClient.storeProducts.clear();
        BillingClient.storePurchase = null;
        // Prices are in micros: 9,000,000 for wl_12m and 1,000,000 for wl_1m_3.
        BillingClient.storeProducts.put("wl_12m", new SkuDetails("{\"productId\":\"wl_12m\",\"price_amount_micros\":9000000}"));
        BillingClient.storeProducts.put("wl_1m_3", new SkuDetails("{\"productId\":\"wl_1m_3\",\"price_amount_micros\":1000000}"));
    }

    @Test
    public void unpaidUserSeesProductsAndCannotBuy() throws Exception {
        TestApp.start();
        // "gone" has no store product, so only two entries come back.
        PurchaserApi.initPurchasing("subs", "[{\"id\":\"wl_12m\"},{\"id\":\"wl_1m_3\"},{\"id\":\"gone\"}]");

        JSONArray skus = new JSONArray(PurchaserApi.getSkuInfo());
        assertEquals(2, skus.length());
        // wl_1m_3 comes first although it was listed second, so the order is not the one passed
        // in.
        assertEquals("wl_1m_3", new JSONObject(skus.getString(0)).getString("productId"));
        // The JSON getSkuInfo returns is the same text onSyncSubscription received.
        assertTrue(TestApp.called("onSyncSubscription(" + PurchaserApi.getSkuInfo() + ")"));

        // With no storePurchase set, the purchase fails and validation is reported false.
        PurchaserApi.purchaseWlProduct("wl_12m");
        assertTrue(TestApp.called("applyPurchasingData(validate, false)"));

        // Synchronizing with no purchase still reports true, while the history keeps its empty
        // productId.
        PurchaserApi.synchronizePurchasingData("synchronize");
        assertTrue(TestApp.called("applyPurchasingData(synchronize, true)"));
        assertEquals("", new JSONObject(PurchaserApi.getPurchasingHystoryData()).getString("productId"));
    }

    @Test
    public void aPurchaseTheStoreMakesIsAcknowledgedAndRecorded() throws Exception {
        TestApp.start();
        PurchaserApi.initPurchasing("subs", "[{\"id\":\"wl_1m_3\"}]");
        // Set after init, so this is the purchase the buy flow returns: state 1, with a purchase
        // time.
        BillingClient.storePurchase = new Purchase("{\"productId\":\"wl_1m_3\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":1}", "sig");

        PurchaserApi.purchaseWlProduct("wl_1m_3");

        assertTrue(TestApp.called("applyPurchasingData(validate, true)"));
        JSONObject history = new JSONObject(PurchaserApi.getPurchasingHystoryData());
        assertEquals("o1", history.getString("orderId"));
        // The history stores the purchase time in isTrialActivated, in milliseconds.
        assertEquals(1700000000000L, history.getLong("isTrialActivated"));
    }

    @Test
    public void aPendingSubscriptionIsAcknowledgedAtStart() throws Exception {
        // Set before start, so the purchase is already there when billing connects at app start.
        BillingClient.storePurchase = new Purchase("{\"productId\":\"wl_12m\",\"orderId\":\"o2\",\"purchaseToken\":\"t2\",\"purchaseState\":1}", "sig");
        TestApp.start();
        // Start alone must acknowledge the purchase and report validation as true.
        assertTrue(BillingClient.storePurchase.isAcknowledged());
        assertTrue(TestApp.called("applyPurchasingData(validate, true)"));
    }

    @Test
    public void synchronizingReadsTheStoreHistory() throws Exception {
        TestApp.start();
        // The purchase is already acknowledged; synchronizing copies its product and token into
        // the history.
        BillingClient.storePurchase = new Purchase("{\"productId\":\"wl_12m\",\"purchaseToken\":\"t3\",\"acknowledged\":true}", "sig");
        PurchaserApi.synchronizePurchasingData("synchronize");
        JSONObject history = new JSONObject(PurchaserApi.getPurchasingHystoryData());
        assertEquals("wl_12m", history.getString("productId"));
        assertEquals("t3", history.getString("purchaseToken"));
    }

    @Test
    public void malformedProductListIsIgnored() {
        TestApp.start();
        PurchaserApi.initPurchasing("subs", "not json");
        // Invalid JSON must not reach the native side, and no onSyncSubscription call is recorded.
        for (String call : com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions.calls) assertTrue(!call.startsWith("onSyncSubscription"));
    }
}
