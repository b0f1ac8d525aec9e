// Stand-in for React Native (see README).
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
    /** A map that keeps what is put in it, in plain Java rather than React Native's native code. */
    public static WritableMap createMap() {
        return new WritableMap() {
            private final HashMap<String, Object> values = new HashMap<>();

            @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
            @Override public void putInt(String key, int value) { values.put(key, value); }
            @Override public void putString(String key, String value) { values.put(key, value); }
            @Override public void putMap(String key, WritableMap value) { values.put(key, value.toHashMap()); }
            @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
            @Override public String toString() { return values.toString(); }
        };
    }
}
