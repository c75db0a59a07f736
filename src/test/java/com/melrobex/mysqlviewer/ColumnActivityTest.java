/*
 * Drives ColumnActivity against a live test database, feeding it the same Intent that
 * TableFragment builds for each of the four list types. Each test first creates the shared objects
 * (table t with its trigger tr, the view, the routines, the event) and connects. It then starts
 * the screen and polls until the adapter's item names, joined by commas, equal the expected list.
 * The tests cover listing and filtering, reloading after a schema change, the query menu item, the
 * row and trigger popups that open RowActivity, and cancelling a slow statement from its progress
 * dialog.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Columns, indexes, triggers and constraints of a table (TableFragment's popup items). */
@RunWith(RobolectricTestRunner.class)
public class ColumnActivityTest {
	static final String DB = TestSupport.DB;

	@Before
	public void setUp() throws Exception {
		BrowseSupport.createObjects();
		TestSupport.connect();
	}

	/** The Intent TableFragment sends for the type. */
	static Intent intent(String type, String table) {
		// Any type other than column, index or trigger falls through to the constraints query, so
		// "constraint" needs no branch of its own. The column and index queries name only the
		// table and leave the database to the database extra.
		String query = type.equals("column") ? "show columns in `" + table + "`"
			: type.equals("index") ? "show indexes in `" + table + "`"
			: type.equals("trigger") ? "show triggers in `" + DB + "` where `Table` = '" + table + "'"
			: "select * from information_schema.table_constraints where table_schema = '" + DB + "' and table_name = '" + table + "'";
		// Capitalises the type's first letter and appends the table, so ("column", "t") gives the
		// title "Column@t".
		String title = type.substring(0, 1).toUpperCase() + type.substring(1) + "@" + table;
		return new Intent().putExtra("database", DB).putExtra("query", query).putExtra("title", title).putExtra("type", type);
	}

	static ColumnActivity start(Intent intent, String names) {
		ColumnActivity activity = TestSupport.start(ColumnActivity.class, intent);
		// The list loads in the background, so the names are polled until they match rather than
		// read once.
		TestSupport.waitFor(() -> names.equals(names(activity)));
		assertEquals(intent.getStringExtra("title"), activity.getSupportActionBar().getTitle().toString());
		return activity;
	}

	static String names(ColumnActivity activity) {
		ArrayList<String> names = new ArrayList<>();
		for (ColumnActivity.Item item : activity.adapter.getList())
			names.add(item.name);
		// Items keep the adapter's order, so an expected string must list them in the order the
		// server returns them.
		return String.join(",", names);
	}

	@Test
	public void listsEachTypeFiltersAndReloads() throws Exception {
		// The index list and the constraint list of t each show only its primary key, which MySQL
		// names PRIMARY.
		start(intent("index", "t"), "PRIMARY");
		start(intent("constraint", "t"), "PRIMARY");
		start(intent("trigger", "t"), "tr");
		ColumnActivity activity = start(intent("column", "t"), "id,name,data");

		TestSupport.exec("alter table " + DB + ".t add column extra int");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.column_reload));
		TestSupport.waitFor(() -> "id,name,data,extra".equals(names(activity)));
		// The filter ignores case, so "NAM" keeps only the name column out of the four.
		activity.searchView.setQuery("NAM", false);
		assertEquals(1, activity.adapter.getItemCount());
	}

	@Test
	public void queryStatusAndTriggerScript() throws Exception {
		ColumnActivity activity = start(intent("column", "t"), "id,name,data");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.column_query));
		// The query item hands over the screen's database and its query unchanged.
		Intent query = BrowseSupport.started(activity, QueryActivity.class);
		assertEquals(DB, query.getStringExtra("database"));
		assertEquals("show columns in `t`", query.getStringExtra("query"));

		// the default tap (LISTENER 1) and the popup's Status show the row of the item
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		BrowseSupport.row(list, "name").performClick();
		assertEquals("name", BrowseSupport.started(activity, RowActivity.class).getStringExtra("title"));
		// Item 1 of the row is the Type field of show columns. Its six fields (Field, Type, Null,
		// Key, Default, Extra) also give the size checked below.
		assertEquals("varchar(20)", BigBundle.getStringArrayListExtra("row_rows").get(1));
		activity.searchView.setQuery("dat", false);   // the item keeps its row while filtered
		BrowseSupport.click(list, "data", R.id.column_status);
		BrowseSupport.started(activity, RowActivity.class);
		// blob shows that the status came from the data column, even though the filter has made it
		// the only visible row.
		assertEquals("blob", BigBundle.getStringArrayListExtra("row_rows").get(1));
		assertEquals(6, BigBundle.getStringArrayListExtra("row_columns").size());

		ColumnActivity triggers = start(intent("trigger", "t"), "tr");
		list = triggers.findViewById(R.id.recyclerView);
		BrowseSupport.click(list, "tr", R.id.trigger_status);
		BrowseSupport.started(triggers, RowActivity.class);
		// The trigger's status row carries its event, INSERT, from the trigger's definition.
		assertTrue(BigBundle.getStringArrayListExtra("row_rows").contains("INSERT"));
		BrowseSupport.click(list, "tr", R.id.trigger_script);
		assertEquals("tr", BrowseSupport.started(triggers, RowActivity.class).getStringExtra("title"));
		// Item 2 of the script row is the trigger's creation statement, which MySQL reports with
		// its definer clause.
		String script = BigBundle.getStringArrayListExtra("row_rows").get(2);
		assertTrue(script, script.startsWith("CREATE DEFINER"));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheStatement() throws Exception {
		// Replacing the query with a 20 second sleep keeps the statement running long enough to
		// cancel it.
		Intent intent = intent("column", "t").putExtra("query", "select sleep(20)");
		long start = System.currentTimeMillis();
		ColumnActivity activity = TestSupport.start(ColumnActivity.class, intent);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Waiting until the server's process list shows the statement makes sure the cancel
		// reaches a statement that is actually executing.
		TestSupport.waitFor(() -> BrowseSupport.running("select sleep(20)"));

		progress.cancel();
		assertFalse(progress.isShowing());
		// The error dialog takes the progress dialog's place, so the wait ends once a different
		// dialog is the latest.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != progress);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString(), message.getText().toString().matches(".*(cancelled|interrupted).*"));
		// Finishing within 15 seconds of the start means the sleep was stopped on the server
		// rather than run for its full 20 seconds. The process list check that follows confirms it
		// is gone.
		assertTrue(System.currentTimeMillis() - start < 15000);
		assertFalse(BrowseSupport.running("select sleep(20)"));
		assertEquals(0, activity.adapter.getItemCount());
	}
}
