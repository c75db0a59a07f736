/*
 * Wraps one JDBC connection to a MySQL server, opened directly or through an SSH session that
 * forwards a local port, and runs the app's SQL over it. Reported errors are not thrown: each
 * public method appends the message to the caller's StringBuffer, and callers treat an empty
 * buffer as success. The insert, update and delete builders turn parallel lists of columns,
 * values, edit kinds and column types into one prepared statement. mysql_query then fills result
 * objects and records timing parsed from the driver's profiler log, an EXPLAIN plan, and
 * primary-key columns and column comments when the query reads a single table. mysql_open must
 * succeed before anything else. The field statement holds the running statement so that
 * mysql_cancel, called from another thread, can stop it.
 */
package com.melrobex.mysqlviewer;

import android.app.Activity;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.mysql.jdbc.JDBC4PreparedStatement;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class MySQL {
	// properties
	String host = "192.168.1.180";
	int port = 3306;
	String database = "mysql";
	String user = "mysql";
	String password = "mysql";
	int ssh = 0; // 0:disable, 1:enable
	Connection connection = null;
	Session session = null;
	/**
	 * Local port the SSH tunnel listens on; when ssh is 1 the JDBC URL points at localhost on this
	 * port instead of host:port.
	 */
	int lport = 20300;
	int private_key = 0; // 0:password, 1:private key
	int ssl = 0; // 0:disable, 1:enable
	int compression = 0; // 0:disable, 1:enable

	String ssh_host;
	int ssh_port;
	String ssh_user;
	String ssh_password;
	String key_uri;
	String key_passphrase;
	String alias;
	/**
	 * Seconds; mysql_open multiplies it by 1000 because the driver's connectTimeout is in
	 * milliseconds.
	 */
	int connect_timeout;
	/**
	 * Seconds, passed to setQueryTimeout on every statement this class prepares, including the
	 * EXPLAIN, index, comment and symbol lookups.
	 */
	int query_timeout;

	// Instance
	static MySQL mysql = null;

	/**
	 * Set while a statement runs and set back to null in each finally block, so mysql_cancel only
	 * acts while something is executing.
	 */
	PreparedStatement statement = null;

	/**
	 * Written only by the insert, delete and update builders when bindVariables is true;
	 * mysql_query's parameter of the same name shadows it.
	 */
	String sql;
	/**
	 * Filled from the two "duration: N" values in the profiler log, first the query and then the
	 * fetch; both stay 0 when the log holds any other count.
	 */
	long query_time, fetch_time;
	/**
	 * Non-null only after mysql_base_table recognises a single-table "select *".
	 */
	String baseTable = null;
	/**
	 * Volatile because mysql_cancel writes it from another thread while the row loops read it.
	 */
	volatile boolean cancel = false;
	/**
	 * Mirrors the last setAutoCommit that succeeded; mysql_ping only probes the connection while
	 * this is true.
	 */
	boolean autocommit = true;
	/**
	 * A set, so a column listed more than once in the PRIMARY index is stored once, and the column
	 * order is not kept.
	 */
	Set<String> keyColumns = new HashSet<>();
	/**
	 * Column comments of baseTable in table definition order, one entry per column; cleared at the
	 * start of each mysql_query.
	 */
	ArrayList<String> comments = new ArrayList<>();
	/**
	 * The JSON text of the last EXPLAIN, or the exception message when EXPLAIN failed.
	 */
	String plan = null;

	/**
	 * Stores every argument as given, except that host and ssh_host are trimmed; a null host
	 * leaves the field's default in place.
	 */
	MySQL(
		// connection
		String host, int port, String database, String user, String password, int ssh,
		String ssh_host, int ssh_port, String ssh_user, String ssh_password, int lport, int private_key,
		String key_uri, String key_passphrase, String alias, int connect_timeout, int query_timeout, int ssl, int compression) {

		if (host != null) {
			this.host = host.trim();
		}
		this.port = port;
		this.database = database;
		this.user = user;
		this.password = password;
		this.ssh = ssh;

		if (ssh_host != null) {
			this.ssh_host = ssh_host.trim();
		}
		this.ssh_port = ssh_port;
		this.ssh_user = ssh_user;
		this.ssh_password = ssh_password;
		this.lport = lport;
		this.private_key = private_key;
		this.key_uri = key_uri;
		this.key_passphrase = key_passphrase;

		this.alias = alias;
		this.connect_timeout = connect_timeout;
		this.query_timeout = query_timeout;
		this.ssl = ssl;
		this.compression = compression;
	}

	/**
	 * One static slot shared across the app; getInstance returns null until this has been called.
	 */
	public static void setInstance(MySQL value) {
		mysql = value;
	}

	public static MySQL getInstance() {
		return mysql;
	}

	/**
	 * Builds an instance that has no connection settings but carries a 10 second connect timeout,
	 * a 60 second query timeout, and SSL and compression off.
	 */
	public static MySQL getNullInstance() {
		// DB以外のデフォルト値
		return new MySQL(
				null, 0, null, null, null, 0,
				null, 0, null, null, 0, 0,
				null, null,
				null, 10, 60, 0, 0);
	}

	/**
	 * Builds the driver properties, opens the SSH tunnel when ssh is 1, then connects; the
	 * connection is only assigned once DriverManager succeeds, so on failure it keeps its previous
	 * value and buffer holds the message.
	 */
	public void mysql_open(StringBuffer buffer, boolean autoComplete) {
		Properties properties = null;

		try {
			// Loads the driver class, which registers it with DriverManager before getConnection
			// is called.
			Class.forName("com.mysql.jdbc.Driver");

			properties = new Properties();
			properties.setProperty("user", user);
			properties.setProperty("password", password);

			properties.setProperty("zeroDateTimeBehavior", "convertToNull"); // 0000-00-00 -> null
			// For example, connect_timeout 10 becomes "10000" milliseconds.
			properties.setProperty("connectTimeout", String.valueOf(connect_timeout * 1000));

			properties.setProperty("useUnicode", "true"); // yes, we use Unicode
			properties.setProperty("characterEncoding", "utf-8");

			// Profiler output goes to StandardLogger; after each statement, the methods below read
			// StandardLogger.bufferedLog and look for "duration:" values.
			properties.setProperty("profileSQL", "true");
			properties.setProperty("logger", "com.melrobex.mysqlviewer.StandardLogger");
			properties.setProperty("yearIsDateType", "false");
			properties.setProperty("allowPublicKeyRetrieval", "true"); // caching_sha2_password
			// Lets mysql_query send several statements in one string, which is why it walks every
			// result with getMoreResults.
			properties.setProperty("allowMultiQueries", "true");
			properties.setProperty("useLocalSessionState", "true");

			// Applied only when ssl is 1; otherwise no SSL properties are set.
			if (ssl==1) {
				properties.setProperty("useSSL", "true");
				properties.setProperty("verifyServerCertificate", "false"); // no certificate
			}

			if (compression==1) {
				properties.setProperty("useCompression", "true");
			}

			if (ssh==1) {
				// via ssh
				JSch jsch = new JSch();
				session = jsch.getSession(ssh_user, ssh_host, ssh_port);

				// With private_key 1, the bytes of key_uri are handed to JSch as the key contents,
				// with no public key; key_passphrase must then be non-null, or the
				// NullPointerException is reported through buffer.
				if (private_key==1) {
					// private key
					jsch.addIdentity("", key_uri.getBytes(), null, key_passphrase.getBytes());
				} else {
					// password
					session.setPassword(ssh_password);
				}

				Properties config = new Properties();
				config.put("StrictHostKeyChecking", "no");
				config.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
				// The config and the 10000 ms socket timeout must be set before session.connect()
				// for the handshake to use them.
				session.setConfig(config);
				session.setTimeout(10000); // read
				session.connect();

				// Forwards local port lport to host:port as resolved from the SSH server; if lport
				// is already in use this throws and the message lands in buffer.
				session.setPortForwardingL(lport, host, port);

				String url = String.format("jdbc:mysql://address=(protocol=tcp)(host=%s)(port=%d)/%s",
					"localhost", lport, database);
				connection = DriverManager.getConnection(url, properties);
			} else {
				// direct
				String url = String.format("jdbc:mysql://address=(protocol=tcp)(host=%s)(port=%d)/%s",
					host, port, database);
				connection = DriverManager.getConnection(url, properties);
			}

			// Reached only when the connection was established, since any failure above jumps to
			// the catch.
			StandardLogger.saveLogsToBuffer();

			// mysql_ping passes false here, so a silent reconnect does not rebuild the
			// autocomplete list.
			if (autoComplete)
				mysql_symbol();

		} catch (Exception|OutOfMemoryError|NoClassDefFoundError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();
		}
	}

	/**
	 * Closes JDBC before the SSH session because the connection runs through the tunnel; the
	 * session is disconnected even when the JDBC close throws.
	 */
	public void mysql_close(StringBuffer buffer) {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch(Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();
		}

		if (session != null) {
			session.disconnect();
			session = null;
		}
	}

	/**
	 * autocommit is updated only after the driver accepts the change, so a failed call leaves the
	 * field matching the connection.
	 */
	public void mysql_autocommit(boolean value, StringBuffer buffer) {
		try {
			if (connection != null) {
				connection.setAutoCommit(value);
				autocommit = value;
			} else {
				buffer.append("No operations allowed after connection closed.");
			}
		} catch(Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();
		} finally {
			// Discards any profiler output this call produced, so it cannot be mistaken for the
			// next statement's timings.
			StandardLogger.clearBuffer();
		}
	}

	/**
	 * Only meaningful when autocommit is off; the finally block clears profiler output in the same
	 * way as mysql_autocommit.
	 */
	public void mysql_commit(StringBuffer buffer) {
		try {
			if (connection != null) {
				connection.commit();
			} else {
				buffer.append("No operations allowed after connection closed.");
			}
		} catch(Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();
		} finally {
			StandardLogger.clearBuffer();
		}
	}

	/**
	 * Undoes work not yet committed on this connection; errors and a closed connection are
	 * reported through buffer, as in mysql_commit.
	 */
	public void mysql_rollback(StringBuffer buffer) {
		try {
			if (connection != null) {
				connection.rollback();
			} else {
				buffer.append("No operations allowed after connection closed.");
			}
		} catch(Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();
		} finally {
			StandardLogger.clearBuffer();
		}
	}

	/**
	 * Hex.encodeHex gives lower-case digits, so bytes {0x0A, 0xFF} become "0x0aff"; setParameter
	 * strips the "0x" again when writing back.
	 */
	public static String byteArrayToHex(byte[] bytes) {
		return "0x" + new String(Hex.encodeHex(bytes));
	}

	/**
	 * Expects the digits without a prefix; "0aff" gives two bytes, and an odd length or non-hex
	 * character throws DecoderException.
	 */
	public static byte[] hexToByteArray(String s) throws DecoderException {
		return Hex.decodeHex(s.toCharArray());
	}

	/**
	 * Reduces the type to its base name before choosing how to bind: "varbinary(16)" becomes
	 * "varbinary" and "int(10) unsigned" becomes "int"; the cases assume the lower-case names the
	 * query methods produce.
	 */
	void setParameter(PreparedStatement statement, String type, String value, int index) throws Exception {
		type = type.split("\\(")[0].split("\\s")[0]; // all lower case

		switch(type) {
		// enum,"decimal unsigned"はString
		case "tinyblob": // 255
		case "mediumblob": // 16777215
		case "longblob": // 4294967295
		case "binary":
		case "varbinary":
		case "blob": { // 65535
			// When binaryHex is on and the text starts with "0x", the hex is decoded; otherwise
			// each character is turned into one byte through ISO-8859-1, which keeps values below
			// 256 byte for byte.
			if (Common.binaryHex) {// hex
				if (value.length() >= 2 && value.substring(0, 2).equals("0x")) {
					byte[] bytes = hexToByteArray(value.substring(2));
					statement.setBytes(index, bytes);
				} else {
					statement.setBytes(index, value.getBytes(StandardCharsets.ISO_8859_1));
				}
			} else {
				statement.setBytes(index, value.getBytes(StandardCharsets.ISO_8859_1));
			}
			break;
		}
		// Every non-binary type, including numbers, dates and enums, is bound as a string and
		// converted by the server.
		default: { // string
			statement.setString(index, value);
			break;
		}
		}
	}
	
	/**
	 * Builds "insert into <table> values(...)" with one entry per value in table column order,
	 * binds the placeholders, and returns the affected row count, or 0 when anything fails.
	 */
	public int mysql_insert(String catalog, String table,
		ArrayList<String> column_array, ArrayList<String> value_array, StringBuffer buffer, boolean bindVariables,
		ArrayList<Integer> edit_type_array, ArrayList<String> column_type_array) {
		// Profiling fields are reset only when bindVariables is true; otherwise values from an
		// earlier statement stay as they were.
		if (bindVariables) {
			sql = null;
			query_time = 0;
			fetch_time = 0;
			plan = null;
		}

		int result = 0;
		try {
			if (connection != null) {
				// Switches the connection's default database before preparing, so an unqualified
				// table name resolves in catalog.
				if (catalog != null)
					connection.setCatalog(catalog);

				// PreparedStatement
				// INSERT INTO tableName VALUES(value, ?, ...);

				StringBuffer sb = new StringBuffer();
				sb.append("insert into " + table + " values(");
				for (int c = 0; c < value_array.size(); c++) {
					// Edit kind 0 and 1 become placeholders, and kind 2 splices the value text
					// into the SQL as is; for kinds [0,2,1] with values ["a","now()",x] the text
					// is "insert into t values(?, now(), ?)".
					switch (edit_type_array.get(c)) {
					case 0: // updated
					case 1: // "null"
						sb.append("?");
						break;
					case 2:
						sb.append(value_array.get(c));
						break;
					}
					if (c != value_array.size() - 1)
						sb.append(", ");
				}
				sb.append(")");

				statement = connection.prepareStatement(sb.toString());
				statement.setQueryTimeout(query_timeout);

				// Counts placeholders separately from c, because kind 2 entries take no parameter;
				// in the example, parameter 1 gets "a" and parameter 2 gets NULL.
				int index = 1;
				for (int c = 0; c < value_array.size(); c++) {
					switch (edit_type_array.get(c)) {
					case 0: // updated
						String type = column_type_array.get(c);
						setParameter(statement, type, value_array.get(c), index);
						index++;
						break;
					case 1: // "null"
						statement.setNull(index, Types.NULL);
						index++;
						break;
					}
				}

				// asSql renders the statement with the bound values substituted, so the stored
				// text and the EXPLAIN below show real values instead of question marks.
				if (bindVariables) { // profile
					if (statement instanceof JDBC4PreparedStatement) {
						sql = ((JDBC4PreparedStatement) statement).asSql();
					} else {
						sql = sb.toString();
					}
				}

				// Clears the profiler buffer right before executing so the log parsed afterwards
				// holds only this statement's entries.
				StandardLogger.clearBuffer();
				result = statement.executeUpdate();
				result = statement.getUpdateCount();

				if (bindVariables) {
					try {
						ArrayList<String> logs = new ArrayList<>();
						Pattern p = Pattern.compile("duration: ([0-9]+)");
						Matcher m = p.matcher(StandardLogger.bufferedLog.toString());
						while (m.find()) {
							logs.add(m.group(1));
						}

						// Exactly two duration values are expected, query then fetch; with any
						// other count, or a number that fails to parse, both times stay 0.
						if (logs.size() == 2) {
							query_time = Long.parseLong(logs.get(0));
							fetch_time = Long.parseLong(logs.get(1));
						}
					} catch(Exception e) {
					}

					// Runs EXPLAIN on the rendered text; mysql_plan stores the JSON or the error
					// message in plan.
					mysql_plan("explain format=json " + sql);
				}
			} else {
				buffer.append("No operations allowed after connection closed.");
			}
		} catch (Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();

		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
			StandardLogger.clearBuffer();
		}

		return result;
	}

	/**
	 * Builds "delete from <table> where ..." with one condition per value joined by " and ", binds
	 * the "= ?" values, and returns the deleted row count, or 0 on failure.
	 */
	public int mysql_delete(String catalog, String table,
							ArrayList<String> column_array, ArrayList<String> value_array, StringBuffer buffer, boolean bindVariables,
							ArrayList<Integer> edit_type_array, ArrayList<String> column_type_array) {
		if (bindVariables) {
			sql = null;
			query_time = 0;
			fetch_time = 0;
			plan = null;
		}

		int result = 0;
		try {
			if (connection != null) {
				if (catalog != null)
					connection.setCatalog(catalog);

				// PreparedStatement
				// DELETE FROM tableName WHERE column = value;

				StringBuffer sb = new StringBuffer();
				sb.append("delete from " + table + " where ");
				for (int c = 0; c < value_array.size(); c++) {
					String column = Common.escapeIdentifier(column_array.get(c));
					// Kind 0 compares with a placeholder, kind 1 uses "is null" because "= null"
					// never matches, and kind 2 splices the value text; columns id (0) and note
					// (1) give "delete from t where `id` = ? and `note` is null".
					switch (edit_type_array.get(c)) {
					case 0: // updated
						sb.append("`" + column + "`" + " = ?");
						break;
					case 1: // is null
						sb.append("`" + column + "`" + " is null");
						break;
					case 2:
						sb.append("`" + column + "`" + " = " + value_array.get(c));
						break;
					}
					if (c != value_array.size() - 1)
						sb.append(" and ");
				}

				statement = connection.prepareStatement(sb.toString());
				statement.setQueryTimeout(query_timeout);

				// Must skip exactly the kinds the builder loop left without a placeholder, or the
				// parameter numbers shift.
				int index = 1;
				for (int c = 0; c < value_array.size(); c++) {
					switch (edit_type_array.get(c)) {
					case 0: // updated
						String type = column_type_array.get(c);
						setParameter(statement, type, value_array.get(c), index);
						index++;
						break;
					case 1: // "null"
						break;
					case 2:
						break;
					}
				}

				if (bindVariables) { // profile
					if (statement instanceof JDBC4PreparedStatement) {
						sql = ((JDBC4PreparedStatement) statement).asSql();
					} else {
						sql = sb.toString();
					}
				}

				StandardLogger.clearBuffer();
				result = statement.executeUpdate();
				result = statement.getUpdateCount();

				if (bindVariables) {
					try {
						ArrayList<String> logs = new ArrayList<>();
						Pattern p = Pattern.compile("duration: ([0-9]+)");
						Matcher m = p.matcher(StandardLogger.bufferedLog.toString());
						while (m.find()) {
							logs.add(m.group(1));
						}

						if (logs.size()==2) {
							query_time = Long.parseLong(logs.get(0));
							fetch_time = Long.parseLong(logs.get(1));
						}
					} catch(Exception e) {
					}

					mysql_plan("explain format=json " + sql);
				}
			} else {
				buffer.append("No operations allowed after connection closed.");
			}
		} catch (Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();

		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
			StandardLogger.clearBuffer();
		}

		return result;
	}

	/**
	 * Builds "update <table> set ... where ..." from two sets of parallel lists and returns the
	 * changed row count, or 0 on failure.
	 */
	public int mysql_update(String catalog, String table,
							ArrayList<String> set_column_array, ArrayList<String> set_value_array, ArrayList<Integer> set_edit_type_array, ArrayList<String> where_column_array,
							ArrayList<String> where_value_array, ArrayList<Integer> where_edit_type_array,
							StringBuffer buffer, boolean bindVariables, ArrayList<String> set_value_type_array, ArrayList<String> where_value_type_array) {
		if (bindVariables) {
			sql = null;
			query_time = 0;
			fetch_time = 0;
			plan = null;
		}

		int result = 0;
		try {
			if (connection != null) {
				if (catalog != null)
					connection.setCatalog(catalog);

				// PreparedStatement
				// UPDATE tableName SET column = value WHERE column = value;

				StringBuffer sb = new StringBuffer();
				sb.append("update " + table + " set ");
				for (int c = 0; c < set_value_array.size(); c++) {
					String column = Common.escapeIdentifier(set_column_array.get(c));
					switch (set_edit_type_array.get(c)) {
					case 0: // updated
						sb.append("`" + column + "`" + " = ?");
						break;
					// In the SET part kind 1 assigns "= null", while the WHERE part below tests
					// "is null".
					case 1: // is null
						sb.append("`" + column + "`" + " = null");
						break;
					case 2:
						sb.append("`" + column + "`" + " = " + set_value_array.get(c));
						break;
					}
					if (c != set_value_array.size() - 1)
						sb.append(", ");
				}
				sb.append(" where ");
				for (int c = 0; c < where_value_array.size(); c++) {
					String column = Common.escapeIdentifier(where_column_array.get(c));
					switch (where_edit_type_array.get((c))) {
					case 0: // updated
						sb.append("`" + column + "`" + " = ?");
						break;
					case 1: // is null
						sb.append("`" + column + "`" + " is null");
						break;
					case 2:
						sb.append("`" + column + "`" + " = " + where_value_array.get(c));
						break;
					}
					if (c != where_value_array.size() - 1)
						sb.append(" and ");
				}

				statement = connection.prepareStatement(sb.toString());
				statement.setQueryTimeout(query_timeout);

				// One counter runs across both binding loops, so WHERE parameters follow the SET
				// ones: setting a (kind 0) and b (kind 1) where id (kind 0) gives "update t set
				// `a` = ?, `b` = null where `id` = ?", with a's value at 1 and id's at 2.
				int index = 1;
				for (int c = 0; c < set_value_array.size(); c++) {
					switch (set_edit_type_array.get(c)) {
					case 0: // updated
						String type = set_value_type_array.get(c);
						setParameter(statement, type, set_value_array.get(c), index);
						index++;
						break;
					case 1: // "null"
						break;
					case 2:
						break;
					}
				}

				for (int c = 0; c < where_value_array.size(); c++) {
					switch (where_edit_type_array.get(c)) {
					case 0: // updated
						String type = where_value_type_array.get(c);
						setParameter(statement, type, where_value_array.get(c), index);
						index++;
						break;
					case 1: // is null
						break;
					case 2:
						break;
					}
				}

				if (bindVariables) { // profile
					if (statement instanceof JDBC4PreparedStatement) {
						sql = ((JDBC4PreparedStatement) statement).asSql();
					} else {
						sql = sb.toString();
					}
				}

				StandardLogger.clearBuffer();
				result = statement.executeUpdate();
				result = statement.getUpdateCount();

				if (bindVariables) {
					try {
						ArrayList<String> logs = new ArrayList<>();
						Pattern p = Pattern.compile("duration: ([0-9]+)");
						Matcher m = p.matcher(StandardLogger.bufferedLog.toString());
						while (m.find()) {
							logs.add(m.group(1));
						}

						if (logs.size() == 2) {
							query_time = Long.parseLong(logs.get(0));
							fetch_time = Long.parseLong(logs.get(1));
						}
					} catch(Exception e) {
					}

					mysql_plan("explain format=json " + sql);
				}
			} else {
				buffer.append("No operations allowed after connection closed.");
			}
		} catch (Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
			StandardLogger.clearBuffer();
		}

		return result;
	}

	/**
	 * Runs possibly several statements and adds each result set to rowset in order; the return
	 * value is the sum of update counts, so result sets count as 0, and on failure rowset is
	 * cleared and the count reached so far is returned.
	 */
	public int mysql_query(String catalog, String sql, StringBuffer buffer, QueryFragment.ResultSets rowset) {
		query_time = 0;
		fetch_time = 0;
		baseTable = null;
		keyColumns.clear();
		comments.clear();
		plan = null;

		int result = 0, count = 0;
		ResultSet resultSet = null;

		try {
			// Reset before executing so a cancel requested for an earlier query does not stop this
			// one.
			cancel = false;
			if (connection != null) {
				if (catalog != null)
					connection.setCatalog(catalog);

				statement = connection.prepareStatement(sql);
				statement.setQueryTimeout(query_timeout);

				StandardLogger.clearBuffer();
				boolean isResultSet = statement.execute();

				// walk through every result (update count or result set) of the statement
				while (true) {
					// JDBC signals the end of the results as "not a result set" together with an
					// update count of -1; every other combination is a result to consume.
					if (!isResultSet) {
						int updateCount = statement.getUpdateCount();

						if (updateCount != -1) {
							result += updateCount;
							count++;
						} else {
							// no more results
							try {
								ArrayList<String> logs = new ArrayList<>();
								Pattern p = Pattern.compile("duration: ([0-9]+)");
								Matcher m = p.matcher(StandardLogger.bufferedLog.toString());
								while (m.find()) {
									logs.add(m.group(1));
								}

								if (logs.size()==2) {
									query_time = Long.parseLong(logs.get(0));
									fetch_time = Long.parseLong(logs.get(1));
								}
							} catch(Exception e) {
							}

							// Table metadata and the plan are gathered only when the input
							// produced exactly one result, so a multi-statement input leaves
							// baseTable, keyColumns, comments and plan empty.
							if (count == 1) {
								mysql_base_table(sql);
								if (baseTable != null) {
									mysql_primary_key(baseTable);
									mysql_comment(baseTable);
								}
								mysql_plan("explain format=json " + sql);
							}

							break;
						}
					} else {
						count++;

						// Added to rowset before it is filled; if reading fails, the catch clears
						// rowset, so partial sets are not kept.
						QueryFragment.ResultSet newResultSet = new QueryFragment.ResultSet();
						rowset.rows.add(newResultSet);

						ArrayList<String> df_column_array = newResultSet.columns;
						ArrayList<String> df_type_array = newResultSet.types;
						ArrayList<ArrayList<String>> df_value_array_array = newResultSet.rows;

						resultSet = statement.getResultSet();

						ResultSetMetaData meta_data = resultSet.getMetaData();

						// The columns and types lists may be null, in which case names are not
						// collected and every value is read as a plain string.
						if (df_column_array != null) {
							for (int m = 0; m < meta_data.getColumnCount(); m++) {
								df_column_array.add(meta_data.getColumnName(m + 1));
							}
						}

						ArrayList<String> column_type_array = new ArrayList<>();

						if (df_type_array != null) {
							// "unsigned", displaySize (without -), scale (isDecimalNotation,
							// isSigned?)
							for (int m = 0; m < meta_data.getColumnCount(); m++) {
								StringBuffer type = new StringBuffer();
								// The stored type is the name plus "(precision[,scale])": a
								// decimal with precision 10 and scale 2 becomes "decimal(10,2)",
								// and precision 0 leaves only the name.
								String name = meta_data.getColumnTypeName(m + 1).toLowerCase(); // all lower case. "binary" "unsigned"? "enum"?
								int precision = meta_data.getPrecision(m + 1); // 0: "varbinary" "binary" "blob"

								type.append(name);
								if (precision != 0) {
									type.append("(" + precision);
									int scale = meta_data.getScale(m + 1); // 0:""
									if (scale != 0)
										type.append("," + scale);
									type.append(")");
								}

								df_type_array.add(type.toString());

								// Keeps only the base name, for example "varbinary" from
								// "varbinary(16)", for the binary test in the row loop.
								column_type_array.add(df_type_array.get(m).split("\\(")[0].split("\\s")[0]); // 0:precision 1:unsigned etc
							}
						}

						while (resultSet.next()) {
							ArrayList<String> df_value_array = new ArrayList<>(); // String or null
							for (int m = 0; m < meta_data.getColumnCount(); m++) {
								// Read once only so that wasNull() reports on this column; the
								// value itself is fetched again below in the form its type needs.
								resultSet.getString(m + 1);
								if (resultSet.wasNull()) {
									df_value_array.add(null);
								} else if (df_type_array == null) { // string
									df_value_array.add(resultSet.getString(m + 1));
								} else {
									int type = -1;
									// Maps the six binary type names to 0 to 5; any other name
									// keeps -1 and falls to the default string branch.
									switch (column_type_array.get(m)) {
									case "binary":
										type = 0;
										break;
									case "varbinary":
										type = 1;
										break;
									case "blob":
										type = 2;
										break;
									case "tinyblob":
										type = 3;
										break;
									case "mediumblob":
										type = 4;
										break;
									case "longblob":
										type = 5;
										break;
									}
									switch (type) {
									case 0: // BINARY
									case 1: // VARBIND
									case 2: // BLOB (65535)
									case 3: // tinyblob (255)
									case 4: // mediumblob
									case 5: // longblob (4294967295)
										// With binaryHex on, binary cells are shown as "0x..." hex
										// so the raw bytes survive display and editing.
										if (Common.binaryHex) {
											String hex = byteArrayToHex(resultSet.getBytes(m + 1));
											df_value_array.add(hex);
										} else {
											df_value_array.add(resultSet.getString(m + 1));
										}
										break;
									default:
										df_value_array.add(resultSet.getString(m + 1));
										break;
									}
								}

								// Checked after every cell, so a cancel during a long fetch stops
								// within one value; the thrown message reaches buffer and the
								// catch clears rowset.
								if (cancel) {
									throw new Exception("Statement cancelled due to client request");
								}
							}

							df_value_array_array.add(df_value_array);
						}
					}

					// Advances to the next result; with the default JDBC behaviour this closes the
					// current ResultSet.
					isResultSet = statement.getMoreResults();
				}
			} else {
				buffer.append("No operations allowed after connection closed.");
			}
		} catch (Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();
			rowset.clear();
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
			StandardLogger.clearBuffer();
		}

		return result;
	}

	/**
	 * Runs one query that must return a result set, filling the caller's column, row and type
	 * lists; it leaves the profiling fields untouched, and on any failure clears all three lists
	 * so no partial result remains.
	 */
	public void mysql_query(String catalog, String sql,
		ArrayList<String> column_array, ArrayList<ArrayList<String>> value_array_array, ArrayList<String> type_array,
		StringBuffer buffer) {
		ResultSet resultSet = null;
		
		try {
			cancel = false;
			if (connection != null) {
				if (catalog != null)
					connection.setCatalog(catalog);

				statement = connection.prepareStatement(sql);
				statement.setQueryTimeout(query_timeout);

				StandardLogger.clearBuffer();
				resultSet = statement.executeQuery();

				ResultSetMetaData meta_data = resultSet.getMetaData();
				if (column_array != null) {
					for (int m = 0; m < meta_data.getColumnCount(); m++) {
						column_array.add(meta_data.getColumnName(m + 1));
					}
				}

				ArrayList<String> column_type_array = new ArrayList<>();
				
				if (type_array != null) {
					// "unsigned", displaySize (without -), scale (isDecimalNotation,
					// isSigned?)
					for (int m = 0; m < meta_data.getColumnCount(); m++) {
						StringBuffer type = new StringBuffer();
						String name = meta_data.getColumnTypeName(m + 1).toLowerCase(); // all lower case. "binary" "unsigned"? "enum"?
						int precision = meta_data.getPrecision(m + 1); // 0: "varbinary" "binary" "blob"

						type.append(name);
						if (precision != 0) {
							type.append("(" + precision);
							int scale = meta_data.getScale(m + 1); // 0:""
							if (scale != 0)
								type.append("," + scale);
							type.append(")");
						}

						type_array.add(type.toString());

						column_type_array.add(type_array.get(m).split("\\(")[0].split("\\s")[0]); // 0:precision 1:unsigned etc
					}
				}

				while (resultSet.next()) {
					ArrayList<String> value_array = new ArrayList<>(); // String or null
					for (int m = 0; m < meta_data.getColumnCount(); m++) {
						// Read only so that wasNull() applies to this column, as in the
						// multi-result mysql_query.
						resultSet.getString(m + 1);
						if (resultSet.wasNull()) {
							value_array.add(null);
						} else if (type_array == null) { // string
							value_array.add(resultSet.getString(m + 1));
						} else {
							int type = -1;
							
							switch (column_type_array.get(m)) {
							case "binary": type = 0; break;
							case "varbinary": type = 1; break;
							case "blob": type = 2; break;
							case "tinyblob": type = 3; break;
							case "mediumblob": type = 4; break;
							case "longblob": type = 5; break;
							}
							
							switch (type) {
							case 0: // BINARY
							case 1: // VARBIND
							case 2: // BLOB (65535)
							case 3: // tinyblob (255)
							case 4: // mediumblob
							case 5: // longblob (4294967295)
								if (Common.binaryHex) {
									String hex = byteArrayToHex(resultSet.getBytes(m + 1));
									value_array.add(hex);
								} else {
									value_array.add(resultSet.getString(m + 1));
								}
								break;
							default:
								value_array.add(resultSet.getString(m + 1));
								break;
							}
						}

						// A cancel request stops the fetch after the current cell; the catch then
						// empties the lists.
						if (cancel) {
							throw new Exception("Statement cancelled due to client request");
						}
					}
					
					value_array_array.add(value_array);
				}
			} else {
				buffer.append("No operations allowed after connection closed.");
			}
		} catch (Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);

			e.printStackTrace();
			if (column_array != null) {
				column_array.clear();
			}
			if (type_array != null) {
				type_array.clear();
			}
			if (value_array_array != null) {
				value_array_array.clear();
			}
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
			StandardLogger.clearBuffer();
		}
	}

	/**
	 * Uses a local statement, so the field that mysql_cancel targets still points at the caller's
	 * statement while EXPLAIN runs; it assumes the connection is open, because it is only called
	 * from methods that checked it.
	 */
	void mysql_plan(String sql) {
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(query_timeout);

			StandardLogger.clearBuffer();
			resultSet = statement.executeQuery();
			// The last row's first column wins; EXPLAIN with JSON format returns one row holding
			// the whole plan.
			while (resultSet.next()) {
				plan = resultSet.getString(1);
			}
		} catch (Exception e) {
			plan = e.getMessage();
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			StandardLogger.clearBuffer();
		}
	}

	/**
	 * Adds the columns of the PRIMARY index of table to keyColumns; failures are only printed,
	 * leaving the set empty or partly filled.
	 */
	void mysql_primary_key(String table) {
		String sql = "show indexes in " + table;

		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(query_timeout);

			StandardLogger.clearBuffer();
			resultSet = statement.executeQuery();

			// table
			// non_unique
			// key_name PRIMARY
			// seq_in_index 1
			// column_name
			// collation
			// cardinality
			// sub_part
			// packed
			// null
			// index_type
			// comment
			// index_comment
			// visible
			// expression

			while (resultSet.next()) {
				// Column 3 is the key name and column 5 the column name in SHOW INDEXES output; a
				// table without a primary key adds nothing.
				if ((resultSet.getString(3)).equals("PRIMARY"))
					keyColumns.add(resultSet.getString(5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			StandardLogger.clearBuffer();
		}
	}

	/**
	 * Appends one comment per column of table, in definition order; an empty comment is stored as
	 * the string the server returns.
	 */
	void mysql_comment(String table) {
		// SHOW FULL COLUMNS FROM tableName;
		String sql = "show full columns from " + table; // get comments

		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(query_timeout);

			StandardLogger.clearBuffer();
			resultSet = statement.executeQuery();

			// field, type, collation, null, key, default, extra, privileges, comment

			while (resultSet.next()) {
				// comment
				comments.add(resultSet.getString(9));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			StandardLogger.clearBuffer();
		}
	}

	/**
	 * Sets baseTable only for a SELECT whose body is a plain select with a single "*" item and no
	 * joins: "select * from t where x = 1" gives "t", while "select a from t" leaves it null.
	 */
	void mysql_base_table(String sql1) {
		try {
			// A doubled backtick inside a quoted name is replaced by a placeholder before parsing
			// and restored in the table name afterwards.
			Statement statement = CCJSqlParserUtil.parse(sql1.replaceAll("``", "__backticks_replacement__"));
			if (statement instanceof Select) {
				Select selectStatement = (Select) statement;
				// A body that is not a PlainSelect, such as a UNION, throws ClassCastException
				// here; the empty catch then leaves baseTable null.
				PlainSelect ps = (PlainSelect) selectStatement.getSelectBody();
				// where, joins, group by, order by, having, limit
				@SuppressWarnings("unchecked")
				List<SelectItem> selectItems = ps.getSelectItems();
				// a single "*" select item without joins
				if (selectItems.size() == 1 && selectItems.get(0) instanceof AllColumns && ps.getJoins() == null) {
					TablesNamesFinder tablesNamesFinder = new TablesNamesFinder();
					@SuppressWarnings("unchecked")
					List<String> tableList = tablesNamesFinder.getTableList(selectStatement);
					if (tableList.size() > 0)
						this.baseTable = tableList.get(0).replaceAll("__backticks_replacement__", "``");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The flag is set before statement.cancel() so the row loops stop even if the driver's cancel
	 * does not interrupt a fetch already under way; with no running statement nothing happens.
	 */
	public void mysql_cancel() {
		if (statement != null) {
			try {
				cancel = true;
				statement.cancel();
			} catch (Exception|OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds the values of value_array to every placeholder of sql, as strings or NULL, runs it as
	 * a query, and appends each row to value_array_array; binary columns are not hex-encoded here,
	 * and the cancel flag is not checked.
	 */
	public void mysql_bind_query(String catalog, String sql,
		ArrayList<String> value_array, ArrayList<ArrayList<String>> value_array_array, ArrayList<String> type_array,
		StringBuffer buffer) {
		ResultSet resultSet = null;
		
		try {
			if (connection != null) {
				if (catalog != null)
					connection.setCatalog(catalog);

				statement = connection.prepareStatement(sql);
				statement.setQueryTimeout(query_timeout);
				
				ParameterMetaData pmd = statement.getParameterMetaData();
				int size = pmd.getParameterCount();
				if (size > 0) {
					int index = 1;
					for (int row = 0; row < value_array.size(); row++) {
						// Each value is repeated for size divided by the number of values
						// consecutive placeholders: two values and four placeholders bind value 0
						// to parameters 1 and 2, and value 1 to 3 and 4; if size is not a
						// multiple, the leftover placeholders stay unbound and execution fails.
						for (int col = 0; col < size / value_array.size(); col++) {
							if (value_array.get(row) == null) {
								statement.setNull(index, Types.NULL);
							} else {
								statement.setString(index, value_array.get(row));
							}
							
							index++;
						}
					}
				}
				
				StandardLogger.clearBuffer();
				resultSet = statement.executeQuery();

				ResultSetMetaData meta_data = resultSet.getMetaData();
				
				if (type_array != null) {
					// "unsigned", displaySize (without -), scale (isDecimalNotation,
					// isSigned?)
					for (int m = 0; m < meta_data.getColumnCount(); m++) {
						StringBuffer type = new StringBuffer();
						String name = meta_data.getColumnTypeName(m + 1).toLowerCase(); // all lower case. "binary" "unsigned"? "enum"?
						int precision = meta_data.getPrecision(m + 1); // 0: "varbinary" "binary" "blob"

						type.append(name);
						if (precision != 0) {
							type.append("(" + precision);
							int scale = meta_data.getScale(m + 1); // 0:""
							if (scale != 0)
								type.append("," + scale);
							type.append(")");
						}

						// Only the full type string is recorded, since values here are read as
						// plain strings.
						type_array.add(type.toString());
					}
				}

				while (resultSet.next()) {
					ArrayList<String> value_array1 = new ArrayList<>(); // String or null
					for (int m = 0; m < meta_data.getColumnCount(); m++) {
						resultSet.getString(m + 1);
						if (resultSet.wasNull()) {
							value_array1.add(null);
						} else {
							value_array1.add(resultSet.getString(m + 1));
						}
					}
					
					value_array_array.add(value_array1);
				}
			} else {
				buffer.append("No operations allowed after connection closed.");
			}
		} catch (Exception|OutOfMemoryError e) {
			String msg = e.getMessage();
			buffer.append(msg);
			
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
			StandardLogger.clearBuffer();
		}
	}

	/**
	 * Reopens a dropped connection when does is true, or reports that no reconnect was attempted
	 * when it is false; a reconnect would start a new session without uncommitted work, so the
	 * check runs only in autocommit mode.
	 */
	void mysql_ping(Activity activity, StringBuffer buffer, boolean does) {
		// only checked in auto commit mode; otherwise the connection is left as it is
		try {
			boolean closed = true;
			if (autocommit == true) {
				// A null connection counts as closed; isValid waits at most 3 seconds.
				closed = (connection == null || !connection.isValid(3));
			} else {
				closed = false;
			}
			
			if (closed) {
				if (does) {
					mysql_close(buffer);
					// Drops any message from mysql_close so that an empty buffer afterwards means
					// the reopen itself succeeded.
					buffer.setLength(0); // for clearing
					mysql_open(buffer, false);

					if (buffer.length() == 0) {
						// The toast is posted with runOnUiThread because Android only allows UI
						// work on the main thread.
						activity.runOnUiThread(new Runnable() { // UIスレッドのメッセージキューに投入
							@Override
							public void run() { // UIスレッド
								Common.toast(activity, "Closed connection was reopened");
							}
						});
					}
				} else {
					buffer.append("\"Over Wi-Fi only option\" is enabled, but Wi-Fi is off");
				}
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			buffer.append(msg);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds Common.autoCompleteWords from the reserved words and from the tables, views,
	 * routines and events of database; the limit of 1000 applies to the whole union, and UNION
	 * drops duplicate pairs.
	 */
	void mysql_symbol() {
		String sql =
			"select table_schema, table_name from information_schema.tables where table_schema = ? union\n" +
			"select table_schema, table_name from information_schema.views where table_schema = ? union\n" +
			"select routine_schema, routine_name from information_schema.routines where routine_schema = ? union\n" +
			"select event_schema, event_name from information_schema.events where event_schema = ?\n" +
			"limit 1000";

		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql);
			// the database name is bound to each of the four placeholders
			for (int index = 1; index <= 4; index++) {
				statement.setString(index, database);
			}
			statement.setQueryTimeout(query_timeout);

			StandardLogger.clearBuffer();
			resultSet = statement.executeQuery();

			// Cleared only after the query returned, so a failed query leaves the previous word
			// list untouched.
			Common.autoCompleteWords.clear();
			Common.autoCompleteWords.addAll(Common.reservedWords);
			while (resultSet.next()) {
				Common.autoCompleteWords.add(String.format("%s", resultSet.getString(1)));
				Common.autoCompleteWords.add(String.format("%s", resultSet.getString(2)));
				// Each row adds three words: the schema, the name, and "schema.name".
				Common.autoCompleteWords.add(String.format("%s.%s", resultSet.getString(1), resultSet.getString(2)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			StandardLogger.clearBuffer();
		}
	}
}
