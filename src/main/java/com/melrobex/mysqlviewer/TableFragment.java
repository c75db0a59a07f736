/*
 * Lists one kind of database object (tables, views, procedures, functions, triggers or events) for
 * the database chosen in the hosting TableActivity, and opens detail screens for a picked name.
 * reload runs a QueryTask that selects names from information_schema, loads the first column of
 * each row into the RecyclerAdapter and reapplies the current search text. The per-item methods
 * build SQL from a name and either start ColumnActivity or QueryActivity with that query in the
 * intent, or run a ViewTask that fetches one row and passes it to RowActivity through BigBundle.
 * Both tasks lock screen orientation while a cancelable progress dialog is up, and keep their
 * message dialog in the shared dialog field, which onDestroyView dismisses.
 */
package com.melrobex.mysqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TableFragment extends Fragment {
    /**
     * Root of the inflated layout; QueryTask uses it as the anchor for its row-count snackbar.
     */
    View view;
    /**
     * Set in onCreateView to the shared MySQL instance, or to the null instance when there is
     * none, so the tasks never see a null connection object.
     */
    MySQL mysql;
    /**
     * Hosting activity, cast in onCreateView; it supplies database, tableType and the searchView
     * read by applyFilter.
     */
    TableActivity parent;
    RecyclerAdapter adapter;
    /**
     * database and tableType are copied from parent and replaced by saved values on restore;
     * tableType picks both the query in reload and the adapter's FragmentType.
     */
    String database, tableType, table;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; real
     * setup happens in onCreateView.
     */
    public TableFragment() {
        view = null;
        mysql = null;
    }

    /**
     * The name sits inside backticks, so it is escaped as an identifier, while the title keeps the
     * raw name; ColumnActivity gets the query plus a type tag.
     */
    void tableIndexes(String table) {
        String tb = Common.escapeIdentifier(table);
        Intent intent = new Intent(getContext(), ColumnActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", "show indexes in `" + tb + "`");
        intent.putExtra("title", "Index@" + table);
        intent.putExtra("type", "index");
        startActivity(intent);
    }

    void tableColumns(String table) {
        String tb = Common.escapeIdentifier(table);
        Intent intent = new Intent(getContext(), ColumnActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", "show columns in `" + tb + "`");
        intent.putExtra("title", "Column@" + table);
        intent.putExtra("type", "column");
        startActivity(intent);
    }

    /**
     * The database is an identifier in backticks but the table is compared as a quoted string
     * against the Table column, hence the two different escapes.
     */
    void tableTriggers(String table) {
        String db = Common.escapeIdentifier(database);
        String tb = Common.escapeLiteral(table);
        Intent intent = new Intent(getContext(), ColumnActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", "show triggers in `" + db + "` where `Table` = '" + tb + "'");
        intent.putExtra("title", "Trigger@" + table);
        intent.putExtra("type", "trigger");
        startActivity(intent);
    }

    /**
     * Both names are compared as string values in the WHERE clause, so both use literal escaping.
     */
    void tableConstraints(String table) {
        String db = Common.escapeLiteral(database);
        String tb = Common.escapeLiteral(table);
        Intent intent = new Intent(getContext(), ColumnActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", "select * from information_schema.table_constraints where table_schema = '" + db + "' and table_name = '" + tb + "'");
        intent.putExtra("title", "Constraint@" + table);
        intent.putExtra("type", "constraint");
        startActivity(intent);
    }

    /**
     * The row cap comes from the LIMIT_COUNT setting, defaulting to 1000; for table orders with no
     * setting saved the query is select * from `orders` limit 1000.
     */
    void tableRows(String table) {
        SharedPreferences pref = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String tb = Common.escapeIdentifier(table);
        Intent intent = new Intent(getContext(), QueryActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("query", "select * from `" + tb + "` limit " + Integer.toString(pref.getInt("LIMIT_COUNT", 1000)));
        startActivity(intent);
    }

    /**
     * The result is shown by ViewTask in RowActivity, titled with the unescaped name.
     */
    void tableScript(String table) {
        String tb = Common.escapeIdentifier(table);
        new ViewTask(database, "show create table `" + tb + "`", table).execute();
    }

    /**
     * Status queries filter by the Name column, so here the name is a quoted literal rather than
     * an identifier.
     */
    void tableStatus(String table) {
        String tb = Common.escapeLiteral(table);
        new ViewTask(database, "show table status where `Name` = '" + tb + "'", table).execute();
    }

    void viewScript(String view) {
        String vi = Common.escapeIdentifier(view);
        new ViewTask(database, "show create view `" + vi + "`", view).execute();
    }

    void triggerScript(String trigger) {
        String tr = Common.escapeIdentifier(trigger);
        new ViewTask(database, "show create trigger `" + tr + "`", trigger).execute();
    }

    void eventScript(String event) {
        String ev = Common.escapeIdentifier(event);
        new ViewTask(database, "show create event `" + ev + "`", event).execute();
    }

    void procedureScript(String procedure) {
        String pr = Common.escapeIdentifier(procedure);
        new ViewTask(database, "show create procedure `" + pr + "`", procedure).execute();
    }

    void procedureStatus(String procedure) {
        String pr = Common.escapeLiteral(procedure);
        new ViewTask(database, "show procedure status where `Name` = '" + pr + "'", procedure).execute();
    }

    void functionScript(String function) {
        String fn = Common.escapeIdentifier(function);
        new ViewTask(database, "show create function `" + fn + "`", function).execute();
    }

    void functionStatus(String function) {
        String fn = Common.escapeLiteral(function);
        new ViewTask(database, "show function status where `Name` = '" + fn + "'", function).execute();
    }

    /**
     * Runs one statement and shows only its first row, field by field, in RowActivity; an error or
     * empty result goes to a dialog instead.
     */
    public class ViewTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd;
        /**
         * Collects error or cancel text; onPostExecute treats an empty buffer as success.
         */
        StringBuffer buffer;
        String database, query, title;
        ArrayList<String> columns;
        ArrayList<ArrayList<String>> rows;

        ViewTask(String database, String query, String title) {
            pd = null;
            buffer = new StringBuffer();
            columns = new ArrayList<>();
            rows = new ArrayList<>();
            this.database = database;
            this.query = query;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            // Locking orientation keeps a rotation from recreating the activity while the task
            // holds a reference to this fragment's progress dialog.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            // Once the user cancels, the dialog stops showing, and doInBackground reads that as a
            // cancel request.
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... s) {
            // A detached fragment or an already cancelled dialog skips the query and records a
            // cancel message.
            if (getActivity() != null && pd.isShowing()) {
                // When ping returns false the query is skipped and onPostExecute reports whatever
                // ping left in buffer.
                if (Common.ping(getActivity(), buffer, mysql) == false) {
                    return null;
                }
                // Checked again because the ping takes time and the user may have cancelled
                // meanwhile.
                if (pd.isShowing()) {
                    mysql.mysql_query(database, query, columns, rows, null, buffer);
                }
                else {
                    buffer.append("Statement cancelled due to client request");
                }
            }
            else {
                buffer.append("Statement cancelled due to client request");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Detached fragment: nothing can be shown, so the dialog and orientation are left as
            // they are.
            if (getActivity() == null) {
                return;
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // Success with at least one row hands the first row and the column names to
            // RowActivity under the BigBundle keys row_rows and row_columns, not as intent extras.
            if (buffer.length() == 0) {
                if (rows.size() > 0) {
                    Intent intent = new Intent(getContext(), RowActivity.class);
                    intent.putExtra("title", title);
                    BigBundle.putStringArrayListExtra("row_rows", rows.get(0));
                    BigBundle.putStringArrayListExtra("row_columns", columns);
                    startActivity(intent);
                }
                else {
                    dialog = Common.toastl(getActivity(), "Empty set");
                }
            }
            else {
                dialog = Common.toastl(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Last message dialog opened by either task; held so onDestroyView can close it.
     */
    AlertDialog dialog = null;
    ArrayList<String> columns = new ArrayList<>();
    /**
     * Names currently listed, each as a one-element row; replaced by QueryTask, rewritten and
     * saved in onSaveInstanceState and restored in onCreateView.
     */
    ArrayList<ArrayList<String>> rows = new ArrayList<>();

    /**
     * Loads the object names for reload; column names are not requested, since only the first
     * field of each row is used.
     */
    public class QueryTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd;
        StringBuffer buffer;
        String database, query;
        ArrayList<ArrayList<String>> rows2;

        QueryTask(String database, String query) {
            pd = null;
            buffer = new StringBuffer();
            // Results go into a separate list so a failed query leaves rows and the adapter
            // untouched.
            rows2 = new ArrayList<>();
            this.database = database;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... s) {
            if (getActivity() != null && pd.isShowing()) {
                if (Common.ping(getActivity(), buffer, mysql) == false) {
                    return null;
                }
                if (pd.isShowing()) {
                    mysql.mysql_query(database, query, null, rows2, null, buffer);
                }
                else {
                    buffer.append("Statement cancelled due to client request");
                }
            }
            else {
                buffer.append("Statement cancelled due to client request");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            if (getActivity() == null) {
                return;
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (buffer.length() == 0) {
                // On success the fragment's rows are replaced wholesale and the adapter is rebuilt
                // from the first field of each row.
                rows = rows2;
                adapter.clear();
                for (int i = 0; i < rows.size(); i++) {
                    adapter.addItem(rows.get(i).get(0));
                }
                // Reapplied so the search text already typed still narrows the fresh list.
                applyFilter();
                Common.snackbar(getContext(), rows.size() + " rows selected", view);
            }
            else {
                dialog = Common.toastl(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Each of the six known types maps to one information_schema query; any other value starts no
     * task. For View, table_type <> 'BASE TABLE' takes in every non-base type, such as VIEW and
     * SYSTEM VIEW.
     */
    void reload() {
        String db = Common.escapeLiteral(database);
        if (tableType.equals("Table")) {
            new QueryTask(database, "select table_name from information_schema.tables where table_schema = '" + db + "' and table_type = 'BASE TABLE'").execute();
        }
        else if (tableType.equals("View")) {
            new QueryTask(database, "select table_name from information_schema.tables where table_schema = '" + db + "' and table_type <> 'BASE TABLE'").execute();
        }
        else if (tableType.equals("Procedure")) {
            new QueryTask(database, "select routine_name from information_schema.routines where routine_schema = '" + db + "' and routine_type = 'PROCEDURE'").execute();
        }
        else if (tableType.equals("Function")) {
            new QueryTask(database, "select routine_name from information_schema.routines where routine_schema = '" + db + "' and routine_type = 'FUNCTION'").execute();
        }
        else if (tableType.equals("Trigger")) {
            new QueryTask(database, "select trigger_name from information_schema.triggers where trigger_schema = '" + db + "'").execute();
        }
        else if (tableType.equals("Event")) {
            new QueryTask(database, "select event_name from information_schema.events where event_schema = '" + db + "'").execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.table_fragment, container, false);
        RecyclerView recyclerView;
        int color = Common.getThemeColor(getActivity(), android.R.attr.textColorPrimary);
        // Falls back to the null instance so later calls on mysql are never on null.
        if ((mysql = MySQL.getInstance()) == null) {
            mysql = MySQL.getNullInstance();
        }
        // The hosting activity must be a TableActivity for this cast to succeed.
        parent = (TableActivity)getActivity();
        database = parent.database;
        tableType = parent.tableType;
        parent.getSupportActionBar().setTitle(tableType + "@" + database);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // On restore, the saved database and type win over the parent's, and rows come from
        // BigBundle under a type-specific key, e.g. Table_rows, so lists of different object kinds
        // do not overwrite each other.
        if (savedInstanceState != null) {
            database = savedInstanceState.getString("database");
            tableType = savedInstanceState.getString("table_type");
            rows = BigBundle.getSerializable(tableType + "_rows");
            parent.getSupportActionBar().setTitle(tableType + "@" + database);
            // Maps the type string to the adapter's FragmentType, which presumably selects the
            // actions the adapter offers for each item.
            if (tableType.equals("Table")) {
                adapter = new RecyclerAdapter(this, FragmentType.TABLE, color);
            }
            else if (tableType.equals("View")) {
                adapter = new RecyclerAdapter(this, FragmentType.VIEW, color);
            }
            else if (tableType.equals("Procedure")) {
                adapter = new RecyclerAdapter(this, FragmentType.PROCEDURE, color);
            }
            else if (tableType.equals("Function")) {
                adapter = new RecyclerAdapter(this, FragmentType.FUNCTION, color);
            }
            else if (tableType.equals("Trigger")) {
                adapter = new RecyclerAdapter(this, FragmentType.TRIGGER, color);
            }
            else if (tableType.equals("Event")) {
                adapter = new RecyclerAdapter(this, FragmentType.EVENT, color);
            }
            recyclerView.setAdapter(adapter);
            adapter.clear();
            // The adapter is refilled from the restored rows, then filtered with the current
            // search text.
            for (int i = 0; i < rows.size(); i++) {
                adapter.addItem(rows.get(i).get(0));
            }
            applyFilter();
        }
        else {
            if (tableType.equals("Table")) {
                adapter = new RecyclerAdapter(this, FragmentType.TABLE, color);
            }
            else if (tableType.equals("View")) {
                adapter = new RecyclerAdapter(this, FragmentType.VIEW, color);
            }
            else if (tableType.equals("Procedure")) {
                adapter = new RecyclerAdapter(this, FragmentType.PROCEDURE, color);
            }
            else if (tableType.equals("Function")) {
                adapter = new RecyclerAdapter(this, FragmentType.FUNCTION, color);
            }
            else if (tableType.equals("Trigger")) {
                adapter = new RecyclerAdapter(this, FragmentType.TRIGGER, color);
            }
            else if (tableType.equals("Event")) {
                adapter = new RecyclerAdapter(this, FragmentType.EVENT, color);
            }
            recyclerView.setAdapter(adapter);
        }
        // The swipe and drag helper needs the adapter that was just created, and the adapter keeps
        // a reference to the ItemTouchHelper.
        RecyclerAdapter.TouchHelper touchHelper = new RecyclerAdapter.TouchHelper(adapter, getContext());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.setTouchHelper(itemTouchHelper);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A dialog still showing after the view is destroyed would outlive its window, so it is
        // closed and the reference dropped.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Uses the activity's search text when its search view exists, otherwise filters with an empty
     * string.
     */
    void applyFilter() {
        if (parent.searchView != null) {
            filter(parent.searchView.getQuery().toString());
        }
        else {
            filter("");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("database", database);
        bundle.putString("table_type", tableType);
        // Writes the adapter's current order back into rows slot by slot, keeping each row to just
        // its name; rows must hold at least as many entries as the adapter list. For rows
        // [[a],[b]] and adapter list [b,a], rows becomes [[b],[a]] before it is saved.
        ArrayList<String> list = adapter.getList();
        for (int i = 0; i < list.size(); i++) {
            rows.get(i).clear();
            rows.get(i).add(list.get(i));
        }
        // Saved under the same type-specific key that onCreateView reads on restore.
        BigBundle.putSerializable(tableType + "_rows", rows);
    }

    /**
     * Passes the query straight to the adapter, which decides which names stay visible.
     */
    public void filter(String query) {
        adapter.filter(query);
    }
}
