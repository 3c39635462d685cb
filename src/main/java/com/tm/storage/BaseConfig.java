/*
 * Holds settings as untyped objects in one map and converts them only when read. Every getter
 * falls back to its default when the key is missing, holds null, or holds a type it cannot
 * convert; strings are never parsed.
 */
package com.tm.storage;

import java.util.HashMap;

/**
 * Typed key/value settings. Numbers are converted to the type asked for, and a number read as a
 * boolean is true when it is not 0, as configs carry booleans as integers.
 */
public class BaseConfig {

    /**
     * Values keep the type they were stored with, and setValue on an existing key overwrites it.
     * Storing null makes every getter return its default.
     */
    protected final HashMap<String, Object> values = new HashMap<>();

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key, String defValue) {
        Object value = values.get(key);
        return value != null ? value.toString() : defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // The Number is truncated to int first, so 2 gives true and 0.5 gives 0 and so false.
        return value instanceof Number ? ((Number) value).intValue() != 0 : defValue;
    }

    public int getInt(String key, int defValue) {
        Object value = values.get(key);
        // intValue truncates: a stored 3.9 reads as 3, and a Long of 4294967301 (2^32 + 5) reads
        // as 5; the string "5" gives defValue.
        return value instanceof Number ? ((Number) value).intValue() : defValue;
    }

    public long getLong(String key, long defValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defValue;
    }

    public double getDouble(String key, double defValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defValue;
    }

    public String[] getStringArray(String key, String[] defValue) {
        Object value = values.get(key);
        // Returns the stored array itself, so changes to it show in later reads.
        return value instanceof String[] ? (String[]) value : defValue;
    }
}
