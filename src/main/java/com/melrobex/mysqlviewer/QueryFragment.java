/*
 * Runs SQL from an editor through a MySQL connection object and shows the result sets as a paged,
 * filterable grid, plus row edits, bookmarks, history, profiling and JSON, CSV or HTML import and
 * export. Results sit in the static fields results, result and log, so they outlive a recreated
 * view; onCreateView redraws them when saved state exists and clears them otherwise. Each long job
 * is an AsyncTask that locks orientation, shows a progress dialog, then redraws through
 * applyFilter or reports the text gathered in its buffer. A page is the inclusive window
 * firstRow..lastRow of result.rows, passed to RecyclerAdapter by printResult or filter.
 */
package com.melrobex.mysqlviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick routes the paging and toolbar buttons registered
 * in onCreateView; popup menus and grid cells use their own listeners.
 */
public class QueryFragment extends Fragment implements View.OnClickListener {
	/**
	 * Owning activity, read for its searchView in applyFilter and for the action bar title.
	 */
	QueryActivity parent;
	/**
	 * Connection object; onCreateView falls back to MySQL.getNullInstance() when getInstance()
	 * returns null.
	 */
	MySQL mysql = null;
	/**
	 * Schema the next query runs against; bookmark, history and JSON import change it, and the
	 * title shows it as Query@database.
	 */
	String database = null;
	View view = null;
	/**
	 * Initial editor text taken from the activity; a restored state overrides it.
	 */
	String query = null;
	RecyclerAdapter adapter;
	/**
	 * Bookmark and history stores follow the same getInstance or getNullInstance fallback as
	 * mysql.
	 */
	Bookmark bookmark;
	History history;
	FloatingActionButton fab;

	/**
	 * One result set: columns, types and each row are parallel by column index, with null in a row
	 * for SQL NULL. firstRow and lastRow are the inclusive bounds of the page on screen; with no
	 * rows both stay 0.
	 */
	static class ResultSet {
		ArrayList<String> columns = new ArrayList<>();
		ArrayList<String> types = new ArrayList<>();
		ArrayList<ArrayList<String>> rows = new ArrayList<>();
		int firstRow = 0;
		int lastRow = 0;

		ResultSet() {
		}

		/**
		 * Keeps the given lists themselves, without copying, so later changes to those lists show
		 * here.
		 */
		ResultSet(ArrayList<String> columns, ArrayList<String> types, ArrayList<ArrayList<String>> rows) {
			this.columns = columns;
			this.types = types;
			this.rows = rows;
		}
	}

	/**
	 * All result sets one statement produced; onCreateView and QueryTask give them one tab each
	 * when there are two or more.
	 */
	static class ResultSets {
		ArrayList<ResultSet> rows = new ArrayList<>();

		/**
		 * Empties the inner lists before dropping them, so a ResultSet still referenced elsewhere,
		 * such as the static result, becomes empty too.
		 */
		void clear() {
			for (int i = 0; i < rows.size(); i++) {
				rows.get(i).columns.clear();
				rows.get(i).types.clear();
				rows.get(i).rows.clear();
			}
			rows.clear();
		}

