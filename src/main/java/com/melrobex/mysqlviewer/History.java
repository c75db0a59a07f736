/*
 * Keeps a list of JSON entries under the key "history" in object, newest first and capped at 100,
 * and reads and writes it as a whole file at path. One instance is shared through setInstance and
 * getInstance. getNullInstance builds an in-memory one with an empty path. A path-based instance
 * needs load before use, because only load or loadNull sets object. Errors are printed and
 * replaced by defaults: size gives 0, getArray gives null, and load falls back to an empty list.
 */
package com.melrobex.mysqlviewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class History {
	static History history;
	JSONObject object;
	String path;

	public static void setInstance(History h) {
		history = h;
	}

	public static History getInstance() {
		return history;
	}

	public static History getNullInstance() {
		History h = new History("");
		h.loadNull();
		return h;
	}

	History(String path) {
		this.path = path;
	}

	int size() {
		try {
			return object.getJSONArray("history").length();
		} catch (Exception exception) {
			exception.printStackTrace();
			return 0;
		}
	}

	JSONObject getObject() {
		return object;
	}

	JSONArray getArray() {
		try {
			return object.getJSONArray("history");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	void putArray(JSONArray array) {
		try {
			object.put("history", array);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The new entry goes first and older ones are copied after it until there are 100. With 100
	 * stored entries, the last old entry (index 99) is dropped.
	 */
	void put(JSONObject h) {
		try {
			JSONArray array = object.getJSONArray("history");
			JSONArray newArray = new JSONArray();

			// Newest entry first, keeping at most 100 entries
			newArray.put(h);
			for (int i = 0; i < array.length(); i++) {
				newArray.put(array.get(i));
				if (newArray.length() == 100)
					break;
			}

			object.put("history", newArray);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	void loadNull() {
		try {
			object = new JSONObject();
			JSONArray array = new JSONArray();
			object.put("history", array);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	void load() {
		try {
			File file = new File(path);
			if (file.exists()) {
				FileInputStream fileInputStream = new FileInputStream(file);
				byte[] bytes = new byte[fileInputStream.available()];
				fileInputStream.read(bytes);
				fileInputStream.close();

				object = new JSONObject(new String(bytes, "UTF-8"));
			} else {
				object = new JSONObject();
				JSONArray array = new JSONArray();
				object.put("history", array);
			}
		} catch (Exception | OutOfMemoryError t) {
			t.printStackTrace();
			try {
				object = new JSONObject();
				JSONArray array = new JSONArray();
				object.put("history", array);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	void save() {
		try {
			// FileWriter replaces the whole file with the current object each time.
			FileWriter fileWriter = new FileWriter(path);
			fileWriter.write(object.toString());
			fileWriter.flush();
			fileWriter.close();
		} catch (Exception | OutOfMemoryError t) {
			t.printStackTrace();
		}
	}
}
