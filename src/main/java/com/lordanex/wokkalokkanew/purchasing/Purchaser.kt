/*
 * Wraps the Play billing client as a singleton that loads subscription details, launches purchase
 * flows, acknowledges or consumes completed purchases and reports results to native code. Every
 * public entry point checks the shared isConnected flag. When the flag is unset, it calls
 * connectToBilling with an action string, and the setup callback runs the matching private step
 * only after setup succeeds. currentSku, currentPurchase and skuList carry each request across
 * that asynchronous hop, so the step reads whatever they hold when setup completes. Results reach
 * native code only while MainActivity.qt is true, and purchase history lives in the companion's
 * shared JSON object.
 */
package com.lordanex.wokkalokkanew.purchasing

import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.gson.JsonArray
import com.lordanex.wokkalokkanew.MainActivity
import com.lordanex.wokkalokkanew.NativeFunctions
import com.lordanex.wokkalokkanew.WLog
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so getInstance is the only way to obtain an instance, and every
 * caller shares the first one built.
 */
class Purchaser private constructor(ctx: Context) {

    private var skuType: String? = null
    /**
     * This is set by launchPurchasing before any path reaches makePurchase, which reads it.
     */
    private lateinit var currentSku: String
    /**
     * This is replaced wholesale by initSkuDetails and read by querySkuDetails, including when the
     * query runs later from the connection callback.
     */
    private var skuList = mutableListOf<String>()
    /**
     * This is the purchase checkPurchase works on; handlePurchase and completePurchase set it
     * before calling it.
     */
    private var currentPurchase: Purchase? = null
    /**
     * This maps SKU id to the details from the last query. makePurchase can launch only SKUs
     * present here, so initSkuDetails must have completed before launchPurchasing.
     */
    private var subs = HashMap<String, SkuDetails>()
    /**
     * This is true after a successful setup and false after a disconnect; entry points read it to
     * decide whether to connect first.
     */
    private var  isConnected = AtomicBoolean(false)

