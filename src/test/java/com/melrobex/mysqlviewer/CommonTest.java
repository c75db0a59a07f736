/*
 * Checks helper rules in Common and MySQL: identifier and literal escaping, round trips of
 * encrypted secrets, detection of passphrase-protected private keys, and the timing and plan that
 * mysql_query records. The escaping and profile tests send SQL to the test server, while the key
 * tests run locally with JSch.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import javax.crypto.SecretKey;

/**
 * The rules of the added classes that the jobs rest on: escaping, the stored secrets, private-key
 * passphrases, and the profile timings collected by StandardLogger.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	@Test
	public void escapedNamesAndValuesReachTheServerUnchanged() throws Exception {
		// The Java literal holds a`b\c'd: a backtick, a backslash and a single quote.
		String name = "a`b\\c'd";
		// Identifiers double only the backtick; the backslash and the quote stay as they are.
		assertEquals("a``b\\c'd", Common.escapeIdentifier(name));
		// Selecting the escaped literal must give back the raw text, so escapeLiteral has to
		// handle both the quote and the backslash.
		assertEquals(name, TestSupport.value("select '" + Common.escapeLiteral(name) + "'"));
		TestSupport.exec("drop database if exists `mv_esc``db`", "create database `" + Common.escapeIdentifier("mv_esc`db") + "`");
		assertEquals("mv_esc`db", TestSupport.value("select schema_name from information_schema.schemata where schema_name = '"
			+ Common.escapeLiteral("mv_esc`db") + "'"));
		TestSupport.exec("drop database `mv_esc``db`");
	}

	@Test
	public void secretsRoundTripWithTheKeyOfEveryCall() throws Exception {
		SecretKey key = Common.generateKey();
		String stored = Common.encrypt("pa$$wörd", key);
		assertNotEquals("pa$$wörd", stored);
		// Two encryptions of the same text differ, so equal secrets cannot be found by comparing
		// stored values.
		assertNotEquals(stored, Common.encrypt("pa$$wörd", key)); // random IV
		// Decrypting with the result of a second generateKey call succeeds only if every call
		// yields a key that fits the stored text.
		assertEquals("pa$$wörd", Common.decrypt(stored, Common.generateKey()));
	}

	@Test
	public void passphraseIsNeededOnlyForAProtectedKey() throws Exception {
		KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		ByteArrayOutputStream plain = new ByteArrayOutputStream(), protectedKey = new ByteArrayOutputStream();
		pair.writePrivateKey(plain);
		// The same key pair is written twice, without and then with a passphrase, so only the
		// protection differs.
		pair.writePrivateKey(protectedKey, "secret".getBytes());
		assertFalse(Common.isEncrypted(plain.toString()));
		assertTrue(Common.isEncrypted(protectedKey.toString()));
	}

	@Test
	public void profileTimingsComeFromTheDriversTwoDurations() throws Exception {
		TestSupport.createDatabase();
		MySQL mysql = TestSupport.connect();
		StringBuffer buffer = new StringBuffer();
		mysql.mysql_query(TestSupport.DB, "select sleep(0.2), id from t", buffer, new QueryFragment.ResultSets());
		assertEquals("", buffer.toString());
		// query_time is in milliseconds. The sleep alone takes 200, so the bound of 150 leaves
		// slack below it.
		assertTrue("query time " + mysql.query_time, mysql.query_time >= 150);
		// query_block marks the JSON form of MySQL's EXPLAIN output.
		assertTrue(mysql.plan != null && mysql.plan.contains("query_block"));
		// A successful query leaves both the error buffer and the logger's buffered log empty.
		assertEquals(0, StandardLogger.bufferedLog.length());
		mysql.mysql_close(buffer);
	}
}
