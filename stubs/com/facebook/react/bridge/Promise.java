package com.facebook.react.bridge;

/** Stand-in for React Native's promise: the host hands one in and settles the JS call with it. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);
}
