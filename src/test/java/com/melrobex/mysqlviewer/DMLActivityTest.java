/*
 * Starts DMLActivity directly with a database and a query on the shared connection and checks how
 * it handles transactions. Opening the screen turns autocommit off. Done runs the statement in a
 * transaction that Commit or Rollback ends. Back rolls back and turns autocommit on again, unless
 * autocommit was already off on entry. Two counts of the rows with id 3 tell the app's own
 * uncommitted view apart from what another connection sees. Further tests cover rotation during a
 * transaction, the profile screen, the formatter, bookmarking, and queries returned from the
 * bookmark and history screens.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.ResultSet;

/**
 * DMLActivity, started by its explicit Intent (database, query) on the shared connection.
 */
@RunWith(RobolectricTestRunner.class)
public class DMLActivityTest {
	/**
	 * Counting the rows with id = 3 tracks the effect of this statement.
	 */
	static final String INSERT = "insert into t values (3, 'three', null)";
	/**
	 * The connection from TestSupport.connect, which the screen shares; its autocommit field
	 * reflects what the screen set.
	 */
	MySQL mysql;

	@Before
	public void setUp() throws Exception {
		TestSupport.createDatabase();
		mysql = TestSupport.connect();
	}

	@After
	public void tearDown() {
		// an open transaction would hold t against the next test's drop database
		mysql.mysql_close(new StringBuffer());
	}

