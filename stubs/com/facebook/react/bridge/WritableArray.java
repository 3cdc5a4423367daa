package com.facebook.react.bridge;

/** Stand-in for React Native's JS array built on the native side; the host reads it back. */
public interface WritableArray {
    void pushMap(ReadableMap map);

    int size();

    ReadableMap getMap(int index);
}
