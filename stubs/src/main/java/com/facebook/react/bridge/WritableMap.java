// Stand-in for React Native (see README).
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Lacks putNull, putDouble and putArray.
 */
public interface WritableMap {
    void putBoolean(String key, boolean value);
    void putInt(String key, int value);
    void putString(String key, String value);
    void putMap(String key, WritableMap value);
    /** What the host reads: the values put, nested maps as HashMaps. */
    HashMap<String, Object> toHashMap();
}
