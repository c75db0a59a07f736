/*
 * Opens ConnectActivity the way the main screen's add button does, fills its connection fields for
 * the test database, and presses its menu items. One test runs the connection check three ways:
 * with the right password, with a wrong one, and with an empty one that the screen asks for in a
 * dialog. The other test blanks each required field in turn and expects both Test and Done to
 * refuse with a toast.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ConnectActivity as the main screen's + button opens it: the connection test and the field checks. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
	/**
	 * Set by the first setUp, so createDatabase runs only while it is still false.
	 */
	static boolean created;

	@Before
	public void setUp() throws Exception {
		if (!created) {
			TestSupport.createDatabase();
			created = true;
		}
	}

	static ConnectActivity openNew() {
		MainActivity main = TestSupport.startMain().get();
		main.findViewById(R.id.fab).performClick();
		// The form is built from the Intent that the main screen started for a result, so it
		// carries the same extras as a real tap on the button.
		ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		set(a, R.id.host, TestSupport.host());
		set(a, R.id.port, "" + TestSupport.port());
		set(a, R.id.database, TestSupport.DB);
		set(a, R.id.user, TestSupport.USER);
		set(a, R.id.alias, "test");
		return a;
	}

	static void set(ConnectActivity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Runs the menu's Test and waits for its connection attempt to end. */
	static void test(ConnectActivity a) {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.connect_test));
		Dialog pd = ShadowDialog.getLatestDialog();
		// Right after the click, the latest dialog is the progress dialog; its closing marks the
		// end of the attempt.
		TestSupport.waitFor(() -> !pd.isShowing());
	}

	@Test
	public void testReportsSuccessWrongPasswordAndAsksForMissingOne() {
		ConnectActivity a = openNew();
		set(a, R.id.password, TestSupport.PASSWORD);
		set(a, R.id.ssh_port, ""); // SSH is off: its ports are not needed
		set(a, R.id.local_port, "");
		test(a);
		assertEquals("MySQL connect success", ShadowToast.getTextOfLatestToast());

		set(a, R.id.password, "wrong");
		test(a);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("Access denied"));
		error.dismiss();
		ShadowToast.reset();

		set(a, R.id.password, "");
		// With an empty password, Test opens a password prompt instead of a progress dialog.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.connect_test));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) ask.findViewById(R.id.password)).setText(TestSupport.PASSWORD);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> !ask.isShowing());
		Dialog pd = ShadowDialog.getLatestDialog();
		// The progress dialog appears only after the prompt closes, so it is taken as the latest
		// dialog at that point.
		TestSupport.waitFor(() -> !pd.isShowing());
		assertEquals("MySQL connect success", ShadowToast.getTextOfLatestToast());
		// The password typed into the prompt serves this attempt only; the form's field stays
		// empty.
		assertEquals("", ((TextView) a.findViewById(R.id.password)).getText().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	public void missingFieldsAreRefused() {
		int[] required = {R.id.host, R.id.port, R.id.database, R.id.user, R.id.alias, R.id.connect_timeout, R.id.query_timeout};
		// Seven fields times two menu items gives fourteen fresh screens, each with one field
		// blanked.
		for (int id : required)
			for (int item : new int[] {R.id.connect_test, R.id.connect_done}) {
				ConnectActivity a = openNew();
				set(a, id, "");
				// Resetting ensures that the toast read below comes from this attempt and not from
				// an earlier one.
				ShadowToast.reset();
				a.onOptionsItemSelected(new RoboMenuItem(item));
				assertEquals("Mandatory field is missing", ShadowToast.getTextOfLatestToast());
				assertFalse(a.isFinishing());
				// No dialog may be showing, because the check refuses the action before any
				// connection attempt or prompt.
				assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
			}
	}
}
