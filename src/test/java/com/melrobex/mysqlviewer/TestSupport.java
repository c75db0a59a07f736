package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the MariaDB that the tests use (host, port, user and password from the system
 * properties db.*), a database and user of the tests' own, and waiting for the app's tasks.
 */
class TestSupport {
	static final String DB = System.getProperty("db.name", "mv_test");
	static final String USER = "mv_user";
	static final String PASSWORD = "mv_pass";

	static String host() { return System.getProperty("db.host", "127.0.0.1"); }
	static int port() { return Integer.parseInt(System.getProperty("db.port", "3306")); }

	static Connection admin() throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection("jdbc:mysql://" + host() + ":" + port() + "/?useSSL=false&allowMultiQueries=true",
			System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
	}

	/** Runs each statement as the admin user. */
	static void exec(String... sql) throws Exception {
		try (Connection c = admin(); Statement s = c.createStatement()) {
			for (String q : sql)
				s.execute(q);
		}
	}

	/** The first column of the first row of a query, as the admin user. */
	static String value(String sql) throws Exception {
		try (Connection c = admin(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			return r.next() ? r.getString(1) : null;
		}
	}

	/** A fresh test database with its own user, and a table t with a primary key and a blob. */
	static void createDatabase() throws Exception {
		exec("drop database if exists " + DB, "create database " + DB,
			"create user if not exists '" + USER + "'@'%' identified by '" + PASSWORD + "'",
			"create user if not exists '" + USER + "'@'localhost' identified by '" + PASSWORD + "'",
			"grant all on " + DB + ".* to '" + USER + "'@'%'",
			"grant all on " + DB + ".* to '" + USER + "'@'localhost'",
			"create table " + DB + ".t (id int primary key, name varchar(20), data blob)",
			"insert into " + DB + ".t values (1, 'one', x'4142'), (2, 'two', null)");
	}

	/** A connection to the test database as the app makes it. */
	static MySQL mysql() {
		return new MySQL(host(), port(), DB, USER, PASSWORD, 0, null, 0, null, null, 0, 0, null, null, "test", 10, 60, 0, 0);
	}

	/** Opens the app's connection and makes it the shared instance, as MainFragment does. */
	static MySQL connect() {
		MySQL mysql = mysql();
		StringBuffer buffer = new StringBuffer();
		mysql.mysql_open(buffer, Common.autoComplete);
		assertTrue(buffer.toString(), buffer.length() == 0);
		MySQL.setInstance(mysql);
		return mysql;
	}

	/** Idles the main looper until the condition holds (the app's AsyncTasks run on threads). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Empties Material's snackbar queue through a snackbar of the test's own. The queue outlives a
	 * test, and holds a snackbar queued behind another only weakly, so a garbage collection could
	 * drop the one that the next step shows.
	 */
	static void clearSnackbars(Activity activity) {
		Snackbar bar = Snackbar.make(activity.findViewById(R.id.coordinator), "", Snackbar.LENGTH_SHORT);
		bar.show();
		waitFor(bar::isShown);
		bar.dismiss();
		waitFor(() -> !bar.isShownOrQueued());
	}

	/** Gives MainFragment a notification service to bind to, as the host does (Robolectric binds none by itself). */
	static void registerNotificationService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, NotificationService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, NotificationService.class),
			Robolectric.buildService(NotificationService.class).create().get().onBind(intent));
	}

	/** Picks up the laid-out list's first row (as a long press does) and moves it the given rows down. */
	static void drag(RecyclerView list, ItemTouchHelper helper, int by) {
		View first = list.getChildAt(0);
		float x = list.getWidth() / 2f, y = first.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		helper.startDrag(list.getChildViewHolder(first));
		for (int i = 1; i <= 2; i++) // the first move only takes the gesture from the row
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, android.view.MotionEvent.ACTION_MOVE, x, y += first.getHeight() * (i == 1 ? 0.1f : by + 0.2f), 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, y, 0));
		waitFor(() -> true);
	}

	/** Starts MainActivity, as the app always starts first. */
	static ActivityController<MainActivity> startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Starts a screen from its Intent, after MainActivity has started in this process. */
	static <T extends AppCompatActivity> T start(Class<T> type, Intent intent) {
		startMain();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The first view of the type in the tree. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The list of the popup menu shown last (androidx's PopupMenu has no shadow). */
	static ListView popupList() {
		return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
	}

	/** Taps the item of the popup menu shown last, so the app's own listener runs. */
	static void pickPopupItem(int itemId) {
		ListView list = popupList();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
				list.performItemClick(null, i, itemId);
				return;
			}
		throw new AssertionError("no popup item " + itemId);
	}

	/** The activity that the given one started last. */
	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
