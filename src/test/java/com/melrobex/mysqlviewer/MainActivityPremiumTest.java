/*
 * Tests for the drawer's Premium and Consume items and for the ad banner, with TestBilling
 * scripting the store's answers. setUp resets the store and clears Billing.premiumPurchased, which
 * is static and would otherwise carry over between tests. It also connects to the test database so
 * the query and DML screens can open. startMain waits until the banner is settled before
 * returning. assertBanners then opens the query, row and DML screens and compares each banner's
 * visibility, and its "Ad" text, with the expected state.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.TestBilling;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drawer Premium and Consume with the billing stand-in, and the banner of the screens that show one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPremiumTest {
	@Before
	public void setUp() throws Exception {
		TestBilling.reset();
		Billing.premiumPurchased = false;
		TestSupport.createDatabase();
		TestSupport.connect();
	}

	/** MainActivity once billing has answered and the banner is decided. */
	static MainActivity startMain() {
		MainActivity main = TestSupport.startMain().get();
		AdView ad = main.findViewById(R.id.adView);
		// Billing answers asynchronously; the banner counts as decided once it is gone or has
		// text.
		TestSupport.waitFor(() -> ad.getVisibility() == View.GONE || ad.getText().length() > 0);
		return main;
	}

	static void drawer(MainActivity main, int item) {
		((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
		TestSupport.waitFor(() -> true);
	}

	/** Whether the banner placeholder shows on MainActivity and on each screen that has one. */
	static void assertBanners(MainActivity main, boolean shown) {
		Intent query = new Intent(RuntimeEnvironment.getApplication(), QueryActivity.class).putExtra("database", TestSupport.DB);
		Intent dml = new Intent(RuntimeEnvironment.getApplication(), DMLActivity.class)
			.putExtra("database", TestSupport.DB).putExtra("query", "");
		// Each screen is started fresh, so its banner reflects Billing's state at the moment it is
		// created.
		AdView[] ads = {main.findViewById(R.id.adView),
			TestSupport.start(QueryActivity.class, query).findViewById(R.id.adView),
			TestSupport.start(RowActivity.class, new Intent().putExtra("title", "t")).findViewById(R.id.adView),
			TestSupport.start(DMLActivity.class, dml).findViewById(R.id.adView)};
		for (AdView ad : ads) {
			assertEquals(shown, ad.getVisibility() == View.VISIBLE);
			if (shown)
				assertEquals("Ad", ad.getText().toString());
		}
	}

	@Test
	public void unpaidPurchaseAndConsumeEndWithNoPurchase() {
		MainActivity main = startMain();
		drawer(main, R.id.nav_premium);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("ad-free"));
		// Confirming starts a purchase that is never paid, so the dialog closes while
		// premiumPurchased stays false.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		assertFalse(dialog.isShowing());
		assertFalse(Billing.premiumPurchased);

		// Consume with nothing bought shows no toast and leaves every checked banner showing.
		drawer(main, R.id.nav_consume);
		assertNull(ShadowToast.getLatestToast());
		assertBanners(main, true);
	}

	@Test
	public void bannerHidesOncePremiumIsKnown() {
		MainActivity main = startMain();
		// The purchase completes at once in TestBilling; the wait is for Billing to see it and set
		// the flag.
		TestBilling.purchaseNow(Billing.skuPremium);
		TestSupport.waitFor(() -> Billing.premiumPurchased);
		assertEquals("Thank you for purchasing Premium", ShadowToast.getTextOfLatestToast());
		assertBanners(main, false);
		drawer(main, R.id.nav_premium);
		assertEquals("Premium has already been purchased", ShadowToast.getTextOfLatestToast());

		// the next start finds the purchase in the store
		Billing.premiumPurchased = false;
		// With the flag cleared, only the store query made at start can set it again, which the
		// next assertion checks.
		main = startMain();
		assertTrue(Billing.premiumPurchased);
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

		drawer(main, R.id.nav_consume);
		// Consuming clears the flag, and the toast confirms it.
		TestSupport.waitFor(() -> !Billing.premiumPurchased);
		assertEquals("Consumed", ShadowToast.getTextOfLatestToast());
	}
}
