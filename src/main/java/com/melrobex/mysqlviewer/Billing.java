package com.melrobex.mysqlviewer;

/**
 * In-app purchase state shared by the screens: the product id of Premium, and whether the billing
 * client has reported it as purchased.
 */
public class Billing {
	static String skuPremium = "premium";
	static boolean premiumPurchased = false;
}
