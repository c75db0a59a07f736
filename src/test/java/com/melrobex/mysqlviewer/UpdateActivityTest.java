/*
 * Robolectric tests that drive UpdateActivity against a freshly created test database and check
 * both what it sends and what the server then holds. Each test builds the screen with open, which
 * runs a select through the shared MySQL connection and passes its columns, types, one row and key
 * columns in the intent. The test then fills fields with set, fires a menu item with run and waits
 * for the background statement to finish. Results are checked through the last statement text in
 * mysql.sql, snackbar and toast text, dialog messages, and values read back with
 * TestSupport.value.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * UpdateActivity: insert, update and delete of one row of t, opened the way QueryFragment opens it
 * from a result of "select * from t".
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
	/**
	 * One connection per test, opened in setUp and closed in tearDown; tests read its sql (last
	 * statement sent), autocommit and keyColumns fields.
	 */
	MySQL mysql;

	@Before
	public void setUp() throws Exception {
		// The database is recreated before connecting, so every test starts from the same rows of
		// t, which the assertions expect to number two (ids 1 and 2).
		TestSupport.createDatabase();
		mysql = TestSupport.connect();
		// A History backed by a file in the app's data directory is installed as the shared
		// instance, so historyKeepsTheStatement can read executed statements back through
		// History.getInstance().
		History history = new History(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/history.json");
		history.load();
		History.setInstance(history);
	}

	@After
	public void tearDown() {
		// Any error text from closing goes into a throwaway buffer.
		mysql.mysql_close(new StringBuffer());
	}

	UpdateActivity open(String type, Integer row) {
		// Shorthand for the usual table t.
		return open(type, "t", row);
	}

	/** Opens the screen for row (null: no row) of "select * from table", as QueryFragment does. */
	UpdateActivity open(String type, String table, Integer row) {
		QueryFragment.ResultSets results = new QueryFragment.ResultSets();
		StringBuffer buffer = new StringBuffer();
		// mysql_query writes error text into buffer, so an empty buffer is the check that the
		// select succeeded before its result is used.
		mysql.mysql_query(TestSupport.DB, "select * from " + table, buffer, results);
		assertEquals("", buffer.toString());
		QueryFragment.ResultSet result = results.rows.get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("database", TestSupport.DB);
		intent.putExtra("table", table);
		BigBundle.putStringArrayListExtra("columns", result.columns);
		BigBundle.putStringArrayListExtra("types", result.types);
		// A null row leaves the fields blank; passing a row index with "Insert" clones that row,
		// as cloneSendsBinaryFromHex and refusedStatementShowsTheError do.
		BigBundle.putStringArrayListExtra("rows", row == null ? null : result.rows.get(row));
		// keyColumns is read after the select has run and copied into a new list for the extra.
		BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<>(mysql.keyColumns));
		return TestSupport.start(UpdateActivity.class, intent);
	}

	static View field(Activity a, int panel, int column) {
		// Fields are the children of the panel in column order; R.id.recyclerView holds the new
		// values and R.id.recyclerView2 the where values.
		return ((LinearLayout) a.findViewById(panel)).getChildAt(column);
	}

	/** Sets a field of the main panel: its text and which of string, null2, function is checked. */
	static void set(Activity a, int column, String text, int bind) {
		// bind is the id of one of the field's radio buttons, which decides how the text is sent.
		View v = field(a, R.id.recyclerView, column);
		((EditText) v.findViewById(R.id.value)).setText(text);
		((RadioButton) v.findViewById(bind)).setChecked(true);
	}

	/** Runs the menu item and waits until its task has finished. */
	static void run(Activity a, int item) {
		// Old snackbars are cleared first, so shows() can only find text produced by this run.
		TestSupport.clearSnackbars(a);
		a.onOptionsItemSelected(new RoboMenuItem(item));
		// Blocks until DMLActivityTest.locked reports the activity unlocked, which is when the
		// statement's task has ended.
		TestSupport.waitFor(() -> !DMLActivityTest.locked(a));
	}

	/** Whether a view in the window shows the text (a snackbar). */
	static boolean shows(View view, String text) {
		// Depth-first search of the view tree using contains, so "Rollback" also matches a longer
		// message.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails the test when no dialog has been shown.
		assertNotNull(d);
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void insertsStringNullAndFunctionValues() throws Exception {
		// Fields 0, 1 and 2 are id, name and data; the concat is sent as a function and evaluated
		// by the server, and data is sent as NULL whatever its text.
		UpdateActivity a = open("Insert", null);
		set(a, 0, "3", R.id.string);
		set(a, 1, "concat('th', 'ree')", R.id.function);
		set(a, 2, "x", R.id.null2);
		run(a, R.id.update_done);
		assertTrue(shows(a.getWindow().getDecorView(), "1 rows affected"));
		assertEquals("three", TestSupport.value("select name from " + TestSupport.DB + ".t where id = 3 and data is null"));
	}

	@Test
	public void updatesChangedColumnsOnly() throws Exception {
		UpdateActivity a = open("Update", 0);
		run(a, R.id.update_done);
		// Running with nothing edited gives only a toast.
		assertEquals("New and old values are seem to be the same", ShadowToast.getTextOfLatestToast());

		set(a, 1, "uno", R.id.string);
		run(a, R.id.update_done);
		// Only the edited name is in the set clause, and the where uses the key column id with the
		// row's original value, so data keeps hex 4142.
		assertTrue(mysql.sql, mysql.sql.startsWith("update t set `name` = 'uno' where `id` = '1'"));
		assertEquals("uno", TestSupport.value("select name from " + TestSupport.DB + ".t where id = 1"));
		assertEquals("4142", TestSupport.value("select hex(data) from " + TestSupport.DB + ".t where id = 1"));
	}

	@Test
	public void whereSwitchUsesItsOwnValues() throws Exception {
		UpdateActivity a = open("Update", 0);
		((Switch) a.findViewById(R.id.where)).setChecked(true);
		// Turning on the where switch shows the second panel, whose values replace the row's own
		// in the where clause: row 2 changes and row 1 keeps "one".
		assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerView2).getVisibility());
		((EditText) field(a, R.id.recyclerView2, 0).findViewById(R.id.value)).setText("2");
		set(a, 1, "dos", R.id.string);
		run(a, R.id.update_done);
		assertEquals("dos", TestSupport.value("select name from " + TestSupport.DB + ".t where id = 2"));
		assertEquals("one", TestSupport.value("select name from " + TestSupport.DB + ".t where id = 1"));
	}

	@Test
	public void deletesByKeyColumns() throws Exception {
		UpdateActivity a = open("Delete", 1);
		// A delete hides non-key fields such as name.
		assertEquals(View.GONE, field(a, R.id.recyclerView, 1).getVisibility());
		run(a, R.id.update_done);
		// The where clause holds only the key column, leaving one of the two rows.
		assertTrue(mysql.sql, mysql.sql.startsWith("delete from t where `id` = '2'"));
		assertEquals("1", TestSupport.value("select count(*) from " + TestSupport.DB + ".t"));
	}

	@Test
	public void autocommitSwitchCommitAndRollback() throws Exception {
		UpdateActivity a = open("Insert", null);
		SwitchCompat sw = (SwitchCompat) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.app_bar_switch).getActionView();
		// The toolbar switch starts on, matching autocommit mode.
		assertTrue(sw.isChecked());
		sw.setChecked(false);
		// The change applies asynchronously, so the test waits for the toast before reading the
		// connection flag.
		TestSupport.waitFor(() -> "Autocommit mode is off".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mysql.autocommit);

		set(a, 0, "3", R.id.string);
		run(a, R.id.update_done);
		run(a, R.id.update_rollback);
		assertTrue(shows(a.getWindow().getDecorView(), "Rollback"));
		assertEquals("0", TestSupport.value("select count(*) from " + TestSupport.DB + ".t where id = 3"));

		// The fields still hold id 3, so the same insert runs again, this time followed by a
		// commit.
		run(a, R.id.update_done);
		run(a, R.id.update_commit);
		assertTrue(shows(a.getWindow().getDecorView(), "Commit"));
		assertEquals("1", TestSupport.value("select count(*) from " + TestSupport.DB + ".t where id = 3"));

		sw.setChecked(true);
		TestSupport.waitFor(() -> "Autocommit mode is on".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(mysql.autocommit);
	}

	@Test
	public void profileShowsTimingsAndPlan() {
		UpdateActivity a = open("Delete", 1);
		a.findViewById(R.id.profile).performClick();
		// Before any statement has run there is no profile to show.
		assertEquals("Profile was empty", ShadowToast.getTextOfLatestToast());
		run(a, R.id.update_done);
		a.findViewById(R.id.profile).performClick();
		Intent intent = TestSupport.nextStarted(a);
		assertEquals(RowActivity.class.getName(), intent.getComponent().getClassName());
		RowActivity row = Robolectric.buildActivity(RowActivity.class, intent).setup().get();
		assertEquals("Profile", row.getSupportActionBar().getTitle());
		assertEquals(7, row.adapter.getItemCount());
		// UpdateActivity.log is static, so its plan outlives the activity; after a refused
		// statement it is expected to be null.
		assertTrue(UpdateActivity.log.plan, UpdateActivity.log.plan.contains("query_block"));
	}

	@Test
	public void historyKeepsTheStatement() {
		UpdateActivity a = open("Delete", 1);
		run(a, R.id.update_done);
		a.findViewById(R.id.history).performClick();
		Intent intent = TestSupport.nextStarted(a);
		assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
		// History opens with the standalone extra set.
		assertTrue(intent.getBooleanExtra("standalone", false));
		assertTrue(History.getInstance().getArray().toString().contains("delete from t where `id` = '2'"));
	}

	@Test
	public void infoMoreAndClear() {
		UpdateActivity a = open("Update", 0);
		a.findViewById(R.id.info).performClick();
		assertTrue(dialogText().startsWith("*column means primary key"));
		// A leading * on the column label marks the primary key.
		assertEquals("*id int(11)", ((TextView) field(a, R.id.recyclerView, 0).findViewById(R.id.column)).getText().toString());

		set(a, 2, "x", R.id.null2);
		a.findViewById(R.id.more).performClick();
		// Choosing the first entry of the more popup leaves the data field, set to null just
		// before, empty and editable.
		TestSupport.popupList().performItemClick(null, 0, 0);
		EditText data = field(a, R.id.recyclerView, 2).findViewById(R.id.value);
		assertEquals("", data.getText().toString());
		assertTrue(data.isEnabled());
	}

	@Test
	public void bookmarkFillsTheField() {
		UpdateActivity a = open("Insert", null);
		// The bookmarks button of field 1 starts BookmarkActivity for a result with the current
		// database; the returned "query" extra replaces that field's text.
		field(a, R.id.recyclerView, 1).findViewById(R.id.bookmarks).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BookmarkActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(TestSupport.DB, started.intent.getStringExtra("database"));
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("query", "now()"));
		assertEquals("now()", ((EditText) field(a, R.id.recyclerView, 1).findViewById(R.id.value)).getText().toString());
	}

	@Test
	public void refusedStatementShowsTheError() throws Exception {
		// Cloning row 0 keeps id 1, so the server rejects the insert with a duplicate key error,
		// shown in a dialog.
		UpdateActivity a = open("Insert", 0);
		run(a, R.id.update_done);
		assertTrue(dialogText(), dialogText().contains("Duplicate entry '1'"));
		assertNull(UpdateActivity.log.plan);
	}

	@Test
	public void cloneSendsBinaryFromHex() throws Exception {
		UpdateActivity a = open("Insert", 0);
		// A binary column is shown as a 0x hex literal and sent as one, so the stored bytes equal
		// the source row's.
		assertEquals("0x4142", ((EditText) field(a, R.id.recyclerView, 2).findViewById(R.id.value)).getText().toString());
		set(a, 0, "5", R.id.string);
		run(a, R.id.update_done);
		assertEquals("4142", TestSupport.value("select hex(data) from " + TestSupport.DB + ".t where id = 5"));
	}

	@Test
	public void withoutKeyEveryColumnIsMatchedAndNullIsNull() throws Exception {
		// Table k has no key, so the where clause must match every column of the original row; a
		// NULL value is written as "is null" because "= null" never matches in SQL.
		TestSupport.exec("create table " + TestSupport.DB + ".k (a int, b varchar(5))",
			"insert into " + TestSupport.DB + ".k values (1, null), (2, 'x')");
		UpdateActivity a = open("Update", "k", 0);
		set(a, 0, "5", R.id.string);
		set(a, 1, "y", R.id.string);
		run(a, R.id.update_done);
		assertTrue(mysql.sql, mysql.sql.startsWith("update k set `a` = '5', `b` = 'y' where `a` = '1' and `b` is null"));

		a = open("Delete", "k", 1);
		run(a, R.id.update_done);
		assertTrue(mysql.sql, mysql.sql.startsWith("delete from k where `a` = '2' and `b` = 'x'"));
		// Only the updated row remains: a = 5 and b = 'y' give "5y".
		assertEquals("5y", TestSupport.value("select group_concat(a, b) from " + TestSupport.DB + ".k"));
	}
}
