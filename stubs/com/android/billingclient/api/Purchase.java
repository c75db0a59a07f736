// Stand-in for the Play billing client 3.x API, which is not served here (only 4.0.0 is, and it
// lacks Purchase.getSku()). It does no network work and answers "not purchased".
// The constructor is package-private: only test code placed in this package can create one.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState()
        {
        }
    }

    public static final class PurchasesResult
    {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases)
        {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode()
        {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList()
        {
            return purchases;
        }
    }

    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    volatile boolean acknowledged;

    Purchase(String sku, String purchaseToken, int purchaseState, boolean acknowledged)
    {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getSku()
    {
        return sku;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }
}
