/*
 * Tests that a saved entry with ssh set to 1 reaches the test database through SshTunnel, a local
 * SSH server made for each test. mainWith writes url.json with secrets encrypted under Common's
 * key, the server's port and a free local port, then starts the main screen. Each test connects by
 * tap or by popup and answers any prompt. assertConnectedThroughTunnel then checks that MySQL's
 * shared instance exists, has a connected session, uses the local port and reads row 1 of t, and
 * that DatabaseActivity started. setUp clears the shared instance so an earlier connection cannot
 * pass the check; tearDown closes it and stops the server.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;

import javax.crypto.SecretKey;

/**
 * Connecting a saved entry from the main screen through an SSH tunnel to the test database.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentSshTest {
	SshTunnel ssh;
	int localPort;

	@Before
	public void setUp() throws Exception {
		TestSupport.createDatabase();
		ssh = new SshTunnel();
		// A free port for the local end of the forward; the connection URL is later checked to
		// name it.
		localPort = SshTunnel.freePort();
		MySQL.setInstance(null);
	}

	@After
	public void tearDown() throws Exception {
		if (MySQL.getInstance() != null)
			MySQL.getInstance().mysql_close(new StringBuffer());
		MySQL.setInstance(null);
		ssh.stop();
	}

	/** Saves one SSH entry in url.json as MainFragment.save writes it, then starts the app. */
	MainActivity mainWith(int privateKey, String sshPassword, String key) throws Exception {
		// MainFragmentTest decrypts saved values with a new generateKey call, so this key matches
		// the one the app decrypts with and the values below read back as written.
		SecretKey secret = Common.generateKey();
		// Empty secrets are saved as "" rather than encrypted; the prompt tests rely on these
		// being missing. private_key 1 with key_uri holding the key text selects key
		// authentication.
		JSONObject url = new JSONObject()
			.put("host", TestSupport.host()).put("port", TestSupport.port()).put("database", TestSupport.DB)
			.put("user", TestSupport.USER).put("password", Common.encrypt(TestSupport.PASSWORD, secret))
			.put("ssh", 1).put("ssh_host", "127.0.0.1").put("ssh_port", ssh.port()).put("ssh_user", SshTunnel.USER)
			.put("ssh_password", sshPassword.isEmpty() ? "" : Common.encrypt(sshPassword, secret))
			.put("local_port", localPort).put("private_key", privateKey)
			.put("key_uri", key.isEmpty() ? "" : Common.encrypt(key, secret))
			.put("key_passphrase", "")
			.put("alias", "tunnel").put("encrypt", 1).put("connect_timeout", 10).put("query_timeout", 60);
		// The main screen loads its list from url.json in the app's data directory at start.
		String file = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/url.json";
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new JSONObject().put("url", new JSONArray().put(url)).toString().getBytes(StandardCharsets.UTF_8));
		}
		return TestSupport.startMain().get();
	}

	View entry(MainActivity activity, int id) {
		View row = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0);
		// Id 0 returns the whole first row; any other id returns that view inside it.
		return id == 0 ? row : row.findViewById(id);
	}

	static boolean errorShown() {
		// Lets the waits below end when a dialog appears instead of a connection.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
	}

	/** The connection is the shared one, goes through the tunnel and DatabaseActivity opened. */
	void assertConnectedThroughTunnel(MainActivity activity) throws Exception {
		// Waiting for either outcome makes a failed connect end at the "no connection" assertion
		// rather than at a timeout.
		TestSupport.waitFor(() -> MySQL.getInstance() != null || errorShown());
		MySQL mysql = MySQL.getInstance();
		assertTrue("no connection", mysql != null);
		assertTrue(mysql.session.isConnected());
		// The driver URL names the local port, which shows the traffic went through the forward
		// and not straight to the database port.
		assertTrue(mysql.connection.getMetaData().getURL().contains("(port=" + localPort + ")"));
		try (ResultSet r = mysql.connection.createStatement().executeQuery("select name from t where id = 1")) {
			assertTrue(r.next());
			assertEquals("one", r.getString(1));
		}
		assertEquals(DatabaseActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void passwordByTap() throws Exception {
		MainActivity activity = mainWith(0, SshTunnel.PASSWORD, "");
		entry(activity, 0).performClick();
		assertConnectedThroughTunnel(activity);
	}

	@Test
	public void privateKeyByPopupConnect() throws Exception {
		// The key is saved in plain text with no passphrase.
		MainActivity activity = mainWith(1, "", ssh.plainKey);
		entry(activity, R.id.imageView).performClick();
		ListView items = TestSupport.popupList();
		// Connect must be the popup's first item before it is clicked.
		assertEquals(R.id.main_connect, ((android.view.MenuItem) items.getAdapter().getItem(0)).getItemId());
		items.performItemClick(null, 0, 0);
		assertConnectedThroughTunnel(activity);
	}

	@Test
	public void privateKeyWithPassphraseAskedAndPicked() throws Exception {
		// Key authentication with no key saved, so the tap brings up a prompt.
		MainActivity activity = mainWith(1, "", "");
		entry(activity, 0).performClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// pickKey puts the passphrase-protected key into the dialog's view, as choosing a key file
		// would.
		SshTunnel.pickKey(activity, prompt.getWindow().getDecorView(), ssh.encryptedKey);
		((EditText) prompt.findViewById(R.id.key_passphrase)).setText(SshTunnel.PASSPHRASE);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertConnectedThroughTunnel(activity);
	}

	@Test
	public void wrongSshPasswordAskedEndsInErrorDialog() throws Exception {
		// Password authentication with no SSH password saved, so the tap prompts for one.
		MainActivity activity = mainWith(0, "", "");
		entry(activity, 0).performClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		((EditText) prompt.findViewById(R.id.ssh_password)).setText("wrong");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(MainFragmentSshTest::errorShown);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// The SSH login fails, the error dialog shows the server's refusal, and no shared
		// connection is left behind.
		assertTrue(message.getText().toString().startsWith("Auth fail"));
		assertEquals(null, MySQL.getInstance());
	}

}
