/*
 * Wraps the Google Play Billing client to price, sell and restore one in-app product whose id is
 * held in proId. The constructor builds the client with this object as its purchase listener and
 * starts the connection. fetchPrices looks up that product's details, which startPurchase hands to
 * the checkout flow. Results from onPurchasesUpdated or restorePurchase go through
 * handlePurchasedItem, which acknowledges unacknowledged purchases before telling the listener
 * saved by startPurchase; handlerPurchaseSuccess then records the unlock in preferences and in the
 * application object.
 */
package au.com.evrevio.iap

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences

import au.com.evrevio.lehrastudioultimate.LehraApp
import au.com.evrevio.lehrastudioultimate.LehraResourceLoader

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class IapHandler(val context: Application) : PurchasesUpdatedListener {

    /**
     * Only startPurchase sets this, so purchases handled before any checkout, for example during
     * restorePurchase, reach no listener.
     */
    private var purchasesUpdatedListener: IapListener? = null
    private lateinit var billingClient: BillingClient
    var proId: String

    init {
        billingClient = BillingClient.newBuilder(context.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // Both callbacks are empty, so this class neither retries nor reports a failed setup or a
        // dropped connection.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
            }

            override fun onBillingServiceDisconnected() {
            }
        })

        proId = "au.com.evrevio.lehrastudiopro.pro"
    }

    interface IapListener {
        fun onPurchaseUpdated(item: Purchase)
        fun failed();
    }

    interface IapPriceListener {
        fun onPurchasedProduct(price: String, productDetails: ProductDetails)
        fun failed();
    }

    interface IapRestoreListener {
        fun onPurchasedProduct(purchases: List<Purchase>)
        fun failedToRestore();
    }

    fun restorePurchase(listener: IapRestoreListener) {

        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()

        billingClient.queryPurchasesAsync(params, object : PurchasesResponseListener {

            // Each purchase goes through handlePurchasedItem before the whole list, pending ones
            // included, is passed to the restore listener; an empty list still counts as success.
            override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (purchase in purchases) {
                        handlePurchasedItem(purchase)
                    }
                    listener.onPurchasedProduct(purchases)
                } else {
                    listener.failedToRestore()
                }
            }

        })
    }

    private fun handlePurchasedItem(itemPurchase: Purchase) {
        // Purchases in any other state, such as pending, get no callback here.
        if (itemPurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!itemPurchase.isAcknowledged) {
                // The listener hears of an unacknowledged purchase only after acknowledgement
                // returns OK; if acknowledgement fails, no callback is made.
                acknowledgePurchase(itemPurchase, object : IapConsumeListener {
                    override fun onAcknowledged(itemPurchase: Purchase) {
                        purchasesUpdatedListener?.onPurchaseUpdated(itemPurchase)
                    }
                })
            } else {
                purchasesUpdatedListener?.onPurchaseUpdated(itemPurchase)
            }
        }
    }

    fun fetchPrices(listener: IapPriceListener) {

        val productList: ArrayList<QueryProductDetailsParams.Product> = ArrayList()
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(proId).setProductType(BillingClient.ProductType.INAPP).build())
        val productDetails: QueryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        billingClient.queryProductDetailsAsync(
            productDetails
        ) { result, productDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only details whose id matches proId are reported, so an OK reply with no
                // matching entry calls neither method of the listener.
                for (details in productDetailsList) {
                    if (details.productId == proId) {
                        listener.onPurchasedProduct(details.oneTimePurchaseOfferDetails!!.formattedPrice, details)
                    }
                }
            } else {
                listener.failed()
            }
        }
    }

    fun startPurchase(
            listener: IapListener,
            productDetails: ProductDetails,
            activity: Activity
    ) {

        // The listener is stored before launching so that onPurchasesUpdated can reach it later;
        // each call replaces the listener from the previous call.
        purchasesUpdatedListener = listener
        try {

            // Set the product details for the billing flow
            val productDetailsList: ArrayList<BillingFlowParams.ProductDetailsParams> = ArrayList()
            productDetailsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )

            // Build the billing flow params
            val flowParams: BillingFlowParams =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsList).build()

            // Launch the Google Play Billing checkout flow
            billingClient.launchBillingFlow(activity, flowParams)

        } catch (e: Exception) {
            // An exception here is only printed, and the listener gets no failed call.
            e.printStackTrace()
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Any response code other than OK, such as a cancelled checkout, or a null list calls
        // failed on the current listener.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (itemPurchase: Purchase in purchases) {
                handlePurchasedItem(itemPurchase)
            }
        } else {
            purchasesUpdatedListener?.failed()
        }
    }

    interface IapConsumeListener {
        fun onAcknowledged(itemPurchase: Purchase)
    }

    fun acknowledgePurchase(
        itemPurchase: Purchase,
        listener: IapConsumeListener
    ) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(itemPurchase.purchaseToken).build()
        // Only an OK result calls the listener; any other code is dropped silently.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                listener.onAcknowledged(itemPurchase)
            }
        }
    }

    fun handlerPurchaseSuccess(itemPurchase: Purchase, activity: Activity) {

        // Only the first product id of the purchase is compared with proId.
        if (itemPurchase.products[0] == proId) {

            // This cast throws ClassCastException unless the Application given to the constructor
            // is a LehraApp.
            val application: LehraApp = context as LehraApp

            // The preference write and resource reload run only while proUnlocked is false, so
            // repeated successes do not reload resources again.
            if (!application.proUnlocked) {
                val sprefs: SharedPreferences = application.getSharedPreferences("settings.xml", 0)
                val editor = sprefs.edit()
                editor.putBoolean("ProUnlocked", true)
                editor.apply()
                application.proUnlocked = true

                LehraResourceLoader(activity).reloadResources()
            }

            // This flag is written only when it is absent, whatever proUnlocked was, so it is also
            // set for users who were already unlocked.
            if (application.appSharedPref.getString("Upgraded", null) == null) {
                val editor = application.appSharedPref.edit()
                editor.putString("Upgraded", "true")
                editor.apply()
            }

        }

    }
}
