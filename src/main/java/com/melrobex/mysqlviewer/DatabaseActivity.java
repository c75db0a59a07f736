/*
 * Shows the database list of the current connection by hosting one DatabaseFragment under the tag
 * "database", created on a fresh start and looked up again after recreation. Toolbar actions and
 * search-box text are passed to that fragment. The search text is saved under "filter" and put
 * back into the SearchView when the menu is built. Only the first onStart after a fresh creation
 * reloads the list.
 */
package com.melrobex.mysqlviewer;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

public class DatabaseActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
	DatabaseFragment fragment = null;
	/**
	 * Set once the fragment is restored or has loaded once, so onStart reloads only on the first
	 * start of a fresh activity and not on each return to the foreground.
	 */
	boolean savedState = false;

	SearchView searchView;
	/**
	 * Query text read back from the saved state; it is applied later in onCreateOptionsMenu,
	 * because the SearchView does not exist yet in onCreate.
	 */
	String filterString;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		Common.applyScale(newBase, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Common.applyFont(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_database);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_frame, fragment = new DatabaseFragment(), "database");
			transaction.commit();
		} else {
			savedState = true;
			fragment = (DatabaseFragment) getSupportFragmentManager().findFragmentByTag("database");
		}

		if (savedInstanceState != null)
			filterString = savedInstanceState.getString("filter");

		Common.applyIM(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// searchView is null if the menu was never built; then no filter is saved and filterString
		// stays null on restore.
		if (searchView != null)
			outState.putString("filter", searchView.getQuery().toString());
	}

	@Override
	protected void onStart() {
		Common.clearTask(this);
		super.onStart();
		if (!savedState) {
			fragment.reload();
			savedState = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.database_menu, menu);

		searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
		searchView.setOnQueryTextListener(this);

		if (filterString != null && !filterString.isEmpty()) {
			// The view is expanded before the query is set and focus is cleared so it does not
			// grab input; setQuery with submit false still fires onQueryTextChange, which
			// refilters the fragment.
			searchView.setIconified(false);
			searchView.clearFocus();
			searchView.setQuery(filterString, false);
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		fragment.filter(newText);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		fragment.filter(query);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than reload, including the up arrow enabled in onCreate, closes the
		// activity.
		if (item.getItemId() != R.id.database_reload)
			finish();
		else
			fragment.reload();
		return true;
	}
}
