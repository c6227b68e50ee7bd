/*
 * Static bridge to the billing code: it parses a SKU list for MainActivity.purchaser and forwards
 * purchase and sync calls to it, while history and SKU info come from Purchaser's companion as
 * strings.
 */
package com.lordanex.wokkalokkanew.purchasing;

import com.lordanex.wokkalokkanew.MainActivity;
import com.lordanex.wokkalokkanew.WLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaserApi {

    static private String LOG_TAG = "PurchaserApi";

    public static void initPurchasing(String whId, String skuListJi) {
        try {
            List<String> skuList = new ArrayList<>();
            // Expects an array of objects that each have an "id", e.g. [{"id":"a"},{"id":"b"}]
            // gives ["a", "b"]; bad JSON or a missing id is logged and initSkuDetails is not
            // called.
            JSONArray skuJArray = new JSONArray(skuListJi);
            for (int i = 0; i < skuJArray.length(); i++) {
                JSONObject jsonobject = skuJArray.getJSONObject(i);
                String skuId = (String) jsonobject.get("id");
                skuList.add(skuId);
            }
            WLog.i(LOG_TAG, "initPurchasing:" + whId + " " + skuListJi);

            MainActivity.purchaser.initSkuDetails(whId, skuList);
        } catch (JSONException e) {
            WLog.e(LOG_TAG, e);
        }
    }

    public static void purchaseWlProduct(String sku) {
        MainActivity.purchaser.launchPurchasing(sku);
    }

    public static void synchronizePurchasingData(String jsonString) {
        MainActivity.purchaser.synchronizePurchasingData(jsonString);
    }

    public static String getPurchasingHystoryData() {
        return Purchaser.Companion.getPurchasingHystoryData().toString();
    }

    public static String getSkuInfo() {
        return Purchaser.Companion.getSkuInfo();
    }

}
