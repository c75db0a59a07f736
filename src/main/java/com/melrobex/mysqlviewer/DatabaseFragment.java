/*
 * Lists the databases on the connected server and opens per-database screens from that list.
 * reload runs "show databases" in a QueryTask, puts the first column of each result row into the
 * adapter, and then reapplies the parent activity's search text. The result rows are kept in rows
 * and handed through BigBundle across recreation, together with host for the title. ViewTask runs
 * one statement and passes its first row and column names to RowActivity. Both tasks lock the
 * orientation and show a cancellable progress dialog while running, and they collect errors in
 * buffer.
 */
package com.melrobex.mysqlviewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DatabaseFragment extends Fragment {
	DatabaseActivity parent;
	MySQL mysql = null;
	RecyclerAdapter adapter;
	View view = null;
	ArrayList<ArrayList<String>> rows = new ArrayList<>();
	AlertDialog dialog = null;

	String host;

	/**
	 * Each launcher below opens TableActivity for the named database; they differ only in the
	 * "table_type" extra, which says what kind of object is listed.
	 */
	void tables(String name) {
		Intent intent = new Intent(getContext(), TableActivity.class);
		intent.putExtra("database", name);
		intent.putExtra("table_type", "Table");
		startActivity(intent);
	}

	void views(String name) {
		Intent intent = new Intent(getContext(), TableActivity.class);
		intent.putExtra("database", name);
		intent.putExtra("table_type", "View");
		startActivity(intent);
	}

	void procedures(String name) {
		Intent intent = new Intent(getContext(), TableActivity.class);
		intent.putExtra("database", name);
		intent.putExtra("table_type", "Procedure");
		startActivity(intent);
	}

	void functions(String name) {
		Intent intent = new Intent(getContext(), TableActivity.class);
		intent.putExtra("database", name);
		intent.putExtra("table_type", "Function");
		startActivity(intent);
	}

	void events(String name) {
		Intent intent = new Intent(getContext(), TableActivity.class);
		intent.putExtra("database", name);
		intent.putExtra("table_type", "Event");
		startActivity(intent);
	}

	void databaseScript(String name) {
		// The name is escaped before it is wrapped in backticks, and it also serves as the target
		// database and as the title of the row screen.
		String escapedName = Common.escapeIdentifier(name);
		new ViewTask(name, "show create database `" + escapedName + "`", name).execute();
	}

	void query(String name) {
		Intent intent = new Intent(getContext(), QueryActivity.class);
		intent.putExtra("database", name);
		startActivity(intent);
	}

	void reload() {
		new QueryTask(null, "show databases").execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.database_fragment, container, false);
		int color = Common.getThemeColor(getActivity(), android.R.attr.textColorPrimary);

		// If no shared connection is set, the object from MySQL.getNullInstance is used, so mysql
		// is never null in later calls.
		mysql = MySQL.getInstance();
		if (mysql == null)
			mysql = MySQL.getNullInstance();
		parent = (DatabaseActivity) getActivity();

		RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		adapter = new RecyclerAdapter(this, FragmentType.DATABASE, color);
		recyclerView.setAdapter(adapter);
		// Swipe and drag handling is attached to the list, and the adapter gets the
		// ItemTouchHelper so it can work with it.
		RecyclerAdapter.TouchHelper touchHelper = new RecyclerAdapter.TouchHelper(adapter, getContext());
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		adapter.setTouchHelper(itemTouchHelper);

		// On recreation the adapter is rebuilt from the rows stored in BigBundle instead of
		// querying again, and host comes from the bundle so the title matches the earlier screen.
		if (savedInstanceState != null) {
			rows = BigBundle.getSerializable("database_rows");
			adapter.clear();
			for (int i = 0; i < rows.size(); i++)
				adapter.addItem(rows.get(i).get(0));
			applyFilter();

			host = savedInstanceState.getString("host");
		} else {
			host = mysql.alias;
		}

		parent.getSupportActionBar().setTitle("Database@" + host);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The running statement is cancelled on a separate thread so the call stays off the main
		// thread; an open error dialog is dismissed so it does not outlive the view.
		new Thread(() -> mysql.mysql_cancel()).start();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	void applyFilter() {
		// Before the menu exists there is no SearchView, so the empty keyword is used.
		if (parent.searchView != null)
			filter(parent.searchView.getQuery().toString());
		else
			filter("");
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Row i is reduced to a single value, the adapter's item i, before the rows are stored in
		// BigBundle for onCreateView to restore.
		ArrayList<String> items = adapter.getList();
		for (int i = 0; i < items.size(); i++) {
			rows.get(i).clear();
			rows.get(i).add(items.get(i));
		}
		BigBundle.putSerializable("database_rows", rows);
		outState.putString("host", host);
	}

	public void filter(String keyword) {
		adapter.filter(keyword);
	}

	public class QueryTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		ArrayList<ArrayList<String>> queryRows = new ArrayList<>();
		String database, query;

		QueryTask(String database, String query) {
			this.database = database;
			this.query = query;
		}

		@Override
		protected void onPreExecute() {
			// The orientation is locked so a rotation cannot recreate the activity while the task
			// runs; onPostExecute unlocks it.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			Common.setDialogCancelable(pd = new ProgressDialog(getActivity(), R.style.MyTheme), mysql);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... voids) {
			// A dialog that is no longer showing means the user cancelled it. The check is
			// repeated after ping, so a cancel during the ping still stops the query from running.
			if (getActivity() == null || !pd.isShowing())
				buffer.append("Statement cancelled due to client request");
			else if (Common.ping(getActivity(), buffer, mysql)) {
				if (pd.isShowing())
					mysql.mysql_query(database, query, null, queryRows, null, buffer);
				else
					buffer.append("Statement cancelled due to client request");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// If the fragment is detached there is no screen left to update.
			if (getActivity() == null)
				return;
			if (pd.isShowing())
				pd.dismiss();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			// An empty buffer means success; any text in it is shown as an error and the list is
			// left unchanged.
			if (buffer.length() == 0) {
				rows = queryRows;
				adapter.clear();
				for (int i = 0; i < rows.size(); i++)
					adapter.addItem(rows.get(i).get(0));	// NAME
				applyFilter();

				// The count is the full result size, not the number left after filtering.
				Common.snackbar(getContext(), rows.size() + " rows selected", view);
			} else
				dialog = Common.toastl(getActivity(), buffer.toString());
		}
	}

	/**
	 * Runs a single statement and shows its first row with the column names in RowActivity, or a
	 * message when no rows come back.
	 */
	public class ViewTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		ArrayList<String> columns = new ArrayList<>();
		ArrayList<ArrayList<String>> rows = new ArrayList<>();
		String database, query, title;

		ViewTask(String database, String query, String title) {
			this.database = database;
			this.query = query;
			this.title = title;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			Common.setDialogCancelable(pd = new ProgressDialog(getActivity(), R.style.MyTheme), mysql);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... voids) {
			if (getActivity() == null || !pd.isShowing())
				buffer.append("Statement cancelled due to client request");
			else if (Common.ping(getActivity(), buffer, mysql)) {
				if (pd.isShowing())
					mysql.mysql_query(database, query, columns, rows, null, buffer);
				else
					buffer.append("Statement cancelled due to client request");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (getActivity() == null)
				return;
			if (pd.isShowing())
				pd.dismiss();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			if (buffer.length() == 0) {
				// Only the first row is shown. For example, "show create database" yields one row
				// with the columns Database and Create Database.
				if (rows.size() > 0) {
					Intent intent = new Intent(getContext(), RowActivity.class);
					intent.putExtra("title", title);
					BigBundle.putStringArrayListExtra("row_rows", rows.get(0));
					BigBundle.putStringArrayListExtra("row_columns", columns);
					startActivity(intent);
				} else {
					dialog = Common.toastl(getActivity(), "Empty set");
				}
			} else
				dialog = Common.toastl(getActivity(), buffer.toString());
		}
	}
}
