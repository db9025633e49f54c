/*
 * Stand-in for Google Play services, which can't run here: typed entries that travel between
 * phone and watch as bytes.
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

public class DataMap {
    private final TreeMap<String, Object> mEntries = new TreeMap<>();

    public void putInt(String key, int value) {
        mEntries.put(key, value);
    }

    public void putFloat(String key, float value) {
        mEntries.put(key, value);
    }

    public void putString(String key, String value) {
        mEntries.put(key, value);
    }

    public boolean containsKey(String key) {
        return mEntries.containsKey(key);
    }

    public int getInt(String key, int defaultValue) {
        // A value of another type under the key throws ClassCastException here; Play services'
        // DataMap logs a warning and returns the default instead.
        return (Integer) mEntries.getOrDefault(key, defaultValue);
    }

    public float getFloat(String key) {
        return (Float) mEntries.getOrDefault(key, 0f);
    }

    public String getString(String key) {
        return (String) mEntries.get(key);
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(mEntries);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static DataMap fromByteArray(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            DataMap dataMap = new DataMap();
            dataMap.mEntries.putAll((TreeMap<String, Object>) in.readObject());
            return dataMap;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a DataMap", e);
        }
    }

    @Override
    public String toString() {
        return mEntries.toString();
    }
}
