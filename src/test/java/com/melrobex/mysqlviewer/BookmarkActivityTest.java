/*
 * Drives BookmarkActivity under Robolectric against bookmark.json in the app's data directory,
 * which setUp rewrites with three entries and loads into the shared Bookmark before each test.
 * Tests act through the UI: rows are laid out by hand, popup items are picked, dialog buttons
 * pressed, and the main looper is idled after each step so posted work runs. Results are checked
 * on screen through the adapter's rows and on disk by reading the file after pause. One test
 * connects to a real server through TestSupport and MainActivity.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bookmark screen as QueryFragment opens it (database and url extras) and as MainFragment
 * opens it after connecting (standalone), with bookmark.json checked after the screen pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {
	/**
	 * A date far in the past, so a test can see that an edit stamps a new date.
	 */
	static final String OLD = "2000/01/01 00:00:00";

	// ---- helpers shared with HistoryActivityTest ----

	static File file(String name) {
		// The path setUp hands to Bookmark, so the screen and the test read and write one file;
		// "url" gives url.json in the same directory.
		return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, name + ".json");
	}

	static JSONArray read(String name) throws Exception {
		// Each file holds one object whose key equals the file name, e.g. {"bookmark":[...]}; a
		// missing key makes getJSONArray throw.
		return new JSONObject(new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8)).getJSONArray(name);
	}

	static void write(String name, JSONArray array) throws Exception {
		Files.write(file(name).toPath(), new JSONObject().put(name, array).toString().getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject entry(String alias, String query, String database) throws Exception {
		// Only alias, query and database vary; every entry gets the OLD date and url "test".
		return new JSONObject().put("alias", alias).put("query", query).put("database", database).put("date", OLD).put("url", "test");
	}

	static void idle() {
		// Runs every task waiting on the main looper, so work posted by a click finishes before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list row at position i, laid out. */
	static View row(Activity activity, int i) {
		idle();
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		// Under Robolectric the list has no size, so it is measured and laid out at 480 by 4000
		// px, tall enough for all three rows to get view holders; an unlaid row has no holder and
		// itemView would throw NullPointerException.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.findViewHolderForAdapterPosition(i).itemView;
	}

	/** Taps the row's menu icon and picks the item of the popup that opens. */
	static void popup(View row, int itemId) {
		row.findViewById(R.id.imageView).performClick();
		idle();
		TestSupport.pickPopupItem(itemId);
		idle();
	}

	static AlertDialog dialog() {
		// The shadow keeps the last dialog shown even after it closes, which lets tests wait for
		// isShowing to turn false.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	// ---- tests ----

	@Before
	public void setUp() throws Exception {
		// Static and shared by every test, so it is reset; 1 makes a row tap run the primary
		// action, which the standalone test relies on.
		Common.touchListener = 1;
		// Written as beta, Alpha, gamma with queries select 2, 3, 1 and databases db_a, db_c,
		// db_b, so sorting by name, query and database gives three different orders.
		write("bookmark", new JSONArray().put(entry("beta", "select 2", "db_a")).put(entry("Alpha", "select 3", "db_c"))
			.put(entry("gamma", "select 1", "db_b")));
		Bookmark bookmark = new Bookmark(file("bookmark").getPath());
		bookmark.load();
		// The screen then uses this freshly loaded Bookmark, not one left by an earlier test.
		Bookmark.setInstance(bookmark);
	}

	/** As QueryFragment.bookmarks starts it. */
	ActivityController<BookmarkActivity> open() {
		// MainActivity is started first, as in the app; without it Common.clearTask would send the
		// screen back to MainActivity.
		TestSupport.startMain();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkActivity.class)
			.putExtra("database", TestSupport.DB).putExtra("url", "test");
		ActivityController<BookmarkActivity> controller = Robolectric.buildActivity(BookmarkActivity.class, intent).setup();
		idle();
		return controller;
	}

	static List<String> shown(BookmarkActivity a) {
		// Aliases in the adapter's current order, so filters, sorts and drags show up here.
		List<String> names = new ArrayList<>();
		for (BookmarkActivity.Item item : a.adapter.rows)
			names.add(item.alias);
		return names;
	}

	static TextView text(Dialog d, int id) {
		return d.findViewById(id);
	}

	@Test
	public void addRefusesAnEmptyField() throws Exception {
		ActivityController<BookmarkActivity> c = open();
		c.get().findViewById(R.id.fab).performClick();
		assertEquals(TestSupport.DB, text(dialog(), R.id.database).getText().toString());
		text(dialog(), R.id.alias).setText("new");
		// With the query blank OK only shows the toast and adds nothing; after the second try the
		// file holds 3 + 1 = 4 entries, the new one last at index 3.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Query was empty", ShadowToast.getTextOfLatestToast());
		c.get().findViewById(R.id.fab).performClick();
		text(dialog(), R.id.alias).setText("new");
		text(dialog(), R.id.query).setText("select 4");
		click(AlertDialog.BUTTON_POSITIVE);
		c.pause();
		JSONArray saved = read("bookmark");
		assertEquals(4, saved.length());
		JSONObject added = saved.getJSONObject(3);
		// date is left out: it is stamped when saving and no longer equals OLD.
		for (String key : new String[] {"alias", "query", "database", "url"})
			assertEquals(entry("new", "select 4", TestSupport.DB).getString(key), added.getString(key));
	}

	@Test
	public void editRenewsDate() throws Exception {
		ActivityController<BookmarkActivity> c = open();
		// Row 0 is beta; the edit is saved back at index 0 with a new date.
		popup(row(c.get(), 0), R.id.bookmark_edit);
		assertEquals("select 2", text(dialog(), R.id.query).getText().toString());
		text(dialog(), R.id.alias).setText("beta2");
		click(AlertDialog.BUTTON_POSITIVE);
		c.pause();
		JSONObject saved = read("bookmark").getJSONObject(0);
		assertEquals("beta2", saved.getString("alias"));
		assertNotEquals(OLD, saved.getString("date"));
	}

	@Test
	public void dragPastTwoRowsThenEditChangesTheShownEntry() throws Exception {
		ActivityController<BookmarkActivity> c = open();
		BookmarkActivity a = c.get();
		row(a, 0);
		// Drags row 0 down two places: beta moves from 0 to 2, so row 0 is now Alpha, and editing
		// it must change Alpha, not the entry first loaded at index 0; the file follows the shown
		// order.
		TestSupport.drag(a.findViewById(R.id.recyclerView), a.adapter.touchHelper, 2);
		assertEquals(Arrays.asList("Alpha", "gamma", "beta"), shown(a));
		popup(row(a, 0), R.id.bookmark_edit);
		text(dialog(), R.id.alias).setText("Alpha2");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Alpha2", "gamma", "beta"), shown(a));
		c.pause();
		assertEquals("Alpha2", read("bookmark").getJSONObject(0).getString("alias"));
	}

	@Test
	public void beautifyInEditDialog() {
		ActivityController<BookmarkActivity> c = open();
		popup(row(c.get(), 1), R.id.bookmark_edit);
		AlertDialog d = dialog();
		text(d, R.id.query).setText("select a, b from t where a = 1");
		// The neutral button reformats the query off the main thread; waitFor polls until a line
		// break appears, and the dialog must stay open.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.waitFor(() -> text(d, R.id.query).getText().toString().contains("\n"));
		assertTrue(d.isShowing());
		assertTrue(text(d, R.id.query).getText().toString().startsWith("select\n    a,"));
	}

	@Test
	public void cloneAppendsCopy() throws Exception {
		ActivityController<BookmarkActivity> c = open();
		popup(row(c.get(), 2), R.id.bookmark_clone);
		// The copy is appended at index 3 with " Clone" added to the alias; query and database are
		// kept.
		click(AlertDialog.BUTTON_POSITIVE);
		c.pause();
		JSONObject clone = read("bookmark").getJSONObject(3);
		assertEquals("gamma Clone", clone.getString("alias"));
		assertEquals("select 1", clone.getString("query"));
		assertEquals("db_b", clone.getString("database"));
	}

	@Test
	public void deleteRemovesOne() throws Exception {
		ActivityController<BookmarkActivity> c = open();
		// Row 1 is Alpha; afterwards gamma moves up to index 1 in the file.
		popup(row(c.get(), 1), R.id.bookmark_delete);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("beta", "gamma"), shown(c.get()));
		c.pause();
		assertEquals(2, read("bookmark").length());
		assertEquals("gamma", read("bookmark").getJSONObject(1).getString("alias"));
	}

	@Test
	public void selectReturnsDatabaseAndQuery() {
		BookmarkActivity a = open().get();
		// Select on row 2 (gamma) hands its database and query back to the caller and finishes.
		popup(row(a, 2), R.id.bookmark_select);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("db_b", shadowOf(a).getResultIntent().getStringExtra("database"));
		assertEquals("select 1", shadowOf(a).getResultIntent().getStringExtra("query"));
	}

	@Test
	public void standaloneAfterConnectOpensQuery() throws Exception {
		TestSupport.createDatabase();
		Files.write(file("url").toPath(), new JSONObject().put("url", new JSONArray().put(new JSONObject().put("host", TestSupport.host())
			.put("port", TestSupport.port()).put("database", TestSupport.DB).put("user", TestSupport.USER).put("password", TestSupport.PASSWORD)
			.put("ssh", 0).put("ssh_host", "").put("ssh_port", 22).put("ssh_user", "").put("ssh_password", "").put("alias", "conn")))
			.toString().getBytes(StandardCharsets.UTF_8));
		// With ACTIVITY set to 1, connecting from MainActivity starts BookmarkActivity with
		// standalone true, as the assertions below require.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("ACTIVITY", 1).commit();
		MainActivity main = TestSupport.startMain().get();
		row(main, 0).performClick();
		Intent[] started = new Intent[1];
		// Connecting runs off the main thread, so started activities are polled until the
		// BookmarkActivity intent appears; any other started screen is skipped.
		TestSupport.waitFor(() -> {
			Intent next = TestSupport.nextStarted(main);
			if (next != null && next.getComponent().getClassName().equals(BookmarkActivity.class.getName()))
				started[0] = next;
			return started[0] != null;
		});
		assertTrue(started[0].getBooleanExtra("standalone", false));
		BookmarkActivity a = Robolectric.buildActivity(BookmarkActivity.class, started[0]).setup().get();
		// In standalone mode a row tap starts QueryActivity with the entry's database and query
		// and leaves this screen open, instead of returning a result.
		row(a, 0).performClick();
		Intent query = TestSupport.nextStarted(a);
		assertEquals(QueryActivity.class.getName(), query.getComponent().getClassName());
		assertEquals("db_a", query.getStringExtra("database"));
		assertEquals("select 2", query.getStringExtra("query"));
		assertFalse(a.isFinishing());
		// Closes the real connection so later tests do not find it open.
		MySQL.getInstance().mysql_close(new StringBuffer());
	}

	@Test
	public void sortsByNameQueryDatabase() throws Exception {
		ActivityController<BookmarkActivity> c = open();
		// Indexed by the choice in the sort dialog: 0 by name, 1 by query (select 1, 2, 3), 2 by
		// database (db_a, db_b, db_c); the loop runs 2 down to 0, so the last sort is by name and
		// the saved file starts with Alpha.
		String[][] orders = {{"Alpha", "beta", "gamma"}, {"gamma", "beta", "Alpha"}, {"beta", "gamma", "Alpha"}};
		for (int which = 2; which >= 0; which--) {
			shadowOf(c.get()).clickMenuItem(R.id.bookmark_sort);
			dialog().getListView().performItemClick(null, which, which);
			idle();
			assertEquals(Arrays.asList(orders[which]), shown(c.get()));
		}
		c.pause();
		assertEquals("Alpha", read("bookmark").getJSONObject(0).getString("alias"));
	}

	@Test
	public void expandAndCollapse() {
		BookmarkActivity a = open().get();
		View query = row(a, 0).findViewById(R.id.query);
		// The row's expand icon shows only that row's query; the menu items expand or collapse all
		// rows, and the database line reads database@url.
		row(a, 0).findViewById(R.id.expand).performClick();
		assertEquals(View.VISIBLE, query.getVisibility());
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.query).getVisibility());
		shadowOf(a).clickMenuItem(R.id.bookmark_expand);
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.database).getVisibility());
		assertEquals("db_c@test", ((TextView) row(a, 1).findViewById(R.id.database)).getText().toString());
		shadowOf(a).clickMenuItem(R.id.bookmark_collapse);
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.query).getVisibility());
		assertEquals(View.GONE, row(a, 2).findViewById(R.id.query).getVisibility());
	}

	@Test
	public void searchFilters() {
		BookmarkActivity a = open().get();
		// The filter matches query text regardless of case and the database@url text: "SELECT 1"
		// leaves gamma, "db_c@" leaves Alpha, an empty query shows all three.
		a.searchView.setQuery("SELECT 1", false);
		assertEquals(Arrays.asList("gamma"), shown(a));
		a.searchView.setQuery("db_c@", false);
		assertEquals(Arrays.asList("Alpha"), shown(a));
		a.searchView.setQuery("", false);
		assertEquals(3, a.adapter.getItemCount());
	}

	@Test
	public void exportAndImportBack() throws Exception {
		ActivityController<BookmarkActivity> c = open();
		BookmarkActivity a = c.get();
		File doc = File.createTempFile("bookmark", ".json");
		shadowOf(a).clickMenuItem(R.id.bookmark_export);
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
		// The picker result is delivered between pause and resume, as when the system document
		// picker returns.
		c.pause();
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		c.resume();
		// Waits until the document is written and the last dialog has closed; the exported array
		// must equal bookmark.json's.
		TestSupport.waitFor(() -> doc.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(read("bookmark").toString(), new JSONObject(new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8)).getJSONArray("bookmark").toString());

		popup(row(a, 0), R.id.bookmark_delete);
		click(AlertDialog.BUTTON_POSITIVE);
		shadowOf(a).clickMenuItem(R.id.bookmark_import);
		picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		c.pause();
		// Before the import result arrives the file holds the two entries left after deleting
		// beta.
		assertEquals(2, read("bookmark").length());
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		c.resume();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// After import the list holds the three exported entries again, not 2 + 3 = 5.
		assertEquals(Arrays.asList("beta", "Alpha", "gamma"), shown(a));
		c.pause();
		assertEquals(3, read("bookmark").length());
	}

	@Test
	public void savedOnLeavingAndReloadedWhenChangedElsewhere() throws Exception {
		ActivityController<BookmarkActivity> c = open();
		popup(row(c.get(), 0), R.id.bookmark_delete);
		click(AlertDialog.BUTTON_POSITIVE);
		c.pause().stop();
		assertEquals(2, read("bookmark").length());
		// another screen (QueryFragment.bookmarkAddReal, then its onPause) adds one first
		Bookmark.getInstance().put(entry("delta", "select 5", "db_d"), true);
		Bookmark.getInstance().save();
		// On returning, the screen reloads the list that another screen changed and saved, so
		// delta shows first.
		c.restart().start().resume();
		idle();
		assertEquals(Arrays.asList("delta", "Alpha", "gamma"), shown(c.get()));
	}

	@Test
	public void importRefusesAFileWithoutBookmarksOrWithAnEntryWithoutDatabase() throws Exception {
		ActivityController<BookmarkActivity> c = open();
		File doc = File.createTempFile("url", ".json");
		JSONObject noDatabase = entry("y", "select 8", "db_y");
		noDatabase.remove("database");
		// One file lacks the "bookmark" key and one has an entry without "database"; each import
		// is refused whole with the JSON error as toast, so even the valid entry x is not added.
		String[] files = {"{\"url\":[]}", new JSONObject().put("bookmark", new JSONArray().put(entry("x", "select 7", "db_x")).put(noDatabase)).toString()};
		String[] errors = {"No value for bookmark", "No value for database"};
		for (int i = 0; i < 2; i++) {
			Files.write(doc.toPath(), files[i].getBytes(StandardCharsets.UTF_8));
			shadowOf(c.get()).clickMenuItem(R.id.bookmark_import);
			shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(doc)));
			TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals(errors[i], ShadowToast.getTextOfLatestToast());
			assertEquals(Arrays.asList("beta", "Alpha", "gamma"), shown(c.get()));
		}
		// The list still works after the refused imports: the delete of gamma is saved.
		popup(row(c.get(), 2), R.id.bookmark_delete);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("beta", "Alpha"), shown(c.get()));
		c.pause();
		assertEquals(2, read("bookmark").length());
		assertEquals("Alpha", read("bookmark").getJSONObject(1).getString("alias"));
	}

	@Test
	public void loadsEntriesWithoutAliasOrUrlAndSurvivesABrokenFile() throws Exception {
		// org.json drops a key put with null, so the entry has no alias or url; it loads and shows
		// "Alias" and "db_z@?".
		write("bookmark", new JSONArray().put(entry("x", "select 9", "db_z").put("alias", null).put("url", null)));
		Bookmark.getInstance().load();
		BookmarkActivity a = open().get();
		assertEquals(Arrays.asList("Alias"), shown(a));
		shadowOf(a).clickMenuItem(R.id.bookmark_expand);
		assertEquals("db_z@?", ((TextView) row(a, 0).findViewById(R.id.database)).getText().toString());

		// A truncated file: load leaves an empty list instead of throwing, and the screen opens
		// with no rows.
		Files.write(file("bookmark").toPath(), "{\"bookmark\":[".getBytes(StandardCharsets.UTF_8));
		Bookmark.getInstance().load();
		assertEquals(0, Bookmark.getInstance().size());
		assertEquals(0, open().get().adapter.getItemCount());
	}
}
