/*
 * Hosts a TableFragment under the tag "table" and forwards the toolbar search text and reload
 * action to it. On first creation it reads database and table_type from the intent, adds a new
 * fragment and reloads it once in onStart. After recreation it finds the existing fragment by tag,
 * skips that reload, and puts back the search text saved in onSaveInstanceState when the menu is
 * built.
 */
package com.melrobex.mysqlviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class TableActivity extends AppCompatActivity
    implements SearchView.OnQueryTextListener {

  TableFragment fragment = null;
  SearchView searchView;
  String database = null;
  String tableType = null;
  /**
   * Set once the first reload has run or when restored from saved state, so onStart reloads only
   * once per fresh creation.
   */
  boolean savedState = false;
  /**
   * Search text restored from saved state and applied when the options menu is created.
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
    setContentView(R.layout.activity_table);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (savedInstanceState == null) {
      Intent intent = getIntent();
      database = intent.getStringExtra("database");
      tableType = intent.getStringExtra("table_type");
      FragmentManager fManager = getSupportFragmentManager();
      FragmentTransaction fTransaction = fManager.beginTransaction();
      fragment = new TableFragment();
      // The tag lets a recreated activity find this same fragment with findFragmentByTag.
      fTransaction.replace(R.id.main_frame, fragment, "table");
      fTransaction.commit();
    } else {
      savedState = true;
      fragment = (TableFragment)getSupportFragmentManager().findFragmentByTag("table");
    }

    if(savedInstanceState != null) {
      filterString = savedInstanceState.getString("filter");
    }

    Common.applyIM(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // searchView is null until the options menu has been created, so nothing is saved before then.
    if(searchView != null) outState.putString("filter", searchView.getQuery().toString());
  }

  @Override
  protected void onStart() {
    Common.clearTask(this);
    super.onStart();
    if(!savedState) {
      fragment.reload();
      savedState = true;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.table_menu, menu);

    MenuItem item = menu.findItem(R.id.app_bar_search);
    searchView = (SearchView)item.getActionView();
    searchView.setOnQueryTextListener(this);

    // Expands the search field without taking focus and restores the text; submit is false, so no
    // submit is triggered.
    if(filterString != null && !filterString.isEmpty()) {
      searchView.setIconified(false);
      searchView.clearFocus();
      searchView.setQuery(filterString, false);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch(id) {
      case R.id.table_reload:
        fragment.reload();
        break;

      // Any other item, including the Up arrow, closes the activity.
      default:
        finish();
        break;
    }

    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    fragment.filter(query);
    // Both submitting and every text change filter the fragment; returning false leaves
    // SearchView's default handling in place.
    return false;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    fragment.filter(newText);
    return false;
  }
}
