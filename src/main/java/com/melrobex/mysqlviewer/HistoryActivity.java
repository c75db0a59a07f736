/*
 * Shows the saved query history as a searchable list, and lets the user reorder, expand, delete or
 * clear entries, or pick one and hand it back to the calling screen. onCreate reads the JSON array
 * from History into RecyclerAdapter's full list (copy), and filtering derives the visible list
 * (rows) from it. Clearing, deleting and dragging change copy and set dirty. onPause then writes
 * copy back through sync and History.save. Picking an entry returns its database and query with
 * RESULT_OK, unless the screen was opened standalone.
 */
package com.melrobex.mysqlviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import org.json.JSONArray;
import org.json.JSONObject;

//--------------------------------------------------
// 履歴
//--------------------------------------------------
public class HistoryActivity extends AppCompatActivity implements SearchView.OnQueryTextListener
{
    /**
     * Stays null until onCreateOptionsMenu runs, so applyFilter and onSaveInstanceState check it
     * before reading the query.
     */
    SearchView searchView;
    RecyclerAdapter adapter;

    /**
     * Search text restored from saved state in onCreate and put back into the search view once the
     * menu exists.
     */
    String filterString;
    /**
     * The most recent confirmation dialog, kept so onDestroy can dismiss it if it is still
     * showing.
     */
    AlertDialog dialog = null;
    History history;
    /**
     * Read from the "standalone" intent extra; when true, tapping a row returns nothing and the
     * popup's first item is disabled.
     */
    boolean standalone = false;
    /**
     * Set by clear, delete and drag-move; onPause writes the list back only when this is true.
     */
    boolean dirty = false;

