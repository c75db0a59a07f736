// Stand-in for the Play billing client 3.x API, which is not served here (only 4.0.0 is, and it
// lacks Purchase.getSku()). It does no network work and answers "not purchased".
// Setup reports OK on the main thread, queryPurchases answers OK with the recorded purchases
// (none unless a test in this package records one), SKU details come back for every requested
// SKU, and a billing flow always ends USER_CANCELED with no purchase. Only package-private
// members (recordedPurchases, Purchase's constructor, notifyPurchasesUpdated) can add a
// purchase, so only test classes placed in this package can.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode()
        {
        }
    }

    public static final class SkuType
    {
        public static final String INAPP = "inapp";

        private SkuType()
        {
        }
    }

    /** Purchases that queryPurchases(INAPP) returns. Test code in this package fills it. */
    static final List<Purchase> recordedPurchases = new CopyOnWriteArrayList<>();

    /** The client most recently built, so test code in this package can reach its listener. */
    static volatile BillingClient lastBuilt;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        private Builder()
        {
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            BillingClient client = new BillingClient(listener);
            lastBuilt = client;
            return client;
        }
    }

    public void startConnection(BillingClientStateListener listener)
    {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        List<Purchase> list = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType))
            list.addAll(recordedPurchases);
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        List<SkuDetails> list = new ArrayList<>();
        if (params.skus != null)
            for (String sku : params.skus)
                list.add(new SkuDetails(sku));
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /** Never makes a purchase: the flow is reported as cancelled by the user. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        BillingResult result = new BillingResult(params.skuDetails == null
                ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.USER_CANCELED);
        notifyPurchasesUpdated(result, null);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : recordedPurchases)
        {
            if (purchase.getPurchaseToken().equals(params.purchaseToken))
            {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        boolean owned = recordedPurchases.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        BillingResult result = new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    /** Delivers a result to the PurchasesUpdatedListener on the main thread. */
    void notifyPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
        if (purchasesUpdatedListener != null)
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
    }
}
