package com.android.billingclient.api;

import java.util.Collections;

/** Test code only: records a Premium purchase in the billing stand-in, as the store would. */
public class TestBilling {
	public static void reset() {
		BillingClient.recordedPurchases.clear();
	}

	/** A purchase made before the app started: found by queryPurchases. */
	public static void recordPurchase(String sku) {
		BillingClient.recordedPurchases.add(new Purchase(sku, "token-" + sku, Purchase.PurchaseState.PURCHASED, true));
	}

	/** A purchase completed while the app runs: reported to the last built client's listener. */
	public static void purchaseNow(String sku) {
		Purchase purchase = new Purchase(sku, "token-" + sku, Purchase.PurchaseState.PURCHASED, false);
		BillingClient.recordedPurchases.add(purchase);
		BillingClient.lastBuilt.notifyPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
			Collections.singletonList(purchase));
	}
}
