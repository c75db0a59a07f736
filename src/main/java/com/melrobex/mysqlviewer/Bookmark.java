/*
 * Keeps a JSON object whose "bookmark" key holds an array, loaded from and saved to the file path
 * given at construction. load falls back to an object with an empty array when the file is missing
 * or cannot be read or parsed, so methods called after it find the key. One instance can be shared
 * through the static setInstance/getInstance pair, and scn counts completed saves.
 */
package com.melrobex.mysqlviewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bookmark {
    public static int scn = 1;

    static Bookmark bookmark;

    public static void setInstance(Bookmark bookmark) {
       Bookmark.bookmark = bookmark;
    }
    public static Bookmark getInstance() {
        return bookmark;
    }

    public static Bookmark getNullInstance() {
        Bookmark bookmark = new Bookmark("");
        bookmark.loadNull();
        return bookmark;
    }

    JSONObject object;
    String path;

    Bookmark(String path) {
        this.path = path;
    }

    /**
     * Length of the bookmark array. Returns 0 when the object has not been loaded or the key is
     * absent, because the exception is caught.
     */
    int size() {
        try {
            return object.getJSONArray("bookmark").length();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    JSONObject getObject() {
        return object;
    }

    JSONArray getArray() {
        try {
            return object.getJSONArray("bookmark");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    void putArray(JSONArray value) {
        try {
            object.put("bookmark", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With push true the value goes first: a new array is built with value at index 0, followed by
     * the old elements in order, e.g. [a, b] becomes [value, a, b]. Otherwise the value is
     * appended to the existing array in place.
     */
    void put(JSONObject value, boolean push) {
        try {
            if (push == true) {
                JSONArray origin = object.getJSONArray("bookmark");
                JSONArray news = new JSONArray();
                news.put(value);

                for (int i = 0; i < origin.length(); i++)
                    news.put(origin.get(i));

                object.put("bookmark", news);
            } else {
                object.getJSONArray("bookmark").put(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadNull() {
        try {
            object = new JSONObject();
            JSONArray favorite = new JSONArray();
            object.put("bookmark", favorite);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void load() {
        try {
            File file = new File(path);

            if (file.exists() == true) {
                byte[] data;
                try (FileInputStream fis = new FileInputStream(file)) {
                    data = new byte[fis.available()];
                    fis.read(data);
                }

                // The whole file is read as UTF-8 text and parsed; a parse failure lands in the
                // catch below.
                object = new JSONObject(new String(data, "UTF-8"));
            } else {
                object = new JSONObject();
                JSONArray favorite = new JSONArray();
                object.put("bookmark", favorite);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();

            try {
                object = new JSONObject();
                JSONArray favorite = new JSONArray();
                object.put("bookmark", favorite);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    void save() {
        try {
            try (FileWriter fw = new FileWriter(path)) {
                fw.write(object.toString());
                fw.flush();
            }

            // Counted only when the write and flush complete without throwing.
            scn++;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
