package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;


/** Rows of the browsing lists and the androidx popup menus they open (not shadowed). */
class BrowseSupport {
	/** The app's settings (LISTENER etc.), as SettingsActivity writes them. */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** Lays the list out, so that its new items have views. */
	static void layout(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
	}

	/** The row of the list that shows the name. */
	static View row(RecyclerView list, String name) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (name.equals(((TextView) child.findViewById(R.id.textView)).getText().toString()))
				return child;
		}
		throw new AssertionError("no row " + name);
	}

	/** Opens the row's popup through its menu button and picks the item. */
	static void click(RecyclerView list, String name, int itemId) {
		row(list, name).findViewById(R.id.imageView).performClick();
		TestSupport.pickPopupItem(itemId);
	}

	/** Waits until the activity has started the given screen, and returns its Intent. */
	static Intent started(Activity activity, Class<?> type) {
		Intent[] intent = new Intent[1];
		TestSupport.waitFor(() -> (intent[0] = TestSupport.nextStarted(activity)) != null);
		assertEquals(type.getName(), intent[0].getComponent().getClassName());
		return intent[0];
	}

	/** The test database with a view, procedure, function, trigger and event besides t, and t2. */
	static void createObjects() throws Exception {
		String db = TestSupport.DB;
		TestSupport.createDatabase();
		TestSupport.exec("create table " + db + ".t2 (id int)",
			"create view " + db + ".v as select id, name from " + db + ".t",
			// the test user's own routines: only their definer sees their text
			"create definer = '" + TestSupport.USER + "'@'%' procedure " + db + ".p() select 1",
			"create definer = '" + TestSupport.USER + "'@'%' function " + db + ".f() returns int return 1",
			"create trigger " + db + ".tr before insert on " + db + ".t for each row set new.name = upper(new.name)",
			"create event " + db + ".e on schedule every 1 day disable do delete from " + db + ".t2");
	}

	/** Whether the test user runs the statement now. */
	static boolean running(String sql) {
		try {
			return !"0".equals(TestSupport.value("select count(*) from information_schema.processlist where user = '"
				+ TestSupport.USER + "' and db = '" + TestSupport.DB + "' and info = '" + sql + "'"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
