/*
 * Shows a list of names in a RecyclerView, with case-insensitive filtering, vertical
 * drag-to-reorder, and a per-row popup menu that calls methods on the owning fragment. Two lists
 * are kept: copy is the full list that addItem, clear, swap and getList work on, and rows is what
 * is shown, rebuilt from copy only by filter. Items added through addItem therefore appear only
 * after the next filter call, for example filter with empty text. TouchHelper reorders both lists
 * through swap and turns dragging off while a filter is active, so positions in rows match
 * positions in copy whenever a drag happens. Each row's click behaviour is fixed by fragmentType
 * when its holder is built.
 */
package com.melrobex.mysqlviewer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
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

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder>
{
	/**
	 * Displayed list and the source for getItemCount and onBindViewHolder; only filter and swap
	 * change it.
	 */
	private ArrayList<String> rows = new ArrayList<>();
	/**
	 * Full unfiltered list; getList returns this list itself, so its order includes any drags.
	 */
	private ArrayList<String> copy= new ArrayList<>();
	private Fragment fragment=null;
	private FragmentType fragmentType=null;
	/**
	 * Set to true by filter when the search text is not empty; TouchHelper reads it to block
	 * dragging, because drag positions refer to rows and would not line up with copy.
	 */
	boolean filtered=false;
	ItemTouchHelper touchHelper;
	/**
	 * Text colour, applied once to each row view when its holder is created; recycled holders keep
	 * it.
	 */
	private int color;
	
	RecyclerAdapter(Fragment fragment, FragmentType fragmentType, int color)
	{
		this.fragment=fragment;
		this.fragmentType=fragmentType;
		this.color=color;
	}
	
	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the view to the parent itself.
		View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
		((TextView) view.findViewById(R.id.textView)).setTextColor(color);
		return new ItemViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position)
	{
		// Passes the holder to itself; onBind only stores it and sets the text.
		holder.onBind(holder, rows.get(position));
	}
	
	@Override
	public int getItemCount()
	{
		return rows.size();
	}
	
	/**
	 * Changes only copy and notifies nothing, so the row stays hidden until filter rebuilds rows.
	 */
	void addItem(String item)
	{
		copy.add(item);
	}
	
	/**
	 * Empties only copy; rows and the screen keep the old items until the next filter call.
	 */
	void clear()
	{
		copy.clear();
	}
	
	/**
	 * Moves the element at first to last by swapping neighbours, which shifts the elements between
	 * them by one. For example, first=1 and last=3 on [a,b,c,d] gives [a,c,b,d] and then
	 * [a,c,d,b]. When first equals last, neither loop runs. Both lists receive the same swaps.
	 */
	void swap(int first, int last)
	{
		if(first<last) {
			for(int i=first; i<last; i++) {
				Collections.swap(copy, i, i+1);
				Collections.swap(rows, i, i+1);
			}
		}
		else {
			for(int i=first; i>last; i--) {
				Collections.swap(copy, i, i-1);
				Collections.swap(rows, i, i-1);
			}
		}
	}
	
	public void setTouchHelper(ItemTouchHelper touchHelper)
	{
		this.touchHelper=touchHelper;
	}
	
	public void filter(String newText)
	{
		// Empty text restores the full list in the current order of copy and clears the filtered
		// flag.
		if(newText.isEmpty()) {
			rows.clear();
			rows.addAll(copy);
			filtered=false;
		}
		else {
			rows.clear();
			for(int i=0; i<copy.size(); i++) {
				
				// Matching is a case-insensitive substring test that keeps the order of copy; "us"
				// matches both "users" and "BUS".
				if(copy.get(i).toLowerCase().contains(newText.toLowerCase())) {
					rows.add(copy.get(i));
				}
			}
			filtered=true;
		}
		// The whole list may have changed, so a full refresh is used instead of per-item
		// notifications.
		notifyDataSetChanged();
	}
	
	/**
	 * Drag callback with up and down as the only directions; swipe directions are 0, so swiping
	 * never starts.
	 */
	public static class TouchHelper extends ItemTouchHelper.SimpleCallback
	{
		private RecyclerAdapter adapter;
		Context context;
		
		public TouchHelper(RecyclerAdapter adapter, Context context)
		{
			// These constructor flags are defaults; getMovementFlags below decides the directions
			// for each row.
			super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
			this.adapter=adapter;
			this.context=context;
		}
		
		@Override
		public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target)
		{
			// Called for each step of a drag as the row passes over a target. swap changes the
			// data, then notifyItemMoved moves the row on screen between the same two positions.
			adapter.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
			adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
			// Returning true tells ItemTouchHelper the move was accepted, so the drag continues
			// from the new position.
			return true;
		}
		
		@Override
		public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
		{
			// Dragging is disabled while the list is filtered
			if(!adapter.filtered) {
				return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
			} else {
				// No directions at all, so a long press on a filtered list starts nothing.
				return makeMovementFlags(0, 0);
			}
		}
		
		@Override
		public boolean isLongPressDragEnabled()
		{
			// A long press on any row starts a drag when getMovementFlags allows one.
			return true;
		}
		
		@Override
		public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
		{
		
		}
	}
	
	/**
	 * Returns the internal full list, not a copy, in its dragged order and regardless of any
	 * filter; changes made by callers change the adapter's data.
	 */
	ArrayList<String> getList()
	{
		return copy;
	}
	
	/**
	 * Inner, not static, so its listeners can read fragment and fragmentType. Listeners are
	 * attached once in the constructor and read textView at click time, so they follow whatever
	 * name the recycled holder is bound to.
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder
	{
		ItemViewHolder holder;
		private TextView textView=null;
		private ImageView button=null;
		private View itemView=null;
		private ImageView drag=null;
		
		ItemViewHolder(View itemView)
		{
			super(itemView);
			this.itemView=itemView;
			textView=this.itemView.findViewById(R.id.textView);
			button=this.itemView.findViewById(R.id.imageView);
			drag=this.itemView.findViewById(R.id.drag);
			
			// Each fragment-type branch follows the same pattern: one listener on both the row and
			// the menu icon; either a popup anchored at the icon, or a direct default action. For
			// DATABASE the default is query.
			if(fragmentType==FragmentType.DATABASE) {
				View.OnClickListener onClick=new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						// The menu button, or any tap when touchListener is 0, opens the popup menu
						if(Common.touchListener==0 || v.getId()==R.id.imageView) {
							PopupMenu popupMenu=new PopupMenu(button.getContext(), button);
							
							popupMenu.setOnMenuItemClickListener(mItem -> {
								// With no context the fragment is detached, so the item is
								// reported as not handled and no fragment method runs.
								if(fragment.getContext()==null) {
									return false;
								}
								switch(mItem.getItemId()) {
									case R.id.database_tables:
										((DatabaseFragment) fragment).tables(textView.getText().toString());
										break;
									case R.id.database_events:
										((DatabaseFragment) fragment).events(textView.getText().toString());
										break;
									case R.id.database_query:
										((DatabaseFragment) fragment).query(textView.getText().toString());
										break;
									case R.id.database_script:
										((DatabaseFragment) fragment).databaseScript(textView.getText().toString());
										break;
									case R.id.database_procedures:
										((DatabaseFragment) fragment).procedures(textView.getText().toString());
										break;
									case R.id.database_views:
										((DatabaseFragment) fragment).views(textView.getText().toString());
										break;
									case R.id.database_functions:
										((DatabaseFragment) fragment).functions(textView.getText().toString());
										break;
								}
								return true;
							});
							
							popupMenu.inflate(R.menu.database_item_menu);
							// Aligns the popup to the right edge of the icon it is anchored to.
							popupMenu.setGravity(Gravity.RIGHT);
							// Shows dividers between the menu groups defined in the menu resource.
							MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
							popupMenu.show();
						} else {
							((DatabaseFragment) fragment).query(textView.getText().toString());
						}
					}
				};
				this.itemView.setOnClickListener(onClick);
				button.setOnClickListener(onClick);
			}
			else if(fragmentType == FragmentType.TABLE) {
				// TABLE rows cast fragment to TableFragment; a plain row tap opens the table's
				// rows.
				View.OnClickListener onClick=new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(Common.touchListener==0 || v.getId()==R.id.imageView) {
							PopupMenu popupMenu=new PopupMenu(button.getContext(), button);
							
							popupMenu.setOnMenuItemClickListener(mItem -> {
								if(fragment.getContext()==null) {
									return false;
								}
								switch(mItem.getItemId()) {
									case R.id.table_rows:
										((TableFragment) fragment).tableRows(textView.getText().toString());
										break;
									case R.id.table_columns:
										((TableFragment) fragment).tableColumns(textView.getText().toString());
										break;
									case R.id.table_indexes:
										((TableFragment) fragment).tableIndexes(textView.getText().toString());
										break;
									case R.id.table_script:
										((TableFragment) fragment).tableScript(textView.getText().toString());
										break;
									case R.id.table_status:
										((TableFragment) fragment).tableStatus(textView.getText().toString());
										break;
									case R.id.table_constraint:
										((TableFragment) fragment).tableConstraints(textView.getText().toString());
										break;
									case R.id.table_triggers:
										((TableFragment) fragment).tableTriggers(textView.getText().toString());
										break;
								}
								return true;
							});
							
							popupMenu.inflate(R.menu.table_item_menu);
							popupMenu.setGravity(Gravity.RIGHT);
							MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
							popupMenu.show();
						} else {
							((TableFragment) fragment).tableRows(textView.getText().toString());
						}
					}
				};
				this.itemView.setOnClickListener(onClick);
				button.setOnClickListener(onClick);
			}
			else if(fragmentType == FragmentType.EVENT) {
				// EVENT rows also cast to TableFragment; the menu has one item, and it does the
				// same as a plain tap.
				View.OnClickListener onClick=new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(Common.touchListener==0 || v.getId()==R.id.imageView) {
							PopupMenu popupMenu=new PopupMenu(button.getContext(), button);
							
							popupMenu.setOnMenuItemClickListener(mItem -> {
								if(fragment.getContext()==null) {
									return false;
								}
								switch(mItem.getItemId()) {
									case R.id.event_script:
										((TableFragment) fragment).eventScript(textView.getText().toString());
										break;
								}
								return true;
							});
							
							popupMenu.inflate(R.menu.event_item_menu);
							popupMenu.setGravity(Gravity.RIGHT);
							MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
							popupMenu.show();
						} else {
							((TableFragment) fragment).eventScript(textView.getText().toString());
						}
					}
				};
				this.itemView.setOnClickListener(onClick);
				button.setOnClickListener(onClick);
			}
			else if(fragmentType == FragmentType.TRIGGER) {
				// TRIGGER rows: both the single menu item and a plain tap open the trigger script.
				View.OnClickListener onClick=new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(Common.touchListener==0 || v.getId()==R.id.imageView) {
							PopupMenu popupMenu=new PopupMenu(button.getContext(), button);
							
							popupMenu.setOnMenuItemClickListener(mItem -> {
								if(fragment.getContext()==null) {
									return false;
								}
								switch(mItem.getItemId()) {
									case R.id.trigger_script:
										((TableFragment) fragment).triggerScript(textView.getText().toString());
										break;
								}
								return true;
							});
							
							popupMenu.inflate(R.menu.trigger_item_menu);
							popupMenu.setGravity(Gravity.RIGHT);
							MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
							popupMenu.show();
						} else {
							((TableFragment) fragment).triggerScript(textView.getText().toString());
						}
					}
				};
				this.itemView.setOnClickListener(onClick);
				button.setOnClickListener(onClick);
			}
			else if(fragmentType == FragmentType.VIEW) {
				// VIEW rows reuse the table row and column actions; a plain tap opens the rows.
				View.OnClickListener onClick=new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(Common.touchListener==0 || v.getId()==R.id.imageView) {
							PopupMenu popupMenu=new PopupMenu(button.getContext(), button);
							
							popupMenu.setOnMenuItemClickListener(mItem -> {
								if(fragment.getContext()==null) {
									return false;
								}
								switch(mItem.getItemId()) {
									case R.id.view_rows:
										((TableFragment) fragment).tableRows(textView.getText().toString());
										break;
									case R.id.view_columns:
										((TableFragment) fragment).tableColumns(textView.getText().toString());
										break;
									case R.id.view_script:
										((TableFragment) fragment).viewScript(textView.getText().toString());
										break;
								}
								return true;
							});
							
							popupMenu.inflate(R.menu.view_item_menu);
							popupMenu.setGravity(Gravity.RIGHT);
							MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
							popupMenu.show();
						} else {
							((TableFragment) fragment).tableRows(textView.getText().toString());
						}
					}
				};
				this.itemView.setOnClickListener(onClick);
				button.setOnClickListener(onClick);
			}
			else if(fragmentType == FragmentType.FUNCTION) {
				// FUNCTION rows inflate the procedure menu and match its procedure item ids, but
				// call the function methods; a plain tap shows the function status.
				View.OnClickListener onClick=new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(Common.touchListener==0 || v.getId()==R.id.imageView) {
							PopupMenu popupMenu=new PopupMenu(button.getContext(), button);
							
							popupMenu.setOnMenuItemClickListener(mItem -> {
								if(fragment.getContext()==null) {
									return false;
								}
								switch(mItem.getItemId()) {
									case R.id.procedure_script:
										((TableFragment) fragment).functionScript(textView.getText().toString());
										break;
									case R.id.procedure_status:
										((TableFragment) fragment).functionStatus(textView.getText().toString());
										break;
								}
								return true;
							});
							
							popupMenu.inflate(R.menu.procedure_item_menu);
							popupMenu.setGravity(Gravity.RIGHT);
							MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
							popupMenu.show();
						}
						else {
							((TableFragment) fragment).functionStatus(textView.getText().toString());
						}
					}
				};
				this.itemView.setOnClickListener(onClick);
				button.setOnClickListener(onClick);
			}
			else if(fragmentType == FragmentType.PROCEDURE) {
				// PROCEDURE rows use the same menu and ids as FUNCTION; a plain tap shows the
				// procedure status.
				View.OnClickListener onClick=new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(Common.touchListener==0 || v.getId()==R.id.imageView) {
							PopupMenu popupMenu=new PopupMenu(button.getContext(), button);
							
							popupMenu.setOnMenuItemClickListener(mItem -> {
								if(fragment.getContext()==null) {
									return false;
								}
								switch(mItem.getItemId()) {
									case R.id.procedure_script:
										((TableFragment) fragment).procedureScript(textView.getText().toString());
										break;
									case R.id.procedure_status:
										((TableFragment) fragment).procedureStatus(textView.getText().toString());
										break;
								}
								return true;
							});
							
							popupMenu.inflate(R.menu.procedure_item_menu);
							popupMenu.setGravity(Gravity.RIGHT);
							MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
							popupMenu.show();
						}
						else {
							((TableFragment) fragment).procedureStatus(textView.getText().toString());
						}
					}
				};
				this.itemView.setOnClickListener(onClick);
				button.setOnClickListener(onClick);
			}
		}
		
		/**
		 * Sets the visible name, and the click listeners pass that name to the fragment. The
		 * holder argument is always this same holder, as called from onBindViewHolder.
		 */
		void onBind(ItemViewHolder holder, String item)
		{
			this.holder=holder;
			textView.setText(item);
		}
	}
}
