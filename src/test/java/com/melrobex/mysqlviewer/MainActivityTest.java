/*
 * Starts MainActivity once and checks its toolbar title, the connection list's adapter and the
 * drawer's settings item. Each part is printed, so the test output shows what the first screen
 * displays; when no connections are saved it prints the first child of the message view instead of
 * rows.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity with its title, the connection list and the drawer. Prints what
 * the first screen shows (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithTitleListAndDrawer() {
		TestSupport.registerNotificationService();
		MainActivity activity = TestSupport.startMain().get();
		TestSupport.waitFor(() -> true);

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
		System.out.println("Title: " + toolbar.getTitle());

		RecyclerView list = activity.findViewById(R.id.recyclerView);
		assertNotNull(list.getAdapter());
		System.out.println("Saved connections: " + list.getAdapter().getItemCount());
		// Only the children laid out so far are printed, which can be fewer than the adapter's
		// item count.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText());
		if (list.getAdapter().getItemCount() == 0)
			System.out.println("  " + ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.message)).getChildAt(0)).getText());

		Menu drawer = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
		assertNotNull(drawer.findItem(R.id.nav_settings));
		// The drawer must hold at least six items; all of them are then printed.
		assertTrue(drawer.size() >= 6);
		System.out.println("Drawer:");
		for (int i = 0; i < drawer.size(); i++)
			System.out.println("  " + drawer.getItem(i).getTitle());
	}
}
