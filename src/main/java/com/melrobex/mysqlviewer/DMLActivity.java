/*
 * Runs data-changing SQL statements on the shared MySQL session inside a manual transaction.
 * onCreate switches autocommit off if it was on and records that in mode. Done checks the
 * statement's first word, adds a history entry and runs DMLTask; Commit and Rollback run
 * TransactiontTask; leaving by Back or Up runs AutocommitTask, and onDestroy covers other exits.
 * Each task locks orientation and shows a progress dialog while the call runs off the main thread,
 * then reports the result. The static log keeps the last statement's outcome for the profile
 * screen, and bookmarks and history are loaded from JSON files and saved on every pause.
 */
package com.melrobex.mysqlviewer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONObject;

public class DMLActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Shared connection used by every task thread; onCreate falls back to MySQL.getNullInstance()
     * when no instance exists.
     */
    MySQL mysql = null;
    /**
     * database is the target schema, shown in the title as "DML@database" and sent with each
     * statement; query only seeds the editor when the screen is created.
     */
    String database = null, query = null;
    Bookmark bookmark;
    History history;
    /**
     * Most recent dialog opened here, kept so onDestroy can dismiss it if it is still showing.
     */
    AlertDialog dialog;
    boolean mode;
    private AdView mAdView;
    /**
     * Static, so it survives recreation; a fresh start resets log.query to null, and profile
     * treats that as "nothing run yet".
     */
    static Log log = new Log();

    /**
     * Outcome of the last statement: what ran, its result text, query and fetch times in ms, when
     * it started, and whether a plan row applies.
     */
    static class Log
    {
        String database, query, result;
        long query_time, fetch_time;
        String timestamp;
        boolean plan;
    }

    /**
     * Sets autocommit to mode and finishes the screen afterwards when close is true. Turning
     * autocommit back on first rolls back, so any pending changes are discarded before the switch.
     */
    public class AutocommitTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        /**
         * Collects error text from the MySQL calls; an empty buffer means every call succeeded.
         */
        StringBuffer buffer = new StringBuffer();
        boolean mode, close;

        AutocommitTask(boolean mode, boolean close)
        {
            this.mode = mode;
            this.close = close;
        }

        @Override
        protected Void doInBackground(String... strings)
        {

            // Example: mode true, and the rollback writes an error; the buffer is no longer empty,
            // so the autocommit change is skipped and the error is toasted.
            if (mode == true)
                mysql.mysql_rollback(buffer);
            if (buffer.length() == 0)
                mysql.mysql_autocommit(mode, buffer);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Once the activity is finishing, no UI is touched; the dialog and window are already
            // going away.
            if (DMLActivity.this.isFinishing())
                return;
            if (pd.isShowing())
                pd.dismiss();
            // Releases the orientation lock set in onPreExecute.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (buffer.length() != 0)
                Common.toast(DMLActivity.this, buffer.toString());
            // close is true only when leaving by Back or Up, so the screen closes after the
            // restore even if the rollback or autocommit call failed.
            if (close == true)
                finish();

        }

        @Override
        protected void onPreExecute()
        {
            // Locking orientation keeps a rotation from recreating the activity while the dialog
            // and task still refer to this instance.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(DMLActivity.this, R.style.MyTheme);
            // Unlike DMLTask's dialog, this one cannot be cancelled, so the user waits for the
            // call to return.
            pd.setCancelable(false);
            pd.show();
        }
    }

    /**
     * Commits when commit is true and rolls back otherwise. Success shows a snackbar; an error
     * shows a dialog with the buffer text.
     */
    public class TransactiontTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        boolean commit;

        TransactiontTask(boolean commit)
        {
            this.commit = commit;
        }

        @Override
        protected Void doInBackground(String... strings)
        {

            if (commit == true)
                mysql.mysql_commit(buffer);
            else
                mysql.mysql_rollback(buffer);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (DMLActivity.this.isFinishing())
                return;
            if (pd.isShowing())
                pd.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            View view = findViewById(R.id.coordinator);

            if (buffer.length() == 0)
            {
                if (commit == true)
                    Common.snackbar(getApplicationContext(), "Commit", view);
                else
                    Common.snackbar(getApplicationContext(), "Rollback", view);
            }
            else
            {
                // Stored in dialog so onDestroy can dismiss it.
                dialog = Common.toastl(DMLActivity.this, buffer.toString());
            }
        }

        @Override
        protected void onPreExecute()
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(DMLActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }
    }

    /**
     * Runs one statement against the given database. count receives the value returned by
     * mysql_query, reported as rows affected; the ResultSets passed in is a new object that is
     * never read afterwards.
     */
    public class DMLTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        int count = 0;
        String database, query;

        DMLTask(String database, String query)
        {
            this.database = database;
            this.query = query;
        }

        @Override
        protected Void doInBackground(String... strings)
        {
            // If the activity is finishing, or the progress dialog is gone by the time the thread
            // starts, the statement is skipped and the buffer holds the cancellation message,
            // which then reports as an error.
            if (DMLActivity.this.isFinishing() != true && pd.isShowing())
                count = mysql.mysql_query(database, query, buffer, new QueryFragment.ResultSets());
            else
                buffer.append("Statement cancelled due to client request");
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (DMLActivity.this.isFinishing())
                return;
            if (pd.isShowing())
                pd.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            View view = findViewById(R.id.coordinator);

            // On success the log takes the connection's timings and plan=true, so profile adds a
            // Plan row; for example, count 3 gives "3 rows affected" in both the log and the
            // snackbar.
            if (buffer.length() == 0)
            {

                log.database = database;
                log.query = query;
                log.result = count + " rows affected";
                log.query_time = mysql.query_time;
                log.fetch_time = mysql.fetch_time;
                log.plan = true;
                Common.snackbar(getApplicationContext(), count + " rows affected", view);
            }
            else
            {

                // On failure the log stores the error text with zero timings and plan=false, so
                // profile leaves out the Plan row.
                log.database = database;
                log.query = query;
                log.result = buffer.toString();
                log.query_time = 0;
                log.fetch_time = 0;
                log.plan = false;
                dialog = Common.toastl(DMLActivity.this, buffer.toString());
            }
        }

        @Override
        protected void onPreExecute()
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(DMLActivity.this, R.style.MyTheme);
            // Cancellation of this dialog is set up by Common.setDialogCancelable with the
            // connection, in place of the fixed setCancelable(false) used by the other tasks.
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }
    }

    void autocommit(boolean mode, boolean close)
    {
        new AutocommitTask(mode, close).execute();
    }

    /**
     * Asks for confirmation before replacing the editor text with a formatted version; an empty
     * editor only gets a toast.
     */
    void beautify()
    {
        EditText query = (EditText) findViewById(R.id.query);
        String string = query.getText().toString();
        if (string.isEmpty() == true)
        {
            Common.toast(DMLActivity.this, "Query was empty");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(DMLActivity.this).setMessage("Are you sure you want to beautify?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                beautifyReal();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog = builder.show();
        Common.setDialogButtonColor(dialog, this, false);
    }

    /**
     * Reformats the editor text with SqlFormatter using four-space indentation. If formatting
     * throws, the message is toasted and the text stays as it was.
     */
    void beautifyReal()
    {
        try
        {
            EditText query = (EditText) findViewById(R.id.query);
            String string = query.getText().toString();
            query.setText(SqlFormatter.format(string, "    "));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.toast(DMLActivity.this, e.getMessage());
        }
    }

    /**
     * Opens a dialog with an alias field and a switch whose initial state comes from the ADD_FIRST
     * setting, which defaults to true.
     */
    void bookmarkAdd()
    {
        EditText query = (EditText) findViewById(R.id.query);
        String string = query.getText().toString();
        if (string.isEmpty() == true)
        {
            Common.toast(DMLActivity.this, "Query was empty");
            return;
        }
        SharedPreferences settings = getSharedPreferences("settings", 0);
        boolean checked = settings.getBoolean("ADD_FIRST", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(DMLActivity.this).setMessage("Are you sure you want to add?");
        View view_inflate = getLayoutInflater().inflate(R.layout.bookmark_add, null);
        EditText editText = (EditText) view_inflate.findViewById(R.id.text);
        Switch checkBox = (Switch) view_inflate.findViewById(R.id.checkBox);
        editText.setHint("Type a query alias here");
        checkBox.setChecked(checked);
        builder.setView(view_inflate);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                String alias = editText.getText().toString();
                // An empty alias cancels the add before the setting is written, so the switch
                // state is not saved in that case.
                if (alias.isEmpty() == true)
                {
                    Common.toast(DMLActivity.this, "Query alias was empty");
                    return;
                }

                SharedPreferences settings = getSharedPreferences("settings", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("ADD_FIRST", checkBox.isChecked());
                editor.commit();
                // Reads the editor again at OK time, so edits made while the dialog was open are
                // the ones saved.
                bookmarkAddReal(database, query.getText().toString(), alias, checkBox.isChecked());
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog = builder.show();
        Common.setDialogButtonColor(dialog, this, false);
    }

    /**
     * Refuses once 100 bookmarks exist. Otherwise it stores database, query, date, alias and the
     * connection's alias under "url", and passes first through to Bookmark.put.
     */
    void bookmarkAddReal(String database, String query, String alias, boolean first)
    {
        try
        {
            if (bookmark.size() >= 100)
            {
                Common.toast(DMLActivity.this, "Maximum bookmark count exceeded");
                return;
            }
            JSONObject object = new JSONObject();
            object.put("database", database);
            object.put("query", query);
            object.put("date", Common.getDate());
            object.put("alias", alias);
            object.put("url", mysql.alias);
            bookmark.put(object, first);
            Common.toast(DMLActivity.this, "Bookmark added");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.toast(DMLActivity.this, e.getMessage());
        }
    }

    void bookmarks()
    {
        Intent intent = new Intent(getApplicationContext(), BookmarkActivity.class);
        // Request code 998 is matched in onActivityResult to run the chosen bookmark.
        startActivityForResult(intent, 998);
    }

    void commit()
    {
        new TransactiontTask(true).execute();
    }

    /**
     * Accepts only statements whose first word is insert, update, delete, merge or call.
     */
    void done()
    {
        EditText query = (EditText) findViewById(R.id.query);
        String string = query.getText().toString();
        if (string.isEmpty() == true)
        {
            Common.toast(DMLActivity.this, "Query was empty");
            return;
        }

        // Example: "  UPDATE t SET a=1" trims, lowercases and splits to "update", so it is
        // accepted, while "select 1" is rejected. Input made only of spaces trims to "", splits
        // into one empty word and is rejected.
        String array[] = string.trim().toLowerCase().split("\\s");
        if (array.length > 0)
        {
            switch (array[0])
            {
                case "insert":
                case "update":
                case "delete":
                case "merge":
                case "call":
                    break;
                default:
                    Common.toast(DMLActivity.this, "Only DML is supported");
                    return;
            }
        }

        // The timestamp is set before the task runs, so the log's time is when the statement was
        // sent. The history entry uses "?" as its alias.
        log.timestamp = Common.getDate();
        historyAdd(database, query.getText().toString(), "?");
        new DMLTask(database, query.getText().toString()).execute();
    }

    void history()
    {
        Intent intent = new Intent(getApplicationContext(), HistoryActivity.class);
        // Request code 997 is matched in onActivityResult to run the chosen history entry.
        startActivityForResult(intent, 997);
    }

    /**
     * Builds the same JSON shape as a bookmark, without the size limit; any exception is toasted.
     */
    void historyAdd(String database, String query, String alias)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("database", database);
            object.put("query", query);
            object.put("date", Common.getDate());
            object.put("alias", alias);
            object.put("url", mysql.alias);
            history.put(object);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.toast(DMLActivity.this, e.getMessage());
        }
    }

    /**
     * Only the query_clear item has an effect, emptying the editor; every item returns true.
     */
    void more()
    {
        EditText query = (EditText) findViewById(R.id.query);
        ImageButton more = (ImageButton) findViewById(R.id.more);
        PopupMenu popupMenu = new PopupMenu(more.getContext(), more);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.query_clear)
            {
                query.setText("");
            }
            return true;
        });
        popupMenu.inflate(R.menu.dml_more);
        popupMenu.setGravity(Gravity.RIGHT);
        popupMenu.show();
    }

    /**
     * For both request codes, the returned database and query replace the current ones, the title
     * is updated, and done() runs the statement at once, with the same first-word check. A null
     * intent does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null)
            return;

        // A bookmark chosen in BookmarkActivity.
        if (requestCode == 998 && resultCode == RESULT_OK)
        {
            EditText query = (EditText) findViewById(R.id.query);
            String database = data.getStringExtra("database");
            String string = data.getStringExtra("query");

            this.database = database;
            query.setText(string);
            Common.setTitle(getSupportActionBar(), "DML@" + this.database);

            done();
        }
        // A history entry chosen in HistoryActivity.
        if (requestCode == 997 && resultCode == RESULT_OK)
        {
            EditText query = (EditText) findViewById(R.id.query);
            String database = data.getStringExtra("database");
            String string = data.getStringExtra("query");

            this.database = database;
            query.setText(string);
            Common.setTitle(getSupportActionBar(), "DML@" + this.database);

            done();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back rolls back, restores autocommit and finishes once that task ends. mode is cleared
        // first so onDestroy does not repeat the rollback. With autocommit already off on entry
        // there is nothing to restore, and Back just closes the screen.
        if (mode == true)
        {
            mode = false;
            autocommit(true, true);
        }
        else
            finish();
    }

    /**
     * Sends each toolbar button to its action; other view ids are ignored.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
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
            case R.id.more:
                more();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dml);

        mysql = MySQL.getInstance();
        if (mysql == null)
            mysql = MySQL.getNullInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fresh start takes database and query from the launching intent and clears log.query. A
        // recreated screen reads database from the saved bundle and query from BigBundle, where
        // onSaveInstanceState stored it.
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            this.database = intent.getStringExtra("database");
            this.query = intent.getStringExtra("query");
            log.query = null;
        }
        else
        {
            database = savedInstanceState.getString("database");
            query = BigBundle.getString("query");
        }

        EditText query = (EditText) findViewById(R.id.query);
        query.setText(this.query);
        Common.setTitle(getSupportActionBar(), "DML@" + database);

        ImageButton beautify = (ImageButton) findViewById(R.id.beautify);
        beautify.setOnClickListener(this);
        ImageButton bookmarkAdd = (ImageButton) findViewById(R.id.bookmarkAdd);
        bookmarkAdd.setOnClickListener(this);
        ImageButton bookmarks = (ImageButton) findViewById(R.id.bookmarks);
        bookmarks.setOnClickListener(this);
        ImageButton profile = (ImageButton) findViewById(R.id.profile);
        profile.setOnClickListener(this);
        ImageButton history = (ImageButton) findViewById(R.id.history);
        history.setOnClickListener(this);
        ImageButton more = (ImageButton) findViewById(R.id.more);
        more.setOnClickListener(this);

        TooltipCompat.setTooltipText(beautify, "Query beautify");
        TooltipCompat.setTooltipText(bookmarkAdd, "Bookmark add");
        TooltipCompat.setTooltipText(bookmarks, "Bookmark open");
        TooltipCompat.setTooltipText(profile, "Query profile");
        TooltipCompat.setTooltipText(history, "Query history");
        TooltipCompat.setTooltipText(more, "Query more");

        Common.applySyntax(this, (EditText) findViewById(R.id.query));

        // Bookmarks and history are loaded from JSON files in the app's data directory and
        // registered with setInstance; onPause writes them back.
        bookmark = new Bookmark(getApplicationInfo().dataDir + "/bookmark.json");
        bookmark.load();
        Bookmark.setInstance(bookmark);

        this.history = new History(getApplicationInfo().dataDir + "/history.json");
        this.history.load();
        History.setInstance(this.history);

        mAdView = (AdView) findViewById(R.id.adView);
        // No ad is loaded when Billing.premiumPurchased is set; the ad view is hidden instead.
        if (Billing.premiumPurchased == true)
            mAdView.setVisibility(View.GONE);
        else
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // mode records that the session had autocommit on; it is turned off here and restored when
        // leaving by Back, Up or onDestroy. A recreated screen takes mode from its saved state, as
        // autocommit is off by then. The toast below shows in either case.
        mode = (savedInstanceState == null) ? mysql.autocommit : savedInstanceState.getBoolean("mode");
        if (mode == true)
            autocommit(false, false);

        Common.applyIM(this);

        Common.toast(DMLActivity.this, "Autocommit mode is off");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.dml_menu, menu);
        return true;
    }

    /**
     * Any dialog still showing is dismissed here so it does not outlive the window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mode == true && isFinishing())
        {
            // Reached when the activity finishes without going through Back or Up; a recreated
            // screen keeps the transaction. The rollback and autocommit restore run off the main
            // thread, and nothing is reported since the screen is gone.
            AsyncTask.execute(() -> {
                StringBuffer buffer = new StringBuffer();
                mysql.mysql_rollback(buffer);
                if (buffer.length() == 0)
                    mysql.mysql_autocommit(mode, buffer);
            });
        }

        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The three transaction items run their actions. Any other id, Up included, follows the same
     * path as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.update_commit:
                commit();
                break;
            case R.id.update_done:
                done();
                break;
            case R.id.update_rollback:
                rollback();
                break;
            default:
                if (mode == true)
                {
                    mode = false;
                    autocommit(true, true);
                }
                else
                    finish();
        }
        return true;
    }

    /**
     * Saving on every pause writes added bookmarks and history entries to disk before the process
     * can be stopped.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        bookmark.save();
        history.save();
    }

    /**
     * mode is saved so a recreated screen still knows it has to restore autocommit. The query text
     * goes through BigBundle rather than outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        EditText query = (EditText) findViewById(R.id.query);
        outState.putString("database", database);
        outState.putBoolean("mode", mode);
        BigBundle.putString("query", query.getText().toString());
    }

    @Override
    protected void onStart()
    {
        Common.clearTask(this);
        super.onStart();
    }

    /**
     * Builds two parallel lists, column names and values, and shows them in RowActivity titled
     * "Profile". A failed statement gives six rows with "0 ms" durations and no Plan row.
     */
    void profile()
    {
        if (log.query == null)
        {
            Common.toast(DMLActivity.this, "Query was empty");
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
        if (log.plan == true)
            columns.add("Plan");

        rows.add(log.timestamp);
        rows.add(log.database);
        rows.add(log.query);
        rows.add(log.result);
        rows.add(Long.toString(log.query_time) + " ms");
        rows.add(Long.toString(log.fetch_time) + " ms");
        if (log.plan == true)
            rows.add(mysql.plan);

        Intent intent = new Intent(getApplicationContext(), RowActivity.class);
        intent.putExtra("title", "Profile");
        BigBundle.putStringArrayListExtra("row_columns", columns);
        BigBundle.putStringArrayListExtra("row_rows", rows);
        startActivity(intent);
    }

    /**
     * Rolls back the open transaction; autocommit stays off.
     */
    void rollback()
    {
        new TransactiontTask(false).execute();
    }

}
