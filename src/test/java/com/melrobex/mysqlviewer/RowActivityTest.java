/*
 * Robolectric tests of the screen that lists one row as column/value pairs. setUp hands the row
 * through BigBundle's "row_columns" and "row_rows" before starting the screen with a title, using
 * a quoted comma, markup and a NULL. The tests check the list, the search filter and the three
 * export formats, each written to a temporary file.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** One row as column/value pairs (the Script and Status items, and a result row). */
@RunWith(RobolectricTestRunner.class)
public class RowActivityTest {
	/**
	 * Started anew in setUp for each test.
	 */
	RowActivity activity;

	@Before
	public void setUp() {
		// as the callers hand a row on: t's first row, a NULL cell and markup in a column name
		BigBundle.putStringArrayListExtra("row_columns", new ArrayList<>(Arrays.asList("id", "name", "<b>", "data")));
		BigBundle.putStringArrayListExtra("row_rows", new ArrayList<>(Arrays.asList("1", "one, \"1\"", "x<y", null)));
		// The BigBundle lists are put before the start, so the screen reads them on creation.
		activity = TestSupport.start(RowActivity.class, new Intent().putExtra("title", "t"));
	}

	@Test
	public void listsPairsAndSearches() {
		assertEquals("t", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		// The list is laid out through BrowseSupport before its children are counted.
		BrowseSupport.layout(list);
		// Four columns give four pairs.
		assertEquals(4, list.getChildCount());
		assertEquals("name", ((TextView) list.getChildAt(1).findViewById(R.id.column)).getText().toString());
		assertEquals("one, \"1\"", ((TextView) list.getChildAt(1).findViewById(R.id.value)).getText().toString());

		// The filter matches values regardless of case, and also column names, even where the
		// value is NULL.
		activity.searchView.setQuery("ONE", false);   // by value
		assertEquals(1, activity.adapter.getItemCount());
		activity.searchView.setQuery("dat", false);   // by column, with a NULL value
		assertEquals(1, activity.adapter.getItemCount());
	}

	String export(int format) throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.row_export));
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the format's list position (0 JSON, 1 CSV, 2 HTML); the export then asks for a
		// document to create.
		choice.getListView().performItemClick(null, format, format);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());

		File file = File.createTempFile("row", ".out");
		file.deleteOnExit();
		// Answers with a temporary file's Uri, waits for the latest dialog, the export's progress,
		// to close, then reads the file as UTF-8.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !progress.isShowing());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void exportsJsonCsvAndHtml() throws Exception {
		// The JSON leaves out the NULL "data" pair and escapes inner quotes with backslashes.
		assertEquals("{\"id\":\"1\",\"name\":\"one, \\\"1\\\"\",\"<b>\":\"x<y\"}", export(0));
		// The CSV quotes each field, doubles inner quotes, writes NULL as an empty field and ends
		// each line with "\n".
		assertEquals("\"id\",\"name\",\"<b>\",\"data\"\n\"1\",\"one, \"\"1\"\"\",\"x<y\",\n", export(1));
		String html = export(2);
		// Counts matches by splitting with limit -1 and subtracting one: the escaped header and
		// the escaped cell followed by NULL each appear exactly once.
		assertEquals(html, 1, html.split("<th>&lt;b&gt;</th>", -1).length - 1);
		assertEquals(html, 1, html.split("<td>x&lt;y</td>\n<td>NULL</td>", -1).length - 1);
	}
}
