/*
 * Robolectric tests for the main screen's connection list, which is built from url.json in the
 * app's data directory. The helpers write and read that file, lay the RecyclerView out at a fixed
 * size so each row has a view holder, open a row's popup and confirm dialogs. returnFrom plays
 * ConnectActivity's Done back into MainActivity as an activity result. Tests pause the controller
 * before reading url.json, because the list is saved on pause, and resume afterwards to keep
 * working. The test database is created once per JVM through the static created flag, and setUp
 * clears MySQL's shared instance so each connect test starts unconnected.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The main screen: saved connections (url.json), their editing, connecting, export/import, shortcuts, drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
	/**
	 * Static so the database is made once for the whole class, even though JUnit builds a new
	 * instance for each test.
	 */
	static boolean created;
	Application app;

	@Before
	public void setUp() throws Exception {
		if (!created) {
			TestSupport.createDatabase();
			created = true;
		}
		app = RuntimeEnvironment.getApplication();
		MySQL.setInstance(null);
	}

	/**
	 * Written without an encrypt field and with the password as given; the connect tests show such
	 * entries load and connect with that password.
	 */
	static JSONObject entry(String alias, String host, String database, String password) throws Exception {
		return new JSONObject().put("host", host).put("port", TestSupport.port()).put("database", database)
			.put("user", TestSupport.USER).put("password", password).put("ssh", 0).put("ssh_host", "")
			.put("ssh_port", 22).put("ssh_user", "").put("ssh_password", "").put("alias", alias);
	}

	static JSONObject entry(String alias) throws Exception {
		return entry(alias, TestSupport.host(), TestSupport.DB, TestSupport.PASSWORD);
	}

	File urlFile() {
		return new File(app.getApplicationInfo().dataDir, "url.json");
	}

	void write(JSONObject... entries) throws Exception {
		JSONArray array = new JSONArray();
		for (JSONObject e : entries)
			array.put(e);
		try (FileWriter w = new FileWriter(urlFile())) {
			w.write(new JSONObject().put("url", array).toString());
		}
	}

	JSONArray saved() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(urlFile().toPath()))).getJSONArray("url");
	}

	/** The rows the list shows (alias lines), after a layout pass. */
	static List<View> rows(MainActivity a) {
		TestSupport.waitFor(() -> true);
		RecyclerView list = a.findViewById(R.id.recyclerView);
		// A 1000 by 20000 layout gives room for the rows used here, so
		// findViewHolderForAdapterPosition finds a holder for each position instead of returning
		// null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 20000);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			rows.add(list.findViewHolderForAdapterPosition(i).itemView);
		return rows;
	}

	static List<String> aliases(MainActivity a) {
		List<String> names = new ArrayList<>();
		for (View row : rows(a))
			names.add(((TextView) row.findViewById(R.id.textView3)).getText().toString());
		return names;
	}

	/** Opens a row's popup with its icon and clicks the item. */
	static void popup(MainActivity a, int row, int itemId) {
		// imageView is the row's menu icon; clicking it opens the popup that pickPopupItem chooses
		// from.
		rows(a).get(row).findViewById(R.id.imageView).performClick();
		TestSupport.pickPopupItem(itemId);
		TestSupport.waitFor(() -> true);
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void confirm() {
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
	}

	/** Waits until the task whose progress dialog is showing has finished. */
	static void waitTask() {
		// The dialog is captured before waiting, because a later dialog would otherwise replace
		// the one being watched.
		Dialog pd = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !pd.isShowing());
	}

	/** ConnectActivity's Done result handed back to the screen that started it. */
	static void returnFrom(MainActivity a, ShadowActivity.IntentForResult request, ConnectActivity connect) {
		// Done is pressed through onOptionsItemSelected, and receiveResult delivers the finished
		// activity's result to MainActivity as the system would.
		connect.onOptionsItemSelected(new RoboMenuItem(R.id.connect_done));
		assertTrue(connect.isFinishing());
		shadowOf(a).receiveResult(request.intent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
	}

	@Test
	public void listFromFileFiltersAndSorts() throws Exception {
		// With no url.json the list is empty and the message view shows.
		MainActivity empty = TestSupport.startMain().get();
		assertEquals(0, rows(empty).size());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.message).getVisibility());

		write(entry("beta", "h2", "d1", "p"), entry("alpha", "h3", "d3", "p"), entry("gamma", "h1", "d2", "p"));
		ActivityController<MainActivity> controller = TestSupport.startMain();
		MainActivity a = controller.get();
		assertEquals(View.GONE, a.findViewById(R.id.message).getVisibility());
		// Loading keeps the file order: beta, alpha, gamma.
		assertEquals(List.of("beta", "alpha", "gamma"), aliases(a));
		// The row's other lines read database/user and host:port, for example "d1/" + user and
		// "h2:" + port.
		assertEquals("d1/" + TestSupport.USER, ((TextView) rows(a).get(0).findViewById(R.id.textView)).getText().toString());
		assertEquals("h2:" + TestSupport.port(), ((TextView) rows(a).get(0).findViewById(R.id.textView2)).getText().toString());

		// Search ignores case and matches the host, so "H3" keeps only alpha.
		a.searchView.setQuery("H3", false);
		assertEquals(List.of("alpha"), aliases(a));
		popup(a, 0, R.id.main_edit);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals("alpha", edit.getStringExtra("alias"));
		// Edit passes alpha's index in the full list, "1", not its position 0 among the filtered
		// rows.
		assertEquals("1", edit.getStringExtra("index"));
		a.searchView.setQuery("", false);
		assertEquals(3, aliases(a).size());

		// Sort choices 0, 1 and 2 give alias ascending, alias descending, and an order matching
		// the databases d1, d2 and d3.
		String[][] orders = {{"alpha", "beta", "gamma"}, {"gamma", "beta", "alpha"}, {"beta", "gamma", "alpha"}};
		for (int order = 0; order < 3; order++) {
			shadowOf(a).clickMenuItem(R.id.main_sort);
			AlertDialog dialog = latestAlert();
			dialog.getListView().performItemClick(null, order, order);
			assertFalse(dialog.isShowing());
			assertEquals(List.of(orders[order]), aliases(a));
		}

		a.searchView.setQuery("d3", false);
		// After recreate the filter is still applied and still shown in the search box.
		a = controller.recreate().get(); // the filter outlives a rotation
		assertEquals(List.of("alpha"), aliases(a));
		assertEquals("d3", a.searchView.getQuery().toString());
	}

	@Test
	public void addEditCloneDeleteAreSavedWithSecretsEncrypted() throws Exception {
		ActivityController<MainActivity> controller = TestSupport.startMain();
		MainActivity a = controller.get();
		a.findViewById(R.id.fab).performClick();
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ConnectActivity.class.getName(), request.intent.getComponent().getClassName());
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, request.intent).setup().get();
		assertEquals("New URL", connect.getSupportActionBar().getTitle().toString());
		// Fields are found by resource name through getIdentifier; the SSH ports are cleared to
		// check that blank fields are still saved with values.
		String[][] fields = {{"host", TestSupport.host()}, {"database", TestSupport.DB}, {"user", TestSupport.USER},
			{"password", TestSupport.PASSWORD}, {"ssh_password", "sshpw"}, {"key_uri", "keytext"}, {"key_passphrase", "phrase"}, {"alias", "mine"},
			{"ssh_port", ""}, {"local_port", ""}}; // SSH is off: its ports are not needed
		for (String[] f : fields)
			((TextView) connect.findViewById(connect.getResources().getIdentifier(f[0], "id", connect.getPackageName()))).setText(f[1]);
		returnFrom(a, request, connect);
		assertEquals(List.of("mine"), aliases(a));
		assertEquals(View.GONE, a.findViewById(R.id.message).getVisibility());

		controller.pause();
		JSONObject o = saved().getJSONObject(0);
		// The new entry is saved with encrypt 1, and the blank or unset fields come back as 3306
		// for port and local_port, 22 for ssh_port and 10 for connect_timeout.
		assertEquals(1, o.getInt("encrypt"));
		assertEquals(3306, o.getInt("port"));
		assertEquals(10, o.getInt("connect_timeout"));
		assertEquals(22, o.getInt("ssh_port"));
		assertEquals(3306, o.getInt("local_port"));
		for (String[] f : new String[][] {{"password", TestSupport.PASSWORD}, {"ssh_password", "sshpw"}, {"key_uri", "keytext"}, {"key_passphrase", "phrase"}}) {
			// Each secret differs from its plain text in the file but decrypts back to it.
			assertNotEquals(f[1], o.getString(f[0]));
			assertEquals(f[1], Common.decrypt(o.getString(f[0]), Common.generateKey()));
		}
		// Resumed so the screen is active again for the popups below.
		controller.resume();

		popup(a, 0, R.id.main_edit);
		request = shadowOf(a).getNextStartedActivityForResult();
		connect = Robolectric.buildActivity(ConnectActivity.class, request.intent).setup().get();
		assertEquals("Edit URL", connect.getSupportActionBar().getTitle().toString());
		// The edit screen shows the password decrypted.
		assertEquals(TestSupport.PASSWORD, ((TextView) connect.findViewById(R.id.password)).getText().toString());
		((TextView) connect.findViewById(R.id.alias)).setText("edited");
		returnFrom(a, request, connect);
		assertEquals(List.of("edited"), aliases(a));

		popup(a, 0, R.id.main_clone);
		confirm();
		// Clone, once confirmed, adds a copy named alias + " Clone" after the source entry.
		assertEquals(List.of("edited", "edited Clone"), aliases(a));
		popup(a, 0, R.id.main_delete);
		// The negative button cancels the delete, so both rows stay.
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, aliases(a).size());
		popup(a, 0, R.id.main_delete);
		confirm();
		assertEquals(List.of("edited Clone"), aliases(a));

		controller.pause();
		assertEquals(1, saved().length());
		assertEquals("edited Clone", saved().getJSONObject(0).getString("alias"));
		// The clone carries the source's password, still encrypted in the file.
		assertEquals(TestSupport.PASSWORD, Common.decrypt(saved().getJSONObject(0).getString("password"), Common.generateKey()));
	}

	@Test
	public void aFileThatLoadsOnlyPartlyIsNotOverwritten() throws Exception {
		// The middle entry lacks host, so loading stops there with the toast "No value for host",
		// and only "a" is shown.
		JSONObject noHost = entry("b");
		noHost.remove("host");
		write(entry("a"), noHost, entry("c"));
		ActivityController<MainActivity> controller = TestSupport.startMain();
		MainActivity a = controller.get();
		assertEquals("No value for host", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("a"), aliases(a));
		popup(a, 0, R.id.main_delete);
		confirm();
		// Even after a delete, url.json still holds all three entries, so a file read only in part
		// is not replaced by the shorter list.
		controller.pause();
		assertEquals(3, saved().length());
	}

	@Test
	public void dragReordersUnlessFiltered() throws Exception {
		write(entry("a"), entry("b"), entry("c"));
		ActivityController<MainActivity> controller = TestSupport.startMain();
		MainActivity a = controller.get();
		// Moving the first row down one turns a, b, c into b, a, c; moving it two then turns b, a,
		// c into a, c, b.
		drag(a, 1);
		assertEquals(List.of("b", "a", "c"), aliases(a));
		drag(a, 2); // a fast drag passes two rows in one move
		assertEquals(List.of("a", "c", "b"), aliases(a));
		for (int row = 0; row < 3; row++) {
			// After the drags each row's edit still opens its own alias, so the index passed
			// follows the new order.
			popup(a, row, R.id.main_edit);
			assertEquals(aliases(a).get(row), shadowOf(a).getNextStartedActivity().getStringExtra("alias"));
		}
		controller.pause();
		assertEquals("a", saved().getJSONObject(0).getString("alias"));
		assertEquals("b", saved().getJSONObject(2).getString("alias"));
		controller.resume();

		// Every row still matches, but with a filter set the drag leaves the order a, c, b
		// unchanged.
		a.searchView.setQuery(TestSupport.USER, false); // filtered, though every row shows
		assertEquals(3, aliases(a).size());
		drag(a, 1);
		a.searchView.setQuery("", false);
		assertEquals(List.of("a", "c", "b"), aliases(a));
	}

	/** Picks up the first row (as a long press does) and moves it the given rows down. */
	static void drag(MainActivity a, int by) {
		// The layout pass gives the touch helper row views to pick up.
		rows(a);
		TestSupport.drag(a.findViewById(R.id.recyclerView), a.fragment.adapter.touchHelper, by);
	}

	@Test
	public void addStopsAtOneHundredEntries() throws Exception {
		// With 100 entries the add button only shows a toast and starts nothing; after one delete
		// it opens ConnectActivity again.
		JSONObject[] entries = new JSONObject[100];
		for (int i = 0; i < 100; i++)
			entries[i] = entry("e" + i);
		write(entries);
		MainActivity a = TestSupport.startMain().get();
		a.findViewById(R.id.fab).performClick();
		assertEquals("Maximum URL count exceeded", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		popup(a, 0, R.id.main_delete);
		confirm();
		a.findViewById(R.id.fab).performClick();
		assertEquals(ConnectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapConnectsNotifiesAndOpensDatabaseScreen() throws Exception {
		write(entry("db"));
		TestSupport.registerNotificationService();
		MainActivity a = TestSupport.startMain().get();
		rows(a).get(0).performClick();
		BrowseSupport.started(a, DatabaseActivity.class);
		// Once the DatabaseActivity start is taken, no further start follows from the single tap.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNotNull(MySQL.getInstance());
		assertEquals(TestSupport.DB, MySQL.getInstance().database);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A single notification appears, and its text reads host:port/database/user.
		assertEquals(1, shadowOf(nm).size());
		assertEquals(TestSupport.host() + ":" + TestSupport.port() + "/" + TestSupport.DB + "/" + TestSupport.USER,
			shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString());
	}

	@Test
	public void missingPasswordIsAskedAndStartScreenBookmarksOpensBoth() throws Exception {
		write(entry("nopass", TestSupport.host(), TestSupport.DB, ""));
		// ACTIVITY set to 1 makes a connect also open the bookmarks screen in standalone mode, as
		// the checks below show.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("ACTIVITY", 1).commit();
		MainActivity a = TestSupport.startMain().get();
		popup(a, 0, R.id.main_connect);
		AlertDialog ask = latestAlert();
		// Nothing starts while the password prompt is open.
		assertNull(shadowOf(a).peekNextStartedActivity());
		((TextView) ask.findViewById(R.id.password)).setText(TestSupport.PASSWORD);
		confirm();
		waitTask();
		Intent bookmarks = BrowseSupport.started(a, BookmarkActivity.class); // the last started comes first
		BrowseSupport.started(a, DatabaseActivity.class);
		assertTrue(bookmarks.getBooleanExtra("standalone", false));
		assertEquals(TestSupport.DB, bookmarks.getStringExtra("database"));
		assertEquals("nopass", bookmarks.getStringExtra("url"));
		assertNotNull(MySQL.getInstance());
	}

	@Test
	public void wrongPasswordShowsErrorAndOpensNothing() throws Exception {
		write(entry("bad", TestSupport.host(), TestSupport.DB, "wrong"));
		// With WIFI_ONLY set and Wi-Fi off, the tap is refused by a toast before any progress
		// dialog appears.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("WIFI_ONLY", 1).commit();
		MainActivity a = TestSupport.startMain().get();
		rows(a).get(0).performClick();
		assertEquals("\"Over Wi-Fi only option\" is enabled, but Wi-Fi is off", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("WIFI_ONLY", 0).commit();
		rows(a).get(0).performClick();
		waitTask();
		AlertDialog error = latestAlert();
		assertTrue(error.isShowing());
		// A wrong password ends in an error dialog mentioning "Access denied", with nothing
		// started and no shared connection.
		assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("Access denied"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(MySQL.getInstance());
	}

	@Test
	public void exportAndImportKeepSecretsEncrypted() throws Exception {
		write(entry("one"), entry("two", "h2", "d2", "secret2"));
		ActivityController<MainActivity> controller = TestSupport.startMain();
		MainActivity a = controller.get();
		// The export target in the cache directory is handed back as the document the user picked.
		File file = new File(app.getCacheDir(), "export.json");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.main_export));
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitTask();
		String text = new String(Files.readAllBytes(file.toPath()));
		// The exported text never contains the plain secret, yet decrypts to it under the same
		// key.
		assertFalse(text, text.contains("secret2"));
		assertEquals("secret2", Common.decrypt(new JSONObject(text).getJSONArray("url").getJSONObject(1).getString("password"), Common.generateKey()));

		popup(a, 0, R.id.main_delete);
		confirm();
		assertEquals(List.of("two"), aliases(a));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.main_import));
		request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitTask();
		assertEquals(List.of("one", "two"), aliases(a));
		// After import the adapter holds the password decrypted.
		assertEquals("secret2", a.fragment.adapter.getItem(1).password);

		// A refused import: the screen shows the entries read before the failure, and a row acts on
		// its own; url.json keeps the last list read whole.
		JSONObject noHost = entry("y");
		noHost.remove("host");
		Files.write(file.toPath(), new JSONObject().put("url", new JSONArray().put(entry("x")).put(noHost)).toString().getBytes());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.main_import));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitTask();
		assertEquals("No value for host", ShadowToast.getTextOfLatestToast());
		// Only "x", read before the failure, is shown; the pause below still finds the two entries
		// that the earlier whole import saved.
		assertEquals(List.of("x"), aliases(a));
		popup(a, 0, R.id.main_edit);
		assertEquals("x", shadowOf(a).getNextStartedActivity().getStringExtra("alias"));
		controller.pause();
		assertEquals(2, saved().length());
	}

	@Test
	public void leavingWritesShortcutsAndShortcutConnectsOnce() throws Exception {
		write(entry("b"), entry("a"));
		ActivityController<MainActivity> controller = TestSupport.startMain();
		// Choice 0 sorts by alias ascending before the screen leaves.
		shadowOf(controller.get()).clickMenuItem(R.id.main_sort);
		latestAlert().getListView().performItemClick(null, 0, 0);
		// Pausing and stopping publishes one dynamic shortcut per entry, with the alias as its id
		// and label.
		controller.pause().stop();
		List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		assertEquals(2, shortcuts.size());
		// The shortcut order is not relied on, so "a" is picked by its id.
		ShortcutInfo first = shortcuts.get(0).getId().equals("a") ? shortcuts.get(0) : shortcuts.get(1);
		assertEquals("a", first.getShortLabel().toString());

		// Starting MainActivity with the shortcut's intent connects to entry "a" and opens
		// DatabaseActivity.
		ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
		MainActivity a = launched.get();
		BrowseSupport.started(a, DatabaseActivity.class);
		assertEquals("a", MySQL.getInstance().alias);
		// Going through restart and back to resume must not connect again, so no new start is
		// expected.
		launched.pause().stop().restart().start().resume();
		TestSupport.waitFor(() -> true);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void dontKeepActivitiesWarns() {
		// A device answers Settings.System reads of this moved key from Settings.Global; Robolectric's
		// shadow keeps System apart, so the setting is put in both.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
		MainActivity a = TestSupport.startMain().get();
		// With the setting on, the start shows a warning naming "Don't keep activities"; its
		// positive button opens developer settings.
		AlertDialog dialog = latestAlert();
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Don't keep activities"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> !dialog.isShowing());
		assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void drawerOpensSettingsAndSendsShareContactRate() {
		MainActivity a = TestSupport.startMain().get();
		android.view.Menu menu = ((NavigationView) a.findViewById(R.id.navigationView)).getMenu();
		menu.performIdentifierAction(R.id.nav_settings, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(R.id.nav_share, 0);
		// Share is wrapped in a chooser, so the send intent is read from its EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text ends with this app's store id, and Rate opens the market page for the
		// same package.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + a.getPackageName()));
		menu.performIdentifierAction(R.id.nav_contact, 0);
		Intent contact = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, contact.getAction());
		assertEquals("mailto", contact.getData().getScheme());
		menu.performIdentifierAction(R.id.nav_rate, 0);
		assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
	}
}
