package com.melrobex.mysqlviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Settings and helpers shared by every screen.
 */
public class Common {
	static int touchListener = 1; // LISTENER: 0 = a tap opens the popup, 1 = a tap runs the primary action
	static boolean autoComplete = true;
	static boolean binaryHex = true;
	static boolean reloadActivity = false;
	static TreeSet<String> autoCompleteWords = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	static final List<String> reservedWords = Arrays.asList(
		"ADD", "ALL", "ALTER", "ANALYZE", "AND", "AS", "ASC", "AUTO_INCREMENT", "BEGIN", "BETWEEN", "BIGINT",
		"BINARY", "BLOB", "BY", "CALL", "CASCADE", "CASE", "CHANGE", "CHAR", "CHARACTER", "CHECK", "COLLATE",
		"COLUMN", "COLUMNS", "COMMIT", "CONSTRAINT", "CREATE", "CROSS", "DATABASE", "DATABASES", "DATE",
		"DATETIME", "DECIMAL", "DEFAULT", "DELETE", "DESC", "DESCRIBE", "DISTINCT", "DOUBLE", "DROP", "ELSE",
		"END", "ENGINE", "ENUM", "EVENT", "EVENTS", "EXISTS", "EXPLAIN", "FALSE", "FLOAT", "FOREIGN", "FROM",
		"FULL", "FUNCTION", "GRANT", "GROUP", "HAVING", "IF", "IGNORE", "IN", "INDEX", "INDEXES", "INNER",
		"INSERT", "INT", "INTEGER", "INTO", "IS", "JOIN", "KEY", "KEYS", "LEFT", "LIKE", "LIMIT", "LONGBLOB",
		"LONGTEXT", "NOT", "NULL", "OFFSET", "ON", "OR", "ORDER", "OUTER", "PRIMARY", "PROCEDURE", "REFERENCES",
		"RENAME", "REPLACE", "RIGHT", "ROLLBACK", "SCHEMA", "SELECT", "SET", "SHOW", "SMALLINT", "START",
		"STATUS", "TABLE", "TABLES", "TEXT", "THEN", "TIME", "TIMESTAMP", "TINYINT", "TO", "TRANSACTION",
		"TRIGGER", "TRIGGERS", "TRUE", "TRUNCATE", "UNION", "UNIQUE", "UNSIGNED", "UPDATE", "USE", "USING",
		"VALUES", "VARBINARY", "VARCHAR", "VIEW", "WHEN", "WHERE", "WITH");

	// set once MainActivity has started in this process (see clearTask)
	private static boolean mainStarted = false;

	static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Long messages and errors: a dialog that stays until it is closed.
	 */
	static AlertDialog toastl(Context context, String message) {
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
		setDialogButtonColor(dialog, context, false);
		return dialog;
	}