    @Override
    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        Common.applyScale(context,this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // The theme's primary text colour, passed to the adapter and applied to each row's date
        // text.
        int textColor = Common.getThemeColor(this,android.R.attr.textColorPrimary);

        Toolbar toolbar = (findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("History");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new RecyclerAdapter(textColor);
        recyclerView.setAdapter(adapter);

        // Drag-to-reorder is wired in here; HistoryTouchHelper reports its moves to this adapter.
        HistoryTouchHelper callback = new HistoryTouchHelper(adapter,getApplicationContext());
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);
        adapter.setTouchHelper(helper);

        // history取得
        if((history = History.getInstance()) == null)
        {
            // Fall back to History.getNullInstance when no instance exists, so the history field
            // is never null here and later calls on it need no check.
            history = History.getNullInstance();
        }

        try
        {
            // alias and url get the defaults "Alias" and "?" when missing, but database, query and
            // date are read with getString, which throws JSONException if a key is absent; the
            // catch below shows that message as a toast.
            JSONArray array = history.getArray();
            if(array != null)
            {
                for(int index = 0 ; index < array.length() ; index++)
                {
                    JSONObject job = array.getJSONObject(index);
                    String alias = job.has("alias") ? job.getString("alias") : "Alias";
                    String url = job.has("url") ? job.getString("url") : "?";

                    // addItem fills only the full list (copy); nothing is displayed until
                    // applyFilter copies entries into rows.
                    adapter.addItem(
                        job.getString("database"),
                        job.getString("query"),
                        job.getString("date"),
                        alias, url);
                }
            }
            // The menu is normally not created yet, so searchView is null and the empty filter
            // copies every loaded entry into rows.
            applyFilter();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Common.toast(this,e.getMessage());
        }

        // Only stored here; onCreateOptionsMenu applies it after the search view is built.
        if(savedInstanceState != null)
        {
            filterString = savedInstanceState.getString("filter");
        }

        standalone = getIntent().getBooleanExtra("standalone",false);

        // 入力抑制
        Common.applyIM(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissing a still-showing dialog when the activity is destroyed avoids leaking its
        // window.
        if(dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // If the menu was never created, no filter is saved and the list reopens unfiltered.
        if(searchView != null)
        {
            outState.putString("filter",searchView.getQuery().toString());
        }
    }

    /**
     * Rebuilds rows from copy with the current search text, and is called after any change to copy
     * so the display matches it.
     */
    void applyFilter()
    {
        if(searchView != null)
        {
            adapter.filter(searchView.getQuery().toString());
        }
        else
        {
            adapter.filter("");
        }
    }

    @Override
    protected void onStart()
    {
        Common.clearTask(this);
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // sync runs before save so that History holds the adapter's current order and contents;
        // dirty is then reset so an unchanged list is not written again.
        if(dirty)
        {
            sync();
            history.save();
            dirty = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.history_menu,menu);
        MenuCompat.setGroupDividerEnabled(menu,true);

        MenuItem item = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) item.getActionView();
        // This activity receives each query change and submit, and both pass the text straight to
        // adapter.filter.
        searchView.setOnQueryTextListener(this);

        // The listener is attached first, so setQuery with submit=false still sends the restored
        // text to the adapter through onQueryTextChange.
        if(filterString != null && !filterString.isEmpty())
        {
            searchView.setIconified(false);
            searchView.clearFocus();
            searchView.setQuery(filterString,false);
        }

        return true;
    }

    /**
     * Empties only copy; applyFilter then empties rows, and the change is persisted on the next
     * onPause.
     */
    void clearHistoryReal()
    {
        adapter.clear();
        applyFilter();
        dirty = true;
    }

    void clearHistory()
    {
        // Asks for confirmation first; only OK calls clearHistoryReal, and CANCEL leaves the list
        // untouched.
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setMessage("Do you want to clear?");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                clearHistoryReal();
            }
        });
        alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        // The shown dialog is kept in the field so onDestroy can dismiss it.
        dialog = alert.show();
        Common.setDialogButtonColor(dialog, this, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.history_clear:
                clearHistory();
                break;
            case R.id.history_collapse:
                collapse();
                break;
            case R.id.history_expand:
                expand();
                break;
            // Any other item, including the toolbar's up button, closes the activity.
            default:
                finish();
                break;
        }
        return true;
    }

    void expand()
    {
        // Sets the flag on every entry in copy, including those hidden by the current filter;
        // applyFilter then rebinds the rows so the new state shows.
        ArrayList<Item> list = adapter.getList();
        for(int index = 0 ; index < list.size() ; index++)
        {
            Item item = list.get(index);
            item.expand = true;
        }
        applyFilter();
    }

    void collapse()
    {
        // Same as expand but hides the details of every entry in copy.
        ArrayList<Item> list = adapter.getList();
        for(int index = 0 ; index < list.size() ; index++)
        {
            Item item = list.get(index);
            item.expand = false;
        }
        applyFilter();
    }

    /**
     * Rebuilds the JSON array from copy in its current order, so drag moves and deletions persist.
     * Only the five text fields are stored; index and expand are not. An entry whose put fails is
     * skipped and its error shown as a toast.
     */
    void sync()
    {
        ArrayList<Item> list = adapter.getList();
        JSONArray array = new JSONArray();
        for(int index = 0 ; index < list.size() ; index++)
        {
            JSONObject job = new JSONObject();
            try
            {
                job.put("database",list.get(index).database);
                job.put("query",list.get(index).query);
                job.put("date",list.get(index).date);
                job.put("alias",list.get(index).alias);
                job.put("url",list.get(index).url);
                array.put(job);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Common.toast(this,e.getMessage());
            }
        }
        history.putArray(array);
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        adapter.filter(query);
        // Returning false leaves SearchView's own handling of the change in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        adapter.filter(query);
        return false;
    }

    /**
     * One history entry; index is its position in copy, and expand is display state that sync
     * never saves.
     */
    class Item
    {
        String database;
        String query;
        String date;
        String alias;
        String url;
        int index;
        boolean expand;
    }

    /**
     * copy holds every entry in stored order and rows holds the ones currently shown. Both lists
     * refer to the same Item objects, so toggling expand on a shown row also changes the entry in
     * copy.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder>
    {
        ArrayList<Item> rows = new ArrayList<>();
        ArrayList<Item> copy = new ArrayList<>();
        /**
         * True while a non-empty search is applied; HistoryTouchHelper disables dragging then.
         */
        boolean filtered = false;
        int color;

        ItemTouchHelper touchHelper;

        RecyclerAdapter(int color)
        {
            super();
            this.color = color;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);
            TextView date = view.findViewById(R.id.date);
            date.setTextColor(color);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position)
        {
            Item item = rows.get(position);
            holder.onBind(holder,item);
        }

        public void setTouchHelper(ItemTouchHelper helper)
        {
            touchHelper = helper;
        }

        @Override
        public int getItemCount()
        {
            return rows.size();
        }

        void addItem(String database, String query, String date, String alias, String url)
        {
            Item row = new Item();
            row.database = database;
            row.query = query;
            row.date = date;
            row.alias = alias;
            row.url = url;
            // The new entry's index is its position at the end of copy, e.g. 0 for the first entry
            // added.
            row.index = copy.size();
            row.expand = false;
            copy.add(row);
        }

        /**
         * index is a position in copy, not in rows; every later entry shifts down by one, so all
         * indexes are renumbered to stay equal to their positions.
         */
        void removeItem(int index)
        {
            copy.remove(index);
            for(int pos = 0 ; pos < copy.size() ; pos++)
            {
                copy.get(pos).index = pos;
            }
        }

        /**
         * Clears only copy; the caller must run applyFilter so rows is emptied too.
         */
        void clear()
        {
            copy.clear();
        }

        /**
         * Moves one item from "from" to "to" by adjacent swaps, so the items in between shift by
         * one. For example, from 0 to 3 swaps (0,1), (1,2), (2,3): the item at 0 ends at 3, and
         * the old 1..3 move to 0..2, so every index is renumbered. Both lists change together, and
         * the display is kept in step by notifyItemMoved in onMove.
         */
        void swap(int from, int to)
        {
            if(from < to)
            {
                for(int index = from ; index < to ; index++)
                {
                    Collections.swap(copy,index,index+1);
                    Collections.swap(rows,index,index+1);
                }
            }
            else
            {
                for(int index = from ; index > to ; index--)
                {
                    Collections.swap(copy,index,index-1);
                    Collections.swap(rows,index,index-1);
                }
            }
            for(int pos = 0 ; pos < copy.size() ; pos++)
            {
                copy.get(pos).index = pos;
            }
        }

        ArrayList<Item> getList()
        {
            // Returns the live full list, not the filtered rows, so callers see and change hidden
            // entries as well.
            return copy;
        }

        /**
         * An empty text shows everything and clears filtered. Otherwise an entry matches, ignoring
         * case, if the text occurs in its query, its date, or "database@url" joined as one string.
         * For example, database "shop" and url "host" give "shop@host", so the text "p@h" matches
         * although neither field contains it alone.
         */
        public void filter(String text)
        {
            if(text.isEmpty())
            {
                rows.clear();
                rows.addAll(copy);
                filtered = false;
            }
            else
            {
                rows.clear();
                for(int index = 0 ; index < copy.size() ; index++)
                {
                    String d = copy.get(index).database + "@" + copy.get(index).url;
                    if(copy.get(index).query.toLowerCase().contains(text.toLowerCase()) ||
                        copy.get(index).date.toLowerCase().contains(text.toLowerCase()) ||
                        d.toLowerCase().contains(text.toLowerCase())
                    )
                    {
                        rows.add(copy.get(index));
                    }
                }
                filtered = true;
            }
            // Every row is rebound because the filter can change the whole shown list at once.
            notifyDataSetChanged();
        }

        /**
         * The listeners set up in the constructor read row when they are clicked, so a recycled
         * holder always acts on the entry it was last bound to.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private View itemView = null;
            ItemViewHolder holder;
            Item row = null;
            TextView query;
            TextView database;
            TextView date;
            ImageView button;
            ImageView expand;
            private ImageView drag = null;

            ItemViewHolder(View view)
            {
                super(view);
                itemView = view;

                query = itemView.findViewById(R.id.query);
                database = itemView.findViewById(R.id.database);
                date = itemView.findViewById(R.id.date);
                button = itemView.findViewById(R.id.imageView);
                drag = itemView.findViewById(R.id.drag);
                expand = itemView.findViewById(R.id.expand);
                // Toggles the detail lines directly and stores the new state in the shared Item,
                // so a later rebind by onBind shows the same state.
                expand.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(row.expand)
                        {
                            query.setVisibility(View.GONE);
                            database.setVisibility(View.GONE);
                            expand.setImageResource(R.drawable.ic_expand_more_24px);
                            row.expand = false;
                        }
                        else
                        {
                            query.setVisibility(View.VISIBLE);
                            database.setVisibility(View.VISIBLE);
                            expand.setImageResource(R.drawable.ic_expand_less_24px);
                            row.expand = true;
                        }
                    }
                });

                // Shared by the whole row and the menu icon. If Common.touchListener is 0, or the
                // icon itself was tapped, a popup menu opens. Otherwise a row tap returns the
                // entry at once, but only when not standalone.
                View.OnClickListener listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(Common.touchListener == 0 || view.getId() == R.id.imageView)
                        {
                            PopupMenu popupMenu = new PopupMenu(button.getContext(),button);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                            {
                                AlertDialog.Builder alert;

                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    Intent intent;
                                    switch(item.getItemId())
                                    {
                                        case R.id.history_delete:
                                            alert = new AlertDialog.Builder(HistoryActivity.this).setMessage("Do you want to delete?");
                                            // The copy position is captured when the delete item
                                            // is chosen, and the confirmed deletion removes that
                                            // position.
                                            int index = row.index;
                                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                    dialog.dismiss();
                                                    dropReal(index);
                                                }
                                            });
                                            alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog = alert.show();
                                            Common.setDialogButtonColor(dialog, HistoryActivity.this, false);
                                            break;
                                        // Hands the entry's database and query back to the calling
                                        // activity and closes this screen.
                                        case R.id.history_select:
                                            intent = new Intent();
                                            intent.putExtra("database",row.database);
                                            intent.putExtra("query",row.query);
                                            setResult(RESULT_OK,intent);
                                            finish();
                                            break;
                                    }
                                    return true;
                                }
                            });
                            popupMenu.inflate(R.menu.history_item_menu);
                            popupMenu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(),true);
                            // In standalone mode the popup's first menu item is disabled, since
                            // there is no caller to return an entry to.
                            if(standalone)
                            {
                                popupMenu.getMenu().getItem(0).setEnabled(false);
                            }
                            popupMenu.show();
                        }
                        else if(!standalone)
                        {
                            Intent intent = new Intent();
                            intent.putExtra("database",row.database);
                            intent.putExtra("query",row.query);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    }
                };
                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            }

            void dropReal(int index)
            {
                // Removes from copy by position, rebuilds rows through applyFilter, and marks the
                // list for saving on pause.
                adapter.removeItem(index);
                applyFilter();
                dirty = true;
            }

            /**
             * Views are recycled, so both visibility and the arrow icon are set in every bind from
             * row.expand, never left from an earlier entry. The date stays visible in both states.
             */
            void onBind(ItemViewHolder holder, Item row)
            {
                this.holder = holder;
                this.row = row;
                query.setText(this.row.query);
                database.setText(this.row.database + "@" + this.row.url);
                date.setText(this.row.date);
                if(this.row.expand)
                {
                    query.setVisibility(View.VISIBLE);
                    database.setVisibility(View.VISIBLE);
                    expand.setImageResource(R.drawable.ic_expand_less_24px);
                }
                else
                {
                    query.setVisibility(View.GONE);
                    database.setVisibility(View.GONE);
                    expand.setImageResource(R.drawable.ic_expand_more_24px);
                }
            }
        }
    }

    /**
     * Handles drag-to-reorder only: the swipe directions are 0 and onSwiped does nothing.
     */
    public class HistoryTouchHelper extends ItemTouchHelper.SimpleCallback
    {
        private RecyclerAdapter adapter;
        Context context;

        public HistoryTouchHelper(RecyclerAdapter ad, Context context)
        {
            // These flags are the defaults; getMovementFlags below decides the flags used for each
            // row.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN,0);
            adapter = ad;
            this.context = context;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
        {
            // The adapter positions are read before notifyItemMoved, so they are still the
            // pre-move positions for both the swap and the notification. swap renumbers every
            // index.
            adapter.swap(source.getAdapterPosition(),target.getAdapterPosition());
            adapter.notifyItemMoved(source.getAdapterPosition(),target.getAdapterPosition());
            // A move changes the stored order, so the list is written back on the next onPause.
            dirty = true;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int index)
        {
            // NOP
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            // swap applies the same two positions to copy and rows, which only agree when rows
            // holds all of copy. So dragging is allowed only while no filter is applied.
            if(!adapter.filtered)
            {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,0);
            }
            else
            {
                return makeMovementFlags(0,0);
            }
        }

        //override method
        @Override
        public boolean isLongPressDragEnabled()
        {
            // A long press on a row starts the drag, with no separate handle required.
            return true;
        }
    }
}
