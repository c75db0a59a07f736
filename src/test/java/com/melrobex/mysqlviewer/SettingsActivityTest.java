/*
 * Drives the settings screen the way a user reaches it, through the drawer of MainActivity, and
 * checks each setting twice: once read back by a freshly opened settings screen, and once by its
 * effect on another screen. The helpers pick, popupItem, toggle and typeCount work each kind of
 * row: list dialog, popup menu, switch or number dialog. queryScreen, cell and databaseScreen
 * build the screens where a setting shows. setUp resets the shared state first: stored
 * preferences, test billing, the premium flag, night mode and the shared MySQL instance. Every
 * test therefore starts from the defaults its first assertions expect.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestBilling;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the drawer of MainActivity: each setting applied where it shows, and read back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same "settings" file the screen writes to, since tests read keys such as FONT and
	 * ROW_COUNT from it after using the UI.
	 */
	SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
	/**
	 * Assigned by each openSettings call; tests pause, resume or destroy it to make MainActivity
	 * recreate or restart.
	 */
	ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		// Activities that earlier tests left alive stay registered with AppCompat, and a night
		// mode change would recreate them after their test has ended: only this test's count.
		Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
		// The field is private and static, hence setAccessible here and get(null) on the next
		// line.
		delegates.setAccessible(true);
		((Collection<?>) delegates.get(null)).clear();
		// commit rather than apply, so the file is empty before any activity of this test reads
		// it.
		prefs.edit().clear().commit();
		TestBilling.reset();
		// With this false, the font setting refuses its non-default entries until a test buys
		// Premium.
		Billing.premiumPurchased = false;
		// Matches the "Light" that a fresh settings screen shows by default.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		// Drops any connection a previous test made the shared instance.
		MySQL.setInstance(null);
	}

	/** Drawer → Settings, as the user opens it. */
	ActivityController<SettingsActivity> openSettings() {
		main = TestSupport.startMain();
		// An always-true condition just idles the main looper once, letting MainActivity's posted
		// work finish before the drawer is used.
		TestSupport.waitFor(() -> true);
		((NavigationView) main.get().findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
		// Robolectric records the started Intent instead of starting it, so the settings screen is
		// built from that Intent on the next lines.
		Intent intent = TestSupport.nextStarted(main.get());
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so the rows are laid out and clickable.
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
	}

	/** Taps a row of the settings screen and picks an entry of the list dialog it opens. */
	static void pick(ActivityController<SettingsActivity> settings, int row, int which) {
		settings.get().findViewById(row).performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// performItemClick needs a view for the position, so one is built from the dialog's
		// adapter; the entry index doubles as the item id.
		list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
		// Idles so the handler of the chosen entry runs before the caller asserts.
		TestSupport.waitFor(() -> true);
	}

	/** Taps an entry of the popup menu shown last. */
	static void popupItem(int which) {
		// A tap on a row that opened no popup fails here instead of reaching an older popup.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		TestSupport.popupList().performItemClick(null, which, which);
	}

	static String text(ActivityController<?> c, int id) {
		return ((TextView) c.get().findViewById(id)).getText().toString();
	}

	/** Toggles a switch of the settings screen; the screen saves the switches when it pauses. */
	static void toggle(ActivityController<SettingsActivity> settings, int id) {
		settings.get().findViewById(id).performClick();
		// Leaves the controller stopped, so callers read the value back through a new openSettings
		// screen.
		settings.pause().stop();
	}

	/** The query screen as DatabaseFragment opens it, with a query to run at once. */
	static QueryActivity queryScreen() throws Exception {
		// Recreates table t with rows (1, 'one', x'4142') and (2, 'two', null), so the query below
		// always yields these two rows.
		TestSupport.createDatabase();
		return QueryActivityTest.open("select * from t order by id");
	}

	static TextView cell(QueryActivity activity, int row, int column) {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		// row counts laid-out RecyclerView children, column the child views of that row; cell(...,
		// 0, 2) is the blob of id 1.
		return (TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(column);
	}

	/** The database list, waiting for its rows. */
	static DatabaseActivity databaseScreen() {
		DatabaseActivity activity = TestSupport.start(DatabaseActivity.class, new Intent());
		// Rows arrive from a background task; waiting for the first child means at least one row
		// is laid out.
		TestSupport.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildCount() > 0);
		return activity;
	}

	@Test
	public void themeIsAppliedAtOnceAndReadBack() {
		ActivityController<SettingsActivity> settings = openSettings();
		assertEquals("Light", text(settings, R.id.theme));
		// Entry 1 is Dark: night mode and the screen's own uiMode change at once, without
		// restarting the screen.
		pick(settings, R.id.theme_layout, 1);
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		assertEquals(Configuration.UI_MODE_NIGHT_YES, settings.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
		assertEquals("Dark", text(settings, R.id.theme));
		// Entry 2 stores "System default", which the second half of the test reads back.
		pick(settings, R.id.theme_layout, 2);
		assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

		// the next start of the app: its first screen applies the stored theme
		settings.pause().stop().destroy();
		main.pause().stop().destroy();
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		settings = openSettings();
		assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
		assertEquals("System default", text(settings, R.id.theme));
		settings.pause().stop().destroy();
		main.pause().stop().destroy();
		// Leaves the global night mode at the default for later tests in this process.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
	}

	@Test
	public void fontNeedsPremiumThenAppliesToScreensAfterRecreation() {
		ActivityController<SettingsActivity> settings = openSettings();
		pick(settings, R.id.font_layout, 1);
		// Without Premium the choice is refused with a toast and FONT stays at its default 0.
		assertEquals("You haven't purchased Premium yet", ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs.getInt("FONT", 0));
		// The refused choice leaves the list dialog open; dismissing it lets the next pick find
		// the new dialog as the latest.
		ShadowDialog.getLatestDialog().dismiss();

		TestBilling.purchaseNow(Billing.skuPremium);
		// The purchase is reported asynchronously, so the flag is polled instead of read once.
		TestSupport.waitFor(() -> Billing.premiumPurchased);
		pick(settings, R.id.font_layout, 1);
		assertEquals("Ubuntu", text(settings, R.id.font));
		// The settings screen applies the font to its own rows right away; assertSame expects the
		// exact Typeface that ResourcesCompat hands out for R.font.ubuntu.
		assertSame(ResourcesCompat.getFont(app, R.font.ubuntu), ((TextView) settings.get().findViewById(R.id.theme)).getTypeface());
		// Pausing and resuming MainActivity is what makes it pick up the new font; the notice is
		// the first child of its message area.
		main.pause().resume();
		TestSupport.waitFor(() -> true);
		TextView notice = (TextView) ((ViewGroup) main.get().findViewById(R.id.message)).getChildAt(0);
		assertSame(ResourcesCompat.getFont(app, R.font.ubuntu), notice.getTypeface());
	}

	@Test
	public void scaleAppliesToEveryScreenAfterRecreation() {
		ActivityController<SettingsActivity> settings = openSettings();
		// Entry 3 is Large, a font scale of 1.15 that the settings screen's configuration shows at
		// once.
		pick(settings, R.id.scale_layout, 3);
		assertEquals("Large", text(settings, R.id.scale));
		assertEquals(1.15f, settings.get().getResources().getConfiguration().fontScale, 0.001f);
		MainActivity before = main.get();
		main.pause().resume();
		// The resume recreates MainActivity, so the controller's instance changes; waiting on that
		// avoids reading the old configuration.
		TestSupport.waitFor(() -> main.get() != before);
		assertEquals(1.15f, main.get().getResources().getConfiguration().fontScale, 0.001f);
		// A screen started after the change gets the scale too, not just the ones recreated.
		assertEquals(1.15f, TestSupport.start(HistoryActivity.class, new Intent()).getResources().getConfiguration().fontScale, 0.001f);
	}

	@Test
	public void alignmentIsSeenInQueryCells() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		assertEquals("Center", text(settings, R.id.gravity));
		// Entry 2 of the alignment list is Right; opening a new settings screen reads it back from
		// storage.
		pick(settings, R.id.gravity_layout, 2);
		assertEquals("Right", text(openSettings(), R.id.gravity));
		// Cell (0, 1) is the name "one"; masking keeps the horizontal bits, since gravity also
		// carries a vertical part.
		assertEquals(Gravity.RIGHT, cell(queryScreen(), 0, 1).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void tapActionIsSeenInTheLists() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		assertEquals("Trigger primary action", text(settings, R.id.listener));
		settings.get().findViewById(R.id.listener_layout).performClick();
		// Popup entry 0 stores "Show overflow menu" as the tap action.
		popupItem(0);
		assertEquals("Show overflow menu", text(openSettings(), R.id.listener));

		TestSupport.createDatabase();
		TestSupport.connect();
		DatabaseActivity databases = databaseScreen();
		RecyclerView list = databases.findViewById(R.id.recyclerView);
		list.getChildAt(0).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// With that action a row tap opens a popup and starts no screen.
		assertNull(TestSupport.nextStarted(databases));

		settings.get().findViewById(R.id.listener_layout).performClick();
		// The first settings screen is still alive, so its row is reused; entry 1 makes a row tap
		// start QueryActivity directly.
		popupItem(1);
		list.getChildAt(0).performClick();
		assertEquals(QueryActivity.class.getName(), TestSupport.nextStarted(databases).getComponent().getClassName());
	}

	/** Types a number into the rows-per-page dialog and presses OK; returns the toast shown. */
	static String typeCount(ActivityController<SettingsActivity> settings, String number) {
		settings.get().findViewById(R.id.count_layout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.count)).setText(number);
		// OK on the number dialog saves the value or, if the field was refused, shows a toast
		// instead.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rowsPerPageAreSeenInTheQueryScreen() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		assertEquals("100", text(settings, R.id.count));
		// ROW_COUNT keeps its default 100 after the refused value.
		assertEquals("Number was empty", typeCount(settings, "1001")); // past 1000: the field refuses it
		assertEquals(100, prefs.getInt("ROW_COUNT", 100));
		typeCount(settings, "1");
		assertEquals("1", text(openSettings(), R.id.count));

		QueryActivity query = queryScreen();
		// Table t has two rows, so one row per page gives status 1/2 and a single item on the
		// first page.
		assertEquals("1/2", ((TextView) query.findViewById(R.id.status2)).getText().toString());
		assertEquals(1, ((RecyclerView) query.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
	}

	@Test
	public void startScreenAfterConnectingIsTheBookmarkList() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		assertEquals("Show database list", text(settings, R.id.activity));
		settings.get().findViewById(R.id.activity_layout).performClick();
		// Popup entry 1 stores "Show bookmark list" as the screen to start after connecting.
		popupItem(1);
		assertEquals("Show bookmark list", text(openSettings(), R.id.activity));

		TestSupport.createDatabase();
		// The shortcut extras make MainActivity connect by itself; the wait ends once the shared
		// instance is set.
		Intent shortcut = new Intent(app, MainActivity.class).putExtra("shortcut", "yes")
			.putExtra("host", TestSupport.host()).putExtra("port", TestSupport.port()).putExtra("database", TestSupport.DB)
			.putExtra("user", TestSupport.USER).putExtra("password", TestSupport.PASSWORD).putExtra("alias", "test");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
		TestSupport.waitFor(() -> MySQL.getInstance() != null);
		Intent bookmarks = TestSupport.nextStarted(activity); // the last started comes first
		assertEquals(BookmarkActivity.class.getName(), bookmarks.getComponent().getClassName());
		// The bookmark list is started as standalone, after DatabaseActivity was started beneath
		// it.
		assertTrue(bookmarks.getBooleanExtra("standalone", false));
		assertEquals(DatabaseActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void wifiOnlyRefusesStatementsWhileWifiIsOff() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		toggle(settings, R.id.wifiOnly);
		assertTrue(((Switch) openSettings().get().findViewById(R.id.wifiOnly)).isChecked());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network stands in for the device's state: there is a network, but it
		// is not Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		TestSupport.createDatabase();
		// Closing the connection makes DatabaseActivity reopen it, and that reopening step is what
		// checks the Wi-Fi option.
		TestSupport.connect().mysql_close(new StringBuffer());
		DatabaseActivity databases = TestSupport.start(DatabaseActivity.class, new Intent());
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("\"Over Wi-Fi only option\" is enabled, but Wi-Fi is off", message.getText().toString());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Once Wi-Fi is the active network, reloading succeeds, the rows appear and a toast
		// reports the reopened connection.
		databases.onOptionsItemSelected(new RoboMenuItem(R.id.database_reload));
		RecyclerView list = databases.findViewById(R.id.recyclerView);
		TestSupport.waitFor(() -> list.getChildCount() > 0);
		assertEquals("Closed connection was reopened", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autocompleteOffLeavesTheQueryEditorWithoutCompletions() throws Exception {
		MultiAutoCompleteTextView editor = queryScreen().findViewById(R.id.query);
		boolean offered = false;
		for (int i = 0; i < editor.getAdapter().getCount(); i++)
			offered |= editor.getAdapter().getItem(i).equals(TestSupport.DB + ".t");
		assertTrue(offered);

		ActivityController<SettingsActivity> settings = openSettings();
		toggle(settings, R.id.autoComplete);
		assertFalse(((Switch) openSettings().get().findViewById(R.id.autoComplete)).isChecked());
		// After the switch is turned off, a new query screen gets no completion adapter at all.
		assertNull(((MultiAutoCompleteTextView) queryScreen().findViewById(R.id.query)).getAdapter());
	}

	@Test
	public void binaryIsShownAsHexOrAsText() throws Exception {
		// By default the blob of row 1 is shown as hex; after the switch is off, the same bytes
		// are shown as the text "AB".
		assertEquals("0x4142", cell(queryScreen(), 0, 2).getText().toString());
		ActivityController<SettingsActivity> settings = openSettings();
		toggle(settings, R.id.binaryHex);
		assertFalse(((Switch) openSettings().get().findViewById(R.id.binaryHex)).isChecked());
		assertEquals("AB", cell(queryScreen(), 0, 2).getText().toString());
	}

	@Test
	public void versionLine() {
		assertEquals("Version " + BuildConfig.VERSION_NAME, text(openSettings(), R.id.version));
	}
}
