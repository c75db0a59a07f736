/*
 * Opens ConnectActivity in edit mode for a connection that reaches the test database through an
 * SSH server run by SshTunnel. Each test presses the Test menu item and reads the result. setUp
 * gives every test a fresh SSH server, and tearDown stops it. The form decides how SSH signs in:
 * by password, by a private key picked through the file picker, or by an encrypted key whose
 * passphrase the screen asks for. A wrong SSH password must surface as an error dialog.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * ConnectActivity's test menu item, connecting through an SSH tunnel to the test database.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivitySshTest {
	/**
	 * The current test's SSH server, whose port and key files feed form.
	 */
	SshTunnel ssh;

	@Before
	public void setUp() throws Exception {
		TestSupport.createDatabase();
		ssh = new SshTunnel();
	}

	@After
	public void tearDown() throws Exception {
		// @After runs even when a test fails, so the server is stopped after every test.
		ssh.stop();
	}

	/** The form as MainFragment.edit opens it, for the test database behind the SSH server. */
	Intent form(int privateKey, String sshPassword, String key) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class);
		intent.putExtra("mode", "edit");
		// Numeric fields travel as strings; only the ssh and private_key switches are ints.
		intent.putExtra("index", "0");
		intent.putExtra("host", TestSupport.host());
		intent.putExtra("port", Integer.toString(TestSupport.port()));
		intent.putExtra("database", TestSupport.DB);
		intent.putExtra("user", TestSupport.USER);
		intent.putExtra("password", TestSupport.PASSWORD);
		// 1 turns the tunnel on for this connection.
		intent.putExtra("ssh", 1);
		intent.putExtra("ssh_host", "127.0.0.1");
		intent.putExtra("ssh_port", Integer.toString(ssh.port()));
		intent.putExtra("ssh_user", SshTunnel.USER);
		intent.putExtra("ssh_password", sshPassword);
		// A fresh free local port for the tunnel, so that tests do not contend for one port.
		intent.putExtra("local_port", Integer.toString(SshTunnel.freePort()));
		// 0 signs in with ssh_password; 1 uses a key, given by key_uri or picked later.
		intent.putExtra("private_key", privateKey);
		intent.putExtra("key_uri", key);
		// With an empty passphrase, the screen has to ask for one when the key is encrypted, as
		// privateKeyWithPassphraseAsked expects.
		intent.putExtra("key_passphrase", "");
		intent.putExtra("alias", "tunnel");
		intent.putExtra("connect_timeout", "10");
		intent.putExtra("query_timeout", "60");
		return intent;
	}

	/** The toast of a successful test, or the message of the error dialog. */
	static String outcome() {
		// Either signal ends the wait: a toast on success, or the error dialog that
		// MainFragmentSshTest.errorShown detects.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || MainFragmentSshTest.errorShown());
		if (ShadowToast.getTextOfLatestToast() != null)
			return ShadowToast.getTextOfLatestToast();
		// Without a toast, the latest dialog is the error, and its message is the outcome.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void password() throws Exception {
		ConnectActivity activity = TestSupport.start(ConnectActivity.class, form(0, SshTunnel.PASSWORD, ""));
		shadowOf(activity).clickMenuItem(R.id.connect_test);
		assertEquals("MySQL connect success", outcome());
	}

	@Test
	public void privateKeyFromFilePicker() throws Exception {
		ConnectActivity activity = TestSupport.start(ConnectActivity.class, form(1, "", ""));
		// key_uri starts empty here, so the key comes only from the picker.
		SshTunnel.pickKey(activity, activity.getWindow().getDecorView(), ssh.plainKey);

		shadowOf(activity).clickMenuItem(R.id.connect_test);
		assertEquals("MySQL connect success", outcome());
	}

	@Test
	public void privateKeyWithPassphraseAsked() throws Exception {
		ConnectActivity activity = TestSupport.start(ConnectActivity.class, form(1, "", ssh.encryptedKey));
		shadowOf(activity).clickMenuItem(R.id.connect_test);
		// The key is encrypted and no passphrase is stored, so Test opens a prompt instead of
		// connecting.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		((EditText) prompt.findViewById(R.id.key_passphrase)).setText(SshTunnel.PASSPHRASE);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("MySQL connect success", outcome());
	}

	@Test
	public void wrongSshPasswordShowsError() throws Exception {
		ConnectActivity activity = TestSupport.start(ConnectActivity.class, form(0, "wrong", ""));
		shadowOf(activity).clickMenuItem(R.id.connect_test);
		// Auth fail is the SSH client's message, so the failure is reported from the tunnel step.
		assertTrue(outcome().startsWith("Auth fail"));
	}
}
