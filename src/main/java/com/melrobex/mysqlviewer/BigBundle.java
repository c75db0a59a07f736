/*
 * Holds values in static maps keyed by strings, so one activity can hand lists and strings to
 * another activity, or to its own recreated instance, without putting them in an Intent or Bundle.
 * Each get method removes the entry it returns, so every put is read by at most one get. A missing
 * key yields a new empty value rather than null. The four maps are independent, so the same key
 * can hold a different value in each.
 */
package com.melrobex.mysqlviewer;

import java.util.ArrayList;
import java.util.HashMap;

public class BigBundle {
    /**
     * Shared by every caller in the process; a put with an existing key replaces the earlier
     * value.
     */
    static HashMap<String, String> map = new HashMap<>();
    static HashMap<String, ArrayList<String>> stringMap = new HashMap<>();
    static HashMap<String, ArrayList<Integer>> intMap = new HashMap<>();
    static HashMap<String, ArrayList<ArrayList<String>>> stringArrayMap = new HashMap<>();

    static void putString(String key, String value) {
        try {
            map.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored value and deletes it, so a second call with the same key gets a new empty
     * String. A stored null comes back as null, because containsKey still finds the key.
     */
    static String getString(String key) {
        try {
            String value;
            if (map.containsKey(key)) {
                value = map.get(key);
                map.remove(key);
            } else {
                value = new String();
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return new String();
        }
    }

    static void putStringArrayList(String key, ArrayList<String> value) {
        try {
            stringMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same take-once rule as getString: the stored list object itself is returned and leaves the
     * map, so a later put under this key starts fresh.
     */
    static ArrayList<String> getStringArrayList(String key) {
        try {
            ArrayList<String> value;
            if (stringMap.containsKey(key)) {
                value = stringMap.get(key);
                stringMap.remove(key);
            } else {
                value = new ArrayList<>();
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Alias of putStringArrayList. Both use stringMap, so a value put through either is read by
     * either getter.
     */
    static void putStringArrayListExtra(String key, ArrayList<String> value) {
        putStringArrayList(key, value);
    }

    static ArrayList<String> getStringArrayListExtra(String key) {
        return getStringArrayList(key);
    }

    static void putSerializable(String key, ArrayList<ArrayList<String>> value) {
        try {
            stringArrayMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static ArrayList<ArrayList<String>> getSerializable(String key) {
        try {
            ArrayList<ArrayList<String>> value;
            if (stringArrayMap.containsKey(key)) {
                value = stringArrayMap.get(key);
                stringArrayMap.remove(key);
            } else {
                value = new ArrayList<>();
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    static void putIntegerArrayList(String key, ArrayList<Integer> value) {
        try {
            intMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static ArrayList<Integer> getIntegerArrayList(String key) {
        try {
            ArrayList<Integer> value;
            if (intMap.containsKey(key)) {
                value = intMap.get(key);
                intMap.remove(key);
            } else {
                value = new ArrayList<>();
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
