/*
 * Backs the saved-connection list with two lists that share the same Url objects. copy holds every
 * connection in stored order, and each Url's index equals its position there; rows holds what is
 * shown, either all of copy or the entries matching a search. Adding, removing and clearing change
 * copy only, so filter must run to rebuild rows and refresh the view. Row taps call MainFragment
 * with url.index, so actions reach the right connection even while rows is filtered.
 */
package com.melrobex.mysqlviewer;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ItemViewHolder>
{
    /**
     * The shown rows, rebuilt from copy by filter.
     */
    private ArrayList<MainFragment.Url> rows = new ArrayList<>();
    /**
     * Every connection; Url.index is kept equal to each item's position in this list.
     */
    private ArrayList<MainFragment.Url> copy = new ArrayList<>();
    /**
     * True while a non-empty search text is applied.
     */
    boolean filtered = false;
    ItemTouchHelper touchHelper;
    Fragment fragment;
    /**
     * Text color given to the alias line of each newly created row view.
     */
    int color;

    MainAdapter(Fragment fragment, int color)
    {
        this.fragment = fragment;
        this.color = color;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder
    {
        ItemViewHolder holder;
        private TextView textView = null;
        private TextView textView2 = null;
        private TextView textView3 = null;
        private ImageView button = null;
        private View itemView = null;
        MainFragment.Url url = null;
        private ImageView drag = null;

        ItemViewHolder(View v)
        {
            super(v);
            itemView = v;
            textView = itemView.findViewById(R.id.textView);
            textView2 = itemView.findViewById(R.id.textView2);
            textView3 = itemView.findViewById(R.id.textView3);
            button = itemView.findViewById(R.id.imageView);
            drag = itemView.findViewById(R.id.drag);
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // When Common.touchListener is 0, a tap anywhere on the row opens the popup.
                    // Otherwise only the icon opens it, and a tap on the row connects at once.
                    if (Common.touchListener == 0 || view.getId() == R.id.imageView)
                    {
                        PopupMenu popup = new PopupMenu(button.getContext(), button);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                // Ignores menu clicks once the fragment has no context.
                                if (fragment.getContext() == null)
                                    return false;
                                switch (item.getItemId())
                                {
                                    // Each action passes url.index, the position in copy rather
                                    // than in rows, so filtering does not change which connection
                                    // is used.
                                    case R.id.main_connect:
                                    {
                                        ((MainFragment) fragment).connect(url.index);
                                        break;
                                    }
                                    case R.id.main_edit:
                                    {
                                        ((MainFragment) fragment).edit(url.index);
                                        break;
                                    }
                                    case R.id.main_clone:
                                    {
                                        ((MainFragment) fragment).clone(url.index);
                                        break;
                                    }
                                    case R.id.main_delete:
                                    {
                                        ((MainFragment) fragment).drop(url.index);
                                        break;
                                    }
                                }
                                return true;
                            }
                        });
                        popup.inflate(R.menu.main_item_menu);
                        popup.setGravity(Gravity.RIGHT);
                        MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
                        popup.show();
                    }
                    else
                        ((MainFragment) fragment).connect(url.index);
                }
            };
            itemView.setOnClickListener(listener);
            button.setOnClickListener(listener);
        }

        void onBind(ItemViewHolder holder, MainFragment.Url url)
        {
            this.holder = holder;
            this.url = url;
            // The first line shows host:port and the second database/user, with /SSH added when
            // ssh is 1. For example, database sales, user admin and ssh 1 show as sales/admin/SSH.
            // The alias goes in the third line.
            textView2.setText(this.url.host + ":" + this.url.port);
            if (this.url.ssh == 1)
                textView.setText(this.url.database + "/" + this.url.user + "/SSH");
            else
                textView.setText(this.url.database + "/" + this.url.user);
            textView3.setText(this.url.alias);
        }
    }

    public void setTouchHelper(ItemTouchHelper touchHelper)
    {
        this.touchHelper = touchHelper;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item, parent, false);
        // The alias color is set once here, since onBind does not change it.
        TextView textView3 = view.findViewById(R.id.textView3);
        textView3.setTextColor(color);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position)
    {
        holder.onBind(holder, rows.get(position));
    }

    /**
     * Empty text restores every connection. Otherwise it keeps the rows whose host:port,
     * database/user text (with /SSH when ssh is 1) or alias contains the text, ignoring case, so
     * "ssh" matches every SSH row. rows is rebuilt from copy each time, so a new search never
     * narrows an earlier result.
     */
    public void filter(String text)
    {
        if (text.isEmpty())
        {
            rows.clear();
            rows.addAll(copy);
            filtered = false;
        }
        else
        {
            rows.clear();
            for (int i = 0; i < copy.size(); i++)
            {
                MainFragment.Url row = copy.get(i);
                String hostAndPort = row.host + ":" + row.port;
                String databaseAndUser;
                if (row.ssh == 1)
                    databaseAndUser = row.database + "/" + row.user + "/SSH";
                else
                    databaseAndUser = row.database + "/" + row.user;
                if (hostAndPort.toLowerCase().contains(text.toLowerCase()) ||
                        databaseAndUser.toLowerCase().contains(text.toLowerCase()) ||
                        row.alias.toLowerCase().contains(text.toLowerCase()))
                    rows.add(row);
            }
            filtered = true;
        }
        // Refreshes the whole list, since rows may have changed entirely.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return rows.size();
    }

    /**
     * Appends to copy with index set to its new position; rows and the view stay as they are until
     * filter runs.
     */
    void addItem(MainFragment.Url url)
    {
        url.index = copy.size();
        copy.add(url);
    }

    /**
     * Removes by position in copy, then renumbers every index. For example, removing position 1
     * from three items gives the old third item index 1.
     */
    void removeItem(int position)
    {
        copy.remove(position);
        for (int i = 0; i < copy.size(); ++i)
            copy.get(i).index = i;
    }

    void clear()
    {
        copy.clear();
    }

    /**
     * Moves one item by adjacent swaps, the way a drag does. With src 1 and dst 3, the item at 1
     * ends at 3 and items 2 and 3 shift down by one. Both lists are swapped at the same positions,
     * and every index is renumbered, as the rows in between shift too.
     */
    void swap(int src, int dst)
    {
        if (src < dst)
            for (int i = src; i < dst; ++i)
            {
                Collections.swap(copy, i, i + 1);
                Collections.swap(rows, i, i + 1);
            }
        else
            for (int i = src; i > dst; --i)
            {
                Collections.swap(copy, i, i - 1);
                Collections.swap(rows, i, i - 1);
            }
        for (int i = 0; i < copy.size(); ++i)
            copy.get(i).index = i;
    }

    /**
     * i is a position in copy, not in the shown rows.
     */
    MainFragment.Url getItem(int i)
    {
        return copy.get(i);
    }

    /**
     * Returns the adapter's own list, so changes made through it also change the adapter.
     */
    ArrayList<MainFragment.Url> getList()
    {
        return copy;
    }
}
