/*
 * Hosts a QueryFragment under the "query" tag and forwards the toolbar's actions to it: running
 * the query, adding, import, export and filtering through a SearchView. It also drives the shared
 * MySQL session's transaction state. Commit, rollback and the autocommit switch each start an
 * AsyncTask that calls mysql off the UI thread behind a non-cancellable progress dialog, with
 * orientation locked until it finishes. The tasks read any text left in their StringBuffer as an
 * error and an empty buffer as success. The filter text survives recreation through the
 * saved-instance bundle and is reapplied once the menu is built.
 */
package com.melrobex.mysqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class QueryActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private AdView mAdView;
    QueryFragment fragment = null;
    String database = null;
    String table = null;
    String query = null;
    /**
     * Becomes true after a restore or after the first onStart, so the query from the intent runs
     * at most once.
     */
    boolean savedState = false;
    MySQL mysql = null;
    /**
     * Holds the error dialog from TransactionTask so onDestroy can dismiss it.
     */
    AlertDialog dialog = null;
    /**
     * Null until onCreateOptionsMenu runs, and applyCommit does nothing until then.
     */
    SwitchCompat switchView = null;
    FloatingActionButton fab;
    SearchView searchView;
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

        setContentView(R.layout.activity_query);

        if ((mysql = MySQL.getInstance()) == null)
            mysql = MySQL.getNullInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a fresh launch the extras are read and a new fragment is added. On recreation the
        // FragmentManager has already restored the fragment, so it is looked up by tag instead,
        // and database and query stay null.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            database = intent.getStringExtra("database");
            query = intent.getStringExtra("query");
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new QueryFragment();
            ft.replace(R.id.main_frame, fragment, "query");
            ft.commit();
        } else {
            savedState = true;
            FragmentManager fm = getSupportFragmentManager();
            fragment = (QueryFragment)fm.findFragmentByTag("query");
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                fragment.add();
            }
        });

        mAdView = (AdView) findViewById(R.id.adView);
        if (Billing.premiumPurchased) {
            mAdView.setVisibility(View.GONE);
        }
        else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // Only stored here, and applied to the SearchView in onCreateOptionsMenu.
        if (savedInstanceState != null) {
            filterString = savedInstanceState.getString("filter");
        }

        Common.applyIM(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the menu was never built, searchView is null and no filter is saved.
        if (searchView != null)
            outState.putString("filter", searchView.getQuery().toString());
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();
        // The first start runs the intent's query, and later starts after the activity returns
        // from the background skip it.
        if (savedState == false) {
            if (query != null) {
                fragment.selectQuery();
            }
            savedState = true;
        }

        // Brings the switch back in line with mysql.autocommit on every start.
        applyCommit();
    }

    void applyCommit() {
        if (switchView != null) {
            // The listener is removed first so that setChecked does not call autocommit(b) and
            // start a needless AutocommitTask; it is reattached afterwards.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(mysql.autocommit);
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    autocommit(b);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.query_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuItem it = menu.findItem(R.id.app_bar_switch);
        switchView = (SwitchCompat) it.getActionView();
        TooltipCompat.setTooltipText(switchView, "Autocommit");
        applyCommit();

        MenuItem item = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);
        // The listener is attached beforehand, so setQuery fires onQueryTextChange and the
        // restored text reaches fragment.filter again. clearFocus keeps the expanded field from
        // taking focus.
        if (filterString != null && !filterString.isEmpty()) {
            searchView.setIconified(false);
            searchView.clearFocus();
            searchView.setQuery(filterString, false);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        fragment.filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        fragment.filter(s);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case R.id.query_commit:
            commit();
            break;
        case R.id.query_rollback:
            rollback();
            break;
        case R.id.query_import:
            fragment.import2();
            break;
        case R.id.query_export:
            fragment.export();
            break;
        case R.id.query_done:
            fragment.selectQuery();
            break;
        default:
            // Any unlisted item finishes the activity, including the up arrow enabled in onCreate.
            finish();
            break;
        }
        return true;
    }

    void commit() {
        // Commit and rollback share TransactionTask, and the boolean picks which call it makes.
        TransactionTask task = new TransactionTask(true);
        task.execute();
    }

    void rollback() {
        TransactionTask task = new TransactionTask(false);
        task.execute();
    }

    void autocommit(boolean mode) {
        AutocommitTask task = new AutocommitTask(mode);
        task.execute();
    }

    /**
     * Runs mysql_autocommit off the UI thread and reports the outcome once it finishes.
     */
    public class AutocommitTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        boolean mode;

        AutocommitTask(boolean mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            // Locking the orientation keeps a rotation from recreating the activity while the
            // dialog is showing. onPostExecute unlocks it unless the activity is finishing.
            QueryActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(QueryActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String...args) {
            mysql.mysql_autocommit(mode, buffer);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When the activity is finishing, it returns before touching the dialog, the
            // orientation or any views.
            if (QueryActivity.this.isFinishing())
                return;
            if (pd.isShowing()) {
                pd.dismiss();
            }
            QueryActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // Success toasts the new mode. On failure the error text is shown, and applyCommit
            // resets the switch to whatever mysql.autocommit now holds, undoing the user's toggle
            // on screen.
            if (buffer.length() == 0) {
                if (mode)
                    Common.toast(QueryActivity.this, "Autocommit mode is on");
                else
                    Common.toast(QueryActivity.this, "Autocommit mode is off");
            }
            else {
                Common.toast(QueryActivity.this, buffer.toString());
                applyCommit();
            }
        }
    }

    /**
     * Runs commit or rollback off the UI thread, showing a snackbar on success and an error dialog
     * otherwise.
     */
    public class TransactionTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        boolean commit;

        TransactionTask(boolean commit) {
            this.commit = commit;
        }

        @Override
        protected void onPreExecute() {
            QueryActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(QueryActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String...args) {
            if (commit) {
                mysql.mysql_commit(buffer);
            }
            else
                mysql.mysql_rollback(buffer);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (QueryActivity.this.isFinishing())
                return;
            if (pd.isShowing()) {
                pd.dismiss();
            }
            QueryActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // The coordinator layout anchors the success snackbar.
            View v = QueryActivity.this.findViewById(R.id.coordinator);
            if (buffer.length() == 0) {
                if (commit)
                    Common.snackbar(getApplicationContext(), "Commit", v);
                else
                    Common.snackbar(getApplicationContext(), "Rollback", v);
            }
            else {
                // Stored in the dialog field so onDestroy dismisses it if it is still showing.
                dialog = Common.toastl(QueryActivity.this, buffer.toString());
            }
        }
    }
}