	static void snackbar(Context context, String message, View anchor) {
		Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT).show();
	}

	static void setDialogButtonColor(AlertDialog dialog, Context context, boolean neutralToo) {
		int color = getThemeColor(context, android.R.attr.colorAccent);
		if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
		if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
		if (neutralToo && dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null)
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(color);
	}

	static int getThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		if (value.resourceId != 0)
			return ContextCompat.getColor(context, value.resourceId);
		return value.data;
	}

	static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/**
	 * A dialog that is no longer showing counts as cancelled: cancelling it dismisses it and
	 * cancels the running statement.
	 */
	static void setDialogCancelable(ProgressDialog dialog, MySQL mysql) {
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				d.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						mysql.mysql_cancel();
					}
				}).start();
			}
		});
	}

	/**
	 * Checks the connection before a statement (worker thread) and reopens a closed one, unless
	 * "Over Wi-Fi only" is on while Wi-Fi is off. False leaves the reason in buffer.
	 */
	static boolean ping(Activity activity, StringBuffer buffer, MySQL mysql) {
		SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		boolean does = prefs.getInt("WIFI_ONLY", 0) == 0 || SettingsActivity.isWiFiConnected(activity);
		mysql.mysql_ping(activity, buffer, does);
		return buffer.length() == 0;
	}

	static void applyTheme(Activity activity) {
		mainStarted = true;
		applyTheme(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("THEME", 0));
	}

	// 0 Light, 1 Dark, 2 System default
	static void applyTheme(int theme) {
		int[] modes = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
		AppCompatDelegate.setDefaultNightMode(modes[theme]);
	}

	// 0 System, 1 Ubuntu, 2 Open Sans, 3 Source Sans Pro, 4 Source Sans 3 (SettingsActivity.fontArray)
	static void applyFont(Activity activity) {
		int[] styles = {0, R.style.FontUbuntu, R.style.FontOpenSans, R.style.FontSourceSansPro, R.style.FontSourceSans3};
		int font = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("FONT", 0);
		if (styles[font] != 0)
			activity.getTheme().applyStyle(styles[font], true);
	}

	// 0 System default, 1 Small, 2 Default, 3 Large, 4 Largest
	static void applyScale(Context base, Activity activity) {
		float[] scales = {0f, 0.85f, 1.0f, 1.15f, 1.3f};
		int scale = base.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("SCALE", 0);
		if (scales[scale] != 0f) {
			Configuration configuration = new Configuration();
			configuration.fontScale = scales[scale];
			activity.applyOverrideConfiguration(configuration);
		}
	}

	// 入力抑制: no soft keyboard when the screen opens
	static void applyIM(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * A screen restored after the process was restarted has lost the connection and settings that
	 * MainActivity sets up: the task is cleared and the app starts again at MainActivity.
	 */
	static void clearTask(Activity activity) {
		if (!mainStarted) {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * SQL editor help: reserved words are coloured, and with autocomplete on, the words of the
	 * connected schema are offered as completions.
	 */
	static void applySyntax(Context context, EditText editText) {
		final int color = getThemeColor(context, android.R.attr.colorAccent);
		final Pattern words = Pattern.compile("\\b(" + TextUtils.join("|", reservedWords) + ")\\b", Pattern.CASE_INSENSITIVE);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class))
					s.removeSpan(span);
				Matcher m = words.matcher(s);
				while (m.find())
					s.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		});
		if (autoComplete && editText instanceof MultiAutoCompleteTextView) {
			MultiAutoCompleteTextView view = (MultiAutoCompleteTextView) editText;
			view.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(autoCompleteWords)));
			view.setTokenizer(new SqlTokenizer());
			view.setThreshold(2);
		}
	}

	/**
	 * Completes the word under the cursor: words end at white space and punctuation other than
	 * "_", "." and "$".
	 */
	static class SqlTokenizer implements MultiAutoCompleteTextView.Tokenizer {
		static boolean isWordChar(char c) {
			return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
		}

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;
			while (i > 0 && isWordChar(text.charAt(i - 1)))
				i--;
			return i;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			while (i < text.length() && isWordChar(text.charAt(i)))
				i++;
			return i;
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			return text;
		}
	}

	static String getDate() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date());
	}

	// for use inside backticks
	static String escapeIdentifier(String name) {
		return name.replace("`", "``");
	}

	// for use inside single quotes
	static String escapeLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * The key of the stored connection secrets (url.json and exported files). It is the same on
	 * every call and install, so an exported file can be read back anywhere.
	 */
	static SecretKey generateKey() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(BuildConfig.APPLICATION_ID.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	// Base64 of a random IV followed by the AES/CBC cipher text
	static String encrypt(String text, SecretKey key) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] data = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	static String decrypt(String text, SecretKey key) throws Exception {
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}

	/**
	 * Whether the private key text is protected by a passphrase.
	 */
	static boolean isEncrypted(String keyText) {
		try {
			return KeyPair.load(new JSch(), keyText.getBytes(StandardCharsets.UTF_8), null).isEncrypted();
		} catch (Exception e) {
			return false;
		}
	}
}
