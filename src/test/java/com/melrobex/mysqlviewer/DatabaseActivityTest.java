/*
 * Starts DatabaseActivity on an open connection and waits until its list holds the test database.
 * One test checks the list and the case-insensitive filter, and that the filter survives a reload
 * that adds a new database. The other walks the row popup to each screen it opens, then checks
 * that a tap under LISTENER 1 goes straight to the query screen.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/** The server's databases (MainFragment opens DatabaseActivity after connecting). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.createDatabase();
		TestSupport.connect();
	}

	DatabaseActivity start() {
		DatabaseActivity activity = TestSupport.start(DatabaseActivity.class, new Intent());
		// The list loads in the background, so it is polled until the test database appears.
		TestSupport.waitFor(() -> activity.fragment.adapter.getList().contains(TestSupport.DB));
		return activity;
	}

	@Test
	public void listsFiltersAndReloads() throws Exception {
		// The name contains the test database's name, so the filter set below matches it too.
		String other = TestSupport.DB + "_2";
		DatabaseActivity activity = start();
		assertEquals("Database@test", activity.getSupportActionBar().getTitle().toString());
		RecyclerAdapter adapter = activity.fragment.adapter;
		assertTrue(adapter.getList().contains("information_schema"));
		// The second database does not exist yet, so it must be absent before the reload.
		assertFalse(adapter.getList().contains(other));

		activity.searchView.setQuery(TestSupport.DB.toUpperCase(), false);
		assertEquals(1, adapter.getItemCount());

		try {
			// MySQL lists only the databases a user holds privileges on, so the grant is what lets
			// the reload show the new one.
			TestSupport.exec("create database if not exists " + other, "grant all on " + other + ".* to '" + TestSupport.USER + "'@'%'");
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.database_reload));
			TestSupport.waitFor(() -> adapter.getList().contains(other));
			// The upper-cased filter still applies after the reload and now matches both
			// databases.
			assertEquals("the filter stays", 2, adapter.getItemCount());
		} finally {
			// Dropping and revoking happen in finally, so a failed assertion does not leave the
			// extra database or grant behind.
			TestSupport.exec("drop database if exists " + other, "revoke all on " + other + ".* from '" + TestSupport.USER + "'@'%'");
		}
	}

	@Test
	public void popupOpensEachScreen() throws Exception {
		// LISTENER 0 makes a tap open the popup menu rather than run an action.
		BrowseSupport.prefs().edit().putInt("LISTENER", 0).commit();
		DatabaseActivity activity = start();
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		int[] items = {R.id.database_tables, R.id.database_views, R.id.database_procedures, R.id.database_functions, R.id.database_events};
		String[] types = {"Table", "View", "Procedure", "Function", "Event"};
		// Each popup item opens TableActivity with the matching table_type, and the row is tapped
		// again for each item to reopen the popup.
		for (int i = 0; i < items.length; i++) {
			BrowseSupport.row(list, TestSupport.DB).performClick();
			TestSupport.pickPopupItem(items[i]);
			Intent intent = BrowseSupport.started(activity, TableActivity.class);
			assertEquals(TestSupport.DB, intent.getStringExtra("database"));
			assertEquals(types[i], intent.getStringExtra("table_type"));
		}

		BrowseSupport.row(list, TestSupport.DB).performClick();
		TestSupport.pickPopupItem(R.id.database_query);
		assertEquals(TestSupport.DB, BrowseSupport.started(activity, QueryActivity.class).getStringExtra("database"));

		BrowseSupport.row(list, TestSupport.DB).performClick();
		TestSupport.pickPopupItem(R.id.database_script);
		Intent intent = BrowseSupport.started(activity, RowActivity.class);
		assertEquals(TestSupport.DB, intent.getStringExtra("title"));
		// The script is the result of show create database, with its two columns.
		assertEquals(Arrays.asList("Database", "Create Database"), BigBundle.getStringArrayListExtra("row_columns"));
		assertTrue(BigBundle.getStringArrayListExtra("row_rows").get(1).startsWith("CREATE DATABASE `" + TestSupport.DB + "`"));

		// LISTENER 1: a tap runs the primary action, the query screen
		Common.touchListener = 1;
		BrowseSupport.row(list, TestSupport.DB).performClick();
		assertEquals(TestSupport.DB, BrowseSupport.started(activity, QueryActivity.class).getStringExtra("database"));
	}
}