    val purchasesUpdatedListener = object : PurchasesUpdatedListener {

        // With OK, each purchase goes to handlePurchase and nothing is reported yet; OK with a
        // null list reports nothing. Cancel and errors report their code, which sendIsPurchased
        // turns into false.
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (purchases != null)
                    for (purchase in purchases) {
                        WLog.i(LOG_TAG,"onPurchasesUpdated() - Success for SKU " + purchase.originalJson)
                        handlePurchase(purchase)
                    }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                WLog.i(LOG_TAG,"onPurchasesUpdated user canceled")
                sendIsPurchased( billingResult.responseCode )
            } else {
                WLog.e(LOG_TAG,"Error of purchasing: " + billingResult.responseCode)
                sendIsPurchased( billingResult.responseCode )
            }
        }
    }

    /**
     * All purchase results from any flow launched on this client arrive at
     * purchasesUpdatedListener.
     */
    private var billingClient: BillingClient = BillingClient.newBuilder(context!!)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    fun handlePurchase(purchase: Purchase) {
        currentPurchase = purchase

        if( !isConnected.get() )
            connectToBilling("checkPurchase")
        else
            checkPurchase()
    }

    private fun checkPurchase() {
        currentPurchase?.let { purchase ->
            val token: String = purchase.purchaseToken

            // Unacknowledged PURCHASED purchases are acknowledged and acknowledged ones are
            // consumed. Purchases in any other state, such as pending, get no action. Only a
            // successful acknowledge or consume records history and reports true; failures report
            // nothing.
            if (!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token)
                    .build()

                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    object : AcknowledgePurchaseResponseListener {
                        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                setPurchaseHistory( purchase )
                                sendIsPurchased(billingResult.responseCode)
                                WLog.i(LOG_TAG, "Successable purchasing for token $token")
                            }
                        }
                    })
            } else if (purchase.isAcknowledged) {
                val params = ConsumeParams.newBuilder()
                    .setPurchaseToken(token)
                    .build()

                billingClient.consumeAsync(params, object : ConsumeResponseListener {
                    override fun onConsumeResponse(billingResult: BillingResult, outToken: String) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            setPurchaseHistory( purchase )
                            sendIsPurchased(billingResult.responseCode)
                            WLog.i(LOG_TAG, "Successable purchasing for token $token")
                        }
                    }
                })
            }
        }
    }

    /**
     * An OK code becomes true and every other code becomes false; for example, USER_CANCELED sends
     * false to the "validate" handler.
     */
    private fun sendIsPurchased( responseCode: Int) {
        if( MainActivity.qt )
            NativeFunctions.applyPurchasingData("validate",
                responseCode == BillingClient.BillingResponseCode.OK )
    }

    /**
     * The action string selects the step to run after setup, and an unrecognised string connects
     * without running anything. If setup fails, the requested step is dropped and isConnected
     * stays unchanged.
     */
    fun connectToBilling(action: String) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isConnected.set( true )
                    WLog.e(LOG_TAG, "billingClient.startConnection Connected")

                    when(action) {
                        "querySkuDetails" -> querySkuDetails()
                        "makePurchase" -> makePurchase()
                        "checkPurchase" -> checkPurchase()
                        "completeSubsPurchase" -> completePurchase( BillingClient.SkuType.SUBS )

                        "subsValidate" -> subsValidate()
                        "subsSynchronize" -> subsSynchronize()
                    }
                    isConnected.set( true )
                } else {
                    WLog.e(LOG_TAG,"billingClient.startConnection failed billingResult.responseCode = ${billingResult.responseCode}")
                }
            }

            // Clearing the flag makes the next entry point reconnect before doing its work.
            override fun onBillingServiceDisconnected() {
                isConnected.set( false )
            }
        })
    }

    fun initSkuDetails(type: String, skuIdList: List<String>) {
        // Any type other than "subs" maps to INAPP.
        skuType = if(type == "subs") BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        skuList = skuIdList.toMutableList()

        if( !isConnected.get() )
            connectToBilling("querySkuDetails")
        else
            querySkuDetails()
    }

    /**
     * The query is always made with the SUBS type, using the SKU ids in skuList.
     */
    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
        params.setType(BillingClient.SkuType.SUBS).setSkusList(skuList)

        billingClient.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                WLog.i(LOG_TAG, "subscription details billingResult.responseCode ${billingResult.responseCode}  skuDetailsList.size = ${skuDetailsList?.size}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK )
                    if (skuDetailsList != null) {
                        // Sorting ascending by price puts the cheapest SKU first; for example,
                        // 990000 micros comes before 4990000.
                        if( skuDetailsList.size > 1 )
                            skuDetailsList.sortBy { it.priceAmountMicros }

                        // every SKU
                        val skuJsonArray = JsonArray()

                        for (skuDetails in skuDetailsList) {
                            // Entries from earlier queries stay in the map, and a repeated SKU id
                            // overwrites its old details.
                            subs[skuDetails.sku] = skuDetails

                            val skuJson = skuDetails.originalJson
                            // Gson adds a String as a JSON string primitive, so skuInfo becomes an
                            // array of escaped JSON strings such as ["{\"productId\":...}"] rather
                            // than an array of objects.
                            skuJsonArray.add(skuJson)
                            WLog.i(LOG_TAG, "subscription details ${skuDetails.introductoryPriceAmountMicros} - $skuJson ")
                        }

                        WLog.i(LOG_TAG, "skuJsonArray.toString()=$skuJsonArray")
                        // skuInfo is stored even when MainActivity.qt is false, so it can be read
                        // later.
                        skuInfo = skuJsonArray.toString()

                        if (MainActivity.qt)
                            NativeFunctions.onSyncSubscription(skuInfo)
                    }
            }
        })
    }

    fun launchPurchasing(sku: String) {
        currentSku = sku

        if( !isConnected.get() )
            connectToBilling("makePurchase")
        else
            makePurchase( )
    }

    /**
     * This returns the launchBillingFlow code, or -1 when currentSku has no cached details.
     * Neither caller uses the value, and the purchase outcome arrives later through
     * purchasesUpdatedListener. MainActivity.inst must be non-null here.
     */
    private fun makePurchase() : Int {
        subs[currentSku]?.let{ _currentSku ->
            WLog.i(LOG_TAG, "launchSubscription purchaseLIst=${_currentSku.originalJson}")

            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(_currentSku)
                .build()

            val responseCode = billingClient.launchBillingFlow(MainActivity.inst!!, flowParams).responseCode

            return responseCode
        }

        return -1
    }

    fun completePendingSubsPurchase() {
        if( !isConnected.get() )
            connectToBilling("completeSubsPurchase")
        else
            completePurchase( BillingClient.SkuType.SUBS )
    }

    private fun completePurchase(paramSkuType: String) {
        // queryPurchases returns synchronously, so this runs in full on the calling thread or
        // inside the setup callback.
        val pruchaseResult = billingClient.queryPurchases(paramSkuType)
        val purchaseList = pruchaseResult.purchasesList
        WLog.i(LOG_TAG,"completePurchase purchaseList.size=${purchaseList?.size ?: 0}")

        if( purchaseList != null )
            // checkPurchase captures each purchase in its own lambda, so the async callbacks
            // handle the right purchase even after currentPurchase moves on to the next one.
            for (purchase in purchaseList) {
                currentPurchase = purchase
                checkPurchase()
                WLog.i(LOG_TAG,"completePurchase My purchaseList=${purchase.originalJson}")
            }
    }

    private fun subsSynchronize() {
        skuSynchronize(BillingClient.SkuType.SUBS, "synchronize", true)
    }

    private fun subsValidate() {
        skuSynchronize(BillingClient.SkuType.SUBS, "validate", true)
    }

    /**
     * Actions other than "synchronize" and "validate" do nothing, whether or not the client is
     * connected.
     */
    fun synchronizePurchasingData(action: String) {
        if (!isConnected.get())
            when(action) {
                "synchronize"-> connectToBilling("subsSynchronize")
                "validate"-> connectToBilling("subsValidate")
            }
        else
            when(action) {
                "synchronize"-> subsSynchronize()
                "validate"-> subsValidate()
            }
    }

    /**
     * This writes into the companion's shared JSON. isTrialActivated is set only for SKUs ending
     * in "_1m_3"; for other SKUs it keeps its previous value.
     */
    private fun setPurchaseHistory( purchase: Purchase ) {
        purchasingHystoryData.put("productId", purchase.sku )
        purchasingHystoryData.put("orderId", purchase.orderId )
        purchasingHystoryData.put("purchaseToken", purchase.purchaseToken )
        if( purchase.sku.endsWith("_1m_3"  )) {
            purchasingHystoryData.put("isTrialActivated", purchase.purchaseTime)
        }
    }

    private fun skuSynchronize(skuType: String, action: String, isNeedToSend: Boolean) {
        // The token is cleared first, so after a failed or empty query it stays empty while
        // productId and isTrialActivated keep their earlier values.
        purchasingHystoryData.put("purchaseToken", "" )

        billingClient.queryPurchaseHistoryAsync(skuType, object: PurchaseHistoryResponseListener{
            override fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseRecords: MutableList<PurchaseHistoryRecord>?) {
                WLog.i(LOG_TAG, "queryPurchaseHistoryAsync ${billingResult.responseCode}  purchaseRecords.size = ${purchaseRecords?.size} for type=$skuType")

                if( billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchaseRecords != null && purchaseRecords.size > 0 ) {
                    if( purchaseRecords.size > 1 )
                        // Sorting newest first makes record the most recent purchase.
                        purchaseRecords.sortByDescending { it.purchaseTime }

                    val record = purchaseRecords[0]
                    WLog.i(LOG_TAG, "Fresh queryPurchaseHistoryAsync details ${record.originalJson} ")

                    purchasingHystoryData.put("productId", record.sku )
                    purchasingHystoryData.put("purchaseToken", record.purchaseToken )

                    // The trial test scans all records but stores the newest record's time. For
                    // example, records X_1m_3 at 100 and Y at 200 give isTrialActivated = 200.
                    purchaseRecords.any { it.sku.endsWith("_1m_3") }.also { hasTrial ->
                        if( hasTrial ) {
                            purchasingHystoryData.put("isTrialActivated", record.purchaseTime)
                            WLog.i(LOG_TAG, "skuSinchronize purchasingHystoryData=$purchasingHystoryData")
                        }
                    }
                }

                // True is sent whatever the query returned, including on error or no records.
                if( isNeedToSend && MainActivity.qt ) {
                    NativeFunctions.applyPurchasingData( action, true )
                }
            }
        } )
    }

    companion object {
        private var instance: Purchaser? = null
        private var context: Context? = null

        /**
         * Only the first call builds the instance, so contexts passed by later calls are ignored.
         */
        fun getInstance(context: Context): Purchaser =
            instance ?: synchronized(this) {
                instance ?: buildPurchaser(context).also { instance = it }
            }

        // The constructor reads the stored context, so it must be set first
        private fun buildPurchaser(ctx: Context): Purchaser {
            context = ctx
            return Purchaser( ctx )
        }

        internal var LOG_TAG = Purchaser::class.java.simpleName

        /**
         * These are the defaults until setPurchaseHistory or skuSynchronize overwrite the keys;
         * purchaseToken is absent until one of them adds it.
         */
        var purchasingHystoryData: JSONObject = JSONObject()
            .put("isTrialActivated", 0)
            .put("orderId", "")
            .put("productId", "")

        /**
         * This stays empty until a successful querySkuDetails stores the JSON array string.
         */
        var skuInfo = ""
    }
}
