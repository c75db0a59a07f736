/*
 * Shows the names from one metadata query result as a draggable, filterable list, and the intent's
 * type picks which result column holds the name: index 0 for column and trigger, index 2 for
 * constraint and index. On first start, onStart runs the query through QueryTask; a recreated
 * activity instead takes its columns, rows and saved order back from BigBundle under keys prefixed
 * by type. Tapping an item opens RowActivity with that row's values, handed over through
 * BigBundle's row_rows and row_columns keys, and a trigger can also be scripted through ViewTask.
 * Error dialogs from either task are kept in dialog so onDestroy can dismiss them.
 */
package com.melrobex.mysqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class ColumnActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * True once data is shown or restored. onStart queries only while it is false, so a recreation
     * does not rerun the query.
     */
    boolean savedState = false;

    MySQL mysql = null;
    String database;
    String query;
    String title;
    String type;

    RecyclerAdapter adapter;
    ArrayList<String> columns = new ArrayList<>();
    ArrayList<ArrayList<String>> rows = new ArrayList<>();

    /**
     * Result-row index of each list item, in the current display order; it is filled just before
     * state is saved.
     */
    ArrayList<Integer> orders = new ArrayList<>();
    SearchView searchView;
    /**
     * Search text from the saved state, applied when the menu builds the SearchView.
     */
    String filterString;

    AlertDialog dialog = null;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        Common.applyScale(context, this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Common.applyFont(this);

        super.onCreate(bundle);
        setContentView(R.layout.activity_column);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int textColor = Common.getThemeColor(this, android.R.attr.textColorPrimary);

        // Falls back to the null instance, so mysql is never null for the tasks and dialogs below.
        mysql = MySQL.getInstance();
        if (mysql == null)
            mysql = MySQL.getNullInstance();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter = new RecyclerAdapter(textColor));

        // A non-null bundle means the activity is being recreated: the data comes from BigBundle
        // instead of a new query, and savedState stops onStart from reloading.
        if (bundle != null) {
            savedState = true;

            database = bundle.getString("database");
            query = bundle.getString("query");
            title = bundle.getString("title");
            type = bundle.getString("type");

            // These gets remove their entries, so each saved set is restored only once; a missing
            // key gives empty lists and therefore an empty list on screen.
            columns = BigBundle.getStringArrayList(type + "_columns");
            rows = BigBundle.getSerializable(type + "_rows");
            orders = BigBundle.getIntegerArrayList(type + "_orders");

            // Items are added in the saved order with their original row index, so a drag order
            // made before recreation survives. For example, orders [2, 0, 1] shows row 2 first,
            // and tapping it still opens row 2.
            for (int i = 0; i < orders.size(); i++)
                switch (type) {
                    case "column":
                        adapter.addItem2(rows.get(orders.get(i)).get(0), orders.get(i));
                        break;
                    case "trigger":
                        adapter.addItem2(rows.get(orders.get(i)).get(0), orders.get(i));
                        break;
                    case "constraint":
                        adapter.addItem2(rows.get(orders.get(i)).get(2), orders.get(i));
                        break;
                    case "index":
                        adapter.addItem2(rows.get(orders.get(i)).get(2), orders.get(i));
                        break;
                }

            // searchView is still null at this point, so this shows every item; the saved filter
            // is applied again once the menu is built.
            applyFilter();
        } else {
            Intent intent = getIntent();
            database = intent.getStringExtra("database");
            query = intent.getStringExtra("query");
            title = intent.getStringExtra("title");
            type = intent.getStringExtra("type");
        }

        getSupportActionBar().setTitle(title);

        // Drag to reorder items
        ItemTouchHelper.Callback GesturCallBack = new ColumnTouchHelper(adapter, getApplicationContext());
        ItemTouchHelper touchHelper = new ItemTouchHelper(GesturCallBack);
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.setTouchHelper(touchHelper);

        if (bundle != null)
            filterString = bundle.getString("filter");

        Common.applyIM(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dialog != null)
            if (dialog.isShowing() == true) {
                dialog.dismiss();
                dialog = null;
            }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only small strings go into the Bundle; the lists go to BigBundle under type-prefixed
        // keys such as column_rows.
        outState.putString("database", database);
        outState.putString("query", query);
        outState.putString("title", title);
        outState.putString("type", type);

        BigBundle.putStringArrayList(type + "_columns", columns);
        BigBundle.putSerializable(type + "_rows", rows);

        // orders is rebuilt from the adapter's full list, not the filtered view, so items hidden
        // by a filter keep their place too.
        orders.clear();

        ArrayList<Item> items = adapter.getList();

        for (int i = 0; i < items.size(); i++)
            orders.add(items.get(i).index);

        BigBundle.putIntegerArrayList(type + "_orders", orders);

        if (searchView != null)
            outState.putString("filter", searchView.getQuery().toString());
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();

        if (savedState == false) {
            reload();
            savedState = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.column_menu, menu);

        searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        searchView.setOnQueryTextListener(this);

        // The listener is attached before setQuery, so restoring the text passes through
        // onQueryTextChange and filters the list.
        if (filterString != null)
            if (filterString.isEmpty() == false) {
                searchView.setIconified(false);
                searchView.clearFocus();
                searchView.setQuery(filterString, false);
            }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        filter(s);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.column_reload:
                reload();
                break;
            case R.id.column_query:
                Intent intent = new Intent(getApplicationContext(), QueryActivity.class);
                intent.putExtra("database", database);
                intent.putExtra("query", query);
                startActivity(intent);
                break;
            // Any other item, including the Up arrow, closes the activity.
            default:
                finish();
                break;
        }

        return true;
    }

    /**
     * Applies the current search text again after the item list changes; with no SearchView yet it
     * shows everything.
     */
    void applyFilter() {
        if (searchView != null)
            filter(searchView.getQuery().toString());
        else
            filter("");
    }

    public void filter(String s) {
        adapter.filter(s);
    }

    void reload() {
        new QueryTask(database, query).execute();
    }

    /**
     * index is the item's position in rows, so the full row goes to RowActivity together with the
     * column names.
     */
    void columnStatus(String title, int index) {
        Intent intent = new Intent(getApplicationContext(), RowActivity.class);
        intent.putExtra("title", title);
        BigBundle.putStringArrayListExtra("row_rows", rows.get(index));
        BigBundle.putStringArrayListExtra("row_columns", columns);
        startActivity(intent);
    }

    void triggerScript(String value) {
        // The trigger name is escaped before it is placed inside backquotes in the statement; the
        // unescaped value becomes the title.
        String escaped = Common.escapeIdentifier(value);
        new ViewTask(database, "show create trigger `" + escaped + "`", value).execute();
    }

    /**
     * copy holds every item in the user's order and is what state saving reads; rows is the
     * visible subset after filtering and backs the RecyclerView.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {
        ArrayList<Item> rows = new ArrayList<>();
        ArrayList<Item> copy = new ArrayList<>();
        boolean filtered = false;
        int color;

        RecyclerAdapter(int color) {
            this.color = color;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setTextColor(color);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.onBind(holder, rows.get(position));
        }

        ItemTouchHelper touchHelper;

        public void setTouchHelper(ItemTouchHelper helper) {
            touchHelper = helper;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * index is the item's position among the added items. This matches its row index because
         * QueryTask adds one item per result row in order; e.g. the third call gets index 2.
         */
        void addItem(String name) {
            Item item = new Item();
            item.name = name;
            item.index = copy.size();
            copy.add(item);
        }

        /**
         * Used on restore, where the saved row index is kept instead of the list position.
         */
        void addItem2(String name, int index) {
            Item item = new Item();
            item.name = name;
            item.index = index;
            copy.add(item);
        }

        /**
         * Only the full list is cleared; the visible list changes on the next filter call.
         */
        void clear() {
            copy.clear();
        }

        /**
         * Moves the item at start to end by adjacent swaps, shifting the items in between by one;
         * e.g. start 1, end 3 swaps positions 1 and 2, then 2 and 3. Both lists are swapped at the
         * same positions.
         */
        void swap(int start, int end) {
            if (start < end) {
                while (start < end) {
                    Collections.swap(copy, start, start + 1);
                    Collections.swap(rows, start, start + 1);
                    start++;
                }
            } else {
                while (start > end) {
                    Collections.swap(copy, start, start - 1);
                    Collections.swap(rows, start, start - 1);
                    start--;
                }
            }
        }

        ArrayList<Item> getList() {
            return copy;
        }

        /**
         * Case-insensitive substring match on the name. An empty string restores all items and
         * clears filtered, which lets dragging work again.
         */
        public void filter(String s) {
            if (s.isEmpty() == true) {
                rows.clear();
                rows.addAll(copy);
                filtered = false;
            } else {
                rows.clear();

                for (int i = 0; i < copy.size(); i++)
                    if (copy.get(i).name.toLowerCase().contains(s.toLowerCase()) == true)
                        rows.add(copy.get(i));
                filtered = true;
            }

            notifyDataSetChanged();
        }

        // 각각 아이템 뷰의 정보를 담고 있는 object
        class ItemViewHolder extends RecyclerView.ViewHolder {

            ItemViewHolder holder;
            private View itemView = null;

            Item row = null;

            TextView name;
            ImageView button;
            private ImageView drag = null;

            ItemViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;

                // 각 아이템 뷰에 대한 객체

                name = (TextView) itemView.findViewById(R.id.textView);
                button = (ImageView) this.itemView.findViewById(R.id.imageView);
                drag = (ImageView) this.itemView.findViewById(R.id.drag);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When Common.touchListener is 0, or when the icon itself is tapped, a
                        // popup menu opens; otherwise a tap on the row goes straight to the row
                        // details.
                        if (Common.touchListener == 0 || view.getId() == R.id.imageView) {
                            PopupMenu popupMenu = new PopupMenu(button.getContext(), button);

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.column_status:
                                        case R.id.trigger_status:
                                            // row is the item bound most recently to this holder
                                            // and is read at click time, so a recycled view acts
                                            // on its current item.
                                            columnStatus(row.name, row.index);
                                            break;
                                        case R.id.trigger_script:
                                            triggerScript(row.name);
                                            break;
                                    }

                                    return true;
                                }
                            });

                            // Each type picks its own menu resource; the click handler above
                            // accepts items from both menus.
                            switch (type) {
                                case "column":
                                case "index":
                                case "constraint":
                                    popupMenu.inflate(R.menu.column_item_menu);
                                    break;
                                case "trigger":
                                    popupMenu.inflate(R.menu.trigger_item_menu);
                                    break;
                            }

                            popupMenu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                            popupMenu.show();
                        } else {
                            columnStatus(row.name, row.index);
                        }

                    }
                };

                this.itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            }

            /**
             * Runs on every bind, replacing both the text and row because holders are reused for
             * other items.
             */
            void onBind(ItemViewHolder holder, Item row) {
                this.holder = holder;
                this.row = row;
                name.setText(row.name);
            }
        }
    }

    public class ColumnTouchHelper extends ItemTouchHelper.SimpleCallback {
        Context context;
        private RecyclerAdapter adapter;

        public ColumnTouchHelper(RecyclerAdapter adapter, Context context) {
            // Drag directions are up and down, with 0 swipe directions, so items cannot be swiped
            // away.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);

            this.adapter = adapter;
            this.context = context;
        }


        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // swap reorders the lists before the RecyclerView is told about the move.
            adapter.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Dragging is blocked while a filter is active, because swap uses visible positions on
            // both lists and those match only when rows and copy hold the same items in the same
            // order.
            if (adapter.filtered == false)
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            else
                return makeMovementFlags(0, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }
    }

    /**
     * One list entry: the displayed name and its row index in the activity's rows.
     */
    class Item {
        String name;
        int index;
    }

    /**
     * Runs the activity's query off the UI thread and, on success, replaces the activity's columns
     * and rows and rebuilds the list. The task fills its own result lists, so a failed query
     * leaves the shown data unchanged.
     */
    public class QueryTask extends AsyncTask<String, Void, Void> {
        String database;
        String query;

        ProgressDialog pd = null;
        /**
         * onPostExecute treats any text here as a failure and shows that text instead of the
         * result.
         */
        StringBuffer buffer = new StringBuffer();

        ArrayList<String> columns = new ArrayList<>();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();

        QueryTask(String database, String query) {
            this.database = database;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            // Orientation stays locked while the task runs so that a rotation does not recreate
            // the activity under the progress dialog.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(ColumnActivity.this, R.style.MyTheme);
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... args) {
            // The progress dialog serves as the cancel flag. If it has been dismissed, the query
            // is skipped and the cancel message is recorded; the check runs again after the ping.
            if (isFinishing() == false && pd.isShowing() == true) {
                if (Common.ping(ColumnActivity.this, buffer, mysql) == false)
                    return null;

                if (pd.isShowing() == true)
                    mysql.mysql_query(database, query, columns, rows, null, buffer);
                else
                    buffer.append("Statement cancelled due to client request");
            } else
                buffer.append("Statement cancelled due to client request");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing is touched when the activity is closing.
            if (isFinishing() == true)
                return;

            // The dialog may already be gone if the user cancelled it.
            if (pd.isShowing() == true)
                pd.dismiss();

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0) {
                ColumnActivity.this.columns = columns;
                ColumnActivity.this.rows = rows;

                // Items are rebuilt with fresh indices 0 to n-1 that match the new rows, so any
                // earlier drag order is dropped.
                adapter.clear();
                for (int i = 0; i < ColumnActivity.this.rows.size(); i++)
                    switch (type) {
                        case "column":
                            adapter.addItem(ColumnActivity.this.rows.get(i).get(0));
                            break;
                        case "trigger":
                            adapter.addItem(ColumnActivity.this.rows.get(i).get(0));
                            break;
                        case "constraint":
                            adapter.addItem(ColumnActivity.this.rows.get(i).get(2));
                            break;
                        case "index":
                            adapter.addItem(ColumnActivity.this.rows.get(i).get(2));
                            break;
                    }
                // Keeps the current search text applied to the new items.
                applyFilter();

                View view = findViewById(R.id.coordinator);
                Common.snackbar(getApplicationContext(), ColumnActivity.this.rows.size() + " rows selected", view);
            } else
                dialog = Common.toastl(ColumnActivity.this, buffer.toString());
        }
    }

    /**
     * Runs one statement and opens RowActivity with only the first result row, paired with the
     * result's column names; an empty result shows "Empty set" instead.
     */
    public class ViewTask extends AsyncTask<String, Void, Void> {
        String database;
        String query;
        String title;

        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();

        ArrayList<String> columns = new ArrayList<>();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();

        ViewTask(String database, String query, String title) {
            this.database = database;
            this.query = query;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(ColumnActivity.this, R.style.MyTheme);
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... args) {
            // Same cancel checks as QueryTask: a dismissed dialog skips the statement and records
            // the cancel message.
            if (isFinishing() == false && pd.isShowing() == true) {
                if (Common.ping(ColumnActivity.this, buffer, mysql) == false)
                    return null;

                if (pd.isShowing() == true)
                    mysql.mysql_query(database, query, columns, rows, null, buffer);
                else
                    buffer.append("Statement cancelled due to client request");
            } else
                buffer.append("Statement cancelled due to client request");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isFinishing() == true)
                return;

            if (pd.isShowing() == true)
                pd.dismiss();

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0) {
                if (rows.size() > 0) {
                    Intent intent = new Intent(ColumnActivity.this, RowActivity.class);
                    intent.putExtra("title", title);
                    BigBundle.putStringArrayListExtra("row_rows", rows.get(0));
                    BigBundle.putStringArrayListExtra("row_columns", columns);
                    startActivity(intent);
                } else {
                    dialog = Common.toastl(ColumnActivity.this, "Empty set");
                }

            } else
                dialog = Common.toastl(ColumnActivity.this, buffer.toString());
        }
    }
}
