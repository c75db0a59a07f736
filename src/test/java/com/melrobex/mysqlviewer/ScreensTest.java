/*
 * A Robolectric smoke test that starts each screen with the extras its senders give and checks
 * that the views its code looks up exist with the expected types. open builds the Intent from
 * key/value pairs, starts the screen, then checks its toolbar. has then checks one view id on the
 * screen open open started last. Screens reading from BigBundle get their lists put before they
 * are opened.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every screen inflates from the Intent its senders give, with the views its code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The screen open started last, which has reads its views from.
	 */
	Activity activity;

	void has(int id, Class<?> type) {
		Object view = activity.findViewById(id);
		// The message names the screen and the id, as in "QueryActivity: fab"; isInstance is false
		// for null, so a missing view fails as a wrong type does.
		assertTrue(activity.getClass().getSimpleName() + ": " + activity.getResources().getResourceEntryName(id), type.isInstance(view));
	}

	<T extends AppCompatActivity> void open(Class<T> type, String... extras) {
		Intent intent = new Intent();
		// Extras come in key/value pairs; an odd count throws on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		activity = TestSupport.start(type, intent);
		TestSupport.waitFor(() -> true);
		// Each screen has a toolbar.
		has(R.id.toolbar, Toolbar.class);
	}

	@Test
	public void everyScreenInflatesWithItsViews() throws Exception {
		// The database and connection come first, since several screens below open against
		// TestSupport.DB.
		TestSupport.createDatabase();
		TestSupport.connect();

		open(ConnectActivity.class, "mode", "new");
		for (int id : new int[]{R.id.host, R.id.port, R.id.database, R.id.user, R.id.password, R.id.ssh_host, R.id.ssh_port,
			R.id.ssh_user, R.id.ssh_password, R.id.local_port, R.id.key_uri, R.id.key_passphrase, R.id.alias,
			R.id.connect_timeout, R.id.query_timeout})
			has(id, EditText.class);
		for (int id : new int[]{R.id.ssh, R.id.privateKeySwitch, R.id.ssl, R.id.compression})
			has(id, Switch.class);
		has(R.id.key_uri_layout, TextInputLayout.class);

		open(DatabaseActivity.class);
		has(R.id.recyclerView, RecyclerView.class);
		open(TableActivity.class, "database", TestSupport.DB, "table_type", "Table");
		has(R.id.recyclerView, RecyclerView.class);
		open(ColumnActivity.class, "database", TestSupport.DB, "query", "show columns in `t`", "title", "Column@t", "type", "column");
		has(R.id.recyclerView, RecyclerView.class);

		// RowActivity reads its row from BigBundle, so the lists go in before the screen starts.
		BigBundle.putStringArrayListExtra("row_columns", new ArrayList<>(Arrays.asList("id")));
		BigBundle.putStringArrayListExtra("row_rows", new ArrayList<>(Arrays.asList("1")));
		open(RowActivity.class, "title", "Row");
		has(R.id.recyclerView, RecyclerView.class);
		has(R.id.adView, AdView.class);

		open(QueryActivity.class, "database", TestSupport.DB, "query", "select * from t");
		has(R.id.fab, FloatingActionButton.class);
		has(R.id.query, EditText.class);
		has(R.id.tab, TabLayout.class);
		has(R.id.status1, Chip.class);
		for (int id : new int[]{R.id.pageLeft, R.id.pageRight, R.id.pageFirst, R.id.pageLast, R.id.beautify, R.id.bookmarkAdd,
			R.id.bookmarks, R.id.profile, R.id.history, R.id.info, R.id.more})
			has(id, ImageButton.class);

		// UpdateActivity gets its columns, types and key columns, and a null row, as an insert is
		// opened.
		BigBundle.putStringArrayListExtra("columns", new ArrayList<>(Arrays.asList("id", "name", "data")));
		BigBundle.putStringArrayListExtra("types", new ArrayList<>(Arrays.asList("int(11)", "varchar(20)", "blob")));
		BigBundle.putStringArrayListExtra("rows", null);
		BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<>(Arrays.asList("id")));
		open(UpdateActivity.class, "type", "Insert", "database", TestSupport.DB, "table", "t");
		has(R.id.tableName, EditText.class);
		// In this screen the recyclerView id is a LinearLayout.
		has(R.id.recyclerView, LinearLayout.class);
		has(R.id.where, Switch.class);

		open(DMLActivity.class, "database", TestSupport.DB, "query", "delete from t where id = 0");
		has(R.id.query, EditText.class);
		has(R.id.bookmarkAdd, ImageButton.class);

		open(HistoryActivity.class);
		has(R.id.recyclerView, RecyclerView.class);
		// BookmarkActivity is opened with a database and a "url" extra.
		open(BookmarkActivity.class, "database", TestSupport.DB, "url", "test");
		has(R.id.fab, FloatingActionButton.class);

		open(SettingsActivity.class);
		for (int id : new int[]{R.id.theme, R.id.font, R.id.scale, R.id.gravity, R.id.listener, R.id.count, R.id.activity, R.id.version})
			has(id, TextView.class);
		has(R.id.wifiOnly, Switch.class);

		open(AboutActivity.class);
		has(R.id.textView7, TextView.class);
	}
}
