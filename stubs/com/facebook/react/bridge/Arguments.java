package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's factory of bridge maps and arrays. They hold what is put in them,
 * as the bridge would carry it to JS: numbers as doubles.
 */
public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new MapImpl();
    }

    public static WritableArray createArray() {
        return new ArrayImpl();
    }

    private static final class MapImpl implements WritableMap {
        private final Map<String, Object> values = new HashMap<>();

        @Override public boolean hasKey(String name) { return values.containsKey(name); }
        @Override public boolean isNull(String name) { return values.get(name) == null; }
        @Override public String getString(String name) { return (String) values.get(name); }
        /**
         * A key that is absent makes getDouble, getInt and getBoolean throw NullPointerException
         * here, where React Native's maps throw NoSuchKeyException.
         */
        @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
        @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
        @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
        @Override public void putString(String key, String value) { values.put(key, value); }
        @Override public void putDouble(String key, double value) { values.put(key, value); }
        @Override public void putInt(String key, int value) { values.put(key, (double) value); }
        @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
        @Override public String toString() { return values.toString(); }
    }

    private static final class ArrayImpl implements WritableArray {
        private final List<ReadableMap> items = new ArrayList<>();

        @Override public void pushMap(ReadableMap map) { items.add(map); }
        @Override public int size() { return items.size(); }
        @Override public ReadableMap getMap(int index) { return items.get(index); }
        @Override public String toString() { return items.toString(); }
    }
}
