/*
 * Lets the user reorder the rows of a RecyclerView backed by MainAdapter by long-press dragging
 * them up or down, with swiping turned off. Each move swaps the two entries in the adapter,
 * notifies the list of the move and sets the fragment's dirty flag. While the adapter is filtered,
 * getMovementFlags returns no directions, so rows cannot be dragged.
 */
package com.melrobex.mysqlviewer;

import android.content.Context;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class MainTouchHelper extends ItemTouchHelper.SimpleCallback {
    private MainAdapter adapter;
    Context context;
    MainFragment fragment;

    public MainTouchHelper(MainAdapter adapter, Context context, MainFragment fragment) {
        // These constructor flags are only defaults, because getMovementFlags overrides them for
        // every row on each query.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.adapter = adapter;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The positions are read before notifyItemMoved, so source and target still report their
        // original slots. swap renumbers every index.
        adapter.swap(source.getAdapterPosition(), target.getAdapterPosition());
        adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        // Set on every completed move; nothing in this class clears it.
        fragment.dirty = true;
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The swipe flags are always zero, so no swipe gesture is offered and this does nothing.
        return;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,  RecyclerView.ViewHolder viewHolder) {
        if (!adapter.filtered) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
        else {
            // Zero drag and swipe flags make every row immovable while a filter is active.
            final int dragFlags = 0;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }
}
