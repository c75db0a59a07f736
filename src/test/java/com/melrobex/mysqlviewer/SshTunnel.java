package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * An SSH server on a free loopback port for the tunnel tests: password and public-key sign-in,
 * local port forwarding allowed. The private key of the accepted key pair is given as text, plain
 * and protected by PASSPHRASE.
 */
class SshTunnel {
	/** Loads the key text through the key field's end icon and the document picker, as a user does. */
	static void pickKey(Activity activity, View form, String keyText) {
		form.findViewById(R.id.key_uri_layout).findViewById(R.id.text_input_end_icon).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		Uri uri = Uri.parse("content://documents/id_rsa");
		shadowOf(activity.getContentResolver()).registerInputStream(uri,
			new ByteArrayInputStream(keyText.getBytes(StandardCharsets.UTF_8)));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		EditText key = form.findViewById(R.id.key_uri);
		TestSupport.waitFor(() -> key.getText().toString().equals(keyText));
	}

	static final String USER = "tunnel";
	static final String PASSWORD = "tunnel-pass";
	static final String PASSPHRASE = "key-pass";

	final SshServer server = SshServer.setUpDefaultServer();
	final String plainKey;
	final String encryptedKey;

	SshTunnel() throws Exception {
		KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		ByteArrayOutputStream plain = new ByteArrayOutputStream(), encrypted = new ByteArrayOutputStream();
		pair.writePrivateKey(plain);
		pair.writePrivateKey(encrypted, PASSPHRASE.getBytes(StandardCharsets.UTF_8));
		plainKey = plain.toString("UTF-8");
		encryptedKey = encrypted.toString("UTF-8");
		byte[] blob = pair.getPublicKeyBlob();

		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("ssh").resolve("host.key")));
		server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		server.setPublickeyAuthenticator((user, key, session) -> {
			ByteArrayBuffer buffer = new ByteArrayBuffer();
			buffer.putRawPublicKey(key);
			return USER.equals(user) && Arrays.equals(buffer.getCompactData(), blob);
		});
		server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		server.start();
	}

	int port() {
		return server.getPort();
	}

	/** A local port that is free now, for the tunnel's local end. */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	void stop() throws Exception {
		server.stop(true);
	}
}