		/**
		 * Resets every set to its first page. Example with interval 99: 500 rows give 0..99, 50
		 * rows give 0..49, and 0 rows give 0..0, which the paging methods treat as no data because
		 * they check rows.size() first.
		 */
		void fix() {
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).rows.size() != 0) {
					rows.get(i).firstRow = 0;
					rows.get(i).lastRow = Math.min(interval, rows.get(i).rows.size() - 1);
				} else {
					rows.get(i).firstRow = 0;
					rows.get(i).lastRow = 0;
				}
			}
		}
	}

	/**
	 * Rows per page minus one, so a page spans interval + 1 rows. onCreateView reloads it from
	 * ROW_COUNT, where the default 100 gives 99.
	 */
	static int interval = 100 - 1;
	/**
	 * Static so result sets outlive the fragment's view; onCreateView decides whether to reuse or
	 * clear them.
	 */
	static ResultSets results = new ResultSets();
	/**
	 * Set on screen, usually the selected element of results.rows, and the target of paging,
	 * sorting, filtering, column formatting and export.
	 */
	static ResultSet result = new ResultSet();

	/**
	 * Facts about the last query for the Profile screen; query null means there is nothing to show
	 * yet.
	 */
	static class Log {
		String database;
		String query;
		String result;
		long query_time;
		long fetch_time;
		String timestamp;
		String plan;
	}

	static Log log = new Log();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// Inflated view is kept in the view field because almost every method looks up its widgets
		// through it.
		view = inflater.inflate(R.layout.query_fragment, viewGroup, false);
		RecyclerView rece = view.findViewById(R.id.recyclerView);
		LinearLayoutManager layout = new LinearLayoutManager(getContext());
		rece.setLayoutManager(layout);
		// The accent color draws both the row dividers of the list and the column dividers of the
		// table container.
		int color = Common.getThemeColor(getActivity(), android.R.attr.colorAccent);
		DividerItemDecoration item = new DividerItemDecoration(rece.getContext(), layout.getOrientation());
		item.setDrawable(new ColorDrawable(color));
		rece.addItemDecoration(item);
		rece.setAdapter(adapter = new RecyclerAdapter());
		LinearLayout table = view.findViewById(R.id.table);
		table.setDividerDrawable(new ColorDrawable(color));
		table.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		if ((mysql = MySQL.getInstance()) == null)
			mysql = MySQL.getNullInstance();
		// The cast assumes the host is a QueryActivity; database, query and fab are taken from it.
		QueryActivity activity = (QueryActivity) getActivity();
		parent = activity;
		database = activity.database;
		query = activity.query;
		fab = activity.fab;
		activity.getSupportActionBar().setTitle("Query@" + database);
		// Settings are read on every view creation, so a changed ROW_COUNT or GRAVITY takes effect
		// next time. The GRAVITY default Gravity.CENTER_HORIZONTAL has the value 1, which addChild
		// treats as centered.
		SharedPreferences settings = getContext().getSharedPreferences("settings", Activity.MODE_PRIVATE);
		interval = settings.getInt("ROW_COUNT", 100) - 1;
		gravity = settings.getInt("GRAVITY", Gravity.CENTER_HORIZONTAL);
		ImageButton button;
		button = view.findViewById(R.id.pageLeft);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.pageRight);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.pageFirst);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.pageLast);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.beautify);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.bookmarkAdd);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.bookmarks);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.profile);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.history);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.info);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.more);
		button.setOnClickListener(this);
		TooltipCompat.setTooltipText(view.findViewById(R.id.pageLeft), "Left page");
		TooltipCompat.setTooltipText(view.findViewById(R.id.pageRight), "Right page");
		TooltipCompat.setTooltipText(view.findViewById(R.id.pageFirst), "First page");
		TooltipCompat.setTooltipText(view.findViewById(R.id.pageLast), "Last page");
		TooltipCompat.setTooltipText(view.findViewById(R.id.beautify), "Beautify query");
		TooltipCompat.setTooltipText(view.findViewById(R.id.bookmarkAdd), "Bookmark query");
		TooltipCompat.setTooltipText(view.findViewById(R.id.bookmarks), "Open bookmark");
		TooltipCompat.setTooltipText(view.findViewById(R.id.profile), "Open profile");
		TooltipCompat.setTooltipText(view.findViewById(R.id.history), "Open history");
		TooltipCompat.setTooltipText(view.findViewById(R.id.info), "Info");
		TooltipCompat.setTooltipText(view.findViewById(R.id.more), "More");
		// Common.applySyntax is handed the query editor before any text is placed in it.
		Common.applySyntax(getActivity(), view.findViewById(R.id.query));
		if (query != null) {
			EditText text = view.findViewById(R.id.query);
			text.setText(query);
		}
		// A saved state means the static results still hold the last run: restore editor text,
		// editor visibility and the tab strip, then redraw the first set. This runs after the
		// activity's query is applied, so the saved text wins.
		if (savedInstanceState != null) {
			database = savedInstanceState.getString("database");
			// The query text comes back through BigBundle rather than the Bundle, matching
			// onSaveInstanceState.
			query = BigBundle.getString("query");
			parent.getSupportActionBar().setTitle("Query@" + database);
			EditText text = view.findViewById(R.id.query);
			text.setText(query);
			text.setVisibility(savedInstanceState.getInt("visibility", View.VISIBLE));
			TabLayout tab = view.findViewById(R.id.tab);
			// selectedTab is reset to 0 and one tab is added per set; the tab listener is attached
			// later in this method, so these additions trigger no callback.
			tab.removeAllTabs();
			if (results.rows.size() > 1) {
				tab.setVisibility(View.VISIBLE);
				selectedTab = 0;
				for (int i = 0; i < results.rows.size(); i++)
					tab.addTab(tab.newTab());
			} else
				tab.setVisibility(View.GONE);
			// The first set is shown with the firstRow and lastRow it already had, since those
			// live in the static objects.
			if (results.rows.size() > 0)
				result = results.rows.get(0);
			allocTable();
			applyFilter();
		} else {
			results.clear();
			result = new ResultSet();
			log.query = null;
		}
		if ((bookmark = Bookmark.getInstance()) == null)
			bookmark = Bookmark.getNullInstance();
		if ((history = History.getInstance()) == null)
			history = History.getNullInstance();
		// This local button shadows the field inside the listener below.
		FloatingActionButton fab = activity.findViewById(R.id.fab);
		AppBarLayout appbar = activity.findViewById(R.id.appbar);
		// Shows the button when the app bar is fully expanded (offset 0) and hides it once
		// scrolled by its whole range; offsets in between leave it unchanged.
		appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
				if (offset == 0)
					fab.show();
				else if (Math.abs(offset) >= appBarLayout.getTotalScrollRange())
					fab.hide();
			}
		});
		setSelection();
		TabLayout tab = view.findViewById(R.id.tab);
		// Choosing a tab renders that set. The selectedTab comparison skips a redraw when the
		// selection lands on the set already shown, as when TabLayout selects the first tab added
		// right after QueryTask set selectedTab to 0.
		tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int position = tab.getPosition();
				// Tabs beyond the number of sets are ignored.
				if (position < results.rows.size()) {
					if (selectedTab != position) {
						selectedTab = position;
						result = results.rows.get(position);
						allocTable();
						applyFilter();
						// Example toast: Result set 2/3 (40 rows).
						Common.toast(getActivity(), String.format("Result set %d/%d (%d rows)", position + 1, results.rows.size(), result.rows.size()));
					}
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Reselecting the current tab only repeats the summary toast.
				int position = tab.getPosition();
				if (position < results.rows.size()) {
					if (selectedTab == position)
						Common.toast(getActivity(), String.format("Result set %d/%d (%d rows)", position + 1, results.rows.size(), result.rows.size()));
				}
			}
		});
		Chip status1;
		Chip status2;
		status1 = view.findViewById(R.id.status1);
		status2 = view.findViewById(R.id.status2);
		// Tapping a chip repeats its text with a label, e.g. Rows 101~200 or Page 2/3, as written
		// by RecyclerAdapter.set.
		status1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.toast(getActivity(), "Rows " + status1.getText().toString());
			}
		});
		status2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.toast(getActivity(), "Page " + status2.getText().toString());
			}
		});
		return view;
	}

	/**
	 * Moves the cursor to the start of a nonempty query; post runs it after work already queued
	 * for the view.
	 */
	void setSelection() {
		EditText text = view.findViewById(R.id.query);
		if (!text.getText().toString().isEmpty())
			text.post(new Runnable() {
				@Override
				public void run() {
					text.setSelection(0);
				}
			});
	}

	/**
	 * Closes a dialog still on screen so it does not outlive the view; the reference is cleared
	 * only when it was showing.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	/**
	 * Redraws the current page through filter, using the activity's search text when a search view
	 * exists and the empty string otherwise, which shows the page unfiltered. Exceptions become a
	 * toast.
	 */
	void applyFilter() {
		try {
			if (parent.searchView != null)
				filter(parent.searchView.getQuery().toString());
			else
				filter("");
		} catch (Exception e) {
			e.printStackTrace();
			Common.toast(getActivity(), e.getMessage());
		}
	}

	/**
	 * dirty1 marks unsaved bookmark changes and dirty2 unsaved history entries; onPause writes
	 * each store once and clears its flag.
	 */
	boolean dirty1 = false, dirty2 = false;

	@Override
	public void onPause() {
		super.onPause();
		if (dirty1) {
			bookmark.save();
			dirty1 = false;
		}
		if (dirty2) {
			history.save();
			dirty2 = false;
		}
	}

	/**
	 * Saves the database and editor visibility in the Bundle and the editor text through
	 * BigBundle; result data is not written because it lives in static fields.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		EditText text = view.findViewById(R.id.query);
		outState.putString("database", database);
		BigBundle.putString("query", text.getText().toString());
		outState.putInt("visibility", text.getVisibility());
	}

	/**
	 * Last dialog shown, kept so onDestroyView can dismiss it; each new dialog replaces the
	 * reference.
	 */
	AlertDialog dialog = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pageLeft:
				pageLeft();
				break;
			case R.id.pageRight:
				pageRight();
				break;
			case R.id.pageFirst:
				pageFirst();
				break;
			case R.id.pageLast:
				pageLast();
				break;
			case R.id.beautify:
				beautify();
				break;
			case R.id.bookmarkAdd:
				bookmarkAdd();
				break;
			case R.id.bookmarks:
				bookmarks();
				break;
			case R.id.profile:
				profile();
				break;
			case R.id.history:
				history();
				break;
			case R.id.info:
				// The info text goes through Common.toastl and its dialog is kept in dialog for
				// later dismissal.
				dialog = Common.toastl(getActivity(), ("" +
					"For a query to be updatable:\n" +
					"One table reference at FROM clause\n" +
					"Asterisk (*) at SELECT clause\n" +
					"\n" +
					"Statement can be cancelled due to query timeout or back button on the " +
					"navigation bar\n" +
					"\n" +
					"Closed connection is reopened when autocommit mode is on"));
				break;
			case R.id.more:
				more();
				break;
		}
	}

	/**
	 * Popup for the editor: clear its text, or hide or show it; the visibility is saved in
	 * onSaveInstanceState.
	 */
	void more() {
		EditText query = view.findViewById(R.id.query);
		ImageButton button = view.findViewById(R.id.more);
		PopupMenu menu = new PopupMenu(getContext(), button);
		menu.setOnMenuItemClickListener(item -> {
			switch (item.getItemId()) {
				case R.id.query_clear:
					query.setText("");
					break;
				case R.id.query_hide:
					query.setVisibility(View.GONE);
					break;
				case R.id.query_show:
					query.setVisibility(View.VISIBLE);
					break;
			}
			return true;
		});
		menu.inflate(R.menu.query_more);
		menu.setGravity(Gravity.RIGHT);
		MenuCompat.setGroupDividerEnabled(menu.getMenu(), true);
		menu.show();
	}

	/**
	 * Appends a history entry holding database, query, alias, connection alias and log.timestamp,
	 * so the caller must set log.timestamp first, as selectQuery does. Only dirty2 is set here;
	 * the store is written in onPause.
	 */
	void historyAdd(String database, String query, String alias) {
		try {
			JSONObject object = new JSONObject();
			object.put("database", database);
			object.put("query", query);
			object.put("date", log.timestamp);
			object.put("alias", alias);
			object.put("url", mysql.alias);
			history.put(object);
			dirty2 = true;
		} catch (Exception e) {
			e.printStackTrace();
			Common.toast(getActivity(), e.getMessage());
		}
	}

	/**
	 * HistoryActivity answers with request code 991, which onActivityResult handles by loading and
	 * running the chosen query.
	 */
	void history() {
		Intent intent = new Intent(getContext(), HistoryActivity.class);
		startActivityForResult(intent, 991);
	}

	/**
	 * Builds two parallel lists of seven labels and seven values and hands them to RowActivity
	 * through BigBundle under row_columns and row_rows. After a failed query the durations read 0
	 * ms and Result holds the error text.
	 */
	void profile() {
		if (log.query == null) {
			Common.toast(getActivity(), "Profile was empty");
			return;
		}
		ArrayList<String> columns = new ArrayList<>();
		ArrayList<String> rows = new ArrayList<>();
		columns.add("Timestamp");
		columns.add("Database");
		columns.add("Query");
		columns.add("Result");
		columns.add("Query duration");
		columns.add("Fetch duration");
		columns.add("Plan");
		rows.add(log.timestamp);
		rows.add(log.database);
		rows.add(log.query);
		rows.add(log.result);
		rows.add(log.query_time + " ms");
		rows.add(log.fetch_time + " ms");
		rows.add(log.plan);
		Intent intent = new Intent(getContext(), RowActivity.class);
		intent.putExtra("title", "Profile");
		BigBundle.putStringArrayListExtra("row_columns", columns);
		BigBundle.putStringArrayListExtra("row_rows", rows);
		startActivity(intent);
	}

	/**
	 * Base table of the shown result; null means the result cannot be edited, and each insert,
	 * update, delete and clone action checks this first.
	 */
	String getTable() {
		return mysql.baseTable;
	}

	void beautifyReal() {
		EditText query = view.findViewById(R.id.query);
		new BeautifyTask(query).execute();
	}

	/**
	 * Refuses below API level 24 and on an empty editor, then asks for confirmation before
	 * BeautifyTask rewrites the text.
	 */
	void beautify() {
		if (Build.VERSION.SDK_INT < 24) {
			Common.toast(getActivity(), "This feature is supported from Android 7.0 version");
			return;
		}
		EditText query = view.findViewById(R.id.query);
		if (query.getText().toString().isEmpty()) {
			Common.toast(getActivity(), "Query was empty");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setMessage("Do you want to beautify query?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				beautifyReal();
			}
		});
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.show();
		Common.setDialogButtonColor(dialog, getActivity(), false);
	}

	/**
	 * Rejects the entry once 100 bookmarks exist. addFirst is passed to Bookmark.put with the
	 * entry; the store is written later in onPause through dirty1.
	 */
	void bookmarkAddReal(String database, String query, String alias, boolean addFirst) {
		try {
			if (bookmark.size() >= 100) {
				Common.toast(getActivity(), "Maximum bookmark count exceeded");
				return;
			}
			JSONObject object = new JSONObject();
			object.put("database", database);
			object.put("query", query);
			object.put("date", Common.getDate());
			object.put("alias", alias);
			object.put("url", mysql.alias);
			bookmark.put(object, addFirst);
			Common.toast(getActivity(), "Bookmark added");
			dirty1 = true;
		} catch (Exception e) {
			e.printStackTrace();
			Common.toast(getActivity(), e.getMessage());
		}
	}

	/**
	 * Asks for a bookmark name with a switch preset from ADD_FIRST, default true. On OK the switch
	 * state is stored back before bookmarkAddReal runs, so the next dialog starts from the last
	 * choice; an empty name ends with a toast.
	 */
	void bookmarkAdd() {
		EditText query = view.findViewById(R.id.query);
		if (query.getText().toString().isEmpty()) {
			Common.toast(getActivity(), "Query was empty");
			return;
		}
		SharedPreferences settings = getActivity().getSharedPreferences("settings", Activity.MODE_PRIVATE);
		boolean addFirst = settings.getBoolean("ADD_FIRST", true);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = getLayoutInflater();
		TextView title = (TextView) inflater.inflate(R.layout.alert_title, null);
		title.setText("Please type a query name.");
		builder.setCustomTitle(title);
		View layout = inflater.inflate(R.layout.bookmark_add, null);
		EditText alias = layout.findViewById(R.id.text);
		Switch cb = layout.findViewById(R.id.checkBox);
		alias.setHint("Name");
		cb.setChecked(addFirst);
		builder.setView(layout);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (alias.getText().toString().isEmpty()) {
					Common.toast(getActivity(), "Name was empty");
					return;
				}
				// commit writes the setting synchronously before the bookmark is added.
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
				editor.putBoolean("ADD_FIRST", cb.isChecked());
				editor.commit();
				bookmarkAddReal(database, query.getText().toString(), alias.getText().toString(), cb.isChecked());
			}
		});
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.show();
		Common.setDialogButtonColor(dialog, getActivity(), false);
	}

	/**
	 * BookmarkActivity receives the database and connection alias and answers with request code
	 * 998, which loads and runs the chosen query.
	 */
	void bookmarks() {
		Intent intent = new Intent(getContext(), BookmarkActivity.class);
		intent.putExtra("database", database);
		intent.putExtra("url", mysql.alias);
		startActivityForResult(intent, 998);
	}

	/**
	 * Moves one page back. Example with interval 99: window 100..199 becomes 0..99. On the first
	 * page or with no rows nothing happens.
	 */
	void pageLeft() {
		if (result.rows.size() == 0)
			return;
		if (result.firstRow == 0)
			return;
		result.firstRow -= interval + 1;
		result.lastRow = result.firstRow + interval;
		applyFilter();
	}

	/**
	 * Moves one page forward. Example with 250 rows and interval 99: 100..199 becomes 200..249,
	 * the min keeping lastRow inside the list. Nothing happens on the last page.
	 */
	void pageRight() {
		if (result.rows.size() == 0)
			return;
		if (result.lastRow == result.rows.size() - 1)
			return;
		result.firstRow = result.lastRow + 1;
		result.lastRow = Math.min(result.firstRow + interval, result.rows.size() - 1);
		applyFilter();
	}

	/**
	 * Returns to 0..interval, shortened to the row count when the set is smaller.
	 */
	void pageFirst() {
		if (result.rows.size() == 0)
			return;
		if (result.firstRow == 0)
			return;
		result.firstRow = 0;
		result.lastRow = Math.min(interval, result.rows.size() - 1);
		applyFilter();
	}

	/**
	 * Jumps to the last page. Example with 250 rows and interval 99: pages = 249 / 100 = 2 and mod
	 * = 49, so the window becomes 200..249. Working from rows.size() - 1 handles exact multiples:
	 * 200 rows give 100..199.
	 */
	void pageLast() {
		if (result.rows.size() == 0)
			return;
		if (result.lastRow == result.rows.size() - 1)
			return;
		int pages = (result.rows.size() - 1) / (interval + 1);
		int mod = (result.rows.size() - 1) % (interval + 1);
		result.firstRow = pages * (interval + 1);
		result.lastRow = result.firstRow + mod;
		applyFilter();
	}

	/**
	 * Every case needs the returned Intent, so null data ends the method. Codes: 999 JSON export,
	 * 998 bookmark, 996 JSON import, 994 bookmark into the column format dialog, 993 CSV export,
	 * 992 CSV import, 991 history, 990 HTML export, 989 HTML open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null)
			return;
		// The export records the editor's current text as the query in the file.
		if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
			EditText query = view.findViewById(R.id.query);
			Uri uri = data.getData();
			new JSONExportTask(uri, query.getText().toString()).execute();
		} else if (requestCode == 998 && resultCode == Activity.RESULT_OK) {
			// A bookmark pick replaces the database, the editor text and the title, then runs the
			// query at once.
			EditText query = view.findViewById(R.id.query);
			String database = data.getStringExtra("database");
			String text = data.getStringExtra("query");
			this.database = database;
			query.setText(text);
			parent.getSupportActionBar().setTitle("Query@" + this.database);
			selectQuery();
		} else if (requestCode == 996 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			// Imports first clear the editor, grid and all results, so a failed import leaves an
			// empty table.
			EditText query = view.findViewById(R.id.query);
			query.setText("");
			adapter.clear();
			results.clear();
			result = new ResultSet();
			log.query = null;
			new JSONImportTask(uri).execute();
		} else if (requestCode == 994 && resultCode == Activity.RESULT_OK) {
			data.getStringExtra("database");
			String text = data.getStringExtra("query");
			// Fills the column format dialog's field with the bookmarked query text.
			if (formatText != null)
				formatText.setText(text);
		} else if (requestCode == 993 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			new CSVExportTask(uri).execute();
		} else if (requestCode == 992 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			EditText query = view.findViewById(R.id.query);
			query.setText("");
			adapter.clear();
			results.clear();
			result = new ResultSet();
			log.query = null;
			new CSVImportTask(uri).execute();
		} else if (requestCode == 991 && resultCode == Activity.RESULT_OK) {
			EditText query = view.findViewById(R.id.query);
			String database = data.getStringExtra("database");
			String text = data.getStringExtra("query");
			this.database = database;
			query.setText(text);
			parent.getSupportActionBar().setTitle("Query@" + database);
			selectQuery();
		} else if (requestCode == 990 && resultCode == Activity.RESULT_OK) {
			EditText query = view.findViewById(R.id.query);
			Uri uri = data.getData();
			new HTMLExportTask(uri, query.getText().toString()).execute();
		} else if (requestCode == 989 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			new HTMLImportTask(uri).execute();
		}
	}

	/**
	 * Refuses an empty editor, since the query text goes into the JSON and HTML files. The chosen
	 * format opens a save picker whose answer arrives in onActivityResult.
	 */
	void export() {
		EditText query = view.findViewById(R.id.query);
		if (query.getText().toString().isEmpty()) {
			Common.toast(getActivity(), "Query was empty");
			return;
		}
		String items[] = {"JSON", "CSV", "HTML"};
		int color = Common.getThemeColor(getActivity(), android.R.attr.colorAccent);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle("Select Format");
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						saveQuery();
						break;
					case 1:
						saveCSV();
						break;
					case 2:
						saveHTML();
						break;
				}
				dialog.dismiss();
			}
		});
		dialog = builder.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
	}

	/**
	 * File name follows the pattern query_yyyyMMdd_HHmmss.csv in the default locale; the save
	 * returns as request 993.
	 */
	void saveCSV() {
		try {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/comma-separated-values");
			intent.putExtra(Intent.EXTRA_TITLE, "query_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".csv");
			startActivityForResult(intent, 993);
		} catch (Exception e) {
			e.printStackTrace();
			Common.toast(getActivity(), e.getMessage());
		}
	}

	/**
	 * Format chooser for loading; unlike export it does not require query text.
	 */
	void import2() {
		String items[] = {"JSON", "CSV", "HTML"};
		int color = Common.getThemeColor(getActivity(), android.R.attr.colorAccent);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle("Select Format");
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						loadQuery();
						break;
					case 1:
						loadCSV();
						break;
					case 2:
						loadHTML();
						break;
				}
				dialog.dismiss();
			}
		});
		dialog = builder.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
	}

	void loadCSV() {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/csv", "text/comma-separated-values"});
			startActivityForResult(intent, 992);
		} catch (Exception e) {
			e.printStackTrace();
			Common.toast(getActivity(), e.getMessage());
		}
	}

	/**
	 * JSON is saved as application/octet-stream under a .json name and returns as request 999.
	 */
	void saveQuery() {
		try {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/octet-stream");
			intent.putExtra(Intent.EXTRA_TITLE, "query_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".json");
			startActivityForResult(intent, 999);
		} catch (Exception e) {
			e.printStackTrace();
			Common.toast(getActivity(), e.getMessage());
		}
	}

	/**
	 * Accepts application/json or application/octet-stream, the latter being the type saveQuery
	 * writes.
	 */
	void loadQuery() {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "application/octet-stream"});
			startActivityForResult(intent, 996);
		} catch (Exception e) {
			e.printStackTrace();
			Common.toast(getActivity(), e.getMessage());
		}
	}

	/**
	 * Runs the editor's statement: clears the grid and earlier results, records timestamp,
	 * database and query in log, adds a history entry with alias ?, then starts QueryTask. The
	 * timestamp must be set before historyAdd, which reads it.
	 */
	void selectQuery() {
		EditText query = view.findViewById(R.id.query);
		if (query.getText().toString().isEmpty()) {
			Common.toast(getActivity(), "Query was empty");
			return;
		}
		adapter.clear();
		results.clear();
		result = new ResultSet();
		log.timestamp = Common.getDate();
		log.database = this.database;
		log.query = query.getText().toString();
		historyAdd(database, query.getText().toString(), "?");
		new QueryTask(database, query.getText().toString()).execute();
	}

	void allocTable() {
	}

	void hideTable() {
	}

	/**
	 * Index of the result set on screen, compared in the tab listener to skip redundant redraws.
	 */
	int selectedTab = 0;

	/**
	 * Grid cell that displays at most 64 characters but keeps the full value. getText returns the
	 * whole stored value, so copy, view and edit actions read complete data. isnull separates a
	 * real SQL NULL from the text NULL, and index is the cell's column position.
	 */
	class MyTextView extends AppCompatTextView {
		private CharSequence buffer;
		private boolean isnull;
		private int index;

		public MyTextView(Context context) {
			super(context);
		}

		public void setNull(boolean value) {
			isnull = value;
		}

		public boolean isNull() {
			return isnull;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public void setText(CharSequence text, TextView.BufferType type) {
			buffer = text;
			if (text == null)
				super.setText(null, type);
			else {
				if (text.length() > 64)
					super.setText(text.subSequence(0, 64) + "\u2026", type);
				else {
					super.setText(text, type);
				}
			}
		}

		@Override
		public CharSequence getText() {
			return buffer; // Return the complete text
		}
	}

	/**
	 * Draws the page as one horizontal LinearLayout of MyTextView cells per row, with column
	 * widths computed in set so the header and every row line up.
	 */
	public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {
		/**
		 * Page on screen: a subList view of result.rows from printResult, or a new filtered list
		 * from filter.
		 */
		List<ArrayList<String>> rows = new ArrayList<>();
		ArrayList<String> columns = new ArrayList<>();
		/**
		 * Pixel width per column, in the same order as columns.
		 */
		ArrayList<Float> widths = new ArrayList<>();
		int color = Common.getThemeColor(getActivity(), android.R.attr.colorAccent);
		int color2 = Common.getThemeColor(getActivity(), android.R.attr.textColorPrimary);
		int color3 = Common.getThemeColor(getActivity(), android.R.attr.textColorSecondary);

		/**
		 * Replaces the cells of a row or the header with one MyTextView per column, padded 5dp,
		 * with a ripple background and single-line ellipsis. Callers rebuild only when the child
		 * count differs from the column count, so layouts are reused until the columns change.
		 */
		void addChild(LinearLayout layout) {
			layout.removeAllViews();
			final float scale = getResources().getDisplayMetrics().density;
			// Example: at density 3 the padding is 15 px on each side.
			int size = Math.round(5 * scale);
			TypedValue value = new TypedValue();
			getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
			for (int i = 0; i < columns.size(); i++) {
				MyTextView view = new MyTextView(getContext());
				view.setIndex(i);
				view.setBackgroundResource(value.resourceId);
				view.setMaxLines(1);
				view.setEllipsize(TextUtils.TruncateAt.END);
				view.setPadding(size, size, size, size);
				// The GRAVITY setting stores 0 = left, 1 = center, 2 = right
				switch (gravity) {
					case 0:
						view.setGravity(Gravity.LEFT);
						break;
					case 1:
						view.setGravity(Gravity.CENTER);
						break;
					case 2:
						view.setGravity(Gravity.RIGHT);
						break;
				}
				layout.addView(view);
			}
			layout.setDividerDrawable(new ColorDrawable(color));
			layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		}

		/**
		 * Each row layout gets a unique id from findId, so a cell's menu can find its row again
		 * through the parent's id.
		 */
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LinearLayout layout = new LinearLayout(getContext());
			layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setId(findId());
			return new ItemViewHolder(layout);
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			holder.onBind(holder, position);
		}

		@Override
		public int getItemCount() {
			try {
				return rows.size();
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		/**
		 * Resets the data to new empty lists, then hides the status chips, tab strip and header so
		 * nothing from the last run stays visible.
		 */
		void clear() {
			rows = new ArrayList<>();
			columns = new ArrayList<>();
			widths = new ArrayList<>();
			adapter.notifyDataSetChanged();
			LinearLayout statusLayout = view.findViewById(R.id.status);
			statusLayout.setVisibility(View.GONE);
			TabLayout tab = view.findViewById(R.id.tab);
			tab.removeAllTabs();
			tab.setVisibility(View.GONE);
			LinearLayout header = view.findViewById(R.id.header);
			header.removeAllViews();
			header.setVisibility(View.GONE);
		}

		/**
		 * Text used only for width measurement: at most the first 64 characters, cut at the first
		 * newline. Example: "ab\ncd" is measured as "ab". s must not be null; set substitutes NULL
		 * first.
		 */
		String readline(String s) {
			int t = -1;
			if (s.length() > 64)
				s = s.substring(0, 64);
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '\n') {
					t = i;
					break;
				}
			}
			if (t != -1) {
				return s.substring(0, t);
			}
			return s;
		}

		/**
		 * Shows columns and rows and sizes every column to its widest text, header included.
		 */
		void set(ArrayList<String> columns, List<ArrayList<String>> rows) {
			this.columns = columns;
			this.rows = rows;
			this.widths.clear();
			ArrayList<Float> sizes = new ArrayList<>();
			Paint paint = new Paint();
			// Measuring at a raw size of 14 and scaling by scaledDensity below gives the width of
			// 14sp text.
			paint.setTextSize(14);
			for (int c = 0; c < this.columns.size(); c++) {
				sizes.add(paint.measureText(readline(this.columns.get(c))));
				for (ArrayList<String> row : this.rows) {
					Float f = paint.measureText(readline(row.get(c) == null ? "NULL" : row.get(c)));
					if (sizes.get(c) < f)
						sizes.set(c, f);
				}
			}
			float sum = 0;
			for (int c = 0; c < this.columns.size(); c++) {
				// Adds 20dp per column for the padding around the text. Example with scaledDensity
				// and density both 3: a 40 px measurement gives 40 * 3 + 60 = 180 px.
				float f = (sizes.get(c) * getResources().getDisplayMetrics().scaledDensity) + 20 * getResources().getDisplayMetrics().density;
				this.widths.add(f);
				sum += f;
			}
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Usable width is the screen less 10dp. When the columns would not fill it they are
			// stretched by one ratio: 350 and 175 px on a 1050 px width both double, to 700 and
			// 350 px.
			float width = metrics.widthPixels - 10 * getResources().getDisplayMetrics().density;
			if (sum < width) {
				float ratio = width / sum;
				for (int c = 0; c < this.columns.size(); c++) {
					widths.set(c, widths.get(c) * ratio);
				}
			}
			adapter.notifyDataSetChanged();
			LinearLayout statusLayout = view.findViewById(R.id.status);
			Chip status1 = view.findViewById(R.id.status1);
			Chip status2 = view.findViewById(R.id.status2);
			statusLayout.setVisibility(View.VISIBLE);
			// Counts come from the whole result, not the filtered rows. Example with 250 rows,
			// interval 99 and window 100..199: status1 reads 101~200 and status2 reads 2/3, since
			// 100 / 100 + 1 = 2 and ceil(250 / 100) = 3.
			if (result.rows.size() > 0) {
				status1.setText(String.format("%d~%d", result.firstRow + 1, result.lastRow + 1));
				int pageNum = result.firstRow / (interval + 1) + 1;
				int pageRows = (int) Math.ceil((double) result.rows.size() / (interval + 1));
				status2.setText(String.format("%d/%d", pageNum, pageRows));
			} else {
				status1.setText("0~0");
				status2.setText("0/0");
			}
			LinearLayout header = view.findViewById(R.id.header);
			int childCount = header.getChildCount();
			header.setVisibility(View.VISIBLE);
			// The header is rebuilt only when its cell count differs from the new column count.
			if (childCount != this.columns.size()) {
				addChild(header);
				childCount = header.getChildCount();
			}
			int c = 0;
			for (int i = 0; i < childCount; i++, c++) {
				MyTextView view = (MyTextView) header.getChildAt(i);
				view.setText(this.columns.get(c));
				view.setTextColor(color2);
				view.setWidth(Math.round(widths.get(c)));
				// Header cells get the column menu, body cells the value menu.
				popupColumn(view, true);
			}
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			private View itemView = null;
			ItemViewHolder holder;

			ItemViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
			}

			/**
			 * Fills each cell from rows at position; a null value displays NULL and sets the null
			 * flag so edits can send a real null later. Cells get the secondary text color, the
			 * column width and the value menu.
			 */
			void onBind(ItemViewHolder holder, int position) {
				this.holder = holder;
				LinearLayout layout = (LinearLayout) itemView;
				int childCount = layout.getChildCount();
				if (childCount != columns.size()) {
					addChild(layout);
					childCount = layout.getChildCount();
				}
				int c = 0;
				for (int i = 0; i < childCount; i++, c++) {
					MyTextView view = (MyTextView) layout.getChildAt(i);
					ArrayList<String> row = rows.get(position);
					if (row.get(c) == null) {
						view.setText("NULL");
						view.setNull(true);
					} else {
						view.setText(row.get(c));
						view.setNull(false);
					}
					view.setTextColor(color3);
					view.setWidth(Math.round(widths.get(c)));
					popupColumn(view, false);
				}
			}
		}
	}

	/**
	 * Next candidate for findId; it only grows, so this fragment hands out each id once.
	 */
	int id = 1;

	// Returns the next view id not used in the fragment layout
	public int findId() {
		// Example: with id 1 already used in the layout, the loop moves to 2; if 2 is free, 2 is
		// returned and id becomes 3.
		View view = this.view.findViewById(id);
		while (view != null) {
			view = this.view.findViewById(++id);
		}
		return id++;
	}

	/**
	 * Hands the page result.firstRow..result.lastRow to the adapter as a subList view, so sorting
	 * that same subList reorders what is shown. A set without columns leaves the grid as it was.
	 */
	void printResult() {
		if (result.columns.size() > 0) {
			if (result.rows.size() > 0) {
				// lastRow is inclusive, hence the + 1 for subList's exclusive end.
				adapter.set(result.columns, result.rows.subList(result.firstRow, result.lastRow + 1));
			} else {
				adapter.set(result.columns, new ArrayList<ArrayList<String>>());
			}
		}
	}

	int compare(String s1, String s2, int column) {
		// Only the base type name is compared: "int(11) unsigned" becomes "int" and
		// "decimal(10,2)" becomes "decimal". A value that does not parse throws
		// NumberFormatException; the sort menu catches this and shows it as a toast. Integer
		// types are read wide enough for their unsigned values.
		String type = result.types.get(column).split("\\(")[0].split("\\s")[0];
		// Example: for int(11) the values "9" and "10" compare as numbers, 9 first, while the
		// default branch compares text and puts "10" first.
		switch (type) {
			case "bit":
			case "int":
			case "mediumint":
			case "smallint":
			case "tinyint":
				return Long.valueOf(Long.parseLong(s1)).compareTo(Long.parseLong(s2));
			case "bigint":
			case "decimal":
				return new BigDecimal(s1).compareTo(new BigDecimal(s2));
			case "double":
			case "float":
				return Double.valueOf(Double.parseDouble(s1)).compareTo(Double.parseDouble(s2));
			default:
				return s1.compareTo(s2);
		}
	}

	/**
	 * Input field of the open column format dialog; request 994 writes a bookmarked query into it.
	 */
	EditText formatText = null;

	/**
	 * Builds one select with the format repeated once per row of the page and binds the column's
	 * values in the same order. Example: format upper(?) with rows 0..2 gives "select upper(?),
	 * upper(?), upper(?)" with three binds, so the single result row holds one value per page row.
	 * Filtering does not narrow this range.
	 */
	void formatColumnReal(String database, String format, int column) {
		StringBuffer query = new StringBuffer();
		ArrayList<String> binds = new ArrayList<>();
		query.append("select ");
		for (int i = result.firstRow; i <= result.lastRow; i++) {
			query.append(format);
			if (i != result.lastRow) {
				query.append(", ");
			}
			binds.add(result.rows.get(i).get(column));
		}
		new FormatTask(database, query.toString(), column, binds).execute();
	}

	/**
	 * Alignment setting from GRAVITY, read by addChild as 0, 1 or 2; other values leave the cell's
	 * default gravity.
	 */
	int gravity = Gravity.CENTER_HORIZONTAL;

	/**
	 * Menu for a header cell. selectedColumn is set before the menu opens and cleared after any
	 * item, so each handler works on the tapped cell.
	 */
	View.OnClickListener columnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedColumn = (TextView) v;
			PopupMenu menu = new PopupMenu(getContext(), v);
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.query_copy_column:
							if (selectedColumn != null) {
								int column = ((MyTextView) selectedColumn).getIndex();
								try {
									ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
									clipboard.setPrimaryClip(ClipData.newPlainText("copy_column", result.columns.get(column)));
									Common.toast(getActivity(), "Copied");
								} catch (Exception e) {
									Common.toast(getActivity(), e.getMessage());
								}
							}
							break;
						// In the header menu this copies all column names joined by comma and
						// space, e.g. id, name.
						case R.id.query_copy_row:
							if (selectedColumn != null) {
								StringBuffer buffer = new StringBuffer();
								for (int i = 0; i < result.columns.size(); i++) {
									buffer.append(result.columns.get(i));
									if (i != result.columns.size() - 1)
										buffer.append(", ");
								}
								try {
									ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
									clipboard.setPrimaryClip(ClipData.newPlainText("copy_row", buffer.toString()));
									Common.toast(getActivity(), "Copied");
								} catch (Exception e) {
									Common.toast(getActivity(), e.getMessage());
								}
							}
							break;
						// Opens only when the set has rows. The last format is kept under
						// FORMAT_COLUMN, default upper(?). The neutral button gets its listener
						// after show(), so picking a bookmark leaves the dialog open for the
						// result of request 994.
						case R.id.query_format_column:
							if (selectedColumn != null) {
								if (result.rows.size() > 0) {
									int column = ((MyTextView) selectedColumn).getIndex();
									SharedPreferences settings = getActivity().getSharedPreferences("settings", Activity.MODE_PRIVATE);
									String format = settings.getString("FORMAT_COLUMN", "upper(?)");
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									LayoutInflater inflater = getLayoutInflater();
									TextView title = (TextView) inflater.inflate(R.layout.alert_title, null);
									title.setText("Please type a column format.");
									builder.setCustomTitle(title);
									View layout = inflater.inflate(R.layout.format_column, null);
									EditText text = layout.findViewById(R.id.text);
									formatText = text;
									text.setText(format);
									builder.setView(layout);
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if (text.getText().toString().isEmpty()) {
												Common.toast(getActivity(), "Format was empty");
												return;
											}
											SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
											editor.putString("FORMAT_COLUMN", text.getText().toString());
											editor.commit();
											formatColumnReal(database, text.getText().toString(), column);
										}
									});
									builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.setNeutralButton("BOOKMARK", null);
									dialog = builder.show();
									Common.setDialogButtonColor(dialog, getActivity(), true);
									dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent(getContext(), BookmarkActivity.class);
											intent.putExtra("database", database);
											intent.putExtra("url", mysql.alias);
											startActivityForResult(intent, 994);
										}
									});
								}
							}
							break;
						// Sorts only the rows of the current page, in place inside result.rows.
						// Nulls come first; other values go through compare, whose parse failures
						// reach the catch as a toast. Collections.sort is stable, so equal values
						// keep their order.
						case R.id.query_sort_ascending:
							if (selectedColumn != null) {
								if (result.rows.size() > 0) {
									final int column = ((MyTextView) selectedColumn).getIndex();
									try {
										Collections.sort(result.rows.subList(result.firstRow, result.lastRow + 1), (l1, l2) -> {
											String s1 = l1.get(column);
											String s2 = l2.get(column);
											if (s1 == null) {
												return (s2 == null) ? 0 : -1;
											}
											if (s2 == null) {
												return 1;
											}
											return compare(s1, s2, column);
										});
										applyFilter();
										Common.toast(getActivity(), "Sort ascending by " + result.columns.get(column));
									} catch (Exception e) {
										Common.toast(getActivity(), e.getMessage());
									}
								}
							}
							break;
						// Swapping l1 and l2 reverses the order, and the same null rule then puts
						// nulls last.
						case R.id.query_sort_descending:
							if (selectedColumn != null) {
								if (result.rows.size() > 0) {
									final int column = ((MyTextView) selectedColumn).getIndex();
									try {
										Collections.sort(result.rows.subList(result.firstRow, result.lastRow + 1), (l1, l2) -> {
											String s1 = l2.get(column);
											String s2 = l1.get(column);
											if (s1 == null) {
												return (s2 == null) ? 0 : -1;
											}
											if (s2 == null) {
												return 1;
											}
											return compare(s1, s2, column);
										});
										applyFilter();
										Common.toast(getActivity(), "Sort descending by " + result.columns.get(column));
									} catch (Exception e) {
										Common.toast(getActivity(), e.getMessage());
									}
								}
							}
							break;
					}
					// Cleared after every item so a later menu cannot act on a stale cell.
					selectedColumn = null;
					return true;
				}
			});
			menu.inflate(R.menu.query_item_menu_header);
			menu.setGravity(Gravity.RIGHT);
			MenuCompat.setGroupDividerEnabled(menu.getMenu(), true);
			menu.show();
		}
	};

	/**
	 * Menu for a data cell. Row actions find the row layout by the id of the cell's parent in the
	 * fragment view, then read each cell's full value.
	 */
	View.OnClickListener valueOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedColumn = (TextView) v;
			PopupMenu menu = new PopupMenu(getContext(), v);
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent;
					int id;
					switch (item.getItemId()) {
						case R.id.query_view_column:
							if (selectedColumn != null) {
								// The 65535 limit applies to the full stored value, not the
								// 64-character display.
								TextView view = selectedColumn;
								int column = ((MyTextView) view).getIndex();
								int size = view.getText().length();
								if (size > 65535) {
									Common.toast(getActivity(), "Column size exceeded 65535 (" + size + ")");
									return false;
								}
								ArrayList<String> row_columns = new ArrayList<>();
								ArrayList<String> row_rows = new ArrayList<>();
								row_rows.add(view.getText().toString());
								// Column comments from mysql are appended only when their count
								// matches the columns, e.g. price (unit cost); otherwise the plain
								// name is used.
								if (result.columns.size() == mysql.comments.size()) {
									if (mysql.comments.get(column).length() > 0)
										row_columns.add(String.format("%s (%s)", result.columns.get(column), mysql.comments.get(column)));
									else
										row_columns.add(result.columns.get(column));
								} else
									row_columns.add(result.columns.get(column));
								intent = new Intent(getContext(), RowActivity.class);
								intent.putExtra("title", "Column");
								BigBundle.putStringArrayListExtra("row_columns", row_columns);
								BigBundle.putStringArrayListExtra("row_rows", row_rows);
								startActivity(intent);
							}
							break;
						case R.id.query_copy_column:
							if (selectedColumn != null) {
								int size = selectedColumn.getText().length();
								if (size > 65535) {
									Common.toast(getActivity(), "Column size exceeded 65535 (" + size + ")");
									return false;
								}
								try {
									ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
									clipboard.setPrimaryClip(ClipData.newPlainText("copy_column", selectedColumn.getText().toString()));
									Common.toast(getActivity(), "Copied");
								} catch (Exception e) {
									Common.toast(getActivity(), e.getMessage());
								}
							}
							break;
						case R.id.query_view_row:
							if (selectedColumn != null) {
								// Here view is the fragment's root, so the lookup relies on row
								// ids from findId being unique within it.
								id = ((View) selectedColumn.getParent()).getId();
								LinearLayout layout = view.findViewById(id);
								if (layout != null) {
									ArrayList<String> row_rows = new ArrayList<>();
									int size = 0;
									for (int i = 0; i < layout.getChildCount(); i++) {
										// Values are the cells' full texts; a NULL cell
										// contributes the text NULL on this path.
										TextView view = (TextView) layout.getChildAt(i);
										size += view.getText().length();
										row_rows.add(view.getText().toString());
									}
									// The limit is checked on the summed length of all values in
									// the row.
									if (size > 65535) {
										Common.toast(getActivity(), "Row size exceeded 65535 (" + size + ")");
										return false;
									}
									ArrayList<String> row_columns = new ArrayList<>();
									if (result.columns.size() == mysql.comments.size()) {
										for (int i = 0; i < result.columns.size(); i++) {
											if (mysql.comments.get(i).length() > 0)
												row_columns.add(String.format("%s (%s)", result.columns.get(i), mysql.comments.get(i)));
											else
												row_columns.add(result.columns.get(i));
										}
									} else
										row_columns = result.columns;
									intent = new Intent(getContext(), RowActivity.class);
									intent.putExtra("title", "Row");
									BigBundle.putStringArrayListExtra("row_columns", row_columns);
									BigBundle.putStringArrayListExtra("row_rows", row_rows);
									startActivity(intent);
								}
							}
							break;
						case R.id.query_copy_row:
							if (selectedColumn != null) {
								id = ((View) selectedColumn.getParent()).getId();
								LinearLayout layout = view.findViewById(id);
								if (layout != null) {
									StringBuffer buffer = new StringBuffer();
									int size = 0;
									for (int i = 0; i < layout.getChildCount(); i++) {
										TextView view = (TextView) layout.getChildAt(i);
										size += view.getText().length();
										buffer.append(view.getText().toString());
										if (i != layout.getChildCount() - 1)
											buffer.append(", ");
									}
									if (size > 65535) {
										Common.toast(getActivity(), "Row size exceeded 65535 (" + size + ")");
										return false;
									}
									try {
										ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
										clipboard.setPrimaryClip(ClipData.newPlainText("copy_row", buffer.toString()));
										Common.toast(getActivity(), "Copied");
									} catch (Exception e) {
										Common.toast(getActivity(), e.getMessage());
									}
								}
							}
							break;
						// Clone, insert, update and delete all need a base table and open
						// UpdateActivity with the action type, database, table, column names,
						// types, key columns and row values passed through BigBundle.
						case R.id.query_clone_row:
							if (selectedColumn != null) {
								if (QueryFragment.this.getTable() == null) {
									Common.toast(getActivity(), "Query was not updatable");
									return false;
								}
								id = ((View) selectedColumn.getParent()).getId();
								LinearLayout layout = view.findViewById(id);
								if (layout != null) {
									ArrayList<String> row_rows = new ArrayList<>();
									int size = 0;
									for (int i = 0; i < layout.getChildCount(); i++) {
										MyTextView view = (MyTextView) layout.getChildAt(i);
										size += view.getText().length();
										// isNull turns a displayed NULL back into a real null,
										// keeping SQL NULL distinct from a stored text NULL.
										if (view.isNull())
											row_rows.add(null);
										else
											row_rows.add(view.getText().toString());
									}
									if (size > 65535) {
										Common.toast(getActivity(), "Row size exceeded 65535 (" + size + ")");
										return false;
									}
									intent = new Intent(getContext(), UpdateActivity.class);
									intent.putExtra("type", "Insert");
									intent.putExtra("database", database);
									intent.putExtra("table", QueryFragment.this.getTable());
									BigBundle.putStringArrayListExtra("columns", result.columns);
									BigBundle.putStringArrayListExtra("types", result.types);
									BigBundle.putStringArrayListExtra("rows", row_rows);
									// The key columns are passed as a new list built from
									// mysql.keyColumns.
									BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<>(mysql.keyColumns));
									startActivity(intent);
								}
							}
							break;
						case R.id.query_insert_row:
							if (selectedColumn != null) {
								if (QueryFragment.this.getTable() == null) {
									Common.toast(getActivity(), "Query was not updatable");
									return false;
								}
								// Insert passes null rows, so the form starts without values.
								intent = new Intent(getContext(), UpdateActivity.class);
								intent.putExtra("type", "Insert");
								intent.putExtra("database", database);
								intent.putExtra("table", QueryFragment.this.getTable());
								BigBundle.putStringArrayListExtra("columns", result.columns);
								BigBundle.putStringArrayListExtra("types", result.types);
								BigBundle.putStringArrayListExtra("rows", null);
								BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<>(mysql.keyColumns));
								startActivity(intent);
							}
							break;
						// Update sends the row's current values, with nulls restored, under type
						// Update.
						case R.id.query_update_row:
							if (selectedColumn != null) {
								if (QueryFragment.this.getTable() == null) {
									Common.toast(getActivity(), "Query was not updatable");
									return false;
								}
								id = ((View) selectedColumn.getParent()).getId();
								LinearLayout layout = view.findViewById(id);
								if (layout != null) {
									ArrayList<String> row_rows = new ArrayList<>();
									int size = 0;
									for (int i = 0; i < layout.getChildCount(); i++) {
										MyTextView view = (MyTextView) layout.getChildAt(i);
										size += view.getText().length();
										if (view.isNull())
											row_rows.add(null);
										else
											row_rows.add(view.getText().toString());
									}
									if (size > 65535) {
										Common.toast(getActivity(), "Row size exceeded 65535 (" + size + ")");
										return false;
									}
									intent = new Intent(getContext(), UpdateActivity.class);
									intent.putExtra("type", "Update");
									intent.putExtra("database", database);
									intent.putExtra("table", QueryFragment.this.getTable());
									BigBundle.putStringArrayListExtra("columns", result.columns);
									BigBundle.putStringArrayListExtra("types", result.types);
									BigBundle.putStringArrayListExtra("rows", row_rows);
									BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<>(mysql.keyColumns));
									startActivity(intent);
								}
							}
							break;
						// Delete sends the same row values as update, under type Delete.
						case R.id.query_delete_row:
							if (selectedColumn != null) {
								if (QueryFragment.this.getTable() == null) {
									Common.toast(getActivity(), "Query was not updatable");
									return false;
								}
								id = ((View) selectedColumn.getParent()).getId();
								LinearLayout layout = view.findViewById(id);
								if (layout != null) {
									ArrayList<String> row_rows = new ArrayList<>();
									int size = 0;
									for (int i = 0; i < layout.getChildCount(); i++) {
										MyTextView view = (MyTextView) layout.getChildAt(i);
										size += view.getText().length();
										if (view.isNull())
											row_rows.add(null);
										else
											row_rows.add(view.getText().toString());
									}
									if (size > 65535) {
										Common.toast(getActivity(), "Row size exceeded 65535 (" + size + ")");
										return false;
									}
									intent = new Intent(getContext(), UpdateActivity.class);
									intent.putExtra("type", "Delete");
									intent.putExtra("database", database);
									intent.putExtra("table", QueryFragment.this.getTable());
									BigBundle.putStringArrayListExtra("columns", result.columns);
									BigBundle.putStringArrayListExtra("types", result.types);
									BigBundle.putStringArrayListExtra("rows", row_rows);
									BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<>(mysql.keyColumns));
									startActivity(intent);
								}
							}
							break;
					}
					selectedColumn = null;
					return true;
				}
			});
			menu.inflate(R.menu.query_item_menu);
			menu.setGravity(Gravity.RIGHT);
			MenuCompat.setGroupDividerEnabled(menu.getMenu(), true);
			menu.show();
		}
	};

	/**
	 * Attaches the header menu or the value menu; both listeners are shared by every cell.
	 */
	void popupColumn(TextView view, boolean header) {
		if (header) {
			view.setOnClickListener(columnOnClickListener);
		} else {
			view.setOnClickListener(valueOnClickListener);
		}
	}

	/**
	 * Keeps page rows where any value contains the text, ignoring case; a null value is matched as
	 * NULL. Example: ab matches xABy, and null matches SQL NULL. An empty text shows the page
	 * through printResult. Rows outside firstRow..lastRow are not searched.
	 */
	public void filter(String text) {
		if (text.isEmpty())
			printResult();
		else {
			if (result.columns.size() > 0) {
				List<ArrayList<String>> filteredRows = new ArrayList<>();
				if (result.rows.size() > 0) {
					for (int r = result.firstRow; r <= result.lastRow; r++) {
						ArrayList<String> row = result.rows.get(r);
						boolean match = false;
						for (int c = 0; c < row.size(); c++) {
							String s = row.get(c);
							if (s == null)
								s = "NULL";
							if (s.toLowerCase().contains(text.toLowerCase())) {
								match = true;
								break;
							}
						}
						if (match)
							filteredRows.add(row);
					}
				}
				adapter.set(result.columns, filteredRows);
			}
		}
	}

	/**
	 * Opens an empty insert form; needs query text, a base table and at least one column.
	 */
	void add() {
		EditText query = view.findViewById(R.id.query);
		if (query.getText().toString().isEmpty()) {
			Common.toast(getActivity(), "Query was empty");
			return;
		}
		String table = getTable();
		if (table == null) {
			Common.toast(getActivity(), "Query was not updatable");
			return;
		}
		if (result.columns.size() == 0) {
			Common.toast(getActivity(), "Column was not found");
			return;
		}
		Intent intent = new Intent(getContext(), UpdateActivity.class);
		intent.putExtra("type", "Insert");
		intent.putExtra("database", database);
		intent.putExtra("table", table);
		BigBundle.putStringArrayListExtra("columns", result.columns);
		BigBundle.putStringArrayListExtra("types", result.types);
		BigBundle.putStringArrayListExtra("rows", null);
		BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<>(mysql.keyColumns));
		startActivity(intent);
	}

	/**
	 * HTML export returns as request 990 with a timestamped .html name.
	 */
	void saveHTML() {
		try {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_TITLE, "query_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".html");
			startActivityForResult(intent, 990);
		} catch (Exception e) {
			e.printStackTrace();
			Common.toast(getActivity(), e.getMessage());
		}
	}

	/**
	 * Picks an HTML file, returned as request 989 for HTMLImportTask.
	 */
	void loadHTML() {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/html");
			startActivityForResult(intent, 989);
		} catch (Exception e) {
			e.printStackTrace();
			Common.toast(getActivity(), e.getMessage());
		}
	}

	/**
	 * Runs one statement off the main thread. The progress dialog doubles as the cancel flag:
	 * Common.setDialogCancelable ties it to mysql, and pd.isShowing() is checked before each step.
	 * Any text left in buffer marks failure.
	 */
	public class QueryTask extends AsyncTask<String, Void, Void> {
		String database;
		String query;
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		ResultSets resultSets2 = new ResultSets();
		/**
		 * Rows affected as returned by mysql_query; used in the summary.
		 */
		int count = 0;

		QueryTask(String database, String query) {
			this.database = database;
			this.query = query;
		}

		@Override
		protected void onPreExecute() {
			// Orientation stays locked until onPostExecute, so the activity holding pd and this
			// fragment is not recreated mid-run.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(getActivity(), R.style.MyTheme);
			Common.setDialogCancelable(pd, mysql);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... sUrl) {
			// A dismissed dialog or a detached fragment counts as a cancel before any work starts.
			if (getActivity() != null) {
				if (!pd.isShowing()) {
					buffer.append("Statement cancelled due to client request");
					return null;
				}
			} else {
				buffer.append("Statement cancelled due to client request");
				return null;
			}
			// When Common.ping returns false, the message it left in buffer is shown as the error.
			if (!Common.ping(getActivity(), buffer, mysql)) {
				return null;
			}
			if (pd.isShowing())
				count = mysql.mysql_query(database, query, buffer, resultSets2);
			else
				buffer.append("Statement cancelled due to client request");
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			// A detached fragment has no views to update, so the result is dropped.
			if (getActivity() == null)
				return;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// The new sets replace the static ones even on failure, leaving results empty after an
			// error.
			results = resultSets2;
			if (buffer.length() == 0) {
				TabLayout tab = view.findViewById(R.id.tab);
				tab.removeAllTabs();
				if (results.rows.size() > 1) {
					tab.setVisibility(View.VISIBLE);
					selectedTab = 0;
					for (int i = 0; i < results.rows.size(); i++)
						tab.addTab(tab.newTab());
				} else
					tab.setVisibility(View.GONE);
				if (results.rows.size() > 0)
					result = results.rows.get(0);
				results.fix();
				allocTable();
				applyFilter();
				// Summary for log and snackbar. Examples: no sets and count 3 give 3 rows
				// affected; one set of 40 rows gives 40 rows selected; sets of 3 and 5 rows give
				// {3, 5} rows selected.
				switch (results.rows.size()) {
					case 0:
						log.result = count + " rows affected";
						break;
					case 1:
						if (count == 0)
							log.result = result.rows.size() + " rows selected";
						else
							log.result = result.rows.size() + " rows selected, " + count + " rows affected";
						break;
					default:
						log.result = "{";
						for (int i = 0; i < results.rows.size(); i++) {
							log.result += results.rows.get(i).rows.size();
							if (i != results.rows.size() - 1)
								log.result += ", ";
						}
						log.result += "} rows selected ";
						if (count != 0)
							log.result += ", " + count + " rows affected";
						break;
				}
				// Timings and plan are copied from mysql for profile().
				log.query_time = mysql.query_time;
				log.fetch_time = mysql.fetch_time;
				log.plan = mysql.plan;
				Common.snackbar(getContext(), log.result, view);
			} else {
				// The error text replaces the result and the timings are reset, so profile() shows
				// the failure.
				log.result = buffer.toString();
				log.query_time = 0;
				log.fetch_time = 0;
				log.plan = null;
				dialog = Common.toastl(getActivity(), buffer.toString());
			}
		}
	}

	/**
	 * Reformats the editor text with SqlFormatter using four-space indentation.
	 * NoClassDefFoundError is caught as well, so a formatter class that cannot load becomes a
	 * toast instead of a crash.
	 */
	public class BeautifyTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		EditText query = null;
		String formatted_sql_code = null;

		BeautifyTask(EditText query) {
			this.query = query;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(getActivity(), R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String[] urls) {
			try {
				formatted_sql_code = SqlFormatter.format(query.getText().toString(), "    ");
			} catch (Exception | NoClassDefFoundError e) {
				buffer.append(e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			if (getActivity() == null)
				return;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (buffer.length() == 0) {
				// The editor text is replaced only when formatting raised nothing.
				query.setText(formatted_sql_code);
			} else {
				Common.toast(getActivity(), buffer.toString());
			}
		}
	}

	/**
	 * Reads a CSV file into a new result set: the first record names the columns and each later
	 * record becomes one row.
	 */
	public class CSVImportTask extends AsyncTask<String, Void, Void> {
		Uri uri;
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		ArrayList<String> columns2 = new ArrayList<>();
		ArrayList<String> types2 = new ArrayList<>();
		ArrayList<ArrayList<String>> rows2 = new ArrayList<>();
		InputStreamReader ir = null;

		CSVImportTask(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(getActivity(), R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				ir = new InputStreamReader(getContext().getContentResolver().openInputStream(uri));
				// EMPTY_SEPARATORS turns a field with nothing between two separators into null, so
				// a,,b gives a null in the middle; the escape char '\0' turns escaping off, so
				// backslashes stay in the data.
				CSVReader reader = new CSVReaderBuilder(ir).withCSVParser(new CSVParserBuilder().withFieldAsNull(CSVReaderNullFieldIndicator.EMPTY_SEPARATORS).withEscapeChar('\0').build()).build();
				while (true) {
					String[] nextLine = reader.readNext();
					if (nextLine == null)
						break;
					// The first record read becomes the header.
					if (columns2.size() == 0) {
						for (int i = 0; i < nextLine.length; i++)
							columns2.add(nextLine[i]);
					} else {
						ArrayList<String> values = new ArrayList<>();
						for (int i = 0; i < nextLine.length; i++) {
							values.add(nextLine[i]);
						}
						// A record with another field count aborts the whole import, so no partial
						// table is shown.
						if (columns2.size() != values.size()) {
							throw new Exception("Column count doesn't match value count");
						} else {
							rows2.add(values);
						}
						// Stops the read when the fragment has been detached.
						if (getActivity() == null)
							throw new Exception("Activity is null");
					}
				}
				// Every column gets type varchar(1), so compare sorts imported columns as text.
				for (int i = 0; i < columns2.size(); i++) {
					types2.add("varchar(1)");
				}
				// Clearing base table, key columns and comments makes row edits report the result
				// as not updatable.
				mysql.baseTable = null;
				mysql.keyColumns.clear();
				mysql.comments.clear();
			} catch (Exception | OutOfMemoryError e) {
				buffer.append(e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (ir != null)
						ir.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			if (getActivity() == null)
				return;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (buffer.length() == 0) {
				// The new set is added to the static results, which onActivityResult cleared
				// before starting this task.
				result = new ResultSet(columns2, types2, rows2);
				results.rows.add(result);

				EditText query = view.findViewById(R.id.query);
				query.setText("");
				// Sets the first page the same way ResultSets does for query results.
				if (result.rows.size() != 0) {
					result.firstRow = 0;
					result.lastRow = Math.min(interval, result.rows.size() - 1);
				} else {
					result.firstRow = 0;
					result.lastRow = 0;
				}
				allocTable();
				applyFilter();
				Common.snackbar(getContext(), result.rows.size() + " rows imported", view);
			} else {
				Common.toast(getActivity(), buffer.toString());
			}
		}

	}

	/**
	 * Writes the whole result, not just the page, as an HTML page: a one-cell table holding the
	 * query, then a table of column headers and rows.
	 */
	public class HTMLExportTask extends AsyncTask<String, Void, Void> {
		Uri uri;
		OutputStream output = null;
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		/**
		 * Fixed table layout with wrapping keeps long values inside their columns.
		 */
		String css = "" +
			"table {\n" + "width:100%;\n" + "table-layout:fixed;\n" + "overflow-wrap:break-word;\n" + "border-collapse:separate;\n" +
			"border:solid black 1px;\n" + "border-radius:6px;\n" + "-moz-border-radius:6px;\n" + "margin:5px;\n" + "}\n\n" + "td, th {\n" +
			"border-left:solid black 1px;\n" + "border-top:solid black 1px;\n" + "font-size:small;\n" + "font-family:sans-serif;\n" +
			"text-overflow:ellipsis;" + "overflow:hidden;" + "white-space:pre-wrap;\n" + "}\n\n" + "th {\n" + "border-top:none;\n" + "}\n\n" +
			"td:first-child, th:first-child {\n" + "border-left:none;\n" + "}\n\n" + "html {\n" + "-webkit-text-size-adjust:none;" +
			"-moz-text-size-adjust:none;" + "-ms-text-size-adjust:none;\n" + "}\n";
		String query;

		HTMLExportTask(Uri uri, String query) {
			this.uri = uri;
			this.query = query;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(getActivity(), R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				output = getContext().getContentResolver().openOutputStream(uri);
				// This local buffer holds the page text; errors go to this.buffer.
				StringBuffer buffer = new StringBuffer();
				{
					buffer.append("<!DOCTYPE html>\n");
					buffer.append("<html>\n");
					buffer.append("<head>\n");
					buffer.append("<meta charset=\"UTF-8\">\n");
					buffer.append("<style>\n");
					buffer.append(css);
					buffer.append("</style>\n");
					buffer.append("</head>\n");
					buffer.append("<body>\n");
					buffer.append("<table>\n");
					buffer.append("<th style=\"text-align:left\">");
					// Query, names and values are escaped so their markup characters appear as
					// text.
					buffer.append(Html.escapeHtml(query));
					buffer.append("</th>\n");
					buffer.append("</table>\n");
					if (result.columns.size() > 0) {
						buffer.append("<table>\n");
						for (int i = 0; i < result.columns.size(); i++) {
							buffer.append("<th>");
							buffer.append(Html.escapeHtml(result.columns.get(i)));
							buffer.append("</th>\n");
						}
						if (result.rows.size() > 0) {
							for (int i = 0; i < result.rows.size(); i++) {
								buffer.append("<tr>\n");
								ArrayList<String> values = result.rows.get(i);
								for (int j = 0; j < values.size(); j++) {
									buffer.append("<td>");
									// SQL NULL is written as the text NULL.
									if (values.get(j) == null)
										buffer.append("NULL");
									else
										buffer.append(Html.escapeHtml(values.get(j)));
									buffer.append("</td>\n");
								}
								buffer.append("</tr>\n");
								if (getActivity() == null)
									throw new Exception("Activity is null");
							}
						}
						buffer.append("</table>\n");
					}
					buffer.append("</body>\n");
					buffer.append("</html>");
				}
				// getBytes uses the platform default charset, which is UTF-8 on Android, matching
				// the meta tag.
				output.write(buffer.toString().getBytes());
				output.flush();
			} catch (Exception | OutOfMemoryError e) {
				this.buffer.append(e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (output != null)
						output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			if (getActivity() == null)
				return;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (buffer.length() == 0) {
				// The snackbar counts every row of the result, not only the page.
				Common.snackbar(getContext(), result.rows.size() + " rows exported", view);
			} else {
				Common.toast(getActivity(), buffer.toString());
			}
		}
	}

	/**
	 * Writes the header and every row of the whole result with opencsv's default settings. Closing
	 * the writer flushes it; output is closed again in finally.
	 */
	public class CSVExportTask extends AsyncTask<String, Void, Void> {
		Uri uri;
		OutputStream output = null;
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();

		CSVExportTask(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(getActivity(), R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				output = getContext().getContentResolver().openOutputStream(uri);
				CSVWriter writer = new CSVWriter(new OutputStreamWriter(output));
				if (result.columns.size() > 0) {
					writer.writeNext(result.columns.toArray(new String[0]));
					if (result.rows.size() > 0) {
						for (int i = 0; i < result.rows.size(); i++) {
							writer.writeNext(result.rows.get(i).toArray(new String[0]));
							if (getActivity() == null)
								throw new Exception("Activity is null");
						}
					}
				}
				writer.close();
			} catch (Exception | OutOfMemoryError e) {
				this.buffer.append(e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (output != null)
						output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			if (getActivity() == null)
				return;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (buffer.length() == 0) {
				Common.snackbar(getContext(), result.rows.size() + " rows exported", view);
			} else {
				Common.toast(getActivity(), buffer.toString());
			}
		}
	}

	/**
	 * Reads a file in the layout JSONExportTask writes through Gson into Json, rebuilding each row
	 * from its name-to-value map in column order.
	 */
	public class JSONImportTask extends AsyncTask<String, Void, Void> {
		Uri uri;
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		ArrayList<String> columns2 = new ArrayList<>();
		ArrayList<String> types2 = new ArrayList<>();
		ArrayList<ArrayList<String>> rows2 = new ArrayList<>();
		InputStreamReader ir = null;
		String s1, s2;

		JSONImportTask(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(getActivity(), R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				ir = new InputStreamReader(getContext().getContentResolver().openInputStream(uri));
				Gson gson = new Gson();
				Json json = gson.fromJson(ir, Json.class);
				// A file without database is rejected before anything is applied.
				if (json.database == null) {
					throw new Exception("No value for database");
				}
				s1 = json.database;
				s2 = json.query;
				columns2 = json.columns;
				types2 = json.types;
				for (int i = 0; i < json.rows.size(); i++) {
					Map<String, String> map = json.rows.get(i);
					ArrayList<String> values = new ArrayList<>();
					for (int j = 0; j < columns2.size(); j++) {
						// An absent key becomes null, which is how exported SQL NULLs come back,
						// since JSONObject.put drops null values.
						if (map.containsKey(columns2.get(j))) {
							values.add(map.get(columns2.get(j)));
						} else {
							values.add(null);
						}
					}
					rows2.add(values);
					if (getActivity() == null)
						throw new Exception("Activity is null");
				}
				// Restores base table, key columns and comments, so an imported result can be
				// edited like the original query result.
				mysql.baseTable = json.table;
				mysql.keyColumns.clear();
				for (int i = 0; i < json.keycolumns.size(); i++)
					mysql.keyColumns.add(json.keycolumns.get(i));
				mysql.comments.clear();
				// comments may be null in the file and is then left empty.
				if (json.comments != null)
					for (int i = 0; i < json.comments.size(); i++)
						mysql.comments.add(json.comments.get(i));
			} catch (Exception | OutOfMemoryError e) {
				buffer.append(e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (ir != null)
						ir.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			if (getActivity() == null)
				return;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (buffer.length() == 0) {
				result = new ResultSet(columns2, types2, rows2);
				results.rows.add(result);

				// Database and query from the file replace the current ones on screen.
				database = s1;
				parent.getSupportActionBar().setTitle("Query@" + database);

				EditText query = view.findViewById(R.id.query);
				query.setText(s2);
				if (result.rows.size() != 0) {
					result.firstRow = 0;
					result.lastRow = Math.min(interval, result.rows.size() - 1);
				} else {
					result.firstRow = 0;
					result.lastRow = 0;
				}
				allocTable();
				applyFilter();
				Common.snackbar(getContext(), result.rows.size() + " rows imported", view);
			} else {
				Common.toast(getActivity(), buffer.toString());
			}
		}
	}

	/**
	 * Writes the whole result plus database, query, base table, key columns and comments as one
	 * JSON object.
	 */
	public class JSONExportTask extends AsyncTask<String, Void, Void> {
		String query;
		Uri uri;
		OutputStream output = null;
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();

		JSONExportTask(Uri uri, String query) {
			this.uri = uri;
			this.query = query;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(getActivity(), R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				output = getContext().getContentResolver().openOutputStream(uri);
				JSONObject json = new JSONObject();
				JSONArray columns = new JSONArray();
				JSONArray types = new JSONArray();
				JSONArray rows = new JSONArray();
				JSONArray keycolumns = new JSONArray();
				JSONArray comments = new JSONArray();
				for (int i = 0; i < result.columns.size(); i++) {
					columns.put(result.columns.get(i));
				}
				for (int i = 0; i < result.types.size(); i++) {
					types.put(result.types.get(i));
				}
				for (int i = 0; i < result.rows.size(); i++) {
					JSONObject map = new JSONObject();
					for (int j = 0; j < result.columns.size(); j++) {
						// Each row is an object keyed by column name; org.json put with a null
						// value removes the key, so SQL NULLs appear as absent keys. Two columns
						// sharing a name keep only the later value.
						map.put(result.columns.get(j), result.rows.get(i).get(j));
					}
					rows.put(map);
					if (getActivity() == null)
						throw new Exception("Activity is null");
				}
				for (String x : mysql.keyColumns)
					keycolumns.put(x);
				for (String x : mysql.comments)
					comments.put(x);
				json.put("database", database);
				json.put("query", query);
				json.put("columns", columns);
				json.put("types", types);
				json.put("rows", rows);
				json.put("keycolumns", keycolumns);
				json.put("comments", comments);
				json.put("table", mysql.baseTable);
				// The whole object is built in memory and written in one call.
				output.write(json.toString().getBytes());
				output.flush();
			} catch (Exception | OutOfMemoryError e) {
				buffer.append(e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (output != null)
						output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			if (getActivity() == null)
				return;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (buffer.length() == 0) {
				Common.snackbar(getContext(), result.rows.size() + " rows exported", view);
			} else {
				Common.toast(getActivity(), buffer.toString());
			}
		}
	}

	/**
	 * Does not parse the file: it starts an ACTION_VIEW activity for the chosen HTML document with
	 * read permission granted, and only reports a failure to start it.
	 */
	public class HTMLImportTask extends AsyncTask<String, Void, Void> {
		Uri uri;
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();

		HTMLImportTask(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(getActivity(), R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "text/html");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				QueryFragment.this.startActivity(intent);
			} catch (Exception e) {
				buffer.append(e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			if (getActivity() == null)
				return;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (buffer.length() != 0) {
				Common.toast(getActivity(), buffer.toString());
			}
		}
	}

	/**
	 * Runs the select built by formatColumnReal with its binds and writes the single result row
	 * back into column index of the page rows. Cancellation works as in QueryTask.
	 */
	public class FormatTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		ArrayList<String> binds = null;
		ArrayList<ArrayList<String>> rows2 = new ArrayList<>();
		ArrayList<String> types2 = new ArrayList<>();
		String database;
		String query;
		int index;

		FormatTask(String database, String query, int index, ArrayList<String> binds) {
			this.database = database;
			this.query = query;
			this.index = index;
			this.binds = binds;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(getActivity(), R.style.MyTheme);
			Common.setDialogCancelable(pd, mysql);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			if (getActivity() != null) {
				if (!pd.isShowing()) {
					buffer.append("Statement cancelled due to client request");
					return null;
				}
			} else {
				buffer.append("Statement cancelled due to client request");
				return null;
			}
			if (!Common.ping(getActivity(), buffer, mysql)) {
				return null;
			}
			if (pd.isShowing())
				mysql.mysql_bind_query(database, query, binds, rows2, types2, buffer);
			else
				buffer.append("Statement cancelled due to client request");
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			if (getActivity() == null)
				return;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (buffer.length() == 0) {
				// Value i goes to row firstRow + i, matching the order in which binds were
				// collected.
				for (int i = 0; i < rows2.get(0).size(); i++) {
					result.rows.get(result.firstRow + i).set(index, rows2.get(0).get(i));
				}
				// The column is renamed ƒ(name) and typed varchar(1), so it sorts as text;
				// clearing baseTable makes row edits report not updatable.
				result.columns.set(index, "ƒ(" + result.columns.get(index) + ")");
				result.types.set(index, "varchar(1)");
				mysql.baseTable = null;
				applyFilter();
			} else {
				dialog = Common.toastl(getActivity(), buffer.toString());
			}
		}
	}

	/**
	 * Gson target whose field names match the keys JSONExportTask writes; rows are maps from
	 * column name to value.
	 */
	public class Json {
		String database = null;
		String query = null;
		ArrayList<String> columns = new ArrayList<>();
		ArrayList<String> types = new ArrayList<>();
		ArrayList<Map<String, String>> rows = new ArrayList<>();
		ArrayList<String> keycolumns = new ArrayList<>();
		ArrayList<String> comments = new ArrayList<>();
		String table = null;
	}

	/**
	 * Cell whose menu is open; set on tap and cleared after an item is handled.
	 */
	TextView selectedColumn = null;
}
