/*
 * Shows the saved SQL bookmarks in a searchable list that can be reordered by dragging, and lets
 * the user add, edit, clone, delete, sort, import and export them. The adapter keeps every item in
 * copy and the shown subset in rows. Each change edits copy and then calls applyFilter, which
 * rebuilds rows from the current search text. Changes set dirty, and onPause writes copy back into
 * the Bookmark store with sync and save; onStart reloads from the store when scn differs from
 * Bookmark.scn. Picking a bookmark either starts QueryActivity or returns its database and query
 * to the caller, and the file and formatting work runs in AsyncTasks.
 */
package com.melrobex.mysqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkActivity extends AppCompatActivity implements SearchView.OnQueryTextListener
{
	/**
	 * Owns both lists: copy holds every item in stored order, and rows holds the items that match
	 * the search.
	 */
	RecyclerAdapter adapter;
	Bookmark bookmark;
	/**
	 * Search text restored from the saved state in onCreate. The SearchView does not exist yet at
	 * that point, so the text is applied later in onCreateOptionsMenu.
	 */
	String filterString;
	SearchView searchView;
	/**
	 * The dialog shown most recently by this activity, kept so onDestroy can dismiss it.
	 */
	AlertDialog dialog = null;
	/**
	 * Read from the starting intent. When true, picking a bookmark starts QueryActivity and
	 * onDestroy cancels the MySQL instance. When false, picking sets a result and finishes.
	 */
	boolean standalone = false;
	/**
	 * Prefilled into the database field of the add dialog, which the user can still change.
	 */
	String database2 = null;
	/**
	 * Given to every bookmark created through the add dialog; the form has no url field.
	 */
	String url2 = null;
	/**
	 * Set by every change to the list, so onPause saves only when something actually changed.
	 */
	boolean dirty = false;
	/**
	 * The Bookmark.scn value this activity last loaded or saved at. It starts at 0, and onStart
	 * reloads whenever it differs from Bookmark.scn.
	 */
	int scn = 0;

	@Override
	protected void attachBaseContext (Context newBase)
	{
		super.attachBaseContext(newBase);
		Common.applyScale(newBase,this);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// Runs before super.onCreate and before the layout is inflated.
		Common.applyFont(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark);

		// Passed to the adapter, which uses it as the text color of each row's alias.
		final int color = Common.getThemeColor(this,android.R.attr.textColorPrimary);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Bookmark");

		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		recyclerView.setAdapter(adapter = new RecyclerAdapter(color));

		// The callback allows only up and down drags, and the adapter keeps the helper it is
		// attached with.
		BookmarkTouchHelper callback = new BookmarkTouchHelper(adapter,getApplicationContext());
		ItemTouchHelper helper = new ItemTouchHelper(callback);
		helper.attachToRecyclerView(recyclerView);
		adapter.setTouchHelper(helper);

		bookmark = Bookmark.getInstance();
		// Falls back to the null instance so the later calls on bookmark have an object to work
		// on.
		if (bookmark==null) bookmark = Bookmark.getNullInstance();

		if (savedInstanceState!=null)
		{
			filterString = savedInstanceState.getString("filter");
		}

		standalone = getIntent().getBooleanExtra("standalone",false);
		database2 = getIntent().getStringExtra("database");
		url2 = getIntent().getStringExtra("url");

		final FloatingActionButton fab = findViewById(R.id.fab);

		AppBarLayout appbar = findViewById(R.id.appbar);
		// Shows the button when the app bar is fully expanded (offset 0) and hides it once the bar
		// has scrolled its whole range; in between, the button keeps its current state.
		appbar.addOnOffsetChangedListener(
			new AppBarLayout.OnOffsetChangedListener()
			{
				@Override
				public void onOffsetChanged (AppBarLayout appBarLayout, int verticalOffset)
				{
					if (verticalOffset==0)
					{
						fab.show();
					}
					else if (Math.abs(verticalOffset)>=appBarLayout.getTotalScrollRange())
					{
						fab.hide();
					}
				}
			}
		);

		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View view)
			{
				add();
			}
		});

		Common.applyIM(this);
	}

	/**
	 * Appends to copy with the current date, so the new item's index is the old size of copy.
	 * applyFilter then shows it only if it matches the current search.
	 */
	void addReal (String alias,String query,String database,String url)
	{
		adapter.addItem(database,query,Common.getDate(),alias,url);
		applyFilter();
		dirty = true;
	}

	/**
	 * Builds the new-bookmark form, with syntax highlighting applied to the query field and the
	 * database field prefilled from database2.
	 */
	void add ()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		TextView titleView = (TextView)inflater.inflate(R.layout.alert_title,null);
		titleView .setText("Please type a name, query and database.");
		alert.setCustomTitle(titleView);
		View formView = inflater.inflate(R.layout.bookmark_edit,null);
		final EditText alias = formView.findViewById(R.id.alias);
		final EditText query = formView.findViewById(R.id.query);
		final EditText database = formView.findViewById(R.id.database);
		Common.applySyntax(this,query);
		database.setText(database2);
		alert.setView(formView);
		alert.setPositiveButton("OK",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog,int which)
			{
				// The form closes before validation, so an empty field only produces a toast. The
				// fields are checked in order (name, query, database) and only the first empty one
				// is reported.
				dialog.dismiss();
				if (alias.getText().toString().isEmpty())
				{
					Common.toast(BookmarkActivity.this,"Name was empty");
				}
				else if (query.getText().toString().isEmpty())
				{
					Common.toast(BookmarkActivity.this,"Query was empty");
				}
				else if (database.getText().toString().isEmpty())
				{
					Common.toast(BookmarkActivity.this,"Database was empty");
				}
				else
				{
					addReal(alias.getText().toString(),query.getText().toString(),database.getText().toString(),url2);
				}
			}
		});
		alert.setNegativeButton("CANCEL",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog,int which)
			{
				dialog.dismiss();
			}
		});
		// The neutral button gets a null listener here, and its real listener is set on the Button
		// after show(). A listener set directly on the Button replaces the dialog's own click
		// handling, so pressing BEAUTIFY leaves the form open.
		alert.setNeutralButton("BEAUTIFY",null);
		dialog = alert.show();
		// getButton returns null until the dialog has been shown, so the color and the button
		// listener must come after show().
		Common.setDialogButtonColor(dialog,BookmarkActivity.this,true);
		Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// The formatter is used only on API 24 (Nougat) and above; older devices get a
				// toast instead.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N)
				{
					Common.toast(BookmarkActivity.this,"This feature is supported from Android 7.0 version");
					return;
				}
				// The task reads the query field, formats it in the background and writes the
				// result back into the same field.
				BeautifyTask task = new BeautifyTask(query);
				task.execute();
			}
		});
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();

		// Cancels the MySQL instance on a new thread so the call does not run on the main thread.
		if (standalone)
		{
			final MySQL instance = MySQL.getInstance();
			if (instance!=null)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run ()
					{
						instance.mysql_cancel();
					}
				}).start();
			}
		}

		// Dismisses the last tracked dialog so it does not outlive the activity's window.
		if (dialog!=null && dialog.isShowing())
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// searchView is null until the options menu has been created, and in that case no filter
		// is saved.
		if (searchView!=null)
		{
			outState.putString("filter",searchView.getQuery().toString());
		}
	}

	void applyFilter ()
	{
		// Rebuilds rows from copy and redraws the list. Without a SearchView the empty string is
		// used, so every item is shown.
		if (searchView!=null)
		{
			adapter.filter(searchView.getQuery().toString());
		}
		else
		{
			adapter.filter("");
		}
	}

	@Override
	protected void onStart ()
	{
		Common.clearTask(this);

		super.onStart();

		// Reloads only when the store's Bookmark.scn has moved since this activity last loaded or
		// saved. clear runs first because reload only appends.
		if (scn!=Bookmark.scn)
		{
			adapter.clear();
			reload();
			scn = Bookmark.scn;
		}
	}

	@Override
	protected void onPause ()
	{
		super.onPause();

		if (dirty)
		{
			// sync copies the items into the store's array, and save is called after it, so the
			// saved data has the current order and edits.
			sync();
			bookmark.save();
			// After this, onStart reloads only if Bookmark.scn changes again.
			scn = Bookmark.scn;
			dirty = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bookmark_menu,menu);
		MenuCompat.setGroupDividerEnabled(menu,true);

		MenuItem item = menu.findItem(R.id.app_bar_search);
		searchView = (SearchView)item.getActionView();
		searchView.setOnQueryTextListener(this);

		// Restores a saved search. setIconified(false) opens the search field and clearFocus takes
		// focus off it. setQuery then fires onQueryTextChange, which applies the filter, and its
		// false argument means the query is not submitted.
		if (filterString!=null && !filterString.isEmpty())
		{
			searchView.setIconified(false);
			searchView.clearFocus();
			searchView.setQuery(filterString,false);
		}

		return true;
	}

	/**
	 * Appends every stored entry to copy. Each entry needs database, query and date; alias and url
	 * are optional.
	 */
	void reload ()
	{
		try
		{
			JSONArray array = bookmark.getArray();
			if (array!=null)
			{
				for (int i = 0;i<array.length();i++)
				{
					JSONObject object = array.getJSONObject(i);
					// Missing keys get defaults: an entry with only database "shop", a query and a
					// date becomes alias "Alias" and url "?", and it is shown as "shop@?".
					String alias = (object.has("alias")) ? object.getString("alias") : "Alias" ;
					String url   = (object.has("url"  )) ? object.getString("url"  ) : "?"     ;
					adapter.addItem(object.getString("database"),object.getString("query"),object.getString("date"),alias,url);
				}
			}

			// A JSONException from a missing required key skips this line. Entries added before
			// the failure stay in copy, and the error message appears as a toast.
			applyFilter();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Common.toast(BookmarkActivity.this,e.getMessage());
		}
	}

	@Override
	public void onActivityResult (int request, int result, Intent data)
	{
		super.onActivityResult(request,result,data);

		// A picker that was cancelled returns no data, so there is nothing to do.
		if (data==null)
		{
			return;
		}

		// 999 and 996 are the request codes used by exportBookmark and importBookmark.
		if (request==999 && result==RESULT_OK)
		{
			Uri uri = data.getData();
			ExportTask task = new ExportTask(uri);
			task.execute();
		}
		else if (request==996 && result==RESULT_OK)
		{
			Uri uri = data.getData();
			ImportTask task = new ImportTask(uri);
			task.execute();
		}
	}

	void exportBookmark ()
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/octet-stream");
			// The suggested file name is bookmark_ followed by the local time as yyyyMMdd_HHmmss
			// and then .json.
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault());
			String now = sdf1.format(new Date());
			intent.putExtra(Intent.EXTRA_TITLE,"bookmark_"+now+".json");
			startActivityForResult(intent,999);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Common.toast(BookmarkActivity.this,e.getMessage());
		}
	}

	void importBookmark ()
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/json","application/octet-stream"});
			startActivityForResult(intent,996);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Common.toast(BookmarkActivity.this,e.getMessage());
		}
	}

	public void sortBookmark ()
	{
		final String[] items = new String[]{"Name","Query","Database"};
		int color = Common.getThemeColor(this,android.R.attr.colorAccent);
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("Select Order");
		alert.setNegativeButton("CANCEL",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog,int which)
			{
				dialog.dismiss();
			}
		});
		// Choosing an entry sorts at once and closes the dialog. Entry 0 is shown as checked only
		// as the starting highlight.
		alert.setSingleChoiceItems(items,0,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog,int which)
			{
				applySort(which);
				dialog.dismiss();
			}
		});
		dialog = alert.show();
		Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		button.setTextColor(color);
	}

	public class ExportTask extends AsyncTask<String,Void,Void> {

		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		OutputStream output = null;
		Uri uri;

		ExportTask (Uri uri)
		{
			this.uri = uri;
		}

		@Override
		protected void onPreExecute ()
		{
			// Orientation is locked while the progress dialog is up, so a rotation does not
			// recreate the activity under the running task. onPostExecute unlocks it.
			BookmarkActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

			pd = new ProgressDialog(BookmarkActivity.this,R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground (String... param)
		{
			try
			{
				output = getApplicationContext().getContentResolver().openOutputStream(uri);
				// Checked after opening the stream so that no write happens once the activity is
				// closing.
				if (isFinishing()) throw new Exception("Activity is finishing");
				// Writes the whole store object as JSON text using the platform default charset,
				// which is UTF-8 on Android.
				output.write(bookmark.getObject().toString().getBytes());
				output.flush();
			}
			catch (Exception | OutOfMemoryError e)
			{
				// Any collected message marks the run as failed, since onPostExecute treats an
				// empty buffer as success. A null message appends the text null, so it still
				// counts as a failure.
				buffer.append(e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				if (output!=null)
				{
					try { output.close(); } catch (Exception e) { e.printStackTrace(); }
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute (Void v)
		{
			super.onPostExecute(v);

			// Skips all UI work once the activity is finishing.
			if (isFinishing()) return;

			if (pd.isShowing()) pd.dismiss();

			BookmarkActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			if (buffer.length()==0)
			{
				View view = BookmarkActivity.this.findViewById(R.id.coordinator);
				// The count comes from bookmark.size() on the store, not from the adapter.
				Common.snackbar(getApplicationContext(),bookmark.size()+" rows exported",view);
			}
			else
			{
				Common.toast(BookmarkActivity.this,buffer.toString());
			}
		}
	}

	public class ImportTask extends AsyncTask<String,Void,Void> {

		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		InputStreamReader ir = null;
		Uri uri;

		ImportTask (Uri uri)
		{
			this.uri = uri;
		}

		@Override
		protected void onPreExecute ()
		{
			BookmarkActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

			pd = new ProgressDialog(BookmarkActivity.this,R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground (String... param)
		{
			try
			{
				// Gson reads the whole file into Json. The top level must be an object with a
				// bookmark array of string maps; any other keys are ignored.
				ir = new InputStreamReader(getApplication().getContentResolver().openInputStream(uri));
				Json json = new Gson().fromJson(ir,Json.class);
				// A file without a bookmark array, or with a null one, fails here before the
				// current list is touched.
				if (json.bookmark==null) throw new Exception("No value for bookmark");
				JSONArray array = new JSONArray();

				// Copies every key of each map into a JSONObject, so keys beyond the five that
				// sync writes also reach the stored array.
				for (int i = 0;i<json.bookmark.size();i++)
				{
					Map<String,String> map = json.bookmark.get(i);
					JSONObject object = new JSONObject();
					Iterator iter = map.keySet().iterator();
					while (iter.hasNext())
					{
						String key = (String)iter.next();
						object.put(key,map.get(key));
					}
					array.put(object);
				}

				// copy is replaced before the store. If a later entry fails, onPostExecute
				// rebuilds copy from the store, which putArray has not changed yet.
				adapter.clear();

				for (int i = 0;i<array.length();i++)
				{
					JSONObject object = array.getJSONObject(i);
					String alias = (object.has("alias")) ? object.getString("alias") : "Alias" ;
					String url   = (object.has("url"  )) ? object.getString("url"  ) : "?"     ;
					adapter.addItem(object.getString("database"),object.getString("query"),object.getString("date"),alias,url);

					// Checked after each entry, so a closing activity stops the import before the
					// store is replaced.
					if (isFinishing()) throw new Exception("Activity is finishing");
				}

				// Reached only when every entry parsed, so the store changes only on a complete
				// import.
				bookmark.putArray(array);
			}
			catch (Exception | OutOfMemoryError e)
			{
				buffer.append(e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				if (ir!=null)
				{
					try { ir.close(); } catch (Exception e) { e.printStackTrace(); }
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute (Void v)
		{
			super.onPostExecute(v);

			if (isFinishing()) return;

			if (pd.isShowing()) pd.dismiss();

			BookmarkActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			if (buffer.length()==0)
			{
				applyFilter();
				View view = BookmarkActivity.this.findViewById(R.id.coordinator);
				Common.snackbar(getApplicationContext(),bookmark.size()+" rows imported",view);
				// Makes onPause sync and save the imported list, which by then holds only the five
				// standard keys per item.
				dirty = true;
			}
			else
			{
				// The stored bookmarks are unchanged, so the list shows them again.
				adapter.clear();
				reload();
				Common.toast(BookmarkActivity.this,buffer.toString());
			}
		}
	}

	/**
	 * Gson target for the import; the field name must match the file's bookmark key.
	 */
	class Json {
		ArrayList<Map<String,String>> bookmark = null;
	}

	/**
	 * Sorts copy in place using String.compareTo, which is case-sensitive: "Zeta" comes before
	 * "alpha" because uppercase letters have lower char values. Any type other than 1 or 2 sorts
	 * by alias, because the comparison starts with the alias values.
	 */
	void applySort (int type)
	{
		// 0 : Name
		// 1 : Query
		// 2 : Database

		ArrayList<Item> items = adapter.getList();

		try
		{
			Collections.sort(items,(lhs,rhs) -> {
				String lhsValue = lhs.alias;
				String rhsValue = rhs.alias;
				switch (type)
				{
					case 0 : lhsValue = lhs.alias; rhsValue = rhs.alias; break;
					case 1 : lhsValue = lhs.query; rhsValue = rhs.query; break;
					case 2 : lhsValue = lhs.database; rhsValue = rhs.database; break;
				}
				return lhsValue.compareTo(rhsValue);
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Common.toast(BookmarkActivity.this,e.getMessage());
		}

		// Renumbers the indexes to match the new positions, because edit, delete and clone find
		// their item in copy by index.
		for (int i = 0;i<items.size();i++)
		{
			items.get(i).index = i;
		}

		applyFilter();

		dirty = true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.bookmark_expand:
				expand();
				break;
			case R.id.bookmark_collapse:
				collapse();
				break;
			case R.id.bookmark_sort:
				sortBookmark();
				break;
			case R.id.bookmark_import:
				importBookmark();
				break;
			case R.id.bookmark_export:
				exportBookmark();
				break;
			// Every other id, including the home-as-up arrow, closes the activity.
			default:
				finish();
		}

		return true;
	}

	/**
	 * Marks every item in copy as expanded, including items hidden by the search. applyFilter then
	 * rebinds them.
	 */
	void expand ()
	{
		ArrayList<Item> items = adapter.getList();
		for (int i = 0;i<items.size();i++)
		{
			items.get(i).expand = true;
		}
		applyFilter();
	}

	void collapse ()
	{
		ArrayList<Item> items = adapter.getList();
		for (int i = 0;i<items.size();i++)
		{
			items.get(i).expand = false;
		}
		applyFilter();
	}

	/**
	 * Rebuilds the store's array from copy in its current order, with five keys per item. An item
	 * that fails is left out with a toast. Keys outside these five, such as extra keys brought in
	 * by an import, are not written back.
	 */
	void sync ()
	{
		ArrayList<Item> items = adapter.getList();
		JSONArray array = new JSONArray();

		for (int i = 0;i<items.size();i++)
		{
			JSONObject object = new JSONObject();
			try
			{
				object.put("database",items.get(i).database);
				object.put("query",items.get(i).query);
				object.put("date",items.get(i).date);
				object.put("alias",items.get(i).alias);
				object.put("url",items.get(i).url);
				array.put(object);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Common.toast(BookmarkActivity.this,e.getMessage());
			}
		}

		bookmark.putArray(array);
	}

	@Override
	public boolean onQueryTextChange (String s)
	{
		adapter.filter(s);
		// Filters on every keystroke. Returning false leaves the SearchView's default handling in
		// place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit (String s)
	{
		adapter.filter(s);
		return false;
	}

	class Item {
		/**
		 * The item's position in copy, not in rows. Edit, delete and clone address items this way,
		 * so they work while the list is filtered.
		 */
		int index;
		String database;
		String query;
		String date;
		String alias;
		String url;
		boolean expand;
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		private View itemView = null;
		TextView alias,query,database;
		ImageView button,expand;
		/**
		 * Set to this same holder by onBind.
		 */
		ViewHolder holder;
		/**
		 * The item bound most recently. The click listeners read it when they run, not when they
		 * were created.
		 */
		Item row = null;
		private ImageView drag = null;

		ViewHolder (View itemView)
		{
			super(itemView);

			this.itemView = itemView;

			alias = (TextView)this.itemView.findViewById(R.id.alias);
			query = (TextView)this.itemView.findViewById(R.id.query);
			database = (TextView)this.itemView.findViewById(R.id.database);
			button = (ImageView)this.itemView.findViewById(R.id.imageView);
			drag = (ImageView)this.itemView.findViewById(R.id.drag);

			expand = (ImageView)this.itemView.findViewById(R.id.expand);
			// Toggles the query and database lines directly and stores the new state in
			// row.expand, so a rebind keeps it.
			expand.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick (View view)
				{
					if (row.expand)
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

			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick (View view)
				{
					// The popup opens when Common.touchListener is 0 or the icon button was
					// tapped; otherwise a tap on the row picks the bookmark at once.
					if (Common.touchListener==0 || view.getId()==R.id.imageView)
					{
						PopupMenu menu = new PopupMenu(button.getContext(),button);
						menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							AlertDialog.Builder alert;

							@Override
							public boolean onMenuItemClick (MenuItem item)
							{
								switch (item.getItemId())
								{
									case R.id.bookmark_edit:
										alert = new AlertDialog.Builder(BookmarkActivity.this);
										// The index is captured when the menu item is chosen, so
										// OK edits that item even if this holder has been rebound
										// to another row in the meantime.
										int index1 = row.index;
										{
											LayoutInflater inflater = getLayoutInflater();
											TextView titleView = (TextView)inflater.inflate(R.layout.alert_title,null);
											titleView.setText("Please type a name, query and database.");
											alert.setCustomTitle(titleView);
											View formView = inflater.inflate(R.layout.bookmark_edit,null);
											final EditText alias = formView.findViewById(R.id.alias);
											final EditText query = formView.findViewById(R.id.query);
											final EditText database = formView.findViewById(R.id.database);
											Common.applySyntax(BookmarkActivity.this,query);
											alias.setText(row.alias);
											query.setText(row.query);
											database.setText(row.database);
											alert.setView(formView);
											alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick (DialogInterface dialog,int which)
												{
													dialog.dismiss();
													if (alias.getText().toString().isEmpty())
													{
														Common.toast(BookmarkActivity.this,"Name was empty");
													}
													else if (query.getText().toString().isEmpty())
													{
														Common.toast(BookmarkActivity.this,"Query was empty");
													}
													else if (database.getText().toString().isEmpty())
													{
														Common.toast(BookmarkActivity.this,"Database was empty");
													}
													else
													{
														editReal(index1,alias.getText().toString(),query.getText().toString(),database.getText().toString(),row.url);
													}
												}
											});
											alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick (DialogInterface dialog,int which)
												{
													dialog.dismiss();
												}
											});
											// Uses the same neutral-button setup as add, so
											// BEAUTIFY formats the query without closing the form.
											alert.setNeutralButton("BEAUTIFY",null);
											dialog = alert.show();
											Common.setDialogButtonColor(dialog,BookmarkActivity.this,true);
											Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
											button.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick (View v)
												{
													if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N)
													{
														Common.toast(BookmarkActivity.this,"This feature is supported from Android 7.0 version");
														return;
													}
													BeautifyTask task = new BeautifyTask(query);
													task.execute();
												}
											});
										}
										break;
									case R.id.bookmark_delete:
										alert = new AlertDialog.Builder(BookmarkActivity.this).setMessage("Do you want to delete?");
										int index2 = row.index;
										alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick (DialogInterface dialog,int which)
											{
												dialog.dismiss();
												// Deletes by the index captured when the menu item
												// was chosen.
												dropReal(index2);
											}
										});
										alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick (DialogInterface dialog,int which)
											{
												dialog.dismiss();
											}
										});
										dialog = alert.show();
										Common.setDialogButtonColor(dialog,BookmarkActivity.this,false);
										break;
									case R.id.bookmark_clone:
										alert = new AlertDialog.Builder(BookmarkActivity.this).setMessage("Do you want to clone?");
										int index3 = row.index;
										alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick (DialogInterface dialog,int which)
											{
												dialog.dismiss();
												cloneReal(index3);
											}
										});
										alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick (DialogInterface dialog,int which)
											{
												dialog.dismiss();
											}
										});
										dialog = alert.show();
										Common.setDialogButtonColor(dialog,BookmarkActivity.this,false);
										break;
									// Same outcome as a direct tap on the row: start QueryActivity
									// when standalone, otherwise return the database and query and
									// finish.
									case R.id.bookmark_select:
										if (standalone)
										{
											Intent intent = new Intent(BookmarkActivity.this,QueryActivity.class);
											intent.putExtra("database",row.database);
											intent.putExtra("query",row.query);
											startActivity(intent);
										}
										else
										{
											Intent intent = new Intent();
											intent.putExtra("database",row.database);
											intent.putExtra("query",row.query);
											setResult(RESULT_OK,intent);
											finish();
										}
										break;
								}
								return true;
							}
						});
						menu.inflate(R.menu.bookmark_item_menu);
						// Aligns the popup to the right edge of the icon button it is anchored to.
						menu.setGravity(Gravity.RIGHT);
						MenuCompat.setGroupDividerEnabled(menu.getMenu(),true);
						menu.show();
					}
					else
					{
						if (standalone)
						{
							Intent intent = new Intent(BookmarkActivity.this,QueryActivity.class);
							intent.putExtra("database",row.database);
							intent.putExtra("query",row.query);
							startActivity(intent);
						}
						else
						{
							Intent intent = new Intent();
							intent.putExtra("database",row.database);
							intent.putExtra("query",row.query);
							setResult(RESULT_OK,intent);
							finish();
						}
					}
				}
			};

			this.itemView.setOnClickListener(listener);
			button.setOnClickListener(listener);
		}

		/**
		 * removeItem renumbers every index, so the indexes of the other items stay valid for later
		 * calls.
		 */
		void dropReal (int index)
		{
			adapter.removeItem(index);
			applyFilter();
			dirty = true;
		}

		/**
		 * Edits the item in place, keeping its position, and stamps it with the current date.
		 */
		void editReal (int index,String alias,String query,String database,String url)
		{
			ArrayList<Item> items = adapter.getList();
			items.get(index).alias = alias;
			items.get(index).query = query;
			items.get(index).database = database;
			items.get(index).url = url;
			items.get(index).date = Common.getDate();
			applyFilter();
			dirty = true;
		}

		void cloneReal (int index)
		{
			Item row = adapter.getList().get(index);
			// Appends a copy at the end with the same database, query and url, a fresh date and a
			// suffix: "Daily" becomes "Daily Clone".
			adapter.addItem(row.database,row.query,Common.getDate(),row.alias+" Clone",row.url);
			applyFilter();
			dirty = true;
		}

		void onBind (ViewHolder holder,Item row)
		{
			this.holder = holder;
			this.row = row;
			alias.setText(row.alias);
			query.setText(this.row.query);
			// Shows the database and url joined by @, such as "shop@?" for an entry loaded without
			// a url.
			database.setText(this.row.database+"@"+this.row.url);
			// Collapsed rows show only the alias; expanding also shows the query and the database
			// line.
			if (this.row.expand)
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

	/**
	 * filtered is true while a non-empty search is applied. While it is true, rows is a subset of
	 * copy and the two lists no longer share positions.
	 */
	public class RecyclerAdapter extends RecyclerView.Adapter<ViewHolder>
	{
		/**
		 * The list the RecyclerView shows and binds from; only filter rebuilds it.
		 */
		ArrayList<Item> rows = new ArrayList<>();
		/**
		 * Every item in stored order. All edits go here, and sync writes it back to the store.
		 */
		ArrayList<Item> copy = new ArrayList<>();
		boolean filtered = false;

		ItemTouchHelper touchHelper;
		int color;

		RecyclerAdapter (int color)
		{
			this.color = color;
		}

		@Override
		public ViewHolder onCreateViewHolder (ViewGroup parent,int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.bookmark_item,parent,false);
			TextView alias = view.findViewById(R.id.alias);
			// Set once when the view is created, because each row's alias has the same color.
			alias.setTextColor(color);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder (ViewHolder holder,int position)
		{
			// Binds from rows, so positions are those of the shown list, not of copy.
			holder.onBind(holder,rows.get(position));
		}

		public void setTouchHelper (ItemTouchHelper touchHelper)
		{
			this.touchHelper = touchHelper;
		}

		@Override
		public int getItemCount ()
		{
			return rows.size();
		}

		/**
		 * Adds only to copy; the item appears after the next filter call. Its index is the size of
		 * copy before the add, so a third item gets index 2.
		 */
		void addItem (String database,String query,String date,String alias,String url)
		{
			Item row = new Item();

			row.database = database;
			row.query = query;
			row.date = date;
			row.alias = alias;
			row.url = url;
			row.index = copy.size();
			row.expand = false;

			copy.add(row);
		}

		/**
		 * Renumbers the items after the removal: removing index 1 from three items leaves two
		 * items with indexes 0 and 1.
		 */
		void removeItem (int position)
		{
			copy.remove(position);
			for (int i = 0;i<copy.size();i++)
			{
				copy.get(i).index = i;
			}
		}

		/**
		 * Clears only copy. rows keeps the old items until the next filter call.
		 */
		void clear ()
		{
			copy.clear();
		}

		/**
		 * Moves the item at from to to by swapping neighbours one step at a time, in both lists
		 * with the same positions. For example, from 1 to 3 swaps (1,2) then (2,3): the item lands
		 * at 3 and the old 2 and 3 move up one, so every index is renumbered. Both lists share
		 * positions only while rows mirrors copy, which getMovementFlags ensures.
		 */
		void swap (int from,int to)
		{
			if (from<to)
			{
				while (from<to)
				{
					Collections.swap(copy,from,from+1);
					Collections.swap(rows,from,from+1);
					from++;
				}
			}
			else
			{
				while (from>to)
				{
					Collections.swap(copy,from,from-1);
					Collections.swap(rows,from,from-1);
					from--;
				}
			}
			for (int i = 0;i<copy.size();i++)
			{
				copy.get(i).index = i;
			}
		}

		/**
		 * Returns the live list itself. Callers change it directly and then call applyFilter to
		 * show the change.
		 */
		ArrayList<Item> getList ()
		{
			return copy;
		}

		public void filter (String query)
		{
			// An empty query shows every item and clears filtered, which allows dragging again.
			if (query.isEmpty())
			{
				rows.clear();
				rows.addAll(copy);
				filtered = false;
			}
			else
			{
				rows.clear();
				for (int i = 0;i<copy.size();i++)
				{
					// The match is a case-insensitive substring test on alias, query and the same
					// "database@url" text the row shows. For example, "@?" matches every item that
					// has no url.
					String o1 = copy.get(i).database+"@"+copy.get(i).url;
					if (copy.get(i).alias.toLowerCase().contains(query.toLowerCase()) ||
						copy.get(i).query.toLowerCase().contains(query.toLowerCase()) ||
						o1.toLowerCase().contains(query.toLowerCase()))
					{
						rows.add(copy.get(i));
					}
				}
				filtered = true;
			}

			// Rebinds every row, because the shown set may have changed anywhere in the list.
			notifyDataSetChanged();
		}
	}

	/**
	 * Lets the user reorder items by long-press dragging, but only while no search is applied.
	 */
	public class BookmarkTouchHelper extends ItemTouchHelper.SimpleCallback
	{
		private RecyclerAdapter adapter;
		Context context;

		public BookmarkTouchHelper (RecyclerAdapter adapter,Context context)
		{
			// Swipe directions are 0, so onSwiped is never called and its body can stay empty.
			super(ItemTouchHelper.UP | ItemTouchHelper.DOWN,0);
			this.adapter = adapter;
			this.context = context;
		}

		@Override
		public boolean onMove (@NonNull RecyclerView recyclerView,@NonNull RecyclerView.ViewHolder viewHolder,@NonNull RecyclerView.ViewHolder target)
		{
			// Positions come from the shown list. swap renumbers every index, and dirty makes
			// onPause save the new order.
			adapter.swap(viewHolder.getAdapterPosition(),target.getAdapterPosition());
			adapter.notifyItemMoved(viewHolder.getAdapterPosition(),target.getAdapterPosition());
			dirty = true;
			return true;
		}

		@Override
		public int getMovementFlags (RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder)
		{
			// Dragging is turned off while filtered, because swap uses the same positions in rows
			// and copy, and those differ under a filter.
			if (!adapter.filtered)
			{
				return makeMovementFlags(ItemTouchHelper.UP|ItemTouchHelper.DOWN,0);
			}
			else
			{
				return makeMovementFlags(0,0);
			}
		}

		@Override
		public void onSwiped (@NonNull RecyclerView.ViewHolder viewHolder,int direction)
		{

		}

		@Override
		public boolean isLongPressDragEnabled ()
		{
			// A long press on any row starts a drag when getMovementFlags allows it.
			return true;
		}
	}

	/**
	 * Formats the SQL in the given EditText with a progress dialog showing, and replaces the
	 * field's text only if formatting succeeds.
	 */
	public class BeautifyTask extends AsyncTask<String,Void,Void> {

		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		EditText query = null;
		String formatted_sql_code = null;

		BeautifyTask (EditText query)
		{
			this.query = query;
		}

		@Override
		protected void onPreExecute ()
		{
			BookmarkActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(BookmarkActivity.this,R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground (String... param)
		{
			try
			{
				// Indents nested parts of the query by four spaces.
				formatted_sql_code = SqlFormatter.format(query.getText().toString(),"    ");
			}
			catch (Exception | NoClassDefFoundError e)
			{
				// NoClassDefFoundError is caught along with exceptions, so a formatter that cannot
				// load shows a toast instead of crashing.
				buffer.append(e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute (Void v)
		{
			super.onPostExecute(v);

			// Does nothing once the activity is finishing, leaving the field unchanged.
			if (isFinishing()) return;

			if (pd.isShowing()) pd.dismiss();

			BookmarkActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			// An empty buffer means formatting succeeded, so the formatted text replaces the query
			// field's contents.
			if (buffer.length()==0)
			{
				query.setText(formatted_sql_code);
			}
			else
			{
				Common.toast(BookmarkActivity.this,buffer.toString());
			}
		}
	}
}
