package com.facebook.react.bridge;

/** Stand-in for React Native's read view of a JS object. */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    String getString(String name);

    double getDouble(String name);

    int getInt(String name);

    boolean getBoolean(String name);
}
