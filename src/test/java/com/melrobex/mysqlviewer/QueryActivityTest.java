/*
 * Robolectric tests that drive the query screen through its buttons, menu items, popups and
 * document results, then check what it shows or starts: rows, status chips, toasts, dialogs, the
 * clipboard and Intents. setUp rebuilds the test database and resets the settings and the static
 * state that tests share. open starts the screen and settle waits for its progress dialog, so
 * assertions read a finished result; run, chooseFormat and answer repeat that wait for later
 * statements, format menus and picker results. rows and cells flatten the list into "a|b" strings
 * for comparison.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The query screen (QueryActivity + QueryFragment) against the test database, started from its
 * Intent (extras database and query) as DatabaseFragment, TableFragment and ColumnActivity start it.
 * Documents are content Uris with streams registered in Robolectric's ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryActivityTest {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.createDatabase();
		// Preferences are cleared so a ROW_COUNT or BINARY_HEX set by one test does not carry into
		// the next.
		context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
		// log.result is static and later steps wait for it to become non-null, so a value left by
		// an earlier test must not remain.
		QueryFragment.log.result = null;
		Common.autoComplete = true;
		// Bookmark and History are held statically, so their instances are dropped for each test
		// to start without those of an earlier one.
		Bookmark.setInstance(null);
		History.setInstance(null);
	}

	/** Opens the screen with the query, as its callers do, and waits for the automatic run. */
	static QueryActivity open(String query) {
		TestSupport.connect();
		// The extras mirror the callers; a null query (open(null)) starts the screen with nothing
		// to run.
		Intent intent = new Intent(context(), QueryActivity.class).putExtra("database", TestSupport.DB).putExtra("query", query);
		QueryActivity activity = TestSupport.start(QueryActivity.class, intent);
		// Waits for the automatic run's progress dialog to close, so the caller sees its rows.
		settle();
		return activity;
	}

	/** Waits until no progress dialog of a task is showing. */
	static void settle() {
		// The condition is false while any shown ProgressDialog is still showing, and true once
		// none is.
		TestSupport.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && d.isShowing())
					return false;
			return true;
		});
	}

	/** The texts of the shown rows, each row's cells joined by "|". */
	static List<String> rows(QueryActivity activity) {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		List<String> rows = new ArrayList<>();
		// Only the rows attached as children of the RecyclerView are read.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(cells((ViewGroup) list.getChildAt(i)));
		return rows;
	}

	static String cells(ViewGroup row) {
		StringBuilder s = new StringBuilder();
		for (int c = 0; c < row.getChildCount(); c++)
			s.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText());
		return s.toString();
	}

	/** Picks an item of the popup menu that is showing, the way a tap on it does. */
	static void popup(int id) {
		TestSupport.pickPopupItem(id);
		TestSupport.waitFor(() -> true);
	}

	@Test
	public void runsQueryPagedWithStatus() throws Exception {
		// With ids 1 to 5 and two rows a page there are three pages: {1, 2}, {3, 4} and {5}.
		TestSupport.exec("insert into " + TestSupport.DB + ".t values (3, 'three', null), (4, 'four', null), (5, 'five', null)");
		context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("ROW_COUNT", 2).commit();
		QueryActivity activity = open("select id, name from t order by id");
		Chip status1 = activity.findViewById(R.id.status1), status2 = activity.findViewById(R.id.status2);
		assertEquals("[1|one, 2|two]", rows(activity).toString());
		// status1 shows the row numbers on the page, status2 the page and page count; 5 rows at 2
		// a page round up to 3 pages.
		assertEquals("1~2", status1.getText().toString());
		assertEquals("1/3", status2.getText().toString());
		activity.findViewById(R.id.pageLast).performClick();
		TestSupport.waitFor(() -> true);
		// The last page holds only row 5, so its range is "5~5".
		assertEquals("[5|five]", rows(activity).toString());
		assertEquals("5~5 3/3", status1.getText() + " " + status2.getText());
		// Left from page 3 goes to page 2, rows 3 and 4.
		activity.findViewById(R.id.pageLeft).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals("[3|three, 4|four]", rows(activity).toString());
		// First then right lands on page 2 again, giving "3~4 2/3".
		activity.findViewById(R.id.pageFirst).performClick();
		activity.findViewById(R.id.pageRight).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals("3~4 2/3", status1.getText() + " " + status2.getText());
		// Tapping each chip toasts its text spelled out.
		status1.performClick();
		assertEquals("Rows 3~4", toast());
		status2.performClick();
		assertEquals("Page 2/3", toast());
	}

	static QueryFragment fragment(QueryActivity activity) {
		// Exposes the fragment for the history, bookmark, table and key-column checks.
		return activity.fragment;
	}

	/** Types the statement into the editor and runs it from the app bar. */
	static void run(QueryActivity activity, String sql) {
		// Cleared so the result read after this run is the run's own and not an earlier one's.
		QueryFragment.log.result = null;
		((TextView) activity.findViewById(R.id.query)).setText(sql);
		// The app bar's done item runs whatever text the editor holds.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.query_done));
		settle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String clip() {
		ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads the first item of the primary clip; if nothing was copied, getPrimaryClip returns
		// null and this throws.
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	static AlertDialog dialog() {
		// The cast assumes the latest shown dialog is an appcompat AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The screen a menu of format choices leads to: picks the format, returns the document Intent. */
	static ShadowActivity.IntentForResult chooseFormat(QueryActivity activity, int menu, int format) {
		activity.onOptionsItemSelected(new RoboMenuItem(menu));
		// Clicks the list position of the format; the export test's Uris show 0 as JSON, 1 as CSV
		// and 2 as HTML.
		dialog().getListView().performItemClick(null, format, 0);
		TestSupport.waitFor(() -> true);
		// The format pick starts the document picker for a result, whose request is returned for
		// answer to reply to.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	static void answer(QueryActivity activity, ShadowActivity.IntentForResult request, Intent data) {
		// Replies to the request with RESULT_OK and the data, as the picker would, then waits for
		// the task that reads or writes the document.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
		settle();
	}

	@Test
	public void runsResultSetsCountsErrorsWithHistoryAndProfile() throws Exception {
		QueryActivity activity = open("select id from t where id = 1");
		// The query from the Intent has already run when open returns.
		assertEquals("[1]", rows(activity).toString());

		// Two statements give two result sets: two tabs, and a log listing each set's row count,
		// {1, 1}.
		run(activity, "select 'a' x; select 'b' y, 'c' z");
		TabLayout tab = activity.findViewById(R.id.tab);
		assertEquals(View.VISIBLE, tab.getVisibility());
		assertEquals(2, tab.getTabCount());
		assertEquals("{1, 1} rows selected ", QueryFragment.log.result);
		// Selecting the second tab shows the second set, b and c.
		tab.getTabAt(1).select();
		TestSupport.waitFor(() -> true);
		assertEquals("[b|c]", rows(activity).toString());

		run(activity, "update t set name = 'uno' where id = 1");
		// A statement without a result set reports affected rows; the change is then read back
		// through TestSupport.value.
		assertEquals("1 rows affected", QueryFragment.log.result);
		assertEquals("uno", TestSupport.value("select name from " + TestSupport.DB + ".t where id = 1"));

		run(activity, "select * from nosuch");
		// The server's error is shown in a dialog, which is dismissed so it is not left open for
		// later steps.
		assertTrue(message(dialog()), message(dialog()).contains("doesn't exist"));
		dialog().dismiss();

		// sleep(0.3) makes the query take about 300 ms; the check below uses 250 ms to leave a
		// margin.
		run(activity, "select sleep(0.3) s, id from t where id = 2");
		JSONArray history = fragment(activity).history.getArray();
		// The newest history entry is at index 0.
		assertEquals("select sleep(0.3) s, id from t where id = 2", history.getJSONObject(0).getString("query"));
		// Profile opens RowActivity with the statistics of the last run handed through BigBundle's
		// "row_rows".
		activity.findViewById(R.id.profile).performClick();
		Intent profile = TestSupport.nextStarted(activity);
		assertEquals(RowActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("Profile", profile.getStringExtra("title"));
		ArrayList<String> values = BigBundle.getStringArrayListExtra("row_rows");
		assertEquals("1 rows selected", values.get(3));
		// The query time is read as "<number> ms" and must be at least 250.
		long queryMs = Long.parseLong(values.get(4).replace(" ms", ""));
		assertTrue(values.get(4), queryMs >= 250);
		assertTrue(values.get(5), values.get(5).matches("\\d+ ms"));
		assertTrue(values.get(6), values.get(6).contains("query_block"));
	}

	@Test
	public void autocommitSwitchCommitAndRollback() throws Exception {
		// With no query nothing runs; the autocommit switch only appears later, so the test waits
		// for it.
		QueryActivity activity = open(null);
		TestSupport.waitFor(() -> activity.switchView != null);
		assertTrue(activity.switchView.isChecked());
		// Turning autocommit off toasts and sets the connection's flag to false.
		activity.switchView.setChecked(false);
		settle();
		assertEquals("Autocommit mode is off", toast());
		assertEquals(false, activity.mysql.autocommit);
		// Counts id 10 through TestSupport.value to check what the database holds.
		String count = "select count(*) from " + TestSupport.DB + ".t where id = 10";

		run(activity, "insert into t values (10, 'ten', null)");
		// With autocommit off the insert is undone by rollback, leaving 0.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.query_rollback));
		settle();
		assertEquals("0", TestSupport.value(count));

		run(activity, "insert into t values (10, 'ten', null)");
		// The same insert kept by commit leaves 1.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.query_commit));
		settle();
		assertEquals("1", TestSupport.value(count));
		activity.switchView.setChecked(true);
		settle();
		assertEquals("Autocommit mode is on", toast());
	}

	@Test
	public void filtersBeautifiesAndHelpsTheEditor() throws Exception {
		QueryActivity activity = open("select id, name from t");
		MultiAutoCompleteTextView query = activity.findViewById(R.id.query);
		TestSupport.waitFor(() -> activity.searchView != null);
		// "TW" matches "two" whatever the case, so only row 2 stays; an empty filter brings back
		// both rows.
		activity.searchView.setQuery("TW", false);
		TestSupport.waitFor(() -> true);
		assertEquals("[2|two]", rows(activity).toString());
		activity.searchView.setQuery("", false);
		TestSupport.waitFor(() -> true);
		assertEquals(2, rows(activity).size());

		// syntax help: reserved words coloured, schema names offered
		assertTrue(query.getText().getSpans(0, 6, ForegroundColorSpan.class).length > 0);
		// Completion offers both reserved words and database-qualified table names such as DB.t.
		List<String> words = new ArrayList<>();
		for (int i = 0; i < query.getAdapter().getCount(); i++)
			words.add(query.getAdapter().getItem(i).toString());
		assertTrue(words.contains("SELECT"));
		assertTrue(words.contains(TestSupport.DB + ".t"));

		// Beautify asks first; its positive button rewrites the editor text with clauses on their
		// own lines and items indented by four spaces.
		activity.findViewById(R.id.beautify).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("select\n    id,\n    name\nfrom\n    t", query.getText().toString());

		activity.findViewById(R.id.info).performClick();
		assertTrue(message(dialog()).startsWith("For a query to be updatable"));
		dialog().dismiss();

		// Each item of the more menu is picked from a freshly opened popup: hide, show, then clear
		// the editor.
		activity.findViewById(R.id.more).performClick();
		popup(R.id.query_hide);
		assertEquals(View.GONE, query.getVisibility());
		activity.findViewById(R.id.more).performClick();
		popup(R.id.query_show);
		assertEquals(View.VISIBLE, query.getVisibility());
		activity.findViewById(R.id.more).performClick();
		popup(R.id.query_clear);
		assertEquals("", query.getText().toString());
	}

	@Test
	public void bookmarksAndHistoryFeedTheEditor() throws Exception {
		QueryActivity activity = open("select name from t where id = 2");
		Bookmark bookmark = fragment(activity).bookmark;
		// An older entry is put first so the test can see the new bookmark land at index 0.
		JSONObject old = new JSONObject().put("alias", "old");
		bookmark.put(old, false);

		activity.findViewById(R.id.bookmarkAdd).performClick();
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.text)).setText("second");
		// The dialog's check box starts checked; the entry saved holds the alias typed, the
		// editor's query and the database.
		assertTrue(((CompoundButton) dialog.findViewById(R.id.checkBox)).isChecked());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals("Bookmark added", toast());
		JSONObject added = bookmark.getArray().getJSONObject(0);
		assertEquals("second", added.getString("alias"));
		assertEquals("select name from t where id = 2", added.getString("query"));
		assertEquals(TestSupport.DB, added.getString("database"));

		activity.findViewById(R.id.bookmarks).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BookmarkActivity.class.getName(), request.intent.getComponent().getClassName());
		// The bookmark list answers with a database and a query, which the screen runs, showing
		// [one].
		answer(activity, request, new Intent().putExtra("database", TestSupport.DB).putExtra("query", "select name from t where id = 1"));
		assertEquals("[one]", rows(activity).toString());

		activity.findViewById(R.id.history).performClick();
		request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(HistoryActivity.class.getName(), request.intent.getComponent().getClassName());
		// A history pick fills the editor with its query and runs it.
		answer(activity, request, new Intent().putExtra("database", TestSupport.DB).putExtra("query", "select id from t where id = 2"));
		assertEquals("select id from t where id = 2", ((TextView) activity.findViewById(R.id.query)).getText().toString());
		assertEquals("[2]", rows(activity).toString());
	}

	/** A document: what the app writes to it is kept in the returned buffer. */
	static ByteArrayOutputStream document(Uri uri) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes to this Uri land in the returned buffer, so it must be registered before the
		// export writes.
		shadowOf(context().getContentResolver()).registerOutputStream(uri, out);
		return out;
	}

	static Uri readable(String name, byte[] content) {
		Uri uri = Uri.parse("content://documents/" + name);
		shadowOf(context().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
		return uri;
	}

	@Test
	public void exportsAndImportsDocuments() throws Exception {
		QueryActivity activity = open("select * from t");
		Uri uri = Uri.parse("content://documents/query.json");
		ByteArrayOutputStream json = document(uri), csv = document(Uri.parse("content://documents/query.csv")),
			html = document(Uri.parse("content://documents/query.html"));

		// Exports the same result as JSON, CSV and HTML, each to its own buffer.
		ShadowActivity.IntentForResult request = chooseFormat(activity, R.id.query_export, 0);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
		answer(activity, request, new Intent().setData(uri));
		request = chooseFormat(activity, R.id.query_export, 1);
		answer(activity, request, new Intent().setData(Uri.parse("content://documents/query.csv")));
		request = chooseFormat(activity, R.id.query_export, 2);
		answer(activity, request, new Intent().setData(Uri.parse("content://documents/query.html")));
		// No toast at all was shown across the three exports.
		assertEquals(null, toast());
		String text = html.toString("UTF-8");
		assertTrue(text, text.contains("<td>one</td>") && text.contains("<th>name</th>"));

		request = chooseFormat(activity, R.id.query_import, 1);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
		// The CSV written above, read back, shows the same rows with the binary column as 0x4142
		// and NULL kept.
		answer(activity, request, new Intent().setData(readable("in.csv", csv.toByteArray())));
		assertEquals("[1|one|0x4142, 2|two|NULL]", rows(activity).toString());
		// After a CSV import there is no table, unlike the JSON import below.
		assertEquals(null, fragment(activity).getTable());

		request = chooseFormat(activity, R.id.query_import, 0);
		// The JSON import restores the query text, the table t and the key column id as well as
		// the rows.
		answer(activity, request, new Intent().setData(readable("in.json", json.toByteArray())));
		assertEquals("[1|one|0x4142, 2|two|NULL]", rows(activity).toString());
		assertEquals("select * from t", ((TextView) activity.findViewById(R.id.query)).getText().toString());
		assertEquals("t", fragment(activity).getTable());
		assertEquals("[id]", fragment(activity).mysql.keyColumns.toString());

		Uri page = Uri.parse("content://documents/query.html");
		request = chooseFormat(activity, R.id.query_import, 2);
		// An HTML document is not read in: the screen starts ACTION_VIEW on its Uri.
		answer(activity, request, new Intent().setData(page));
		Intent view = TestSupport.nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(page, view.getData());
	}

	/** Taps the cell of the shown table (row -1: the header) and picks an item of its popup. */
	static void tapCell(QueryActivity activity, int row, int column, int item) {
		// Row -1 is the header; other rows index the attached children of the list.
		ViewGroup cells = row < 0 ? activity.findViewById(R.id.header)
			: (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(row);
		cells.getChildAt(column).performClick();
		popup(item);
	}

	@Test
	public void headerPopupCopiesFormatsAndSorts() throws Exception {
		// Id 10 makes the sort order tell numbers from text: numerically descending gives 10, 2,
		// 1, where as text "10" would sort before "2".
		TestSupport.exec("insert into " + TestSupport.DB + ".t values (10, 'ten', null)");
		QueryActivity activity = open("select id, name from t");
		// In the header, copy column copies the column name and copy row all names joined by ", ".
		tapCell(activity, -1, 1, R.id.query_copy_column);
		assertEquals("name", clip());
		tapCell(activity, -1, 1, R.id.query_copy_row);
		assertEquals("id, name", clip());
		tapCell(activity, -1, 0, R.id.query_sort_descending);
		assertEquals("[10|ten, 2|two, 1|one]", rows(activity).toString());
		tapCell(activity, -1, 0, R.id.query_sort_ascending);
		assertEquals("[1|one, 2|two, 10|ten]", rows(activity).toString());

		// Formatting a column offers "upper(?)", where ? stands for the column.
		tapCell(activity, -1, 1, R.id.query_format_column);
		AlertDialog dialog = dialog();
		EditText format = dialog.findViewById(R.id.text);
		assertEquals("upper(?)", format.getText().toString());
		// The neutral button opens BookmarkActivity to pick a format; its answered query replaces
		// the field's text.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BookmarkActivity.class.getName(), request.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("query", "concat(?, '!')"));
		assertEquals("concat(?, '!')", format.getText().toString());
		// Applying concat(?, '!') to name gives "one!" and so on, and the header becomes
		// "ƒ(name)".
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("[1|one!, 2|two!, 10|ten!]", rows(activity).toString());
		assertEquals("ƒ(name)", ((TextView) ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(1)).getText().toString());
	}

	/** The editing screen the cell popup opened, with the row it was handed. */
	static String opened(QueryActivity activity) {
		// Checks that UpdateActivity got the backquoted table, the database, all columns and the
		// key column, then returns the type and the handed row.
		Intent intent = TestSupport.nextStarted(activity);
		assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("`t`", intent.getStringExtra("table"));
		assertEquals(TestSupport.DB, intent.getStringExtra("database"));
		assertEquals("[id, name, data]", BigBundle.getStringArrayListExtra("columns").toString());
		assertEquals("[id]", BigBundle.getStringArrayListExtra("keycolumns").toString());
		return intent.getStringExtra("type") + " " + BigBundle.getStringArrayListExtra("rows");
	}

	@Test
	public void cellPopupViewsCopiesAndEditsRows() throws Exception {
		// as TableFragment opens a table's rows
		QueryActivity activity = open("select * from `t` limit 1000");
		// View column on list row 1, column 1 hands on just "two".
		tapCell(activity, 1, 1, R.id.query_view_column);
		Intent intent = TestSupport.nextStarted(activity);
		assertEquals("Column", intent.getStringExtra("title"));
		assertEquals("[two]", BigBundle.getStringArrayListExtra("row_rows").toString());
		tapCell(activity, 1, 0, R.id.query_view_row);
		intent = TestSupport.nextStarted(activity);
		assertEquals(RowActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Row", intent.getStringExtra("title"));
		// View row hands the whole row, the NULL cell as the text "NULL".
		assertEquals("[2, two, NULL]", BigBundle.getStringArrayListExtra("row_rows").toString());
		tapCell(activity, 0, 1, R.id.query_copy_column);
		assertEquals("one", clip());
		tapCell(activity, 0, 1, R.id.query_copy_row);
		// Copy row joins the cells with ", ", the binary cell as 0x4142.
		assertEquals("1, one, 0x4142", clip());

		tapCell(activity, 1, 0, R.id.query_clone_row);
		// Clone hands row 1 with a real null, where the view showed "NULL".
		assertEquals("Insert [2, two, null]", opened(activity));
		tapCell(activity, 1, 0, R.id.query_insert_row);
		// A plain insert hands no row at all.
		assertEquals("Insert null", opened(activity));
		// Update hands the whole of row 0 whichever cell was tapped.
		tapCell(activity, 0, 2, R.id.query_update_row);
		assertEquals("Update [1, one, 0x4142]", opened(activity));
		tapCell(activity, 1, 1, R.id.query_delete_row);
		assertEquals("Delete [2, two, null]", opened(activity));
		// The floating button starts the same empty insert.
		activity.findViewById(R.id.fab).performClick();
		assertEquals("Insert null", opened(activity));
	}

	@Test
	public void binaryColumnsAsHexOrText() throws Exception {
		// The same stored value is shown as text with BINARY_HEX off and as 0x4142 with it on;
		// each open reads the setting anew.
		context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("BINARY_HEX", false).commit();
		assertEquals("[AB]", rows(open("select data from t where id = 1")).toString());
		context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("BINARY_HEX", true).commit();
		assertEquals("[0x4142]", rows(open("select data from t where id = 1")).toString());
	}

	@Test
	public void refusesWhatItCannotDo() throws Exception {
		// With nothing run yet, both profile and done refuse with a toast.
		QueryActivity activity = open(null);
		activity.findViewById(R.id.profile).performClick();
		assertEquals("Profile was empty", toast());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.query_done));
		assertEquals("Query was empty", toast());

		// A self-join is not updatable, so the floating button and update row only toast and start
		// nothing.
		run(activity, "select t.id, u.id from t join t u using (id)");
		activity.findViewById(R.id.fab).performClick();
		assertEquals("Query was not updatable", toast());
		tapCell(activity, 0, 0, R.id.query_update_row);
		assertEquals("Query was not updatable", toast());
		assertEquals(null, TestSupport.nextStarted(activity));

		// The header has two columns but the last line one value, so the import fails with a toast
		// and leaves no rows.
		Uri csv = readable("bad.csv", "a,b\n1,2\n3\n".getBytes(StandardCharsets.UTF_8));
		answer(activity, chooseFormat(activity, R.id.query_import, 1), new Intent().setData(csv));
		assertEquals("Column count doesn't match value count", toast());
		assertEquals(0, rows(activity).size());

		// the back button on the progress dialog cancels the running statement
		QueryFragment.log.result = null;
		((TextView) activity.findViewById(R.id.query)).setText("select sleep(20)");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.query_done));
		// The 15 s bound is below the 20 s sleep, so passing shows the statement was cut short.
		long start = System.currentTimeMillis();
		// The back press must come while the statement is running, so the test waits until one
		// exists.
		TestSupport.waitFor(() -> activity.mysql.statement != null);
		((ProgressDialog) ShadowDialog.getLatestDialog()).onBackPressed();
		settle();
		// The run records its result once the cancelled statement ends.
		TestSupport.waitFor(() -> QueryFragment.log.result != null);
		assertTrue(System.currentTimeMillis() - start < 15000);
		// Connector/J says "cancelled" or, when the server's answer beats its own flag, "interrupted".
		assertTrue(message(dialog()), message(dialog()).matches(".*(cancelled|interrupted).*"));
	}
}
