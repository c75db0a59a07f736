/*
 * Robolectric tests that seed history.json through helpers shared with BookmarkActivityTest, open
 * HistoryActivity with or without the "standalone" extra, and drive its search box, expand and
 * collapse controls, row popup and menu. Each test reads the adapter's rows as the list state.
 * Where saving matters, the test pauses the controller before reading history.json back, because
 * the file is checked only after a pause. The first test runs a real query through QueryActivity
 * against the test database to check the 100-entry cap and the newest-first order.
 */
package com.melrobex.mysqlviewer;

import static com.melrobex.mysqlviewer.BookmarkActivityTest.click;
import static com.melrobex.mysqlviewer.BookmarkActivityTest.entry;
import static com.melrobex.mysqlviewer.BookmarkActivityTest.file;
import static com.melrobex.mysqlviewer.BookmarkActivityTest.idle;
import static com.melrobex.mysqlviewer.BookmarkActivityTest.popup;
import static com.melrobex.mysqlviewer.BookmarkActivityTest.read;
import static com.melrobex.mysqlviewer.BookmarkActivityTest.row;
import static com.melrobex.mysqlviewer.BookmarkActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The history screen as QueryFragment opens it (for a result) and as UpdateActivity opens it
 * (standalone), with history.json checked after the screen pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
	/** history.json with the given queries (newest first), loaded as MainFragment's OpenTask does. */
	static void history(String... queries) throws Exception {
		// Entries keep the order given, so queries[0] is the first (newest) entry and entry i gets
		// database "db_" + i; the search and select tests rely on this, for example "show tables"
		// at index 1 carrying db_1.
		JSONArray array = new JSONArray();
		for (int i = 0; i < queries.length; i++)
			array.put(entry("?", queries[i], "db_" + i));
		write("history", array);
		// The file is loaded and installed as the shared instance, so the screen lists these
		// entries and not whatever an earlier test left behind.
		History history = new History(file("history").getPath());
		history.load();
		History.setInstance(history);
	}

	static ActivityController<HistoryActivity> open(boolean standalone) {
		Common.touchListener = 1;
		TestSupport.startMain();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class);
		// Without the extra the screen acts as opened for a result; with it, the select item is
		// shown disabled, as standaloneOffersNoSelect checks.
		if (standalone)
			intent.putExtra("standalone", true);
		// setup() runs create, start and resume; idle() then lets queued main-looper work run so
		// the rows are bound before the caller inspects them.
		ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, intent).setup();
		idle();
		return controller;
	}

	/**
	 * Rows come in adapter order, so after a search only the filtered queries are returned.
	 */
	static List<String> shown(HistoryActivity a) {
		List<String> queries = new ArrayList<>();
		for (HistoryActivity.Item item : a.adapter.rows)
			queries.add(item.query);
		return queries;
	}

	@Test
	public void queriesRunAreKeptNewestFirstAtMost100() throws Exception {
		// The 100 seeded entries fill history to its cap. One more run must drop the oldest,
		// "select 99", which leaves "select 98" as the last saved entry at index 99.
		String[] old = new String[100];
		for (int i = 0; i < 100; i++)
			old[i] = "select " + i;
		history(old);
		TestSupport.createDatabase();
		TestSupport.connect();
		TestSupport.startMain();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryActivity.class)
			.putExtra("database", TestSupport.DB).putExtra("query", "select * from t");
		ActivityController<QueryActivity> query = Robolectric.buildActivity(QueryActivity.class, intent).setup();
		// The query runs behind a progress dialog; waiting for it to close ensures the result and
		// its history entry exist before the pause.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !progress.isShowing());
		// history.json is written on pause, so it is read only after this.
		query.pause();
		JSONArray saved = read("history");
		assertEquals(100, saved.length());
		JSONObject newest = saved.getJSONObject(0);
		assertEquals("select * from t", newest.getString("query"));
		assertEquals(TestSupport.DB, newest.getString("database"));
		assertEquals("test", newest.getString("url"));
		assertEquals("select 98", saved.getJSONObject(99).getString("query"));
		HistoryActivity a = open(false).get();
		assertEquals("select * from t", shown(a).get(0));
		// The screen shows the saved date for the entry rather than a new stamp.
		assertEquals(newest.getString("date"), a.adapter.rows.get(0).date);
		// The connection opened by TestSupport.connect is closed so later tests start without it.
		MySQL.getInstance().mysql_close(new StringBuffer());
	}

	@Test
	public void searchFilters() throws Exception {
		history("select 1", "show tables", "select 2");
		HistoryActivity a = open(false).get();
		// Matching ignores case: "SELECT" keeps "select 1" and "select 2" but drops "show tables".
		a.searchView.setQuery("SELECT", false);
		assertEquals(Arrays.asList("select 1", "select 2"), shown(a));
		// Search also matches text beyond the query itself: "db_1@test" keeps only the entry
		// seeded with db_1.
		a.searchView.setQuery("db_1@test", false);
		assertEquals(Arrays.asList("show tables"), shown(a));
		// An empty query restores all three rows.
		a.searchView.setQuery("", false);
		assertEquals(3, a.adapter.getItemCount());
	}

	@Test
	public void expandAndCollapse() throws Exception {
		history("select 1", "select 2");
		HistoryActivity a = open(false).get();
		// Expanding row 1 shows only its query while row 0 stays collapsed; the two menu items
		// then expand or collapse both rows together.
		row(a, 1).findViewById(R.id.expand).performClick();
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.query).getVisibility());
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.query).getVisibility());
		shadowOf(a).clickMenuItem(R.id.history_expand);
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.database).getVisibility());
		shadowOf(a).clickMenuItem(R.id.history_collapse);
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.query).getVisibility());
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.query).getVisibility());
	}

	@Test
	public void clearAll() throws Exception {
		history("select 1", "select 2");
		ActivityController<HistoryActivity> c = open(false);
		shadowOf(c.get()).clickMenuItem(R.id.history_clear);
		// The clear takes effect only after the confirmation's positive button, and it reaches the
		// file only once the pause below writes it.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, c.get().adapter.getItemCount());
		c.pause();
		assertEquals(0, read("history").length());
	}

	@Test
	public void deleteOne() throws Exception {
		history("select 1", "select 2", "select 3");
		ActivityController<HistoryActivity> c = open(false);
		// Deleting the middle row keeps the others in order, so in the saved file "select 3" moves
		// up to index 1.
		popup(row(c.get(), 1), R.id.history_delete);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("select 1", "select 3"), shown(c.get()));
		c.pause();
		assertEquals("select 3", read("history").getJSONObject(1).getString("query"));
		assertEquals(2, read("history").length());
	}

	@Test
	public void selectReturnsDatabaseAndQuery() throws Exception {
		history("select 1", "select 2");
		HistoryActivity a = open(false).get();
		// Select on row 1 finishes the screen with RESULT_OK and hands back that entry's database
		// and query, db_1 and "select 2".
		popup(row(a, 1), R.id.history_select);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("db_1", shadowOf(a).getResultIntent().getStringExtra("database"));
		assertEquals("select 2", shadowOf(a).getResultIntent().getStringExtra("query"));
	}

	@Test
	public void standaloneOffersNoSelect() throws Exception {
		history("select 1");
		HistoryActivity a = open(true).get();
		// In standalone mode a plain tap neither finishes the screen nor sets a result.
		row(a, 0).performClick();
		popup(row(a, 0), R.id.history_select);
		ListView menu = TestSupport.popupList();
		// The select item is first in the popup and is disabled, so clicking it above changed
		// nothing.
		assertFalse(((MenuItem) menu.getAdapter().getItem(0)).isEnabled());
		assertFalse(a.isFinishing());
		assertEquals(null, shadowOf(a).getResultIntent());
	}
}