	DMLActivity open(String query) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DMLActivity.class)
			.putExtra("database", TestSupport.DB).putExtra("query", query);
		DMLActivity a = TestSupport.start(DMLActivity.class, intent);
		// The screen counts as ready once it has turned autocommit off and no longer holds the
		// orientation locked.
		TestSupport.waitFor(() -> !mysql.autocommit && !locked(a));
		return a;
	}

	static boolean locked(Activity a) {
		return a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED;
	}

	static void run(DMLActivity a, int item) {
		// Delegates to UpdateActivityTest.run, so both screens are driven the same way.
		UpdateActivityTest.run(a, item);
	}

	/** Rows of t with id 3 as the app's own connection sees them (its transaction included). */
	int ownCount() throws Exception {
		// Reads through the app's own connection, so rows from its open transaction are counted.
		try (ResultSet r = mysql.connection.createStatement().executeQuery("select count(*) from t where id = 3")) {
			r.next();
			return r.getInt(1);
		}
	}

	String committedCount() throws Exception {
		// Goes through TestSupport.value rather than the app's connection. The assertions of 0
		// before a commit and 1 after it expect this count to see only committed rows.
		return TestSupport.value("select count(*) from " + TestSupport.DB + ".t where id = 3");
	}

	@Test
	public void runsStatementWithAutocommitOff() throws Exception {
		DMLActivity a = open("select * from t");
		// The toast shown on opening announces that autocommit was turned off.
		assertEquals("Autocommit mode is off", ShadowToast.getTextOfLatestToast());
		assertEquals("DML@" + TestSupport.DB, a.getSupportActionBar().getTitle());
		run(a, R.id.update_done);
		// A select is refused, because the screen runs only data-changing statements.
		assertEquals("Only DML is supported", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.query)).setText(INSERT);
		run(a, R.id.update_done);
		assertTrue(UpdateActivityTest.shows(a.getWindow().getDecorView(), "1 rows affected"));
		assertEquals(1, ownCount());
		// The app sees 1 row while the outside count sees 0, so the insert is still uncommitted.
		assertEquals("0", committedCount());
		// The statement is recorded in History even though it is not committed.
		assertTrue(History.getInstance().getArray().toString().contains(INSERT));
	}

	@Test
	public void rollbackDropsTheChange() throws Exception {
		DMLActivity a = open(INSERT);
		run(a, R.id.update_done);
		assertEquals(1, ownCount());
		// Rollback from the menu ends the transaction but keeps the screen open.
		run(a, R.id.update_rollback);
		assertTrue(UpdateActivityTest.shows(a.getWindow().getDecorView(), "Rollback"));
		assertEquals(0, ownCount());
	}

	@Test
	public void commitKeepsTheChange() throws Exception {
		DMLActivity a = open(INSERT);
		run(a, R.id.update_done);
		run(a, R.id.update_commit);
		assertTrue(UpdateActivityTest.shows(a.getWindow().getDecorView(), "Commit"));
		assertEquals("1", committedCount());
	}

	@Test
	public void backRollsBackAndRestoresAutocommit() throws Exception {
		DMLActivity a = open(INSERT);
		run(a, R.id.update_done);
		// Back does its rollback in a task, so finishing is polled rather than checked at once.
		a.onBackPressed();
		TestSupport.waitFor(a::isFinishing);
		// Both the app's field and the JDBC connection report autocommit on again.
		assertTrue(mysql.autocommit);
		assertTrue(mysql.connection.getAutoCommit());
		assertEquals(0, ownCount());

		mysql.mysql_autocommit(false, new StringBuffer()); // already off on entry: Back just leaves
		DMLActivity b = open(INSERT);
		// With autocommit already off on entry, Back and Up finish at once and leave autocommit
		// off.
		b.onBackPressed();
		assertTrue(b.isFinishing());
		DMLActivity c = open(INSERT);
		c.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(c.isFinishing());
		assertFalse(mysql.autocommit);
	}

	@Test
	public void rotationKeepsTheTransactionUntilBack() throws Exception {
		TestSupport.startMain();
		ActivityController<DMLActivity> controller = Robolectric.buildActivity(DMLActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), DMLActivity.class).putExtra("database", TestSupport.DB).putExtra("query", INSERT)).setup();
		TestSupport.waitFor(() -> !mysql.autocommit && !locked(controller.get()));
		run(controller.get(), R.id.update_done);
		// Recreation builds a new DMLActivity on the same connection, so the transaction begun
		// before it is still open.
		DMLActivity a = controller.recreate().get();
		run(a, R.id.update_commit); // runs after any task that the old screen left
		assertEquals("1", committedCount());
		a.onBackPressed();
		TestSupport.waitFor(a::isFinishing);
		assertTrue(mysql.autocommit);
	}

	@Test
	public void profileShowsTimingsAndPlan() {
		DMLActivity a = open("update t set name = 'uno' where id = 1");
		a.findViewById(R.id.profile).performClick();
		// No statement has run yet, so there is nothing to profile and the button only shows a
		// toast.
		assertEquals("Query was empty", ShadowToast.getTextOfLatestToast());
		run(a, R.id.update_done);
		a.findViewById(R.id.profile).performClick();
		Intent intent = TestSupport.nextStarted(a);
		RowActivity row = Robolectric.buildActivity(RowActivity.class, intent).setup().get();
		assertEquals("Profile", row.getSupportActionBar().getTitle());
		// The profile screen is expected to list seven items.
		assertEquals(7, row.adapter.getItemCount());
		assertTrue(mysql.plan, mysql.plan.contains("query_block"));
	}

	@Test
	public void beautifyFormatsTheQuery() {
		DMLActivity a = open("update t set name='uno' where id=1");
		a.findViewById(R.id.beautify).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		// A one-line update is split into its keywords, with each clause indented four spaces and
		// a space on each side of the operators.
		assertEquals("update\n    t\nset\n    name = 'uno'\nwhere\n    id = 1",
			((EditText) a.findViewById(R.id.query)).getText().toString());
	}

	@Test
	public void addsBookmark() {
		DMLActivity a = open(INSERT);
		a.findViewById(R.id.bookmarkAdd).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.text)).setText("three");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		// The new bookmark is expected first in the array, holding the typed alias and the
		// screen's query.
		String first = Bookmark.getInstance().getArray().optJSONObject(0).toString();
		assertTrue(first, first.contains("\"alias\":\"three\"") && first.contains("\"query\":\"" + INSERT + "\""));
	}

	@Test
	public void bookmarkAndHistoryResultsRunAtOnce() throws Exception {
		// Opens with an empty query, so every change to row 3 below comes from the returned
		// results.
		DMLActivity a = open("");
		a.findViewById(R.id.bookmarks).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BookmarkActivity.class.getName(), started.intent.getComponent().getClassName());
		// Returning a database and a query from BookmarkActivity runs the query at once, without
		// pressing Done.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
			new Intent().putExtra("database", TestSupport.DB).putExtra("query", INSERT));
		TestSupport.waitFor(() -> !locked(a));
		assertEquals(1, ownCount());

		a.findViewById(R.id.history).performClick();
		started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(HistoryActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
			new Intent().putExtra("database", TestSupport.DB).putExtra("query", "delete from t where id = 3"));
		TestSupport.waitFor(() -> !locked(a));
		assertEquals(0, ownCount());
		// The returned query also replaces the text in the query field.
		assertEquals("delete from t where id = 3", ((EditText) a.findViewById(R.id.query)).getText().toString());
	}
}
