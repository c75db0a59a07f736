/*
 * Tests the screen that lists one database's objects of a single type (tables, views, procedures,
 * functions, events), as DatabaseFragment opens it. setUp creates the objects through
 * BrowseSupport and makes a connection the shared instance. start launches the screen with the
 * database and table_type extras and checks its list and title. pick taps an item of a row's popup
 * and returns the Intent that started; shown goes on to read one cell of the row handed to
 * RowActivity through BigBundle.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The objects of one database by type (DatabaseFragment's Tables, Views, ... items). */
@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {
	static final String DB = TestSupport.DB;

	@Before
	public void setUp() throws Exception {
		BrowseSupport.createObjects();
		TestSupport.connect();
	}

	static TableActivity start(String type, String... names) {
		Intent intent = new Intent().putExtra("database", DB).putExtra("table_type", type);
		TableActivity activity = TestSupport.start(TableActivity.class, intent);
		// Waits for exactly as many entries as names were given, so a wrong count ends in
		// waitFor's 30 second timeout.
		TestSupport.waitFor(() -> activity.fragment.adapter.getList().size() == names.length);
		ArrayList<String> list = new ArrayList<>(activity.fragment.adapter.getList());
		// The list is copied and sorted so the server's order does not matter; tables compare as
		// [t, t2].
		Collections.sort(list);
		assertEquals(Arrays.asList(names), list);
		// The title joins type and database, e.g. "Table@" followed by DB.
		assertEquals(type + "@" + DB, activity.getSupportActionBar().getTitle().toString());
		return activity;
	}

	/** Picks the popup item of the row and returns the started screen's Intent. */
	static Intent pick(TableActivity activity, String name, int item, Class<?> type) {
		BrowseSupport.click(activity.findViewById(R.id.recyclerView), name, item);
		return BrowseSupport.started(activity, type);
	}

	/** A cell of the row that the object's Script or Status shows. */
	static String shown(TableActivity activity, String name, int item, int column) {
		// RowActivity gets the object's name as its title; the row itself travels through
		// BigBundle rather than the Intent.
		assertEquals(name, pick(activity, name, item, RowActivity.class).getStringExtra("title"));
		ArrayList<String> row = BigBundle.getStringArrayListExtra("row_rows");
		// Each value of the row lines up with a column name, so the column index picks one cell.
		assertEquals(BigBundle.getStringArrayListExtra("row_columns").size(), row.size());
		return row.get(column);
	}

	@Test
	public void listsEachTypeAndReloads() throws Exception {
		start("View", "v");
		start("Procedure", "p");
		start("Function", "f");
		start("Event", "e");
		TableActivity activity = start("Table", "t", "t2");
		// t3 is created by the admin connection, outside the screen, so only the reload menu item
		// can bring it into the list.
		TestSupport.exec("create table " + DB + ".t3 (id int)");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.table_reload));
		TestSupport.waitFor(() -> activity.fragment.adapter.getList().contains("t3"));
		// Searching for "T3" finds t3, so the filter ignores case and leaves one item.
		activity.searchView.setQuery("T3", false);
		assertEquals(1, activity.fragment.adapter.getItemCount());
	}

	@Test
	public void tablePopupOpensEachScreen() throws Exception {
		TableActivity activity = start("Table", "t", "t2");
		Intent rows = pick(activity, "t", R.id.table_rows, QueryActivity.class);
		assertEquals(DB, rows.getStringExtra("database"));
		// The rows item opens QueryActivity with a select on the table, limited to 1000 rows.
		assertEquals("select * from `t` limit 1000", rows.getStringExtra("query"));

		// items and types are parallel arrays: each popup item opens ColumnActivity with the
		// matching type and the query that ColumnActivityTest builds for it.
		int[] items = {R.id.table_columns, R.id.table_indexes, R.id.table_triggers, R.id.table_constraint};
		String[] types = {"column", "index", "trigger", "constraint"};
		for (int i = 0; i < items.length; i++) {
			Intent intent = pick(activity, "t", items[i], ColumnActivity.class);
			assertEquals(types[i], intent.getStringExtra("type"));
			assertEquals(DB, intent.getStringExtra("database"));
			assertEquals(ColumnActivityTest.intent(types[i], "t").getStringExtra("query"), intent.getStringExtra("query"));
		}
		assertTrue(shown(activity, "t", R.id.table_script, 1).startsWith("CREATE TABLE `t`"));
		// Column 4 of the status row is the row count.
		assertEquals("2", shown(activity, "t", R.id.table_status, 4 /* Rows */));

		// the default tap (LISTENER 1) opens the rows
		BrowseSupport.row(activity.findViewById(R.id.recyclerView), "t").performClick();
		// The plain tap starts the same query as the popup's rows item.
		assertEquals(rows.getStringExtra("query"), BrowseSupport.started(activity, QueryActivity.class).getStringExtra("query"));
	}

	@Test
	public void otherPopupsOpenTheirScreens() throws Exception {
		TableActivity activity = start("View", "v");
		assertEquals("select * from `v` limit 1000", pick(activity, "v", R.id.view_rows, QueryActivity.class).getStringExtra("query"));
		assertEquals("show columns in `v`", pick(activity, "v", R.id.view_columns, ColumnActivity.class).getStringExtra("query"));
		assertTrue(shown(activity, "v", R.id.view_script, 1).contains("select"));

		activity = start("Procedure", "p");
		// Procedures and functions share their script and status items; column 2 holds the script,
		// and in the status row the type name.
		assertTrue(shown(activity, "p", R.id.procedure_script, 2).contains("PROCEDURE `p`"));
		assertEquals("PROCEDURE", shown(activity, "p", R.id.procedure_status, 2));

		activity = start("Function", "f");
		assertTrue(shown(activity, "f", R.id.procedure_script, 2).contains("FUNCTION `f`"));
		assertEquals("FUNCTION", shown(activity, "f", R.id.procedure_status, 2));

		activity = start("Event", "e");
		// An event's script is in column 3.
		assertTrue(shown(activity, "e", R.id.event_script, 3).contains("EVENT `e`"));
	}

	@Test
	public void failedStatementShowsTheError() throws Exception {
		TableActivity activity = start("Table", "t", "t2");
		// t2 is dropped after the list showed it, so its script statement fails on the server.
		TestSupport.exec("drop table " + DB + ".t2");
		BrowseSupport.click(activity.findViewById(R.id.recyclerView), "t2", R.id.table_script);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// The message is passed as the assertion text, so a failure prints what the dialog showed.
		assertTrue(message.getText().toString(), message.getText().toString().contains("doesn't exist"));
	}
}
